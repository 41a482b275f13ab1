/*
 * Lets the user search topics and pick one for the post being written. onCreateView prefills the
 * search box from the "topic" argument. The keyboard's search action calls search, which clears
 * the list, shows the loading view and calls CompanyFoundManager.findTopic. The first page arrives
 * in showSearchResult, and further pages come through findTopicOld and showMoreResults, both of
 * which post to the UI thread. keyword holds the current choice, and onDestroyView passes it to
 * the PublishFragment tagged "publish_frag" through setTopic.
 */
package app.found.comment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.comment.ActivityHolder;
import app.comment.CompanyFoundManager;
import app.comment.LoadingFragment;
import app.util.AppUtils;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.footer.LoadingView;
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.callevex.moyu.R;

import java.util.List;

public class TopicFragment extends LoadingFragment {

    public String TAG = "TopicFragment";
    public TwinklingRefreshLayout refreshLayout=null;
    public RecyclerView recyclerView=null;
    public TopicAdapter adapter;
    /**
     * Holds the last searched or picked topic. The close button resets it to "".
     */
    public String keyword="";

    public ConstraintLayout createLayout;
    public TextView topicNameText;
    public ConstraintLayout resultLayout;
    public EditText searchEdit;

    /**
     * An empty result shows the create tile labelled with the keyword, such as "#cats", and hides
     * the list. A non-empty result appends rows. hideLoading ends, in both branches, the loading
     * view that search opened.
     */
    public void showSearchResult(List<CompanyFoundManager.TopicItem> items) {
        host.runOnUiThread(()->{
            if(items.size() == 0){
                this.createLayout.setVisibility(View.VISIBLE);
                topicNameText.setText("#" + keyword);
                this.resultLayout.setVisibility(View.GONE);
            }else {
                this.createLayout.setVisibility(View.GONE);
                this.resultLayout.setVisibility(View.VISIBLE);
                adapter.addItems(items);
            }
            hideLoading();
        });
    }

