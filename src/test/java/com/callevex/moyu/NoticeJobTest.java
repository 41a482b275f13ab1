/*
 * Tests comment notices and post management end to end. Each test logs in as a guest, seeds users,
 * posts and comments on `server`, taps views, and waits until fragments looked up by tag reach the
 * expected state. The assertions check both the screen and the server's records. The helpers frag,
 * row, text and stored are borrowed from CommentJobTest. The notice tests empty CommentManager's
 * noticeList first, because the singleton otherwise carries rows from whoever logged in before.
 */
package com.callevex.moyu;

import static com.callevex.moyu.CommentJobTest.frag;
import static com.callevex.moyu.CommentJobTest.row;
import static com.callevex.moyu.CommentJobTest.stored;
import static com.callevex.moyu.CommentJobTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import app.comment.CommentManager;
import app.comment.UserSession;
import app.found.comment.CommentFragment;
import app.found.comment.MsgCommentFragment;
import app.found.comment.PopupSubCommentNoticeFragment;
import app.school.MyFoundFragment;
import standin.StandInServer;

public class NoticeJobTest extends AppTestBase {

    @Test
    public void noticesFromTheProfileRowPageAndOpenThePostAtTheComment() {
        IslandActivity island = loginAsGuest();
        CommentManager.getInstance().noticeList.clear(); // a fresh process holds no notices of an earlier user
        long me = UserSession.getInstance().getCurrentUser().getUid();
        StandInServer.User other = server.addUser("other"), replier = server.addUser("replier");
        StandInServer.Post post = server.addPost(me, "my post", "", "", false);
        // This seeds 12 plain comments, 1 top comment and 9 replies to it, so 22 notices in all.
        // Listed newest first, they start with "top reply 8" and end with "plain 0".
        for (int i = 0; i < 12; i++) {
            server.addComment(other.uid, post.id, 0, "plain " + i);
        }
        long top = server.addComment(other.uid, post.id, 0, "top").id;
        for (int i = 0; i < 9; i++) {
            server.addComment(replier.uid, post.id, top, "top reply " + i);
        }
        // The dot only appears once the client has learned of unread notices, so opening the list
        // before this would race the first fetch.
        waitFor("the notice dot", () -> island.findViewById(R.id.imageView10).getVisibility() == View.VISIBLE);

        island.findViewById(R.id.layout_notice).performClick();
        MsgCommentFragment notices = frag(island, "notice_frag");
        // Twenty of the 22 notices arrive on the first page, which shows the list is paged. The
        // remaining 2 come with the load-more request below.
        waitFor("the first page", () -> notices.adapter.getItemCount() == 20);
        assertEquals("top reply 8", text(row(notices.recyclerView, 0), R.id.txt_msg));
        // Opening the list marks the notices read on the server. The dot clears only after that
        // round trip.
        waitFor("the notices read", () -> island.findViewById(R.id.imageView10).getVisibility() != View.VISIBLE);
        // Reading under the server's monitor gives a consistent view of its notice map while the
        // server may still be writing it.
        synchronized (server) {
            assertTrue(server.notices.values().stream().filter(n -> n.uid == me).allMatch(n -> n.read));
        }

        notices.refreshLayout.startLoadMore();
        waitFor("the older page", () -> notices.adapter.getItemCount() == 22);
        assertEquals("plain 0", text(row(notices.recyclerView, 21), R.id.txt_msg));

        // A new comment makes one more unread notice, so the dot returns. A refresh then prepends
        // it, giving 22 + 1 = 23 rows.
        server.addComment(other.uid, post.id, 0, "newest");
        waitFor("the notice dot", () -> island.findViewById(R.id.imageView10).getVisibility() == View.VISIBLE);
        notices.refreshLayout.startRefresh();
        waitFor("the newer notice", () -> notices.adapter.getItemCount() == 23);
        assertEquals("newest", text(row(notices.recyclerView, 0), R.id.txt_msg));

        // a folded reply is not cached: the post opens with its thread in the notice popup
        row(notices.recyclerView, 1).performClick();
        PopupSubCommentNoticeFragment popup = frag(island, "popup_sub_comment_notice_frag");
        // At least 10 rows means the thread shows `top` itself plus its 9 replies.
        waitFor("the thread", () -> popup.adapter.getItemCount() >= 10);
        popup.inputEditText.setText("answer");
        popup.finishLayout.performClick();
        waitFor("the answer stored", () -> stored(me, "answer") != null);
        // The answer typed in the popup is stored under the thread's top comment, not as a new
        // top-level comment.
        assertEquals(top, stored(me, "answer").level1);
    }

