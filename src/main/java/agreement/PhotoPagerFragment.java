/*
 * Hosts a ViewPager2 of PhotoItemFragment pages with a TabLayout of dot indicators, plus a
 * settings overlay with save, share and cancel options. currentPath follows the page on screen, so
 * save downloads the image being viewed. Pages reach back into this fragment through
 * disableScroll, enableScroll and showSettingsPanel by looking up the "photo_frag" tag, so it must
 * be added under that tag for those calls to land. For fade transitions, onCreateAnimation
 * supplies a 300 ms scale-and-fade.
 */
package agreement;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.comment.ActivityHolder;
import app.comment.UserSession;
import app.comment.CompanyFoundManager;
import app.comment.ImageUploadManager;
import app.comment.LoadingFragment;
import app.comment.QqShareHelper;
import app.comment.WeChatHelper;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.callevex.moyu.R;

/**
 * Pager over the image paths of an ImageUploadManager.UploadBatch passed as the "list" argument;
 * list.startIndex is the index of the first page shown, and list.showMenu decides whether the settings
 * button appears.
 */
public class PhotoPagerFragment extends LoadingFragment {
    /**
     * Starts at the path at startIndex and is updated on every page selection.
     */
    public String currentPath = "";

    /**
     * The page fragment built last for each index; each request builds a new one.
     */
    public PhotoItemFragment[] fragments = null;
    public TabLayout tabLayout = null;
    /**
     * Set in onCreateView. disableScroll and enableScroll depend on it, so they work only after
     * that.
     */
    public ViewPager2 viewPager = null;

    // 禁用左右滑动
    public void disableScroll() {
        // Blocks user swipes only. setCurrentItem still changes pages.
        viewPager.setUserInputEnabled(false);
    }

    // 启用左右滑动
    public void enableScroll() {
        viewPager.setUserInputEnabled(true);
    }

