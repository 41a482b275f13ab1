/*
 * Drives a company picker: the user types a keyword, and the search action sends it to
 * CompanyFoundManager.findCompany. Results come back through onSearchResult, and further pages
 * come back through onMoreResult; both post their work to the host's UI thread. The fields keyword
 * and companyId hold the current pick. They are seeded from the fragment arguments and overwritten
 * by a new search, by the clear button or by onCompanySelected. onDestroyView reads them, so every
 * path off the page must set them before popBackStack. onCreateView must run initList before any
 * result arrives, because the adapter and the list views are created there.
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

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lcodecore.tkrefreshlayout.RefreshListenerAdapter;
import com.lcodecore.tkrefreshlayout.header.SinaRefreshView;
import app.util.AppUtils;
import app.comment.LoadingFragment;
import app.comment.CompanyFoundManager;
import app.comment.CompanyFoundManager.CompanyInfo;
import app.comment.ActivityHolder;
import com.lcodecore.tkrefreshlayout.footer.LoadingView;

import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.callevex.moyu.R;

import java.util.List;

/**
 * Company search page. The chosen keyword and companyId are handed back to ApproveClockInFragment in
 * onDestroyView.
 */
public class CompanyEditFragment extends LoadingFragment {
    public String logTag = "PopupCompanyEdit";
    /**
     * Name of the current pick. It starts empty and is replaced by the argument name in
     * onCreateView.
     */
    public String keyword = "";
    /**
     * Id paired with keyword. search and the clear button reset it to 0, so it becomes nonzero
     * only from the arguments or from onCompanySelected.
     */
    public long companyId;
    public EditText searchEdit;
    public ConstraintLayout createLayout;
    public ConstraintLayout resultLayout;
    public TextView companyNameText;
    public TwinklingRefreshLayout refreshLayout = null;
    public RecyclerView recyclerView = null;
    public FindCompanyAdapter adapter = null;

    /**
     * Handles a first page of matches on the UI thread. search has just cleared the adapter, so
     * addItems leaves only this result in the list.
     */
    public void onSearchResult(List<CompanyInfo> items){
        host.runOnUiThread(()->{
            hideLoading();
            resultLayout.setVisibility(View.VISIBLE);
            // With matches, the list replaces the create panel; the refresh layout stays hidden
            // until this first non-empty result.
            if(items.size() > 0) {
                adapter.addItems(items);
                createLayout.setVisibility(View.GONE);
                refreshLayout.setVisibility(View.VISIBLE);
            } else {
                // No match: the create panel shows the typed keyword, and companyId 0 marks it as a
                // name with no existing entry.
                createLayout.setVisibility(View.VISIBLE);
                // The result layout made visible above is hidden again here, so only the create
                // panel stays on screen.
                resultLayout.setVisibility(View.GONE);
                // With an empty keyword, the panel text and companyId are left as they were.
                if(keyword.length() > 0) {
                    companyNameText.setText(keyword);
                    companyId = 0;
                }
            }
        });
    }

    /**
     * Appends a later page and scrolls the list by 50 px so the new rows start to come into view;
     * an empty page only shows the end-of-list toast.
     */
    public void onMoreResult(List<CompanyInfo> items){
        host.runOnUiThread(() -> {
            if (items.size() > 0) {
                adapter.addItems(items);
                recyclerView.scrollBy(0, 50);
            } else {
                AppUtils.toast("到底啦~", false);
            }
            // Called in both branches so the load-more footer stops spinning; load-more itself
            // stays enabled after an empty page.
            refreshLayout.finishLoadmore();
        });
    }

    /**
     * Input that is empty or only whitespace is ignored. The editor action already trims the text,
     * so typing "  " arrives here as "" and returns at the first check.
     */
    public void search(String keyword) {
        if(keyword.length() == 0 || keyword.trim().length() == 0) {
            return;
        }
        AppUtils.hideKeyboard(searchEdit);
        showLoading();
        // The adapter is cleared before the request so that onSearchResult appends to an empty
        // list rather than to the previous search.
        adapter.clearItems();
        this.keyword = keyword;
        // Reset so that an id from an earlier pick is never paired with the new keyword.
        companyId = 0;
        CompanyFoundManager.getInstance().findCompany(keyword);

    }

    // Keeps the chosen company and closes the page.
    public void onCompanySelected(String keyword, long companyId) {
        // Both values are set before popBackStack because onDestroyView reads them when the view
        // is torn down.
        this.keyword = keyword;
        this.companyId = companyId;
        popBackStack();
    }

