/*
 * Walks the company flows end to end: logging in through the WeChat callback, filling the
 * verification form with a city, a company and a picture, and submitting, revoking and
 * resubmitting it. It then checks how a server decision shows on the home header and the profile
 * page after a fresh login, and lists a company's members and quits. Unlike the comment tests,
 * most steps advance the main looper by a fixed 50 ms with `idle()` instead of polling. The local
 * `row` asserts that the holder exists right after that idle. Results are checked directly in the
 * server's maps, keyed by user id and request id.
 */
package com.callevex.moyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import app.comment.UserSession;
import app.found.comment.ApproveClockInFragment;
import app.found.comment.CompanyEditFragment;
import app.found.comment.PicGridAdapter;
import app.socket.WebSocketManager;
import com.callevex.moyu.fragment.home.HomeFragment;
import com.callevex.moyu.fragment.mineinfo.UserMyInfoUpFragment;
import standin.StandInServer;

public class CompanyJobTest extends AppTestBase {

    @Test
    public void verificationIsSubmittedRevokedResubmittedAndShownOnceDecided() throws Exception {
        // The nanosecond suffix makes each run's openid new, so the login creates a fresh user
        // with no earlier request.
        String openid = "wx_j12_" + System.nanoTime();
        IslandActivity island = loginWithWeChat(openid);
        long uid = UserSession.getInstance().getCurrentUser().getUid();
        // Suffixing the company name with the uid makes the search below match exactly one
        // company.
        StandInServer.Company co = server.addCompany("摸鱼科技" + uid);

        island.findViewById(R.id.layout_user).performClick();
        island.findViewById(R.id.layout_company).performClick();
        idle();
        fragment(island, "approve_frag").getView().findViewById(R.id.layout_clock_in).performClick();
        idle();
        ApproveClockInFragment form = (ApproveClockInFragment) fragment(island, "approve_clock_in_frag");

        form.cityText.performClick();
        idle();
        RecyclerView cities = fragment(island, "city_select_frag").getView().findViewById(R.id.recycler_content);
        // The first tap picks the province at row 2, which swaps the list to its cities; row 0 is
        // then that province's first city. The form joins the two names with a space.
        row(cities, 2).findViewById(R.id.txt_city).performClick();          // a province, then its first city
        row(cities, 0).findViewById(R.id.txt_city).performClick();
        idle();
        assertEquals("河北省 石家庄市", form.cityText.getText().toString());

        form.companyText.performClick();
        idle();
        CompanyEditFragment picker = (CompanyEditFragment) fragment(island, "popup_company_edit");
        picker.searchEdit.setText(co.name);
        // Fires the keyboard's search action directly, as pressing the search key would.
        picker.searchEdit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("the company found", () -> picker.adapter.getItemCount() == 1);
        row(picker.recyclerView, 0).performClick();
        idle();
        assertEquals(co.name, form.companyText.getText().toString());

        pictureOnDevice();
        pickPicture(form.uploadLayout);                                     // the gallery opens; the user picks one photo
        form.actionText.performClick();
        // The user's `approveId` stays 0 until the server has stored a request, so it serves as
        // the completion signal.
        waitFor("the request stored", () -> server.users.get(uid).approveId != 0);
        waitFor("the main screen", () -> fragment(island, "approve_clock_in_frag") == null);
        assertNull(fragment(island, "approve_frag"));
        StandInServer.Approve sent = server.approves.get(server.users.get(uid).approveId);
        assertEquals(co.id, sent.companyId);
        assertEquals("河北省 石家庄市", sent.city);
        assertEquals(1, sent.type);
        // The picture list is a URL; the 15 characters of "/knowlegeimage/" are skipped to get the
        // object key. That key must exist among the server's uploaded objects.
        assertTrue(server.objects.containsKey(sent.imagelist.substring(sent.imagelist.indexOf("/knowlegeimage/") + 15)));
        assertEquals("认证中", userPage(island).statusView.getText().toString());

        island.findViewById(R.id.layout_company).performClick();            // the status page, then revoke
        idle();
        // Opening the company entry while a request is pending shows the same form as a status
        // page, with a revoke action instead of submit.
        form = (ApproveClockInFragment) fragment(island, "approve_clock_in_frag");
        assertEquals("打卡认证-审核中", form.titleText.getText().toString());
        assertEquals("撤回", form.actionText.getText().toString());
        form.actionText.performClick();
        // The lambda needs an effectively final reference, and `form` is reassigned above.
        ApproveClockInFragment revoked = form;
        waitFor("the revoke", () -> "完成".equals(revoked.actionText.getText().toString()));
        assertFalse(server.approves.containsKey(sent.id));

        // The resubmission keeps the already uploaded picture, so the new request's picture list
        // must equal the revoked one's.
        form.actionText.performClick();                                     // submit again, pictures already uploaded
        waitFor("the main screen", () -> fragment(island, "approve_clock_in_frag") == null);
        long approveId = server.users.get(uid).approveId;
        assertEquals(sent.imagelist, server.approves.get(approveId).imagelist);

        server.decideVerification(approveId, true, "");
        // An approval only shows after a fresh login, which reloads the user record with the
        // company name.
        IslandActivity again = relogin(island, openid);
        assertEquals(co.name, headerText(again, R.id.textView26));
        assertEquals("已认证", userPage(again).statusView.getText().toString());
    }

