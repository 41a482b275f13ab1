/*
 * Hosts the two-tab main screen and relays ContainerActivity callbacks to its home and
 * user-profile fragments, which are looked up by container id. onCreate styles the window and
 * attaches to ActivityHolder before inflating. It then binds the tab bar and hint dots and starts
 * a one-second heartbeat loop that onDestroy cancels. selectTab swaps the tab colours, icons and
 * container visibility, and switchTab clears the back stack first. Back presses go through a
 * priority chain that ends in a double-press exit check.
 */
package com.callevex.moyu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import app.util.AppUtils;
import agreement.WaitForDataFragment;
import app.found.comment.PublishFragment;
import app.found.comment.TopicFragment;
import app.popup.HintTwoPopup;
import app.comment.ActivityHolder;
import app.comment.ContainerActivity;
import app.comment.UserSession;
import app.comment.AreaDataLoader;
import app.comment.CommentManager;
import app.comment.CompanyFoundManager;
import app.comment.LoadingFragment;
import app.socket.WebSocketManager;

import com.callevex.moyu.bean.FoundData;
import com.callevex.moyu.fragment.home.HomeFragment;
import com.callevex.moyu.fragment.mineinfo.UserMyInfoUpFragment;

import java.util.List;

public class IslandActivity extends ContainerActivity {
    /**
     * Index of the visible tab: 0 is home and any other value is the user tab. It starts at 0,
     * which matches onCreate hiding the user container.
     */
    public int selectedTab = 0;
    public View homeFragmentContainer;
    public View userFragmentContainer;
    public ConstraintLayout homeTabLayout,userTabLayout;
    public ImageView homeHintIcon,userHintIcon;
    /**
     * Time in ms of the back press that last showed the exit toast. At 0 the first press always
     * shows the toast, because the elapsed time is far above 2000.
     */
    public long exitTime = 0;
    /**
     * Drives WebSocketManager.heartbeat() on the main thread once a second from onCreate to
     * onDestroy. heartbeat itself spaces the pings 7 s and the reconnects 3 s apart.
     */
    public Handler heartbeatHandler = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself after every run, so the loop keeps going until onDestroy removes it.
     */
    public Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            WebSocketManager.getInstance().heartbeat();
            heartbeatHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Launches from the activity that ActivityHolder currently holds rather than from a caller's
     * context, so that activity must be non-null.
     */
    public static void start() {
        Context activity = ActivityHolder.getInstance().getActivity();
        activity.startActivity(new Intent(activity, IslandActivity.class));
    }

    @Override
    public void onStopLoad() {
        // Each relay checks the container field first. The field stays null until onCreate runs
        // findViewById, so callbacks that arrive earlier do nothing, and a missing fragment is
        // skipped as well.
        if (userFragmentContainer != null) {
            UserMyInfoUpFragment fragment = (UserMyInfoUpFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_user);
            if (fragment != null) {
                fragment.refreshVerifyState();
            }
        }
        if (homeFragmentContainer != null) {
            HomeFragment fragment = (HomeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_home);
            if (fragment != null) {
                fragment.dismissPopHint();
            }
        }
    }

    @Override
    public void onResumeLoad() {
        if (homeFragmentContainer != null) {
            HomeFragment fragment = (HomeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_home);
            if (fragment != null) {
                fragment.refreshAdapter();
            }
        }
    }

    @Override
    public void onShowContent() {
        if (userFragmentContainer != null) {
            UserMyInfoUpFragment fragment = (UserMyInfoUpFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_user);
            if (fragment != null) {
                fragment.updateUserInfoOnUi();
            }
        }
        if (homeFragmentContainer != null) {
            HomeFragment fragment = (HomeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_home);
            if (fragment != null) {
                fragment.notifyAdapterChanged();
            }
        }
    }

    @Override
    public void onHideContent() {
        if (userFragmentContainer != null) {
            UserMyInfoUpFragment fragment = (UserMyInfoUpFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_user);
        }
    }

    @Override
    public void onRefreshRequest() {
        // Posted to the UI thread so it can be called from any thread. Both dots are reset to
        // invisible and then shown only if their flag is set: home follows
        // CompanyFoundManager.isActive, and user follows CommentManager.isNoticeOpen.
        runOnUiThread(() -> {
            homeHintIcon.setVisibility(View.INVISIBLE);
            if (CompanyFoundManager.getInstance().isActive()) {
                homeHintIcon.setVisibility(View.VISIBLE);
            }
            userHintIcon.setVisibility(View.INVISIBLE);
            if (CommentManager.getInstance().isNoticeOpen()) {
                userHintIcon.setVisibility(View.VISIBLE);
            }
            if (userFragmentContainer != null) {
                UserMyInfoUpFragment fragment = (UserMyInfoUpFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_user);
                if (fragment != null) {
                    // The profile page redraws its own notice dot from the same state.
                    fragment.updateNoticeDot();
                }
            }
        });
    }

    @Override
    public void onClearCache() {
        if (homeFragmentContainer != null) {
            HomeFragment fragment = (HomeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_home);
            if (fragment != null) {
                // Posted: the caller runs on the socket thread.
                runOnUiThread(fragment::resetFeed);
            }
        }
    }

