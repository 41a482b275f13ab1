/*
 * Shows a company's member grid. onCreateView reads the company id from the arguments and builds a
 * CompanyMemberAdapter over the user list cached in CompanyFoundManager; when that list is empty
 * it asks the manager to fetch members and shows the loading state. updateMembers is the later
 * entry point that appends fetched members and hides the loading state. It relies on memberAdapter
 * and host set by onCreateView, so it must not run before the view is created.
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

import java.util.List;

public class CompanyFragment extends LoadingFragment {


    public TwinklingRefreshLayout refreshLayout = null;
    public RecyclerView recyclerView = null;
    public CompanyMemberAdapter memberAdapter;

    public void updateMembers(List<CompanyFoundManager.UserInfo> members) {
        // Adapter changes and notifyDataSetChanged are posted to the host activity's UI thread, so
        // this can be called from any thread; the members are appended after the rows already
        // shown, not swapped in.
        host.runOnUiThread(() -> {
            memberAdapter.appendMembers(members);
            memberAdapter.notifyDataSetChanged();
            hideLoading();
        });
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        rootView = inflater.inflate(R.layout.fragment_company, container, false);
        host = ActivityHolder.getInstance().getActivity();

        View returnBtn = rootView.findViewById(R.id.imageView28);
        returnBtn.setOnClickListener(v -> {
            popBackStack();
        });

        // Unboxes a Long stored under "company_id", so the fragment must be created with that
        // argument.
        long companyId = (Long) getArguments().getSerializable("company_id");
        //拉取群成员

        hideLoading();
        // Loading is hidden first and shown again only when no cached members exist, so a cached
        // list renders at once with no fetch.
        List<CompanyFoundManager.UserInfo> users = CompanyFoundManager.getInstance().getUserList();
        if (users.size() == 0) {
            CompanyFoundManager.getInstance().requestCompanyUsers(companyId);
            showLoading();
        }

        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        recyclerView = rootView.findViewById(R.id.recyclerLayout);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter starts from the same cached list; when it is empty the adapter has no member
        // rows, only its footer row.
        memberAdapter = new CompanyMemberAdapter(users);
        recyclerView.setAdapter(memberAdapter);
        recyclerView.setItemViewCacheSize(100);


        SinaRefreshView headerView = new SinaRefreshView(getActivity());
        headerView.setArrowResource(R.mipmap.pick_arrow);
        refreshLayout.setHeaderView(headerView);

        // Pull-to-refresh, overscroll and load-more are all turned off, so gestures do not trigger
        // the header and footer views set here.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableOverScroll(false);
        LoadingView loadMoreFooter = new LoadingView(getActivity());
        refreshLayout.setBottomView(loadMoreFooter);
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableLoadmore(false);
        return rootView;
    }
}
