/*
 * Runs the find screen. A keyword empties both result lists, is saved to history once and starts a
 * content search through CompanyFoundManager. Results arrive through onContentResult and
 * onCompanyResult, which append to the adapters on the UI thread and pick the tab to show. The
 * company search waits until the company tab is first opened for a keyword, and companyPage
 * records whether that has happened. Both tabs page older results on scroll with the stored
 * keyword, and emptying the input hides the results and brings the history back.
 */
package app.found.comment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView;
import app.util.AppUtils;
import app.comment.ActivityHolder;
import app.comment.CompanyFoundManager;
import app.comment.LoadingFragment;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.callevex.moyu.R;
import com.callevex.moyu.bean.FindHistory;
import com.callevex.moyu.bean.FoundData;
import com.callevex.moyu.viewgroup.FindHistoryLayout;

import java.util.ArrayList;
import java.util.List;

public class FindFragment extends LoadingFragment {
    /**
     * The keyword of the last search, which the company tab and load-more ask for, whatever the
     * input shows since.
     */
    public String keyword = "";

    /**
     * Zero means no company search has been sent for the current keyword: search() resets it, and
     * switchTab(1) sets it to 1 after the first findCompany call. Above zero, an empty company
     * list is a real empty result and shows emptyText.
     */
    public int companyPage;

    public ConstraintLayout historyLayout;
    public ConstraintLayout resultLayout;

    public FindHistoryLayout historyView;

    public EditText searchInput;
    public TextView emptyText;
    public TextView hiddenLabel; // same view as contentTab (R.id.textView157)

    /**
     * The content views stay null until initContentTab() runs from onCreateView, so search() and
     * switchTab() must not be called before the view exists.
     */
    public TwinklingRefreshLayout contentRefresh = null;
    public RecyclerView contentList = null;
    public TextView contentTab;
    public FoundAdapter contentAdapter;

    /**
     * The company views are null until initCompanyTab(). companyAdapter must be set before
     * search() runs, because search() empties it.
     */
    public TwinklingRefreshLayout companyRefresh = null;
    public RecyclerView companyList = null;
    public TextView companyTab;
    public CompanyResultAdapter companyAdapter = null;

    public void search(String keyword) {
        // Empty or whitespace-only keywords are ignored. For example, "  " trims to length 0 and
        // returns before any view or field changes.
        if (keyword.length() == 0 || keyword.trim().length() == 0) {
            return;
        }
        // A history tag search shows its keyword.
        searchInput.setText(keyword);

        //隐藏软键盘
        AppUtils.hideKeyboard(searchInput);
        showLoading();

        // Resetting to 0 makes the next switchTab(1) send a new company search for this keyword
        // instead of reusing the previous keyword's list.
        companyPage = 0;
        this.keyword = keyword;
        // Both lists are emptied here because the result callbacks only append to them.
        contentAdapter.clearItems();
        companyAdapter.clearItems();

        // de-duplicate
        boolean existed = false;
        List<FindHistory> findHistories = CompanyFoundManager.getInstance().getFindHistory();
        for (FindHistory history : findHistories) {
            // The match is exact and case-sensitive, so a keyword that differs only in case is
            // stored again as a new entry.
            if (history.getContent().equals(keyword)) {
                existed = true;
                break;
            }
        }

        if (!existed) {
            addHistory(keyword);
            CompanyFoundManager.getInstance().addFindHistory(keyword);
        }

        // This must come after addHistory(), which makes the history panel visible again.
        historyLayout.setVisibility(View.GONE);

        // Only the content search starts here. The company search waits until the company tab is
        // opened.
        CompanyFoundManager.getInstance().findContent(keyword);
    }

