/*
 * Shows the notice list held by CommentManager, using a MsgAdapter over the exact list returned by
 * getNoticeList. The data callbacks never touch that list; they post to the UI thread and call
 * notifyDataSetChanged, so the rows always reflect what the manager holds. Pull-down calls
 * requestNewNotices and load-more calls requestOldNotices. On first open with an empty list,
 * requestNotices is called behind a loading view. Pull-down is enabled only while the manager's
 * notice-open flag is set. onRefreshData and onLatestData both clear that flag and disable
 * pull-down.
 */
package app.found.comment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import app.util.AppUtils;
import app.comment.LoadingFragment;
import app.comment.CommentManager;
import app.message.MsgEntry;
import app.comment.ActivityHolder;
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView;
import com.lcodecore.tkrefreshlayout.footer.LoadingView;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.callevex.moyu.R;

import java.util.List;

public class MsgCommentFragment extends LoadingFragment{
    public TwinklingRefreshLayout refreshLayout = null;
    public RecyclerView recyclerView = null;
    public MsgAdapter adapter = null;
    public TextView emptyText;
    /**
     * Handles the initial batch: pull-down is turned off and load-more on, then load-more is
     * turned off again when the batch is empty and the empty text is shown.
     */
    public void onRefreshData(List<MsgEntry> items) {
        // The flag is cleared on the calling thread before the UI work is posted, so a page
        // created afterwards starts with pull-down disabled.
        CommentManager.getInstance().setNoticeOpen(false);
        getActivity().runOnUiThread(()->{
            refreshLayout.setEnableRefresh(false);
            refreshLayout.setEnableLoadmore(true);
            refreshLayout.finishRefreshing();
            adapter.notifyDataSetChanged();
            hideLoading();
            if(items.size() == 0) {
                emptyText.setVisibility(View.VISIBLE);
                refreshLayout.setEnableLoadmore(false);
            }
        });
    }

    /**
     * Handles a pull-down result. An empty batch shows a toast, and pull-down is disabled, so a
     * second pull needs a page created while the flag is set again.
     */
    public void onLatestData(List<MsgEntry> items) {
        CommentManager.getInstance().setNoticeOpen(false);
        getActivity().runOnUiThread(() -> {
            refreshLayout.setEnableRefresh(false);
            if(items.size() == 0) {
                AppUtils.toast("暂无最新消息", false);
            }
            adapter.notifyDataSetChanged();
            refreshLayout.finishRefreshing();
            hideLoading();
        });
    }

    /**
     * Handles an older page. An empty page disables load-more for the rest of this view's life;
     * otherwise the list scrolls by 50 px toward the new rows.
     */
    public void onMoreData(List<MsgEntry> items){
        getActivity().runOnUiThread(() -> {
            if (items.size() > 0) {
                adapter.notifyDataSetChanged();
                recyclerView.scrollBy(0, 50);
            } else {
                AppUtils.toast("到底啦~", false);
                refreshLayout.setEnableLoadmore(false);
            }
            refreshLayout.finishLoadmore();
            hideLoading();
        });
    }

    /**
     * Horizontal slides, each 400 ms. On open, both the entering and the leaving view slide from
     * one own width to the left into place (X -1 to 0). On close, both slide from place out to the
     * left (0 to -1).
     */
    @Nullable
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        TranslateAnimation animation = null;
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter){
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
            } else {
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
            }
        }else if (FragmentTransaction.TRANSIT_FRAGMENT_CLOSE == transit) {
            if (enter) {
                animation =  new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, -1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
            } else {
                animation =  new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, -1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
            }
        }
        // Any other transit gets a zero-distance translate, so a non-null animation is always
        // returned.
        if (animation == null){
            animation = new TranslateAnimation(0f, 0f, 0f, 0f);
        }
        animation.setDuration(400);
        return animation;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_msg_comment, container, false);
        host = ActivityHolder.getInstance().getActivity();
        View backBtn = rootView.findViewById(R.id.imageView26);
        backBtn.setOnClickListener(v->{
            popBackStack();
        });
        recyclerView = rootView.findViewById(R.id.contentNotifyCommentList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(host, RecyclerView.VERTICAL,
                false);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter wraps this list object itself, so later changes by CommentManager appear
        // after each notifyDataSetChanged.
        List<MsgEntry> list = CommentManager.getInstance().getNoticeList();
        emptyText = rootView.findViewById(R.id.txt_msg2);
        emptyText.setVisibility(View.GONE);
        adapter = new MsgAdapter(list);
        recyclerView.setAdapter(adapter);
        // Keeps up to 100 offscreen rows bound.
        recyclerView.setItemViewCacheSize(100);
        refreshLayout = rootView.findViewById(R.id.refreshNotifyCommentLayout);
        //设置它的刷新・监听
        SinaRefreshView headerView = new SinaRefreshView(host);
        headerView.setArrowResource(R.mipmap.pick_arrow);
        refreshLayout.setHeaderView(headerView);
        LoadingView footerView = new LoadingView(host);
        refreshLayout.setBottomView(footerView);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                CommentManager.getInstance().requestOldNotices();
            }
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {
                CommentManager.getInstance().requestNewNotices();
            }
        });
        // Pull-down refresh is allowed only when the notice-open flag is set at the time the view
        // is created.
        if(CommentManager.getInstance().isNoticeOpen()){
            refreshLayout.setEnableRefresh(true);
        } else {
            refreshLayout.setEnableRefresh(false);
        }
        // Loading is hidden first and is shown again only when a request is made. The callbacks
        // post to the main thread, so even a quick reply is handled after this method returns and
        // showLoading has run.
        hideLoading();
        // A non-empty cached list is shown at once, with no request.
        if(list.size() == 0) {
            CommentManager.getInstance().requestNotices();
            showLoading();
        }
        return rootView;
    }
}