    /**
     * Vertical slides, each 400 ms. On open, the entering page rises from one own height below (Y
     * 1.0 to 0) and the leaving page moves up out (0 to -1). On close, the entering page comes
     * down from above (-1 to 0) and the leaving page drops out downward (0 to 1).
     */
    @Nullable
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        TranslateAnimation animation = null;
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if (enter){
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
            } else {
                animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, -1.0f);
            }
        }else if (FragmentTransaction.TRANSIT_FRAGMENT_CLOSE == transit) {
            if (enter) {
                animation =  new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, -1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
            } else {
                animation =  new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f);
            }
        }
        // Any other transit gets a zero-distance translate, so a non-null animation with the same
        // 400 ms duration is always returned.
        if (animation == null){
            animation = new TranslateAnimation(0f, 0f, 0f, 0f);
        }
        animation.setDuration(400);
        return animation;
    }

    public final void initList() {
        // The list views are looked up inside resultLayout, so this must run after onCreateView
        // has assigned it.
        refreshLayout = resultLayout.findViewById(R.id.refreshLayout);
        recyclerView = resultLayout.findViewById(R.id.recyclerLayout);
        // Hidden until onSearchResult receives a non-empty first page.
        refreshLayout.setVisibility(View.GONE);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL,
                false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new FindCompanyAdapter();
        recyclerView.setAdapter(adapter);
        // Keeps up to 100 offscreen rows bound instead of rebinding them on scroll.
        recyclerView.setItemViewCacheSize(100);

        //设置它的刷新・监听
        SinaRefreshView headerView = new SinaRefreshView(getActivity());
        headerView.setArrowResource(R.mipmap.pick_arrow);
        refreshLayout.setHeaderView(headerView);
        // Pull-down refresh is off. The listener pages the searched keyword, not the text in the
        // search box.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setEnableOverScroll(false);
        LoadingView footerView = new LoadingView(getActivity());
        refreshLayout.setBottomView(footerView);
        refreshLayout.setOnRefreshListener(new RefreshListenerAdapter() {
            @Override
            public void onLoadMore(final TwinklingRefreshLayout refreshLayout) {
                // The keyword field is read when the load-more fires, so after the clear button it
                // is the empty string.
                CompanyFoundManager.getInstance().findCompanyOld(keyword);
            }
        });
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Order matters here: the panels are found and hidden, the arguments seed the pick, the
        // input listeners are attached, and initList creates the adapter that search and the
        // result callbacks use.
        rootView = inflater.inflate(R.layout.fragment_company_edit, container, false);
        host = ActivityHolder.getInstance().getActivity();
        View layoutParent = rootView.findViewById(R.id.layout_parent);
        createLayout = layoutParent.findViewById(R.id.layout_create);
        View layoutTopic = createLayout.findViewById(R.id.layout_topic);
        companyNameText = layoutTopic.findViewById(R.id.textView67);
        resultLayout = layoutParent.findViewById(R.id.layout_result);
        createLayout.setVisibility(View.GONE);
        resultLayout.setVisibility(View.GONE);
        View layoutFind = rootView.findViewById(R.id.layout_find);
        ConstraintLayout closeButton = layoutFind.findViewById(R.id.layout_close);
        closeButton.setOnClickListener(v->{
            // Clearing resets the pick to an empty keyword and companyId 0, which is what
            // onDestroyView then hands back.
            keyword = "";
            companyId = 0;
            // Clearing the text fires afterTextChanged, which hides the close button itself.
            searchEdit.setText("");
            createLayout.setVisibility(View.GONE);
            resultLayout.setVisibility(View.GONE);
        });
        searchEdit = rootView.findViewById(R.id.edit_found);
        // The arguments must carry CompanyArgs under "data"; its name and id seed the current pick.
        ApproveClockInFragment.CompanyArgs args = (ApproveClockInFragment.CompanyArgs)getArguments().getSerializable("data");
        keyword = args.name;
        companyId = args.id;
        // This prefill runs before the TextWatcher is attached, so it does not change the close
        // button's visibility.
        if(keyword.length() > 0) {
            searchEdit.setText(keyword);
        }
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // INVISIBLE rather than GONE keeps the button's space in the layout, so the search
                // box does not shift as text appears and disappears.
                if (s.toString().length() > 0) {
                    closeButton.setVisibility(View.VISIBLE);
                }  else {
                    closeButton.setVisibility(View.INVISIBLE);
                }
            }
        });
        AppUtils.showKeyboard(searchEdit);
        searchEdit.setOnEditorActionListener((v, actionId, event) -> {
            // Only the keyboard's search action is consumed; returning false leaves every other
            // action to default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                // Trimmed, so "  acme " searches and stores "acme".
                search(searchEdit.getText().toString().trim());
                return true;
            }
            return false;
        });
        initList();
        createLayout.setOnClickListener(v->{
            // Tapping the create panel closes the page, keeping the typed keyword with companyId 0.
            popBackStack();
        });
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // This runs whenever the view is torn down, so every way of leaving (back, clear then
        // back, create, selection) reports the current keyword and companyId.
        ApproveClockInFragment frag = (ApproveClockInFragment)host.getSupportFragmentManager().findFragmentByTag("approve_clock_in_frag");
        // If no fragment is registered under that tag, the pick is simply not reported.
        if(frag != null){
            frag.setCompanyInfo(keyword, companyId);
        }
        super.onDestroyView();
        Log.d(logTag, "onDestroyView: ");
    }
}