    /**
     * Adds one tag to the history view and shows the panel. Storing the entry is left to the
     * caller, as search() does with addFindHistory. historyView must already be set by
     * showHistory().
     */
    public final void addHistory(String content) {
        historyView.addHistoryItem(content);
        historyLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the panel and empties both the tag view and the stored history held by
     * CompanyFoundManager.
     */
    public final void clearHistory() {
        historyLayout.setVisibility(View.GONE);
        historyView.clearChildren();
        CompanyFoundManager.getInstance().clearFindHistory();
    }

    /**
     * Sets up the content tab. Its refresh layout starts hidden until switchTab(0) shows it.
     * Pull-down refresh and over-scroll are off, so only the bottom load-more footer is active.
     * That footer asks findContentOld for older items, and onContentResult stops it with
     * finishLoadmore.
     */
    public final void initContentTab() {
        contentRefresh = resultLayout.findViewById(R.id.refreshLayout_content);
        contentList = resultLayout.findViewById(R.id.recycler_result_content);

        contentRefresh.setVisibility(View.GONE);

        contentTab = resultLayout.findViewById(R.id.textView157);
        contentTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(0);
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL,false);
        contentList.setLayoutManager(layoutManager);

        contentAdapter = new FoundAdapter();
        contentList.setAdapter(contentAdapter);
        // Keeps up to 100 off-screen rows bound rather than recycling them.
        contentList.setItemViewCacheSize(100);

        SinaRefreshView headerView = new SinaRefreshView(getActivity());
        headerView.setArrowResource(R.mipmap.pick_arrow);
        contentRefresh.setHeaderView(headerView);

        contentRefresh.setEnableRefresh(false);
        contentRefresh.setEnableOverScroll(false);

        com.lcodecore.tkrefreshlayout.footer.LoadingView loadMoreFooter = new com.lcodecore.tkrefreshlayout.footer.LoadingView(getActivity());
        contentRefresh.setBottomView(loadMoreFooter);

        contentRefresh.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                CompanyFoundManager.getInstance().findContentOld(keyword);
            }
        });
    }

    /**
     * Sets up the company tab the same way as the content tab. Its load-more footer calls
     * findCompanyOld, and onCompanyResult stops it.
     */
    public final void initCompanyTab() {
        companyRefresh = resultLayout.findViewById(R.id.refreshLayout_company);
        companyList = resultLayout.findViewById(R.id.recycler_result_company);

        companyRefresh.setVisibility(View.GONE);

        companyTab = resultLayout.findViewById(R.id.textView46);
        companyTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(1);
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(),LinearLayoutManager.VERTICAL,false);
        companyList.setLayoutManager(layoutManager);

        companyAdapter = new CompanyResultAdapter();
        companyList.setAdapter(companyAdapter);
        companyList.setItemViewCacheSize(100);

        SinaRefreshView headerView = new SinaRefreshView(getActivity());
        headerView.setArrowResource(R.mipmap.pick_arrow);
        companyRefresh.setHeaderView(headerView);

        companyRefresh.setEnableRefresh(false);
        companyRefresh.setEnableOverScroll(false);

        com.lcodecore.tkrefreshlayout.footer.LoadingView loadMoreFooter = new com.lcodecore.tkrefreshlayout.footer.LoadingView(getActivity());
        companyRefresh.setBottomView(loadMoreFooter);

        companyRefresh.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {
                CompanyFoundManager.getInstance().findCompanyOld(keyword);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_find, container, false);

        // host must be set before any result arrives, because both result callbacks post their
        // work through host.runOnUiThread.
        host = ActivityHolder.getInstance().getActivity();
        rootView.findViewById(R.id.imageView17).setOnClickListener(view -> {
            popBackStack();
        });

        historyLayout = rootView.findViewById(R.id.layout_history);

        resultLayout = rootView.findViewById(R.id.layout_result);
        emptyText = resultLayout.findViewById(R.id.textView48);
        emptyText.setVisibility(View.GONE);

        searchInput = rootView.findViewById(R.id.edit_found);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only a fully empty input matters here: the history panel returns if any entries
                // exist, and the result panel is hidden. The text written by search() is never
                // empty, so it leaves the panels alone.
                String input = searchInput.getText().toString();
                if (input.length() == 0) {
                    List<FindHistory> historyList = CompanyFoundManager.getInstance().getFindHistory();
                    if (historyList.size() > 0) {
                        historyLayout.setVisibility(View.VISIBLE);
                    }

                    getResultLayout(FindFragment.this).setVisibility(View.GONE);
                }
            }
        });
        AppUtils.showKeyboard(searchInput);

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions return false, so the keyboard keeps its default handling
                // for them.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    return false;
                }

                // The text is trimmed here, so "  cat " is searched, stored and put back in the
                // box as "cat".
                search(searchInput.getText().toString().trim());
                return true;
            }
        });

        // The order matters: showHistory() assigns historyView, and the two init methods create
        // the adapters. search(), addHistory() and clearHistory() all depend on these.
        resultLayout.setVisibility(View.GONE);
        showHistory();

        initContentTab();
        initCompanyTab();

        return rootView;
    }

    /**
     * Fills the tag view from stored history and shows the panel only when at least one entry
     * exists. It also wires the clear button to clearHistory().
     */
    public final void showHistory() {
        List<FindHistory> historyList = CompanyFoundManager.getInstance().getFindHistory();
        historyView = historyLayout.findViewById(R.id.find_history_layout);

        List<String> stringList = new ArrayList<>();
        if (historyList.size() > 0) {
            for (FindHistory history : historyList) {
                stringList.add(history.getContent());
            }

            historyView.setHistoryList(stringList);
            historyLayout.setVisibility(View.VISIBLE);
        } else {
            historyLayout.setVisibility(View.GONE);
        }

        TextView clear = historyLayout.findViewById(R.id.textView44);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearHistory();
            }
        });
    }

    /**
     * Index 0 shows the content list and 1 shows the company list; any other value changes
     * nothing. The chosen tab is coloured #2c90c5 and the other #999999.
     */
    public void switchTab(int tabIndex) {

        if (tabIndex == 0) {
            contentRefresh.setVisibility(View.VISIBLE);
            companyRefresh.setVisibility(View.GONE);

            contentTab.setTextColor(Color.parseColor("#2c90c5"));
            companyTab.setTextColor(Color.parseColor("#999999"));
            emptyText.setVisibility(contentAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        } else if (tabIndex == 1) {
            companyRefresh.setVisibility(View.VISIBLE);
            contentRefresh.setVisibility(View.GONE);

            companyTab.setTextColor(Color.parseColor("#2c90c5"));
            contentTab.setTextColor(Color.parseColor("#999999"));
            // The content tab shows its empty text as soon as its list is empty. The company tab
            // waits until companyPage > 0: on first open, page is 0, so the text stays hidden
            // while loading.
            emptyText.setVisibility(companyPage > 0 && companyAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);

            // The first time the company tab opens for a keyword, the company search starts with
            // the searched keyword.
            if (companyPage == 0) {
                showLoading();
                CompanyFoundManager.getInstance().findCompany(keyword);
                companyPage = 1;
            }
        }
    }

    /**
     * Content results of find_content or find_content_old. Both append, since search() emptied
     * the list first. Posted to the UI thread, as replies arrive on the socket thread.
     */
    public void onContentResult(List<FoundData> items) {
        host.runOnUiThread(() -> {
            hideLoading();
            resultLayout.setVisibility(View.VISIBLE);
            contentAdapter.addItems(items);
            // Stops the load-more footer in case this reply answers a findContentOld request.
            contentRefresh.finishLoadmore();
            // Always brings the content tab forward, even if the company tab was showing.
            switchTab(0);
        });
    }

    /**
     * Company results of find_company or find_company_old, appended like the content results.
     */
    public void onCompanyResult(List<CompanyFoundManager.CompanyInfo> items) {
        host.runOnUiThread(() -> {
            hideLoading();
            companyAdapter.addItems(items);
            companyRefresh.finishLoadmore();
            // Re-runs switchTab(1) only while the company tab is showing, to refresh its empty
            // text. companyPage is already 1 by then, so no second request is sent. If the user
            // has moved to the content tab, it stays there.
            if (companyRefresh.getVisibility() == View.VISIBLE) {
                switchTab(1);
            }
        });
    }

    /**
     * A static accessor that the TextWatcher in onCreateView uses to reach resultLayout.
     */
    public static ConstraintLayout getResultLayout(FindFragment fragment) {
        return fragment.resultLayout;
    }
}