    /**
     * An empty page shows the end-of-list toast. Otherwise rows are appended and the list is
     * nudged 50 px. finishLoadmore() is called in both cases.
     */
    public void showMoreResults(List<CompanyFoundManager.TopicItem> items){
        host.runOnUiThread(()->{
            if(items.size() == 0){
                AppUtils.showToast("到底啦~", false);
            }else{
                adapter.addItems(items);
                recyclerView.scrollBy(0, 50);
            }
            refreshLayout.finishLoadmore();
        });
    }
    @Override
    public void onDestroyView() {
        // The keyword is passed on even if the user only searched. After a search for "cats"
        // followed by the back button, setTopic("cats") runs. After the close button, keyword is
        // "", and setTopic restores the placeholder label.
        PublishFragment frag = (PublishFragment)host.getSupportFragmentManager().findFragmentByTag("publish_frag");
        if(frag != null){
            frag.setTopic(keyword);
        }
        super.onDestroyView();
        Log.d(TAG, "onDestroyView: ");
    }
    /**
     * Blank input returns before anything changes. The list is cleared before the request because
     * showSearchResult appends. keyword is set before findTopic, so the create tile and load-more
     * both use the new term.
     */
    public void search(String kw){
        if(kw.length() == 0 || kw.trim().length() == 0){
            return;
        }
        AppUtils.hideKeyboard(this.searchEdit);

        showLoading();
        adapter.clearItems();
        keyword = kw;
        CompanyFoundManager.getInstance().findTopic(keyword);
    };
    /**
     * Sets keyword before popping, so onDestroyView forwards the tapped topic.
     */
    public void openTopic(String topic){
        keyword = topic;
        popBackStack();
    }
    /**
     * Pull-to-refresh and overscroll are turned off, so this layout only pages forward. Each
     * load-more calls findTopicOld(keyword), and showMoreResults ends it.
     */
    public final void initRefresh(){
        this.refreshLayout = resultLayout.findViewById(R.id.refreshLayout);
        this.recyclerView = resultLayout.findViewById(R.id.recyclerLayout);
        LinearLayoutManager layout = new LinearLayoutManager(this.getActivity(), RecyclerView.VERTICAL, false);
        this.recyclerView.setLayoutManager(layout);
        this.adapter = new TopicAdapter();
        this.recyclerView.setAdapter(adapter);
        this.recyclerView.setItemViewCacheSize(100);
        SinaRefreshView header = new SinaRefreshView(this.getActivity());
        header.setArrowResource(R.mipmap.pick_arrow);
        this.refreshLayout.setHeaderView(header);
        this.refreshLayout.setEnableRefresh(false);
        this.refreshLayout.setEnableOverScroll(false);
        LoadingView footer = new LoadingView(this.getActivity());
        this.refreshLayout.setBottomView(footer);

        this.refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                CompanyFoundManager.getInstance().findTopicOld(keyword);
            }
        });

    }
    /**
     * RELATIVE_TO_SELF values are fractions of the view's own height: 1.0 means one full height
     * below and -1 one full height above. Every case, including the motionless fallback for other
     * transitions, lasts 400 ms.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        Animation an=null;
        if( transit== FragmentTransaction.TRANSIT_FRAGMENT_OPEN )
        {
            if( enter )
            {
                //进入的界面从底部滑入
                an = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);

            } else {
                //退出的界面向上滑出
                an = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, -1f);
            }

        }
        else if( FragmentTransaction.TRANSIT_FRAGMENT_CLOSE == transit )
        {
            if( enter )
            {
                //进入的界面从顶部滑入
                an = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, -1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
            }
            else{
                //退出的界面向下滑出
                an = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f);
            }
        }

        if(an==null){
            //其他情况给个不移动的默认动画
            an = new TranslateAnimation(0,0,0,0);

        }
        an.setDuration(400);
        return an;

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_topic, container, false);
        host = ActivityHolder.getInstance().getActivity();
        rootView.findViewById(R.id.imageView24).setOnClickListener((v -> {
            popBackStack();
        }));
        this.createLayout = rootView.findViewById(R.id.layout_create);
        ConstraintLayout topicLayout = createLayout.findViewById(R.id.layout_topic);
        this.topicNameText = topicLayout.findViewById(R.id.textView67);
        // Sends the tile's label text to PublishFragment.setTopicText and then leaves.
        // onDestroyView afterwards also sends keyword through setTopic.
        topicLayout.setOnClickListener(
                (view)->{
                    String topic = this.topicNameText.getText().toString();
                    PublishFragment frag = (PublishFragment)(ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("publish_frag"));
                    if(frag != null){
                        frag.setTopicText(topic);
                    }
                    popBackStack();
                }
        );
        this.resultLayout = rootView.findViewById(R.id.layout_result);
        this.searchEdit = rootView.findViewById(R.id.edit_found);
        View findLayout = rootView.findViewById(R.id.layout_find);
        ConstraintLayout closeLayout = findLayout.findViewById(R.id.layout_close);
        // Clears keyword and the search box. setText("") fires the watcher below, which hides this
        // button. Both panels are hidden, but the adapter keeps its rows until the next search
        // clears them.
        closeLayout.setOnClickListener(
                (view)->{
                    keyword = "";
                    searchEdit.setText("");

                    this.createLayout.setVisibility(View.GONE);
                    this.resultLayout.setVisibility(View.GONE);
                }
        );
        this.searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                // INVISIBLE, unlike GONE, keeps the button's space, so the row's layout stays the
                // same when the box is emptied.
                if(text.length() > 0){
                    closeLayout.setVisibility(View.VISIBLE);
                }else{
                    closeLayout.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Only the search action is handled. The trimmed text is searched and true consumes the
        // event, while other actions return false so their default handling runs.
        this.searchEdit.setOnEditorActionListener((v, i, event) -> {
            if (i == EditorInfo.IME_ACTION_SEARCH) {
                String content = searchEdit.getText().toString();
                search(content.trim());
                return true;
            }

            return false;
        });
        this.initRefresh();
        // A tap anywhere on the create layout also leaves without calling setTopicText.
        // onDestroyView still forwards keyword.
        this.createLayout.setOnClickListener((v)->{
            popBackStack();
        });
        // Both panels start hidden until the first search result arrives.
        this.createLayout.setVisibility(View.GONE);
        this.resultLayout.setVisibility(View.GONE);
        // Requires arguments holding a String under "topic"; a missing bundle or value throws
        // here. The prefilled text is not searched until the user triggers the search action.
        keyword = (String) getArguments().getSerializable("topic");
        if(keyword.length() > 0) {
            this.searchEdit.setText(keyword);
        }
        AppUtils.showKeyboard(this.searchEdit);
        return rootView;
    }


}
