/*
 * Covers the home feed, likes, publishing and the "my posts" list for a guest who becomes a
 * company member. `guestAndCompany` fills the shared fields: the guest's server record, a company
 * and a colleague who belongs to it. `member` then joins the guest and logs in again. Tests change
 * server records directly and then log in again, because the app only sees many of these changes
 * on a fresh start. `relogin` goes through the cold-start path and returns the main activity's
 * controller, so a test can pause and resume it. `tap` clicks and then drains the main looper, so
 * the result of most clicks can be asserted at once.
 */
package com.callevex.moyu;

import static com.callevex.moyu.CommentJobTest.row;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import app.comment.CompanyFoundManager;
import app.comment.DatabaseManager;
import app.comment.UserSession;
import app.found.comment.CommentFragment;
import app.found.comment.PublishFragment;
import app.found.comment.TopicFragment;
import app.popup.HintTwoPopup;
import app.school.MyFoundFragment;
import app.socket.WebSocketManager;
import app.util.AppUtils;
import com.callevex.moyu.bean.FoundData;
import com.callevex.moyu.fragment.home.HomeFragment;
import com.callevex.moyu.viewgroup.FoundImagesLayout;
import standin.StandInServer;

public class FeedJobTest extends AppTestBase {
    StandInServer.Company company;
    StandInServer.User me, colleague;

