/*
 * Lists the current user's own posts with FoundListAdapter. The adapter holds the list returned by
 * CompanyFoundManager.getOrCreateUserFounds. refreshFoundList and notifyAdapter only redraw it, so
 * new posts appear only through changes to that same list. When the list is empty at creation, a
 * request is sent and the loading view stays up until refreshFoundList hides it. Pulling up at the
 * bottom requests more.
 */
package app.school;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.comment.UserSession;
import app.comment.ActivityHolder;
import app.comment.CompanyFoundManager;
import app.comment.LoadingFragment;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.callevex.moyu.R;
import com.callevex.moyu.bean.FoundData;

import java.util.List;

public class MyFoundFragment extends LoadingFragment {
    //日志专用tag
    public String tag = "MyFoundFragment";

    public RecyclerView recyclerView = null;
    public FoundListAdapter adapter = null;
    /**
     * Read once when the fragment object is constructed, so it stays the user who was current
     * then.
     */
    public long userId = UserSession.getInstance().getCurrentUser().getUserId();
    public TwinklingRefreshLayout refreshLayout = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_my_found,container,false);
        host = ActivityHolder.getInstance().getActivity();

        //返回上一页
        rootView.findViewById(R.id.imageView82).setOnClickListener(

                (view-> {
                    popBackStack();
                })

        );

        // Hidden first, then shown again below only when there is nothing cached to display.
        hideLoading();

        CompanyFoundManager comMan = CompanyFoundManager.getInstance();
        List<FoundData> list = comMan.getOrCreateUserFounds(userId);

        //布置新发现列表
        recyclerView = rootView.findViewById(R.id.recyclerLayout);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new FoundListAdapter(list);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemViewCacheSize(100);

        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        com.lcodecore.tkrefreshlayout.header.SinaRefreshView headerView = new com.lcodecore.tkrefreshlayout.header.SinaRefreshView(getActivity());
        headerView.setArrowResource(R.mipmap.pick_arrow);
        refreshLayout.setHeaderView(headerView);
        // Only load-more is active. A pull-up calls onLoadMore, while pull-down refresh and
        // overscroll are off.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableOverScroll(false);
        com.lcodecore.tkrefreshlayout.footer.LoadingView loadMoreFooter =new com.lcodecore.tkrefreshlayout.footer.LoadingView(getActivity());
        refreshLayout.setBottomView(loadMoreFooter);
        refreshLayout.setOnRefreshListener(new com.lcodecore.tkrefreshlayout.RefreshListenerAdapter() {
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                // Reads the same userId field through the static helper, since plain this would
                // mean the listener.
                CompanyFoundManager.getInstance().requestUserFound(getUserId(MyFoundFragment.this));
            }
        });

        // An empty list triggers the first request. With cached posts, none is sent until the user
        // loads more.
        if(list.size() == 0) {
            comMan.requestUserFound(userId);
            showLoading();
        }

        return rootView;
    }

    public static long getUserId(MyFoundFragment fragment) {
        return fragment.userId;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d(tag, "onDestroyView: ");
    }

    public void refreshFoundList() {
        // Posted to the UI thread so it can be called from other threads. It also ends the
        // load-more footer and hides the loading view.
        getActivity().runOnUiThread(()->{
            adapter.notifyDataSetChanged();
            refreshLayout.finishLoadmore();
            hideLoading();
        });
    }

    /**
     * Unlike refreshFoundList, this leaves the load-more footer and the loading view as they are.
     */
    public void notifyAdapter() {
        getActivity().runOnUiThread(()->{
            adapter.notifyDataSetChanged();
        });
    }

}
