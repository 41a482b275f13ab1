/*
 * Drives a post's comment page end to end against the in-process server. Each test seeds users,
 * posts, comments or likes on the server, opens the page through the main activity, and polls with
 * `waitFor` until the adapter has filled. It then clicks rows and checks both the rendered texts
 * and what the server stored. The helpers wait for a tagged fragment with a view, or for a bound
 * row, before a test touches it, because loading and layout finish later than the calls that start
 * them. They also seed a thread of replies and look up a stored comment by author and text.
 */
package com.callevex.moyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import app.comment.UserSession;
import app.found.comment.CommentFragment;
import app.found.comment.PopupSubCommentFragment;
import standin.StandInServer;

public class CommentJobTest extends AppTestBase {

    @Test
    public void readAPostWithHotCommentsFoldsThreadAndOlderComments() {
        IslandActivity island = loginAsGuest();
        StandInServer.User author = server.addUser("author");
        StandInServer.Post post = server.addPost(author.uid, "post text", "", "", false);
        // Two threads are seeded: "big" with 10 replies and "hot" with 6. The 21 plain comments
        // are one more than the first page holds, so the oldest one, "plain 0", only arrives on
        // load more.
        thread(author, post, "big", 10);
        thread(author, post, "hot", 6);
        for (int i = 0; i < 21; i++) {
            server.addComment(author.uid, post.id, 0, "plain " + i);
        }

        island.showComment(post.id, 0);
        CommentFragment page = frag(island, "comment_frag");
        waitFor("the comments", () -> page.commentAdapter != null && page.commentAdapter.comments.size() > 0);
        RecyclerView list = page.commentList;
        assertEquals("post text", text(row(list, 0), R.id.txt_msg));
        // hot comments first, the one with more replies on top, each with its first reply folding the rest
        assertEquals("big", text(row(list, 1), R.id.txt_msg));
        // The row under a hot comment is its first reply, carrying the fold label. 10 replies
        // minus the shown one leaves 9 here, and 6 minus 1 leaves 5 for "hot".
        assertEquals("查看全部9个回复  >", text(row(list, 2), R.id.textView98));
        assertEquals("hot", text(row(list, 3), R.id.txt_msg));
        assertEquals("展开更多5个回复  >", text(row(list, 4), R.id.textView98));
        assertEquals("plain 20", text(row(list, 5), R.id.txt_msg));
        // The 25 rows are the post row, two hot comments with a fold row each (4), and plain 20
        // down to plain 1 (20). Newest comes first, which is why plain 0 waits for the next page.
        assertEquals(4 + 20 + 1, list.getAdapter().getItemCount());

        View fold = row(list, 4);
        // The smaller thread's fold expands inline, growing the list by its 5 hidden replies. The
        // larger thread's fold is later shown to open a popup instead.
        fold.findViewById(R.id.layout_sub_count).performClick();
        assertEquals(View.VISIBLE, fold.findViewById(R.id.imageView149).getVisibility());   // the spinner while they load
        waitFor("the folded replies", () -> list.getAdapter().getItemCount() == 4 + 5 + 20 + 1);
        // After expanding, "hot" is at row 3 and its replies 0 to 5 fill rows 4 to 9, so row 9 is
        // the last reply.
        assertEquals("hot reply 5", text(row(list, 9), R.id.txt_msg));

        page.refreshLayout.startLoadMore();
        waitFor("the older comment", () -> list.getAdapter().getItemCount() == 4 + 5 + 21 + 1);
        // 4 + 5 + 21 + 1 rows puts the oldest plain comment at index 30, the last row.
        assertEquals("plain 0", text(row(list, 30), R.id.txt_msg));

        row(list, 2).findViewById(R.id.layout_sub_count).performClick();
        PopupSubCommentFragment popup = frag(island, "popup_sub_comment_frag");
        waitFor("the whole thread", () -> popup.adapter.getItemCount() >= 10);
        assertEquals("big reply 9", text(row(popup.recyclerView, popup.adapter.getItemCount() - 1), R.id.txt_msg));
        // `showSpinner` is given a detached view, so this only checks that it makes whatever icon
        // it receives visible.
        ImageView icon = new ImageView(island);                            // the thread's expand spinner
        icon.setVisibility(View.GONE);
        popup.adapter.showSpinner(icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
    }

    @Test
    public void commentAndReplyInThePageAndTheThreadWithTheDraftKept() {
        IslandActivity island = loginAsGuest();
        long me = UserSession.getInstance().getCurrentUser().getUid();
        StandInServer.User author = server.addUser("author");
        StandInServer.Post post = server.addPost(author.uid, "post text", "", "", false);
        // A top comment with 9 replies makes the post's count 10, so adding one comment should
        // show 11.
        long top = thread(author, post, "top", 9);

        island.showComment(post.id, 0);
        CommentFragment page = frag(island, "comment_frag");
        waitFor("the comments", () -> page.commentAdapter.comments.size() > 0);
        page.inputEdit.setText("my comment");
        // The close button leaves with text still in the input; reopening below must restore it as
        // a draft.
        page.rootView.findViewById(R.id.imageView21).performClick();
        waitFor("the page to close", () -> island.getSupportFragmentManager().findFragmentByTag("comment_frag") == null);

        island.showComment(post.id, 0);
        CommentFragment again = frag(island, "comment_frag");
        waitFor("the comments", () -> again.commentAdapter.comments.size() > 0);
        assertEquals("my comment", again.inputEdit.getText().toString());
        again.finishLayout.performClick();
        waitFor("the comment stored", () -> stored(me, "my comment") != null);
        // A `level1` of 0 marks a top-level comment rather than a reply.
        assertEquals(0, stored(me, "my comment").level1);
        waitFor("the count", () -> text(again.rootView, R.id.txt_allcomment).equals("11"));
        // Row 3 follows the post row, the top comment and its folded first reply, so it holds the
        // newest plain comment, which is this one.
        assertEquals("my comment", text(row(again.commentList, 3), R.id.txt_msg));

        // Tapping a comment row aims the next send at that comment, so the stored reply's
        // `toCmtId` must equal the top comment's id.
        row(again.commentList, 1).performClick();
        again.inputEdit.setText("my reply");
        again.finishLayout.performClick();
        waitFor("the reply stored", () -> stored(me, "my reply") != null);
        assertEquals(top, stored(me, "my reply").toCmtId);

        row(again.commentList, 2).findViewById(R.id.layout_sub_count).performClick();
        PopupSubCommentFragment popup = frag(island, "popup_sub_comment_frag");
        waitFor("the whole thread", () -> popup.adapter.getItemCount() >= 10);
        int rows = popup.adapter.getItemCount();
        popup.inputEditText.setText("in the thread");
        popup.finishLayout.performClick();
        waitFor("the thread reply stored", () -> stored(me, "in the thread") != null);
        // A reply sent from the thread popup is filed under the thread's top comment through
        // `level1`, and the popup appends its row.
        assertEquals(top, stored(me, "in the thread").level1);
        waitFor("the thread row", () -> popup.adapter.getItemCount() == rows + 1);
    }

    @Test
    public void aReplyToAReplyKeepsItsLevelOneParent() {
        IslandActivity island = loginAsGuest();
        long me = UserSession.getInstance().getCurrentUser().getUid();
        StandInServer.User author = server.addUser("author");
        StandInServer.Post post = server.addPost(author.uid, "post text", "", "", false);
        long top = thread(author, post, "top", 1);

        island.showComment(post.id, 0);
        CommentFragment page = frag(island, "comment_frag");
        waitFor("the comments", () -> page.commentAdapter.comments.size() > 1);
        // With one reply, row 2 is that reply. Replying to it must store the reply itself as
        // `toCmtId`, not the top comment.
        row(page.commentList, 2).performClick();
        page.inputEdit.setText("reply to a reply");
        page.finishLayout.performClick();
        waitFor("the reply stored", () -> stored(me, "reply to a reply") != null);
        assertEquals("top reply 0", server.comments.get(stored(me, "reply to a reply").toCmtId).msg);
    }

    @Test
    public void theLikersTabListsWhoLikedThePost() {
        IslandActivity island = loginAsGuest();
        StandInServer.User author = server.addUser("author");
        StandInServer.Post post = server.addPost(author.uid, "post text", "", "", false);
        StandInServer.User first = server.addUser("liker"), second = server.addUser("liker");
        server.like(first, post);
        server.like(second, post);

        island.showComment(post.id, 0);
        CommentFragment page = frag(island, "comment_frag");
        waitFor("the page", () -> page.commentAdapter != null);
        // The heart on the post row switches the list to the likers tab: a header row plus one row
        // per liker, 3 in total.
        row(page.commentList, 0).findViewById(R.id.loveBtn2).performClick();
        waitFor("the likers", () -> page.commentList.getAdapter().getItemCount() == 3);
        // Likers are listed newest first, so the second like is on top.
        assertEquals(second.nickname, text(row(page.commentList, 1), R.id.txt_username));
        assertEquals(first.nickname, text(row(page.commentList, 2), R.id.txt_username));
        assertEquals("所有爱心", text(row(page.commentList, 0), R.id.textView62));
    }

    // ---- helpers ----

    static StandInServer.Comment stored(long uid, String msg) {
        // Streams the comments map while holding the server's monitor and returns the first match,
        // or null. Callers therefore poll it until it is non-null.
        synchronized (server) {
            return server.comments.values().stream().filter(c -> c.uid == uid && c.msg.equals(msg)).findFirst().orElse(null);
        }
    }

    /** A top-level comment by the author with n replies by another user; returns its id. */
    static long thread(StandInServer.User author, StandInServer.Post post, String msg, int n) {
        // A fresh replier is created for each thread, so the replies' author never matches the
        // test user or the top comment's author.
        StandInServer.User replier = server.addUser("replier");
        long top = server.addComment(author.uid, post.id, 0, msg).id;
        for (int i = 0; i < n; i++) {
            server.addComment(replier.uid, post.id, top, msg + " reply " + i);
        }
        return top;
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T frag(IslandActivity island, String tag) {
        // The one-element array lets the polling lambda keep the fragment it found. A fragment
        // without a view does not count yet, so callers can use its views at once. The unchecked
        // cast fails with a ClassCastException if the tag names another fragment type.
        Fragment[] f = new Fragment[1];
        waitFor(tag, () -> (f[0] = island.getSupportFragmentManager().findFragmentByTag(tag)) != null && f[0].getView() != null);
        return (T) f[0];
    }

    /** The row at an adapter position, scrolled into view as a user would. */
    static View row(RecyclerView list, int position) {
        // A holder exists only once the position has been laid out, so the scroll is followed by
        // polling rather than an immediate lookup.
        list.scrollToPosition(position);
        waitFor("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A view's text; a reply's text without its "回复name:  " prefix. */
    static String text(View row, int id) {
        TextView t = row.findViewById(id);
        assertNotNull(t);
        String s = t.getText().toString();
        // Only text that starts with the reply marker and contains a colon followed by two spaces
        // is cut. "回复X:  hi" becomes "hi", because the cut starts 3 characters past the first such
        // separator; other text comes back whole.
        return s.startsWith("回复") && s.contains(":  ") ? s.substring(s.indexOf(":  ") + 3) : s;
    }

    @Test
    public void leavingTheCommentPageLeavesNoLayoutListenerBehind() {
        IslandActivity island = loginAsGuest();
        StandInServer.Post post = server.addPost(server.addUser("author").uid, "post text", "", "", false);
        // Counts the window's global layout listeners before the page opens, so a listener the
        // page adds and never removes would leave the count one higher after it closes.
        int before = layoutListeners(island);
        island.showComment(post.id, 0);
        CommentFragment page = frag(island, "comment_frag");
        waitFor("the page", () -> page.commentAdapter != null);
        page.rootView.findViewById(R.id.imageView21).performClick();
        waitFor("the page to close", () -> island.getSupportFragmentManager().findFragmentByTag("comment_frag") == null);
        assertEquals(before, layoutListeners(island));
    }

    /** The global layout listeners on the activity's window. */
    static int layoutListeners(android.app.Activity activity) {
        // Reads the view tree observer's internal listener list through Robolectric reflection. A
        // null list means none were ever added, which counts as 0.
        Object listeners = ReflectionHelpers.getField(activity.getWindow().getDecorView().getViewTreeObserver(), "mOnGlobalLayoutListeners");
        return listeners == null ? 0 : (int) ReflectionHelpers.callInstanceMethod(listeners, "size");
    }
}