    /** Logs in again with the saved token, as a cold start does, keeping the main screen's controller. */
    static ActivityController<IslandActivity> relogin() {
        WebSocketManager.getInstance().closeSocket();
        // The flag sends the login screen down its cold-start path, which logs in with the saved
        // token instead of asking the user.
        LoginActivity.coldStart = true;
        Robolectric.buildActivity(LoginActivity.class).setup();
        Intent[] next = new Intent[1];
        // Each poll pops one started intent and keeps it only if it targets the main activity.
        // Intents for other screens are dropped.
        waitFor("the main screen", () -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent().getClassName().equals(IslandActivity.class.getName())) {
                next[0] = intent;
            }
            return next[0] != null;
        });
        // The main activity is rebuilt from the captured intent, so it receives the same extras
        // the login screen sent.
        return Robolectric.buildActivity(IslandActivity.class, next[0]).setup();
    }

    /** A new guest; the server makes a company with a colleague in it. */
    void guestAndCompany() {
        loginAsGuest();
        // This is the server's own record object, so later changes to `me`, such as its openid or
        // approve id, are what the server reports.
        me = server.users.get(UserSession.getInstance().getCurrentUser().getUid());
        company = server.addCompany("摸鱼科技");
        colleague = server.addUser("同事");
        server.join(colleague.uid, company.id);
    }

    /** The guest made a member by the server, logged in again. */
    IslandActivity member() {
        server.join(me.uid, company.id);
        IslandActivity island = relogin().get();
        // Polls until the company manager holds the joined company, so the feed is loaded for that
        // company.
        waitFor("the company", () -> CompanyFoundManager.getInstance().getCompanyInfo().id == company.id);
        return island;
    }

    static HomeFragment home(IslandActivity island) {
        return (HomeFragment) island.getSupportFragmentManager().findFragmentById(R.id.fragment_home);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static long likeOf(long postId, long uid) {
        // Returns the id of the first like by that user on that post, or 0 when there is none, so
        // 0 means not liked.
        return server.likes.values().stream().filter(l -> l.foundId == postId && l.uid == uid).mapToLong(l -> l.id).findFirst().orElse(0);
    }

    static Fragment frag(IslandActivity island, String tag) {
        return island.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static void tap(View v) {
        v.performClick();
        // Runs the main-looper tasks due now, so the click's immediate effects can be asserted
        // without waiting.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    // ---------------------------------------------------------------- J3

    /** First load, load more (also after a resume), the new-post dot and pull to refresh. */
    @Test
    public void homeFeedLoadsPagesAndRefreshes() {
        guestAndCompany();
        // 25 posts load in pages of 10. Row 0 is the header, so row 1 holds the newest post,
        // "帖子25".
        for (int i = 1; i <= 25; i++) server.addPost(colleague.uid, "帖子" + i, "", "", false);
        server.join(me.uid, company.id);
        ActivityController<IslandActivity> c = relogin();
        IslandActivity island = c.get();
        HomeFragment home = home(island);
        waitFor("the first page", () -> home.adapter.items.size() == 10);
        assertEquals("帖子25", text(row(home.recyclerView, 1), R.id.txt_msg));

        home.refreshLayout.startLoadMore();
        waitFor("the second page", () -> home.adapter.items.size() == 20);
        // Coming back to the screen (e.g. from the picture picker) keeps the paging list: the next
        // page starts after the 20th post.
        server.addPost(colleague.uid, "新帖子", "", "", false);
        // Pausing and resuming the screen must keep the paging position. The next page should then
        // hold posts 5 to 1, not repeat posts that the new post pushed down.
        c.pause().resume();
        waitFor("the new-post dot", () -> island.homeHintIcon.getVisibility() == View.VISIBLE);
        home.refreshLayout.startLoadMore();
        waitFor("the last page", () -> home.adapter.items.size() == 25);
        Set<Long> ids = new HashSet<>();
        for (FoundData f : home.adapter.items) ids.add(f.getMFoundId());
        // 25 distinct ids prove no post was loaded twice across the three pages.
        assertEquals(25, ids.size());
        // Row 25 is the last item behind the header, the oldest post.
        assertEquals("帖子1", text(row(home.recyclerView, 25), R.id.txt_msg));

        home.refreshLayout.startRefresh();
        waitFor("the new post", () -> home.adapter.items.size() == 26);
        assertEquals("新帖子", text(row(home.recyclerView, 1), R.id.txt_msg));
        // A refresh loads the new post at the top and hides the new-post dot.
        assertEquals(View.INVISIBLE, island.homeHintIcon.getVisibility());
    }

    /** The header per approve type and result, and where its verify button leads. */
    @Test
    public void homeHeaderFollowsTheVerificationState() {
        guestAndCompany();
        IslandActivity island = relogin().get();
        View header = row(home(island).recyclerView, 0);
        assertEquals("未认证", text(header, R.id.textView15));
        // A guest without an openid is asked to log in before verifying.
        tap(header.findViewById(R.id.layout_finish));
        assertNotNull("a guest is asked to log in", frag(island, "pop_hint_two_frag"));

        // Giving the server record an openid makes the next login count as a WeChat user, whose
        // verify button opens the verification chooser.
        me.openId = "wx" + me.uid;
        island = relogin().get();
        header = row(home(island).recyclerView, 0);
        assertEquals("未认证", text(header, R.id.textView15));
        tap(header.findViewById(R.id.layout_finish));
        assertNotNull(frag(island, "approve_frag"));

        // The request is placed straight into the server's maps and linked through the user's
        // `approveId`, without going through the form.
        StandInServer.Approve a = new StandInServer.Approve();
        a.id = 900000 + me.uid;
        a.uid = me.uid;
        a.type = 2;
        a.companyId = company.id;
        a.companyName = company.name;
        server.approves.put(a.id, a);
        me.approveId = a.id;
        island = relogin().get();
        header = row(home(island).recyclerView, 0);
        assertEquals("认证中", text(header, R.id.textView15));
        assertEquals("未认证公司", text(header, R.id.textView26));
        tap(header.findViewById(R.id.layout_finish));
        assertNotNull(frag(island, "approve_clock_in_frag"));

        server.decideVerification(a.id, false, "照片不清楚");
        island = relogin().get();
        assertEquals("认证失败", text(row(home(island).recyclerView, 0), R.id.textView15));

        island = member();
        header = row(home(island).recyclerView, 0);
        assertEquals("摸鱼科技", text(header, R.id.textView26));
        // 2 here matches the company's two members, the colleague and the guest.
        assertEquals("2", text(header, R.id.textView33));
        tap(header.findViewById(R.id.layout_finish));
        // A member's button opens the share popup instead of a verification page.
        assertNotNull(frag(island, "popup_share_frag"));
    }

    // ---------------------------------------------------------------- J4

    @Test
    public void likeAPostStoresTheLikeAndKeepsItsRealId() {
        guestAndCompany();
        StandInServer.Post post = server.addPost(colleague.uid, "点个赞", "", "", false);
        HomeFragment home = home(member());
        waitFor("the feed", () -> home.adapter.items.size() == 1);
        tap(row(home.recyclerView, 1).findViewById(R.id.loveBtn));
        waitFor("the like stored", () -> likeOf(post.id, me.uid) != 0);
        long likeId = likeOf(post.id, me.uid);
        // The row first gets its like id locally and must end up holding the id the server
        // assigned. The company manager's cached copy of the post must hold the same id.
        waitFor("the real like id", () -> home.adapter.items.get(0).getMHitLoveId() == likeId);
        assertEquals(likeId, (long) CompanyFoundManager.getInstance().findFoundById(post.id).getMHitLoveId());
        assertEquals("1", text(row(home.recyclerView, 1), R.id.txt_love2));
    }

    /** Unliking counts down, clears the row's like id and removes the like on the server. */
    @Test
    public void unlikeCountsDownAndClearsTheId() {
        guestAndCompany();
        StandInServer.Post post = server.addPost(colleague.uid, "点个赞", "", "", false);
        server.like(colleague, post);
        server.like(me, post);
        HomeFragment home = home(member());
        waitFor("the feed", () -> home.adapter.items.size() == 1);
        assertEquals("2", text(row(home.recyclerView, 1), R.id.txt_love2));
        tap(row(home.recyclerView, 1).findViewById(R.id.loveBtn));
        waitFor("the like removed", () -> likeOf(post.id, me.uid) == 0);
        // After unliking, the item's like id is 0, the same value `likeOf` uses for "not liked".
        assertEquals(0L, (long) home.adapter.items.get(0).getMHitLoveId());
        assertEquals("1", text(row(home.recyclerView, 1), R.id.txt_love2));
    }

    // ---------------------------------------------------------------- J14

    /** The app's entry to publishing: profile, My posts, the list's header button. */
    static PublishFragment openPublish(IslandActivity island) {
        tap(island.findViewById(R.id.layout_user));
        tap(island.findViewById(R.id.layout_found));
        MyFoundFragment mine = (MyFoundFragment) frag(island, "my_found_frag");
        waitFor("the header row", () -> mine.recyclerView.getChildCount() > 0);
        // The header row of "my posts" has the publish button.
        tap(row(mine.recyclerView, 0).findViewById(R.id.imageView18));
        return (PublishFragment) frag(island, "publish_frag");
    }

    @Test
    public void publishAPostWithTextPictureTopicAndVisibility() throws Exception {
        guestAndCompany();
        server.addPost(colleague.uid, "话题帖", "摸鱼日常", "", false);
        IslandActivity island = member();
        PublishFragment publish = openPublish(island);
        publish.contentEdit.setText("今天摸鱼");

        // The add tile opens the gallery, where the device's picture is ticked and confirmed.
        byte[] pic = pictureOnDevice();
        // Row 0 of the picture grid is the add tile; picking one picture adds exactly one path.
        pickPicture(row(publish.pictureRecycler, 0).findViewById(R.id.fiv));
        assertEquals(1, publish.pictureAdapter.getPaths().size());

        tap(publish.topicLayout);
        TopicFragment topic = (TopicFragment) frag(island, "topic_frag");
        // The search term matches the topic of the seeded post, so exactly one topic is found.
        topic.searchEdit.setText("摸鱼");
        topic.searchEdit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("the topics found", () -> topic.adapter.getItemCount() == 1);
        tap(row(topic.recyclerView, 0));
        assertNull(frag(island, "topic_frag"));
        assertEquals("#摸鱼日常", publish.topicText.getText().toString());
        // A single tap on the privacy option switches it to visible only to the poster.
        tap(publish.openLayout);
        assertEquals("仅自己可见", publish.privacyText.getText().toString());

        tap(publish.finishLayout);
        waitFor("the post stored", () -> server.posts.values().stream().anyMatch(p -> p.uid == me.uid));
        StandInServer.Post post = server.posts.values().stream().filter(p -> p.uid == me.uid).findFirst().get();
        assertEquals("今天摸鱼", post.content);
        assertEquals("摸鱼日常", post.topic);
        // The only-me choice is stored as `systemOpen` 4.
        assertEquals(4, post.systemOpen);
        // The last path segment of the image URL is the server object key. Its bytes must equal
        // the picture taken from the device.
        String key = post.ossImgUrl.substring(post.ossImgUrl.lastIndexOf('/') + 1);
        assertArrayEquals(pic, server.objects.get(key));
        waitFor("the publish page closed", () -> frag(island, "publish_frag") == null);
        assertNull(frag(island, "wait_for_data_frag"));
        // Publishing must remove any saved draft.
        assertNull(DatabaseManager.getInstance().getDraft());
    }

    /** An empty post is refused; leaving a draft asks keep/discard, and a kept draft comes back from the database. */
    @Test
    public void publishRefusesAnEmptyPostAndKeepsADraft() {
        guestAndCompany();
        IslandActivity island = member();
        PublishFragment publish = openPublish(island);
        // Text made only of spaces is refused with a toast, before the waiting popup is shown.
        publish.contentEdit.setText("   ");
        tap(publish.finishLayout);
        assertEquals("不能发布空白信息", ShadowToast.getTextOfLatestToast());
        assertNull(frag(island, "wait_for_data_frag"));

        publish.contentEdit.setText("草稿");
        tap(publish.openLayout);
        // Leaving with text written asks whether to keep it. Confirming closes the page and saves
        // the draft to the database.
        tap(publish.rootView.findViewById(R.id.imageView17));
        HintTwoPopup ask = (HintTwoPopup) frag(island, "pop_hint_two_frag");
        assertEquals("保留此次编辑？", ask.messageView.getText().toString());
        tap(ask.confirmView);
        assertNull(frag(island, "publish_frag"));
        assertEquals("草稿", DatabaseManager.getInstance().getDraft().getContent());

        tap(island.findViewById(R.id.layout_home));                         // the home title bar's create button
        tap(island.findViewById(R.id.imageView29));
        publish = (PublishFragment) frag(island, "publish_frag");
        // Opening the publish page from the home screen's create button restores the draft's text
        // and its privacy choice.
        assertEquals("草稿", publish.contentEdit.getText().toString());
        assertEquals("仅自己可见", publish.privacyText.getText().toString());
        island.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // This time the back key is used, and cancelling the prompt discards the draft: it is
        // deleted and no post is sent.
        tap(((HintTwoPopup) frag(island, "pop_hint_two_frag")).cancelView);
        assertNull(frag(island, "publish_frag"));
        assertNull(DatabaseManager.getInstance().getDraft());
        assertTrue(server.posts.values().stream().noneMatch(p -> p.uid == me.uid));
    }

    // ---------------------------------------------------------------- J15

    static long at(int yearsBack, int second) {
        // Builds midnight of today plus `second` seconds, then moves back `yearsBack` years and
        // `yearsBack` days, and returns epoch seconds. For example, at(0, 10) is 00:00:10 today,
        // and at(2, 30) is 00:00:30 two years and two days back.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, second);
        day.add(Calendar.YEAR, -yearsBack);
        day.add(Calendar.DAY_OF_YEAR, -yearsBack);
        return day.getTimeInMillis() / 1000;
    }

    /** Day and year labels on the first row of each, also after a refresh; a row opens its post. */
    @Test
    public void myPostsShowDayAndYearLabelsAndOpenAPost() {
        guestAndCompany();
        long[] times = {at(2, 30), at(0, 10), at(0, 20)};
        for (int i = 0; i < times.length; i++) {
            // Two posts are today, at 10 s and 20 s after midnight, and one is in an older year.
            // With the header that makes 4 rows, newest first: "我的2", then "我的1", then "我的0".
            server.publish(me, company.id, "我的" + i, "", "", false).createTime = times[i];
        }
        IslandActivity island = member();
        tap(island.findViewById(R.id.layout_user));
        tap(island.findViewById(R.id.layout_found));
        MyFoundFragment mine = (MyFoundFragment) frag(island, "my_found_frag");
        waitFor("my posts", () -> mine.adapter.getItemCount() == 4);
        // The second pass checks that the labels survive the refresh triggered by the first pass.
        // Only the first row of a day shows the day label, and only the first row of an older year
        // shows the year.
        for (int pass = 0; pass < 2; pass++) {
            assertEquals("我的2", text(row(mine.recyclerView, 1), R.id.txt_msg4));
            assertEquals(View.VISIBLE, row(mine.recyclerView, 1).findViewById(R.id.txt_time4).getVisibility());
            assertEquals(View.GONE, row(mine.recyclerView, 1).findViewById(R.id.txtYear).getVisibility());
            assertEquals(View.GONE, row(mine.recyclerView, 2).findViewById(R.id.txt_time4).getVisibility());
            assertEquals(View.VISIBLE, row(mine.recyclerView, 3).findViewById(R.id.txt_time4).getVisibility());
            assertEquals(View.VISIBLE, row(mine.recyclerView, 3).findViewById(R.id.txtYear).getVisibility());
            // pulling up finds nothing older and refreshes the list
            mine.refreshLayout.startLoadMore();
            // The refresh is done once the layout's content view is back at translation 0.
            waitFor("the refresh", () -> mine.refreshLayout.getChildAt(0).getTranslationY() == 0);
        }
        tap(row(mine.recyclerView, 1));
        CommentFragment detail = (CommentFragment) frag(island, "comment_frag");
        // Tapping a row opens the comment page for that post's id.
        assertEquals(server.posts.values().stream().filter(p -> p.content.equals("我的2")).findFirst().get().id, detail.foundId);
    }

    @Test
    public void leavingThePublishPageLeavesNoLayoutListenerBehind() {
        guestAndCompany();
        IslandActivity island = member();
        tap(island.findViewById(R.id.layout_home));
        int before = CommentJobTest.layoutListeners(island);
        tap(island.findViewById(R.id.imageView29));
        PublishFragment publish = (PublishFragment) frag(island, "publish_frag");
        // With nothing written, the back button closes the page without a prompt. The layout
        // listener count must be back to its value from before it opened.
        tap(publish.rootView.findViewById(R.id.imageView17));               // nothing written: it leaves at once
        assertNull(frag(island, "publish_frag"));
        assertEquals(before, CommentJobTest.layoutListeners(island));
    }

    @Test
    public void aDraggedPictureSettlesAtItsNormalSize() throws Exception {
        guestAndCompany();
        IslandActivity island = member();
        PublishFragment publish = openPublish(island);
        pictureOnDevice();
        pickPicture(row(publish.pictureRecycler, 0).findViewById(R.id.fiv));
        View picture = row(publish.pictureRecycler, 0);
        assertTrue(picture.performLongClick());
        drop(publish.pictureRecycler);
        assertEquals(1f, picture.getScaleX(), 0.01f);
    }

    /** A frame while the long-pressed picture is held, the finger lifted, a frame while it settles, then the settling. */
    static void drop(RecyclerView grid) {
        // The first frame is drawn while the picture is held. The finger is then lifted at (0, 0),
        // a second frame is drawn, and one second of looper time lets the settle animation run.
        Canvas frame = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        grid.draw(frame);
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        grid.draw(frame);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    @Test
    public void aWrapContentGridOfFivePicturesIsOneRowOfThreeWide() {
        FoundImagesLayout grid = new FoundImagesLayout(RuntimeEnvironment.getApplication(), null);
        // Five copies of one image URL are joined with '|' and bound into a grid measured with at
        // most 1000 px of width.
        AppUtils.bindImages(String.join("|", Collections.nCopies(5, server.base() + "/p.png")), grid);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The grid is as wide as three items and two gaps: with item width w and spacing s, 3w +
        // (int)(2s).
        assertEquals(3 * grid.getItemWidth() + (int) (2 * grid.getSpacing()), grid.getMeasuredWidth());
    }

    /** Liking a post that had no likes shows its count at once. */
    @Test
    public void likingAPostWithNoLikesShowsTheCount() {
        guestAndCompany();
        server.addPost(colleague.uid, "没人赞", "", "", false);
        HomeFragment home = home(member());
        waitFor("the feed", () -> home.adapter.items.size() == 1);
        View post = row(home.recyclerView, 1);
        // No looper idle follows this click, so the count must be shown synchronously: visible,
        // with 1.
        post.findViewById(R.id.loveBtn).performClick();
        assertEquals(View.VISIBLE, post.findViewById(R.id.txt_love2).getVisibility());
        assertEquals("1", text(post, R.id.txt_love2));
    }
}
