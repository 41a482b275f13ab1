/*
 * Shows a company feed in a RecyclerView inside a pull-to-refresh layout, backed by the
 * CompanyFoundManager singleton. onCreateView binds the views and click handlers. setupContent
 * then builds the adapter from loadFoundList(14), wires pull-down to requestNewContent and pull-up
 * to requestOldContent, and either disables refreshing, requests content or hands the cached list
 * back to the manager. Most result methods post their view work to the host activity's UI thread,
 * end the refresh animation and hide the loading state. The adapter field stays null until
 * setupContent runs, and only notifyAdapterChanged guards against that.
 */
package com.callevex.moyu.fragment.home;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.comment.UserSession;
import app.comment.ActivityHolder;
import app.comment.CompanyFoundManager;
import app.comment.LoadingFragment;
import app.ui.refresh.RefreshHeaderView;
import app.found.comment.HomeAdapter;
import app.popup.HintTwoPopup;
import app.model.UserInfo;
import app.util.AppUtils;
import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.footer.LoadingView;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.callevex.moyu.R;
import com.callevex.moyu.bean.FoundData;

import java.util.List;

public class HomeFragment extends LoadingFragment {

    public String TAG = "HomeFragment";
    public TwinklingRefreshLayout refreshLayout = null;
    public RecyclerView recyclerView = null;
    public TextView emptyView;
    public HomeAdapter adapter = null;
    public ImageView clearButton;

    /**
     * An empty batch shows the empty view and turns off load-more, so pulling up no longer asks
     * for older content. A non-empty batch goes to prependItems. The loading state is hidden in
     * both cases.
     */
    public void showFoundList(List<FoundData> li) {

        host.runOnUiThread(() -> {

            if (li.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                refreshLayout.setEnableLoadmore(false);
            } else {
                adapter.prependItems(li);
            }

            hideLoading();
        });
    }


    /**
     * This runs on the calling thread instead of being posted through host, so it must be called
     * from the main thread. With reFeed true and an empty list, the feed is cleared and the toast
     * still shows, leaving an empty list.
     */
    public void onRefreshLoaded(boolean reFeed, List<FoundData> li) {

        if (reFeed) {
            adapter.clearItems();
        }

        if (li.size() == 0) {
            AppUtils.showToast("暂无最新消息，请稍后重试~", false);
        } else {
            adapter.prependItems(li);
            recyclerView.scrollToPosition(0);
        }

        // Called for every result, including an empty one, so the pull-down header always
        // retracts.
        refreshLayout.finishRefreshing();
    }

    public void onLoadMoreResult(List<FoundData> li) {

        host.runOnUiThread(() -> {

            if (li.size() == 0) {
                AppUtils.showToast("到底啦~", false);
            } else {
                adapter.appendItems(li);
                adapter.notifyDataSetChanged();
                // Moves the list down by 50 pixels so the newly appended rows start to come into
                // view.
                recyclerView.scrollBy(0, 50);
            }

            refreshLayout.finishLoadmore();

            hideLoading();
        });

    }

    public void setupContent() {

        // Cleared first because the branch below may show the loading state again when there are
        // no cached items.
        hideLoading();

        UserInfo ui = UserSession.getInstance().getCurrentUser();

        int verifyState = ui.getVerifyState();
        List<FoundData> li = CompanyFoundManager.getInstance().loadFoundList(14);
        LinearLayoutManager manager = new LinearLayoutManager(host, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        adapter = new HomeAdapter(li);
        recyclerView.setAdapter(adapter);
        // Keeps up to 280 off-screen item views cached instead of recycling them.
        recyclerView.setItemViewCacheSize(280);
        RefreshHeaderView headerView = new RefreshHeaderView(host);

        headerView.setArrowResource(R.mipmap.pick_arrow);

        refreshLayout.setHeaderView(headerView);
        refreshLayout.setHeaderHeight(40);

        LoadingView footerView = new LoadingView(host);

        refreshLayout.setBottomView(footerView);

        refreshLayout.setFloatRefresh(true);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onLoadMore(TwinklingRefreshLayout lay) {

                CompanyFoundManager.getInstance().requestOldContent();

            }

            @Override
            public void onRefresh(TwinklingRefreshLayout lay) {

                CompanyFoundManager.getInstance().requestNewContent();

            }
        });

        // A company id of 0 disables pull-down, pull-up and overscroll and shows the empty view,
        // so none of the manager requests below are issued.
        if (CompanyFoundManager.getInstance().getCompanyInfo().id == 0) {
            // 强制关闭
            refreshLayout.setEnableOverScroll(false);
            // 刷新不可刷新
            refreshLayout.setEnableLoadmore(false);
            refreshLayout.setEnableRefresh(false);
            emptyView.setVisibility(View.VISIBLE);
        } else if (li.size() == 0) {
            // With no cached items, content is requested and the loading state is shown.
            // showFoundList and onLoadMoreResult are the methods here that hide it again.
            CompanyFoundManager.getInstance().requestCompanyContent();
            showLoading();
        } else {
            CompanyFoundManager.getInstance().updateFoundData(li);
        }

        // A verify state of 0 hides the clear button, and nothing in this class makes it visible
        // again.
        if (verifyState == 0) {
            // 关掉一些按钮
            clearButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Clears the feed and hides the clear button.
     */
    public void resetFeed() {

        adapter.clearItems();
        adapter.notifyDataSetChanged();

        clearButton.setVisibility(View.INVISIBLE);

    }

    public void refreshAdapter() {

        host.runOnUiThread(() -> {

            // 重新加载一轮吧
            int count = adapter.getItemCount();
            adapter.clearItems();

            List<FoundData> foundData = CompanyFoundManager.getInstance().loadFoundList(count);
            adapter.prependItems(foundData);
        });
    }

    public void notifyAdapterChanged() {

        host.runOnUiThread(() -> {

            if (adapter != null)
                adapter.notifyDataSetChanged();

        });
    }

    public void dismissPopHint() {

        // Looks the popup up by its tag on the activity held by ActivityHolder. When it is not
        // present, only the adapter refresh below runs.
        HintTwoPopup pop = (HintTwoPopup) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("pop_hint_two_frag");

        if (pop != null) {
            pop.popBackStack();
        }

        notifyAdapterChanged();
    }

    public void updateHitLove(long foundId, long hitLoveId) {
        // The manager is updated first, on the calling thread, so the redraw posted below reflects
        // the new value.
        CompanyFoundManager.getInstance().updateHitLove(foundId, hitLoveId);

        host.runOnUiThread(() -> {
            adapter.notifyDataSetChanged();
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(
                R.layout.fragment_home, container, false);

        // host comes from ActivityHolder rather than getActivity(), and every runOnUiThread call
        // in this class goes through it.
        host = ActivityHolder.getInstance().getActivity();

        recyclerView = rootView.findViewById(R.id.recyclerLayout);
        refreshLayout = rootView.findViewById(R.id.refreshLayout);

        emptyView = rootView.findViewById(R.id.textView60);
        // Hidden at creation; showFoundList and setupContent are what make it visible.
        emptyView.setVisibility(View.GONE);

        clearButton = rootView.findViewById(R.id.imageView29);
        clearButton.setOnClickListener(v -> ActivityHolder.getInstance().getActivity().onClearClick());

        rootView.findViewById(R.id.img_find).setOnClickListener(v -> ActivityHolder.getInstance().getActivity().showFind());

        View teach = rootView.findViewById(R.id.imageView14);
        teach.setOnClickListener(v -> ActivityHolder.getInstance().getActivity().showHelp());

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        Log.d(TAG, "onStart: ");

    }
}