    @Test
    public void theAuthorHidesAndDeletesAPostFromMyPosts() {
        IslandActivity island = loginAsGuest();
        long me = UserSession.getInstance().getCurrentUser().getUid();
        StandInServer.Post post = server.addPost(me, "mine", "", "", false);

        island.showMyFound();
        MyFoundFragment mine = frag(island, "my_found_frag");
        // The list holds one row besides the post, and the post sits at index 1. Deleting the post
        // drops the count to 1.
        waitFor("my post", () -> mine.adapter.getItemCount() == 2);
        row(mine.recyclerView, 1).performClick();
        CommentFragment page = frag(island, "comment_frag");
        waitFor("the page", () -> page.commentAdapter != null);

        // imageView19 on the post row opens the author's options; textView26 is the hide choice
        // there. The hidden state must show up both in the page's data and in the server's record.
        row(page.commentList, 0).findViewById(R.id.imageView19).performClick();
        page.rootView.findViewById(R.id.textView26).performClick();
        waitFor("the post hidden", () -> page.foundData.getMSystemOpen() == 4);
        assertEquals(4, post.systemOpen);
        assertEquals(View.VISIBLE, row(page.commentList, 0).findViewById(R.id.layout_open).getVisibility());

        // The options are opened again, this time to delete with textView22. Deleting closes the
        // post page and removes the post from the server and from the My Posts list.
        row(page.commentList, 0).findViewById(R.id.imageView19).performClick();
        page.rootView.findViewById(R.id.textView22).performClick();
        waitFor("the page closed", () -> island.getSupportFragmentManager().findFragmentByTag("comment_frag") == null);
        assertFalse(server.posts.containsKey(post.id));
        assertEquals(1, mine.adapter.getItemCount());
    }

    @Test
    public void thePostOptionsAreNotOfferedToOthers() {
        IslandActivity island = loginAsGuest();
        StandInServer.User author = server.addUser("author");
        StandInServer.Post post = server.addPost(author.uid, "post text", "", "", false);

        island.showComment(post.id, 0);
        CommentFragment page = frag(island, "comment_frag");
        waitFor("the page", () -> page.commentAdapter != null);
        // The post belongs to another user, so the options button on its row stays invisible to
        // the guest.
        assertEquals(View.INVISIBLE, row(page.commentList, 0).findViewById(R.id.imageView19).getVisibility());
    }

    /** Opened again before the first load came back: both loads arrive, and each notice is listed once. */
    @Test
    public void aNoticeListOpenedTwiceListsEachNoticeOnce() {
        IslandActivity island = loginAsGuest();
        CommentManager.getInstance().noticeList.clear();
        long me = UserSession.getInstance().getCurrentUser().getUid();
        StandInServer.Post post = server.addPost(me, "my post", "", "", false);
        server.addComment(server.addUser("other").uid, post.id, 0, "first");
        // Holding the server's lock keeps the first request unanswered. The list is opened, popped
        // and opened again, so both requests are outstanding when the replies arrive.
        synchronized (server) {                                            // the server answers after both requests
            island.findViewById(R.id.layout_notice).performClick();
            frag(island, "notice_frag");
            island.getSupportFragmentManager().popBackStackImmediate();
            island.findViewById(R.id.layout_notice).performClick();
            frag(island, "notice_frag");
        }
        MsgCommentFragment notices = frag(island, "notice_frag");
        waitFor("the notices", () -> notices.adapter.getItemCount() > 0);
        // The two settles give both replies time to land. With a duplicate, the count would be 2
        // instead of 1.
        SessionJobTest.settle();
        SessionJobTest.settle();
        assertEquals(1, notices.adapter.getItemCount());
    }

    @Test
    public void closingTheNoticeThreadLeavesNoLayoutListenerBehind() {
        IslandActivity island = loginAsGuest();
        CommentManager.getInstance().noticeList.clear();
        StandInServer.Post post = server.addPost(UserSession.getInstance().getCurrentUser().getUid(), "my post", "", "", false);
        // One top comment and 9 replies make the 10 notices waited for below.
        CommentJobTest.thread(server.addUser("other"), post, "top", 9);
        waitFor("the notice dot", () -> island.findViewById(R.id.imageView10).getVisibility() == View.VISIBLE);
        island.findViewById(R.id.layout_notice).performClick();
        MsgCommentFragment notices = frag(island, "notice_frag");
        waitFor("the notices", () -> notices.adapter.getItemCount() == 10);
        // The count is taken before the thread opens, so it can be compared after the popup and
        // the post page have both closed.
        int before = CommentJobTest.layoutListeners(island);

        row(notices.recyclerView, 0).performClick();                        // the post, then its thread over it
        PopupSubCommentNoticeFragment popup = frag(island, "popup_sub_comment_notice_frag");
        // imageView160 closes the thread popup. imageView21 below closes the post page under it.
        popup.rootView.findViewById(R.id.imageView160).performClick();
        waitFor("the thread closed", () -> island.getSupportFragmentManager().findFragmentByTag("popup_sub_comment_notice_frag") == null);
        CommentFragment page = frag(island, "comment_frag");
        page.rootView.findViewById(R.id.imageView21).performClick();
        waitFor("the post closed", () -> island.getSupportFragmentManager().findFragmentByTag("comment_frag") == null);
        assertEquals(before, CommentJobTest.layoutListeners(island));
    }
}