    @Override
    public void onHitLoveChanged(long foundId, long hitLoveId) {
        if (homeFragmentContainer != null) {
            HomeFragment fragment = (HomeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_home);
            if (fragment != null) {
                fragment.updateHitLove(foundId, hitLoveId);
            }
        }
    }

    @Override
    public void onLoadFinished() {
        if (userFragmentContainer != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // The hint popup tagged pop_hint_two_frag is dismissed before the user fragment is told
            // loading finished.
            HintTwoPopup currentFrag = (HintTwoPopup) fragmentManager.findFragmentByTag("pop_hint_two_frag");
            if (currentFrag != null) {
                currentFrag.popBackStack();
            }

            UserMyInfoUpFragment fragment = (UserMyInfoUpFragment) fragmentManager.findFragmentById(R.id.fragment_user);
            if (fragment != null) {
                fragment.updateUserInfoOnUi();
            }
        }
    }

    /**
     * Also reached from onApproveClosed, so the profile's verify state is redrawn after approval
     * closes.
     */
    @Override
    public void onEmptyResult() {
        if (userFragmentContainer != null) {
            UserMyInfoUpFragment myInfo = (UserMyInfoUpFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_user);
            if (myInfo != null) {
                myInfo.refreshVerifyState();
            }
        }
    }

    /**
     * Closes every page above the tabs, then shows the tab.
     */
    @Override
    public void switchTab(int index) {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // selectTab returns early when index equals selectedTab, but the stack has already been
        // cleared by then, so tapping the current tab still closes the pages above it.
        selectTab(index);
    }

    /**
     * The approval state may have changed, so the home header and the profile's verify state are
     * drawn again.
     */
    @Override
    public void onApproveClosed() {
        HomeFragment home = (HomeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_home);
        if (home != null) {
            home.notifyAdapterChanged();
        }
        onEmptyResult();
    }

    /**
     * The home title bar's create button, shown only to users who may publish.
     */
    @Override
    public void onClearClick() {
        showPublish();
    }