    @Test
    public void membersAreListedAndTheMemberQuits() {
        String openid = "wx_j13_" + System.nanoTime();
        IslandActivity island = loginWithWeChat(openid);
        long uid = UserSession.getInstance().getCurrentUser().getUid();
        StandInServer.Company co = server.addCompany("划水公司" + uid);
        // The test user plus 21 colleagues make 22 members.
        server.join(uid, co.id);
        for (int i = 0; i < 21; i++) {
            server.join(server.addUser("同事" + i).uid, co.id);
        }
        // Logging in again is what makes the app see the membership granted on the server.
        island = relogin(island, openid);

        row(home(island).recyclerView, 0).findViewById(R.id.textView26).performClick();
        idle();
        Fragment page = fragment(island, "company_frag");
        RecyclerView members = page.getView().findViewById(R.id.recyclerLayout);
        // The page shows 20 members plus an invite cell, 21 cells in rows of 5, which is 5 rows,
        // plus 1 options row, giving 6.
        waitFor("the members", () -> members.getAdapter().getItemCount() == 6);   // 20 shown + invite cell in rows of 5, then the options row
        RecyclerView.ViewHolder invite = members.getChildViewHolder(row(members, 4));   // the invite cell's row, reused for members
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) members.getAdapter()).onBindViewHolder(invite, 0);
        assertEquals(View.VISIBLE, invite.itemView.findViewById(R.id.layout_1).findViewById(R.id.textView56).getVisibility());
        View options = row(members, 5);
        options.findViewById(R.id.layout_more).performClick();
        idle();
        RecyclerView all = fragment(island, "company_more_frag").getView().findViewById(R.id.recyclerLayout);
        // All 22 members in rows of 5 take ceil(22 / 5) = 5 rows.
        assertEquals(5, all.getAdapter().getItemCount());                   // 22 members in rows of 5
        island.getSupportFragmentManager().popBackStack();
        idle();

        options.findViewById(R.id.layout_quit).performClick();
        idle();
        // The confirm button of the two-choice popup carries out the quit.
        fragment(island, "pop_hint_two_frag").getView().findViewById(R.id.textView12).performClick();
        IslandActivity main = island;
        waitFor("the member page closed", () -> fragment(main, "company_frag") == null);
        assertNull(fragment(island, "pop_hint_two_frag"));
        // Quitting must clear the user's company on the server and drop the user from the member
        // list.
        assertEquals(0, server.users.get(uid).companyId);
        assertFalse(co.members.contains(uid));
        assertEquals("未认证公司", headerText(island, R.id.textView26));
    }

    @Test
    public void approveTypeIsSent0BasedAndShownPerReplyTypeAndResult() throws Exception {
        // Each pass starts from a different tile. The stored type and the title of the status page
        // are checked against the entries at the same index in `stored` and `titles`.
        int[] tiles = {R.id.layout_work_card, R.id.layout_invite_code};      // form types 1 and 3
        int[] stored = {2, 3};
        String[] titles = {"工牌认证", "劳动合同认证"};
        for (int i = 0; i < tiles.length; i++) {
            String openid = "wx_type" + i + "_" + System.nanoTime();
            IslandActivity island = loginWithWeChat(openid);
            long uid = UserSession.getInstance().getCurrentUser().getUid();
            island.findViewById(R.id.layout_company).performClick();
            idle();
            fragment(island, "approve_frag").getView().findViewById(tiles[i]).performClick();
            idle();
            ApproveClockInFragment form = (ApproveClockInFragment) fragment(island, "approve_clock_in_frag");
            // Company id 0 with a name stands for a company typed in by hand rather than one found
            // by search.
            form.setCompanyInfo("新公司" + uid, 0);                          // a typed name, as the company picker hands it back
            pictureOnDevice();
            pickPicture(form.uploadLayout);
            form.actionText.performClick();
            waitFor("the request stored", () -> server.users.get(uid).approveId != 0);
            StandInServer.Approve a = server.approves.get(server.users.get(uid).approveId);
            assertEquals(stored[i], a.type);

            // The rejection reason comes back in the failure text with a fixed suffix appended.
            server.decideVerification(a.id, false, "照片不清晰");
            IslandActivity again = relogin(island, openid);
            again.findViewById(R.id.layout_company).performClick();          // the status page asks the server
            idle();
            // Polls until the failure section is shown, since the status page only fills it after
            // asking the server.
            waitFor("the status", () -> ((ApproveClockInFragment) fragment(again, "approve_clock_in_frag")).failureLayout.isShown());
            form = (ApproveClockInFragment) fragment(again, "approve_clock_in_frag");
            assertEquals(titles[i], form.titleText.getText().toString());
            assertEquals("照片不清晰，请修改后重新提交", form.failureText.getText().toString());
            assertEquals("认证失败", userPage(again).statusView.getText().toString());
        }
    }

    /** A request's empty picture list comes back as one empty path, which sorts as no remote URL. */
    @Test
    public void anEmptyPicturePathSortsWithoutThrowing() {
        PicGridAdapter grid = new PicGridAdapter(RuntimeEnvironment.getApplication(), null, false, false);
        // An empty path string yields one empty local entry and no remote URL, rather than an
        // exception.
        grid.replacePaths("");
        assertEquals("", grid.getRemoteUrls());
        assertEquals(1, grid.getLocalPaths().size());
    }

    // ---- helpers ----

    /** Logs in as WeChat would hand the authorization back to the login screen. */
    static IslandActivity loginWithWeChat(String openid) {
        // Closes any earlier socket so the login opens its connection from scratch.
        WebSocketManager.getInstance().closeSocket();                       // a new process has no connection yet
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Hands the login screen an openid and a union id derived from it, as a returning WeChat
        // authorization would.
        login.onResultMessage(openid, "union_" + openid);
        IslandActivity island = launchNext(IslandActivity.class);
        // Waits for the current user to carry this openid, so an earlier session's user is not
        // mistaken for the new one.
        waitFor("the user record", () -> UserSession.getInstance().getCurrentUser() != null
                && openid.equals(UserSession.getInstance().getCurrentUser().getOpenId()));
        return island;
    }

    /** The app closed and started again, then the same WeChat login. */
    static IslandActivity relogin(IslandActivity island, String openid) {
        long uid = UserSession.getInstance().getCurrentUser().getUid();
        WebSocketManager.getInstance().closeSocket();
        // Waits until the server no longer lists the user as connected, so the new login's
        // connection is not confused with the old one.
        waitFor("the old connection gone", () -> !server.live.containsKey(uid));
        IslandActivity again = loginWithWeChat(openid);
        idle();
        return again;
    }

    static Fragment fragment(IslandActivity island, String tag) {
        // Returns null at once when no fragment has the tag; tests use this to check that a page
        // has closed.
        return island.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static HomeFragment home(IslandActivity island) {
        return (HomeFragment) island.getSupportFragmentManager().findFragmentById(R.id.fragment_home);
    }

    static UserMyInfoUpFragment userPage(IslandActivity island) {
        return (UserMyInfoUpFragment) island.getSupportFragmentManager().findFragmentById(R.id.fragment_user);
    }

    static String headerText(IslandActivity island, int id) {
        idle();
        // The header is row 0 of the home list. The looper is idled first so the row reflects the
        // latest data.
        return ((TextView) row(home(island).recyclerView, 0).findViewById(id)).getText().toString();
    }

    /** The row at a position, scrolled into view and laid out. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
        // Unlike the comment tests' `row`, this does not poll. If one 50 ms idle does not lay out
        // the position, the assertion fails.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder.itemView;
    }

    static void idle() {
        // Runs the main looper's tasks that fall due within the next 50 ms of fake time, including
        // delayed ones in that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void aDraggedPictureOfTheFormSettlesAtItsNormalSize() throws Exception {
        IslandActivity island = loginWithWeChat("wx_drag_" + System.nanoTime());
        island.findViewById(R.id.layout_company).performClick();
        idle();
        fragment(island, "approve_frag").getView().findViewById(R.id.layout_clock_in).performClick();
        idle();
        ApproveClockInFragment form = (ApproveClockInFragment) fragment(island, "approve_clock_in_frag");
        pictureOnDevice();
        pickPicture(form.uploadLayout);
        View picture = row(form.picRecycler, 0);
        // The long press starts the drag, which scales the picture. `drop` then releases it, and
        // its scale must return to 1.
        assertTrue(picture.performLongClick());
        FeedJobTest.drop(form.picRecycler);
        assertEquals(1f, picture.getScaleX(), 0.01f);
    }
}
