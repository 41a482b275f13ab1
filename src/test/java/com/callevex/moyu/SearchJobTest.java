/*
 * Drives the search screen end to end through a logged-in guest and the test server. Each test
 * seeds companies, memberships and posts, enters a keyword, fires the keyboard's search action,
 * then waits on the content and company adapters. Search history is checked by leaving through
 * imageView17 and reopening, so each check reads the history as a new FindFragment rebuilds it.
 * The static helpers openSearch, search and text need the IslandActivity from loginAsGuest. The
 * last test measures a FindHistoryLayout on its own, outside any activity.
 */
package com.callevex.moyu;

import static com.callevex.moyu.CompanyJobTest.fragment;
import static com.callevex.moyu.CompanyJobTest.idle;
import static com.callevex.moyu.CompanyJobTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.comment.UserSession;
import app.comment.CompanyFoundManager;
import app.found.comment.CommentFragment;
import app.found.comment.FindFragment;
import app.util.AppUtils;
import com.callevex.moyu.viewgroup.FindHistoryLayout;
import standin.StandInServer;

public class SearchJobTest extends AppTestBase {

    @Test
    public void searchShowsPostsAndCompaniesAndKeepsTheKeywordInTheHistory() {
        IslandActivity island = loginAsGuest();
        long uid = UserSession.getInstance().getCurrentUser().getUid();
        // The keyword carries the uid, so posts and companies left by earlier tests on the same
        // server do not match it.
        String kw = "鱼" + uid;
        StandInServer.Company co = server.addCompany(kw + "科技");
        server.join(uid, co.id);
        StandInServer.User author = server.addUser("作者");
        server.join(author.uid, co.id);
        StandInServer.Post post = server.addPost(author.uid, "今天" + kw + "喝茶", "", "", false);
        // A second post by the same author without the keyword: a content count of exactly 1 shows
        // that the results are filtered, not the author's whole list.
        server.addPost(author.uid, "别的内容", "", "", false);

        FindFragment find = openSearch(island);
        search(find, kw);
        waitFor("the content results", () -> find.contentAdapter.getItemCount() == 1);
        assertTrue(find.contentTab.isShown());
        assertTrue(find.contentList.isShown());
        assertEquals("今天" + kw + "喝茶", text(row(find.contentList, 0), R.id.txt_msg));

        find.companyTab.performClick();
        waitFor("the company results", () -> find.companyAdapter.getItemCount() == 1);
        View company = row(find.companyList, 0);
        assertEquals(kw + "科技", text(company, R.id.textView51));
        // "2人" counts the company's members: the guest and the author each joined it above.
        assertEquals("2人", text(company, R.id.textView52));

        find.getView().findViewById(R.id.imageView17).performClick();      // back, and search again later
        idle();
        FindFragment again = openSearch(island);
        assertTrue(again.historyLayout.isShown());
        // The newest keyword is historyView's first child; clicking its layout_tag runs that
        // search again and puts the keyword back into searchInput.
        View tag = again.historyView.getChildAt(0);
        assertEquals(kw, text(tag, R.id.textView45));
        tag.findViewById(R.id.layout_tag).performClick();
        waitFor("the content results again", () -> again.contentAdapter.getItemCount() == 1);
        assertEquals(kw, again.searchInput.getText().toString());
        row(again.contentList, 0).performClick();                           // the result opens its post
        idle();
        // The clicked result opens a CommentFragment tagged "comment_frag", whose foundId must be
        // the matching post's id.
        assertEquals(post.id, ((CommentFragment) fragment(island, "comment_frag")).foundId);
    }

    @Test
    public void searchHistoryKeepsTheNewest14() {
        IslandActivity island = loginAsGuest();
        FindFragment find = openSearch(island);
        // Fifteen searches "词0" to "词14" go in, but only 14 are kept, newest first: child 0 is
        // "词14", child 13 is "词1", and "词0" is dropped.
        for (int i = 0; i < 15; i++) {
            search(find, "词" + i);
            idle();                                                         // each search at its own time
        }
        find.getView().findViewById(R.id.imageView17).performClick();
        idle();
        FindFragment again = openSearch(island);
        assertEquals(14, again.historyView.getChildCount());
        assertEquals("词14", text(again.historyView.getChildAt(0), R.id.textView45));
        assertEquals("词1", text(again.historyView.getChildAt(13), R.id.textView45));
    }