    /**
     * Shows the overlay with the option list and hides the share panel, so each opening starts
     * from the options even if sharing was shown last time.
     */
    public void showSettingsPanel() {
        // Runs on the UI thread; PhotoItemFragment's long click reaches it there too, as that
        // fragment's watcher thread posts the click.
        getActivity().runOnUiThread(()->{
            ConstraintLayout setting_layout = rootView.findViewById(R.id.set_layout);
            setting_layout.setVisibility(View.VISIBLE);
            LinearLayout optionLayout  = rootView.findViewById(R.id.option_layout);
            optionLayout.setVisibility(View.VISIBLE);
            ConstraintLayout uiShareLayout = rootView.findViewById(R.id.share_Layout);
            uiShareLayout.setVisibility(View.INVISIBLE);
        });
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Passing true makes the scale and fade share one interpolator.
        AnimationSet set = new AnimationSet(true);

        Animation scaleAnimation = null;
        Animation alphaAnimation = null;
        // Entering grows from half size about the centre while fading in from transparent, and
        // exiting does the reverse.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_FADE) {
            if (enter) {
                scaleAnimation = new ScaleAnimation(0.5f, 1, 0.5f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                alphaAnimation = new AlphaAnimation(0, 1f);
            } else {
                scaleAnimation = new ScaleAnimation(1f, 0.5f, 1f, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                alphaAnimation = new AlphaAnimation(1f, 0);
            }
        }

        // Any other transit falls back to scale 0 and alpha 0 for the same 300 ms.
        if (scaleAnimation == null) {
            scaleAnimation = new ScaleAnimation(0, 0, 0, 0);
            alphaAnimation = new AlphaAnimation(0, 0);
        }
        scaleAnimation.setDuration(300);
        alphaAnimation.setDuration(300);
        set.addAnimation(scaleAnimation);
        set.addAnimation(alphaAnimation);
        return set;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_photo, container, false);
        host = ActivityHolder.getInstance().getActivity();

        // The "list" argument must be an ImageUploadManager.UploadBatch. Otherwise the cast or the
        // later field reads fail.
        ImageUploadManager.UploadBatch list = (ImageUploadManager.UploadBatch) getArguments().getSerializable("list");

        // One slot per path, indexed by page position.
        fragments = new PhotoItemFragment[list.paths.size()];

        tabLayout = rootView.findViewById(R.id.msg_tab_layout);
        //  隐藏下方指示条
        tabLayout.setSelectedTabIndicatorColor(Color.TRANSPARENT);

        tabLayout.setFocusableInTouchMode(false);

        viewPager = rootView.findViewById(R.id.page);

        // Built on this fragment, so the pages live in its child fragment manager and follow its
        // lifecycle. createFragment makes a fresh page each time and overwrites that slot.
        FragmentStateAdapter pagerAdapter = new FragmentStateAdapter(this) {
            @Override
            public int getItemCount() {
                return list.paths.size();
            }

            @Override
            public Fragment createFragment(int position) {
                fragments[position] = new PhotoItemFragment(list.paths.get(position));

                return fragments[position];
            }
        };
        viewPager.setAdapter(pagerAdapter);

        // list.startIndex must be a valid index into list.paths, or this throws.
        currentPath = list.paths.get(list.startIndex);

        // Passing false jumps straight to the start page without a smooth scroll.
        viewPager.setCurrentItem(list.startIndex, false);

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the dots and currentPath in step with the page on screen.
                updateTabDots(position, tabLayout);
                currentPath = list.paths.get(position);
            }
        });

        // Swiping starts off, and each page's onCreateView turns it back on.
        disableScroll();

        // Builds one dot per tab and marks only startIndex as selected. For example, 3 paths with
        // startIndex 1 give unselected, selected, unselected. With a single path the dot is
        // hidden.
        TabLayoutMediator m = new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> {
            ImageView dotView = new ImageView(tabLayout.getContext());
            dotView.setImageResource(R.mipmap.pic_dot_unsel);
            if(position == list.startIndex) {
                dotView.setImageResource(R.mipmap.pic_dot_sel);
            }

            tab.setCustomView(dotView);
            if(list.paths.size() == 1) {
                dotView.setVisibility(View.INVISIBLE);
            }
        });

        // Creates the tabs now. It has to come after setAdapter, because the mediator reads the
        // pager's adapter when attaching.
        m.attach();


        ImageView settingsButton = rootView.findViewById(R.id.imageView73);
        settingsButton.setOnClickListener(v -> {
            showSettingsPanel();
        });
        // Hides only the button. A long press on a page still opens the panel through
        // showSettingsPanel.
        if (!list.showMenu) {
            settingsButton.setVisibility(View.INVISIBLE);
        }

        // Initial state: the overlay is hidden, the option list inside it is ready, and the share
        // panel is hidden.
        ConstraintLayout uiShareLayout = rootView.findViewById(R.id.share_Layout);
        uiShareLayout.setVisibility(View.INVISIBLE);
        ConstraintLayout setting_layout = rootView.findViewById(R.id.set_layout);
        setting_layout.setVisibility(View.INVISIBLE);
        LinearLayout optionLayout  = rootView.findViewById(R.id.option_layout);
        optionLayout.setVisibility(View.VISIBLE);


        // Tapping the overlay's own background closes the whole overlay.
        setting_layout.setOnClickListener(v -> {
            v.setVisibility(View.INVISIBLE);
        });

        TextView saveAndShare = optionLayout.findViewById(R.id.textView7);
        // Swaps the option list for the share panel inside the still visible overlay.
        saveAndShare.setOnClickListener(v -> {
            optionLayout.setVisibility(View.INVISIBLE);
            uiShareLayout.setVisibility(View.VISIBLE);
        });

        TextView saveIt = optionLayout.findViewById(R.id.textView2);
        // Downloads currentPath, the page on screen, then closes the overlay.
        saveIt.setOnClickListener(v -> {
            UserSession.getInstance().downloadImage(getContext(),currentPath);

            setting_layout.setVisibility(View.INVISIBLE);});

        TextView cancel = optionLayout.findViewById(R.id.textView3);
        cancel.setOnClickListener(v -> {
            setting_layout.setVisibility(View.INVISIBLE);
        });

        // The company name is read once, when the view is created.
        String shareText = "來自【" + CompanyFoundManager.getInstance().getCompanyInfo().name + "】摸鱼圈消息";
        ImageView shareToWxFriendR = uiShareLayout.findViewById(R.id.imageView58);
        shareToWxFriendR.setOnClickListener(v -> {
            // The two WeChat buttons differ only in the second argument, 1 here and 0 below.
            WeChatHelper.getInstance().shareToWeChat(1,1,"",shareText);
        });
        ImageView shareToWxFriend = uiShareLayout.findViewById(R.id.imageView59);
        shareToWxFriend.setOnClickListener(v -> {
            WeChatHelper.getInstance().shareToWeChat(1,0,"",shareText);
        });
        ImageView shareToQzone = uiShareLayout.findViewById(R.id.imageView70);
        shareToQzone.setOnClickListener(v -> {
            QqShareHelper.getInstance().shareByScene(1, QqShareHelper.qqZoneShareScene, "");
        });
        ImageView shareToQFriend = uiShareLayout.findViewById(R.id.imageView72);
        shareToQFriend.setOnClickListener(v -> {
            QqShareHelper.getInstance().shareByScene(1, QqShareHelper.qqFriendShareScene, "");
        });
        return rootView;
    }

    /**
     * Marks the tab at position as selected and all others as unselected. It returns early if that
     * tab or its dot is not there yet, but every other tab must already carry an ImageView dot.
     */
    public final void updateTabDots(int position, TabLayout tabLayout) {
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if(tab == null) {
            return;
        }

        // The cast relies on every tab's custom view being the ImageView set by the mediator. For
        // example, position 2 of 4 marks dot 2 as selected and dots 0, 1 and 3 as unselected.
        ImageView dotView = (ImageView) tab.getCustomView();

        if(dotView == null) {
            return;
        }

        dotView.setImageResource(R.mipmap.pic_dot_sel);

        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            if(i == position) continue;
            TabLayout.Tab unselTab = tabLayout.getTabAt(i);
            ImageView unsel_dot = (ImageView) unselTab.getCustomView();
            unsel_dot.setImageResource(R.mipmap.pic_dot_unsel);
        }
    }
}
