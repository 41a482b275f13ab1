/*
 * Shows every cached company member, with no 20-member cap, as rows of five in a vertical list.
 * onCreateView reads the user list held by CompanyFoundManager, groups it with buildRows into the
 * rows field and hands that list to a CompanyMoreAdapter. When the cached list is empty it shows
 * the loading state but sends no request itself. Pull-to-refresh, overscroll and load-more are
 * turned off.
 */
package app.found.comment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.comment.ActivityHolder;
import app.comment.CompanyFoundManager;
import app.comment.LoadingFragment;
import com.lcodecore.tkrefreshlayout.footer.LoadingView;
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.callevex.moyu.R;

import java.util.ArrayList;
import java.util.List;

public class CompanyMoreFragment extends LoadingFragment {

    public TwinklingRefreshLayout refreshLayout = null;
    public RecyclerView recyclerView = null;
    public CompanyMoreAdapter moreAdapter;
    /**
     * Shared by buildRows, which appends to it, and by the adapter, which reads the same list.
     */
    public List<CompanyFoundManager.UserListWrapper> rows=new ArrayList<>();

    /**
     * Appends to the rows field and returns that same list, so rows from earlier calls stay in
     * front. Example: 12 users give rows of 5, 5 and 2; the i % 5 test always passes because i
     * moves in steps of 5.
     */
    public final List<CompanyFoundManager.UserListWrapper> buildRows(List<CompanyFoundManager.UserInfo> input) {
        if (input.size() > 0) {
            for (int i = 0; i < input.size(); i += 5) {
                CompanyFoundManager.UserListWrapper row;
                if (i % 5 == 0) {
                    List<CompanyFoundManager.UserInfo> cellItems = new ArrayList<>();
                    for (int j = i; j < i + 5; j++) {
                        if (input.size() <= j) break;
                        cellItems.add(input.get(j));
                    }

                    row = new CompanyFoundManager.UserListWrapper(cellItems);
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        rootView = inflater.inflate(R.layout.fragment_company_more, container, false);
        host = ActivityHolder.getInstance().getActivity();


        View returnBtn = rootView.findViewById(R.id.imageView28);
        returnBtn.setOnClickListener(v -> {
            popBackStack();
        });

        // Loading is cleared first and shown only when no cached members exist, so a cached list
        // renders directly.
        hideLoading();
        List<CompanyFoundManager.UserInfo> users = CompanyFoundManager.getInstance().getUserList();
        if (users.size() == 0) {
            showLoading();
        }
        // Assigning the returned list back to rows keeps the field and the adapter on one list
        // object.
        rows=buildRows(users);
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        recyclerView = rootView.findViewById(R.id.recyclerLayout);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        moreAdapter = new CompanyMoreAdapter(rows);
        recyclerView.setAdapter(moreAdapter);
        // Keeps up to 100 offscreen row views cached.
        recyclerView.setItemViewCacheSize(100);


        SinaRefreshView headerView = new SinaRefreshView(getActivity());

        headerView.setArrowResource(R.mipmap.pick_arrow);
        refreshLayout.setHeaderView(headerView);

        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableOverScroll(false);
        LoadingView loadMoreFooter = new LoadingView(getActivity());
        refreshLayout.setBottomView(loadMoreFooter);
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableLoadmore(false);
        return rootView;
    }


}