    /**
     * Index 0 selects home and every other index selects the user tab. The chosen tab gets #333333
     * text and its _sel icon, while the other tab gets #cccccc text and its plain icon. Containers
     * are switched with INVISIBLE rather than GONE, so the hidden one still takes part in layout.
     */
    public final void selectTab(int index) {
        // Repeated taps on the current tab return here without rebinding views. At startup,
        // selectTab(0) is a no-op.
        if (selectedTab == index) {
            return;
        }
        selectedTab = index;
        ImageView iconImageView;
        TextView tabTextView;

        if (index == 0) {
            iconImageView = homeTabLayout.findViewById(R.id.imageView80);
            tabTextView = homeTabLayout.findViewById(R.id.textView130);
            tabTextView.setTextColor(Color.parseColor("#333333"));
            iconImageView.setImageResource(R.mipmap.bottom_icon_home_sel);

            iconImageView = userTabLayout.findViewById(R.id.imageView81);
            tabTextView = userTabLayout.findViewById(R.id.textView131);
            tabTextView.setTextColor(Color.parseColor("#cccccc"));
            iconImageView.setImageResource(R.mipmap.bottom_icon_user);

            homeFragmentContainer.setVisibility(View.VISIBLE);
            userFragmentContainer.setVisibility(View.INVISIBLE);
        } else {
            iconImageView = userTabLayout.findViewById(R.id.imageView81);
            tabTextView = userTabLayout.findViewById(R.id.textView131);
            tabTextView.setTextColor(Color.parseColor("#333333"));
            iconImageView.setImageResource(R.mipmap.bottom_icon_user_sel);

            iconImageView = homeTabLayout.findViewById(R.id.imageView80);
            tabTextView = homeTabLayout.findViewById(R.id.textView130);
            tabTextView.setTextColor(Color.parseColor("#cccccc"));
            iconImageView.setImageResource(R.mipmap.bottom_icon_home);

            homeFragmentContainer.setVisibility(View.INVISIBLE);
            userFragmentContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        tag = "Island";
        Log.d(tag, "onCreate: ");
        // Resize mode shrinks the window for the keyboard instead of panning the content.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.onCreate(savedInstanceState);

        // From API 21 the status bar is made transparent and content is laid out behind it. On
        // KitKat the translucent-status flag is used instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            window.getDecorView().setSystemUiVisibility(flags);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // setSystemUiVisibility replaces the earlier flags, so LAYOUT_STABLE from the API 21
        // branch is dropped. The light-status-bar flag, which asks for dark status icons from API
        // 23, is added on every version.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        getWindow().getDecorView().setSystemUiVisibility(flags);
        // Attached before setContentView: the static fragments take ActivityHolder's activity as
        // their host while their views are created.
        ActivityHolder.getInstance().attach(this, R.id.islandlayout);
        setContentView(R.layout.activity_island);

        homeFragmentContainer = findViewById(R.id.fragment_home);
        userFragmentContainer = findViewById(R.id.fragment_user);
        // The user tab starts hidden to agree with selectedTab = 0.
        userFragmentContainer.setVisibility(View.INVISIBLE);
        homeTabLayout = findViewById(R.id.layout_home);
        homeTabLayout.setOnClickListener(view -> selectTab(0));
        userTabLayout = findViewById(R.id.layout_user);
        userTabLayout.setOnClickListener(view -> selectTab(1));
        homeHintIcon = findViewById(R.id.imageView23);
        homeHintIcon.setVisibility(View.INVISIBLE);
        userHintIcon = findViewById(R.id.imageView10);
        userHintIcon.setVisibility(View.INVISIBLE);

        // Called directly now that the icon views exist, so the dots reflect the managers' state
        // from the first frame.
        onRefreshRequest();
        // Paired with the unregister call in onDestroy.
        UserSession.getInstance().registerDownloadReceiver(this);
        AreaDataLoader.getInstance().init(this);

        HomeFragment fragment = (HomeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_home);
        if (fragment != null) {
            fragment.setupContent();
        }
        WebSocketManager.getInstance().checkUnread();
        // The first heartbeat runs one second after creation, and each run schedules the next.
        heartbeatHandler.postDelayed(heartbeatTask, 1000);
    }

    @Override
    public void onDestroy() {
        // Removed before super.onDestroy so the self-reposting task cannot fire on a destroyed
        // activity.
        heartbeatHandler.removeCallbacks(heartbeatTask);
        UserSession.getInstance().unregisterDownloadReceiver(this);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled in priority order. A waiting screen swallows it, a topic page pops, and
        // the publish page gets onBackClick. Only then does the stack pop or the exit check run.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            if ((WaitForDataFragment) fragmentManager.findFragmentByTag("wait_for_data_frag") != null) {
                return true;
            }

            // The topic page is held through its LoadingFragment base type, which provides
            // popBackStack.
            LoadingFragment currentFrag = (TopicFragment) fragmentManager.findFragmentByTag("topic_frag");
            if (currentFrag != null) {
                currentFrag.popBackStack();
                return true;
            }

            PublishFragment frg = (PublishFragment) fragmentManager.findFragmentByTag("publish_frag");
            if (frg != null) {
                frg.onBackClick();
                return true;
            }

            // Compares the fragment count with a baseline: originSize is 1, or 2 when Glide's
            // manager fragment is attached, and the stack pops only above originSize + 1. Example
            // without Glide: the two tab fragments give 2, which is not above 2, so the exit check
            // runs. One page on top gives 3, so it pops. With Glide the threshold becomes 3.
            int originSize = 1;
            if (getSupportFragmentManager().findFragmentByTag("com.bumptech.glide.manager") != null) {
                originSize = 2;
            }
            if (fragmentManager.getFragments().size() > originSize + 1) {
                fragmentManager.popBackStack();
            } else {//剩余页面关闭
                // Two presses within 2000 ms exit the app. The first press, or one after a longer
                // gap, shows the "press again" toast and stores the time, and the second sends the
                // finish broadcast.
                if (System.currentTimeMillis() - exitTime > 2000) {
                    AppUtils.showToast("再按一次退出程序", false);
                    exitTime = System.currentTimeMillis();
                } else {
                    sendFinishBroadcast();
                }
            }
            // Back is consumed in every branch, so the default handling never finishes the
            // activity here.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(tag, "onPause: ");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Log.d(tag, "onRestart: ");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Unread counts are checked again each time the screen returns, as well as once in
        // onCreate.
        WebSocketManager.getInstance().checkUnread();
        Log.d(tag, "onResume: ");
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(tag, "onStart: ");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(tag, "onStop: ");
    }

    @Override
    public void onFoundLoaded(List<FoundData> dataList) {
        if (homeFragmentContainer != null) {
            HomeFragment fragment = (HomeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_home);
            if (fragment != null) {
                fragment.showFoundList(dataList);
            }
        }
    }

    @Override
    public void onFoundRefreshed(boolean isLatest, List<FoundData> dataList) {
        // Posted to the UI thread because the fragment and its list views are touched.
        runOnUiThread(() -> {
            if (homeFragmentContainer != null) {
                HomeFragment fragment = (HomeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_home);
                if (fragment != null) {
                    fragment.onRefreshLoaded(isLatest, dataList);
                }
            }

            // Clears the home hint flag once fresh data is delivered. The dot itself stays visible
            // until the next onRefreshRequest reads the flag again.
            CompanyFoundManager.getInstance().setActive(false);
        });
    }

    @Override
    public void onFoundMore(List<FoundData> dataList) {
        if (homeFragmentContainer != null) {
            HomeFragment fragment = (HomeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_home);
            if (fragment != null) {
                fragment.onLoadMoreResult(dataList);
            }
        }
    }

    @Override
    public void onResultMessage(String openid, String unionId) {
        // Result of a WeChat authorisation: openid and unionId are passed to UserSession to bind
        // the account.
        UserSession.getInstance().bindWechat(openid, unionId);
    }
}