    @Test
    public void companyResultsAskTheOldHeadForMore() {
        IslandActivity island = loginAsGuest();
        // With 25 companies, more than LIST_PAGE, the first company page is full and load-more has
        // to fetch the rest; a set of 25 distinct names shows no page repeated or skipped.
        String kw = "页" + UserSession.getInstance().getCurrentUser().getUid();
        for (int i = 0; i < 25; i++) {
            server.addCompany(kw + "公司" + i);
        }
        FindFragment find = openSearch(island);
        search(find, kw);
        // The company tab is clicked only after resultLayout shows, that is, once the content
        // search has answered.
        waitFor("the content reply", () -> find.resultLayout.isShown());
        find.companyTab.performClick();
        waitFor("the first page", () -> find.companyAdapter.getItemCount() == StandInServer.LIST_PAGE);
        find.companyRefresh.startLoadMore();                                // the user pulls up
        waitFor("the next page", () -> find.companyAdapter.getItemCount() == 25);
        Set<String> names = new HashSet<>();
        for (CompanyFoundManager.CompanyInfo c : find.companyAdapter.items) {
            names.add(c.name);
        }
        assertEquals(25, names.size());
    }

    /**
     * Clicks img_find, idles so the fragment transaction commits, then looks the fragment up by
     * its "found_find_frag" tag.
     */
    static FindFragment openSearch(IslandActivity island) {
        island.findViewById(R.id.img_find).performClick();
        idle();
        return (FindFragment) fragment(island, "found_find_frag");
    }

    /**
     * Goes the same way as the keyboard's search key. It does not idle, so callers wait for the
     * results themselves.
     */
    static void search(FindFragment find, String keyword) {
        find.searchInput.setText(keyword);
        find.searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * The view with that id must be a TextView under the given parent, or the cast or the call
     * fails.
     */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void loadMoreAsksForTheSearchedKeywordAfterTheInputIsEdited() {
        IslandActivity island = loginAsGuest();
        long uid = UserSession.getInstance().getCurrentUser().getUid();
        server.join(uid, server.addCompany("茶社" + uid).id);
        // PAGE + 2 posts match "茶" + uid and one more matches "咖啡" + uid. If load-more used the
        // edited input, the total would be PAGE + 1 instead of PAGE + 2, for example 11 instead of
        // 12 if PAGE were 10.
        for (int i = 0; i < StandInServer.PAGE + 2; i++) {
            server.addPost(uid, "茶" + uid + " " + i, "", "", false);
        }
        server.addPost(uid, "咖啡" + uid, "", "", false);
        FindFragment find = openSearch(island);
        search(find, "茶" + uid);
        waitFor("the first page", () -> find.contentAdapter.getItemCount() == StandInServer.PAGE);
        find.searchInput.setText("咖啡" + uid);                              // edited, not searched
        find.contentRefresh.startLoadMore();
        waitFor("the next page", () -> find.contentAdapter.getItemCount() > StandInServer.PAGE);
        assertEquals(StandInServer.PAGE + 2, find.contentAdapter.getItemCount());
    }

    @Test
    public void aWrapContentHistoryIsAsTallAsItsRowInAnyMeasure() {
        // Built straight on the application context, with no activity or parent.
        FindHistoryLayout history = new FindHistoryLayout(RuntimeEnvironment.getApplication(), null);
        history.setHistoryList(Arrays.asList("词1", "词2"));
        int width = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        // The test expects both short tags on one row within the 1000 px width, so the measured
        // height must equal one row whether the height is capped or unlimited.
        history.measure(width, View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));      // its first measure
        // AppUtils.getViewHeight of the first tag gives the expected height of one row.
        int row = AppUtils.getViewHeight(history.getChildAt(0));
        assertEquals(row, history.getMeasuredHeight());
        history.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));     // in a scroll view
        assertEquals(row, history.getMeasuredHeight());
    }
}
