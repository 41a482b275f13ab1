/*
 * Exercises the profile's feedback, account and about pages through a logged-in IslandActivity or
 * a LoginActivity against the test server. The helpers page, profile and accountPage navigate by
 * clicking rows and finding fragments by tag or container id. page idles the main looper first, so
 * pending fragment transactions have committed before the lookup. The assertions pair server state
 * (the feedback list, a user's openId, the deleted flag, the apk bytes) with toasts and the next
 * started intent. Tests that raise latestVersionCode or set updateForceOpen reset them in finally,
 * so later logins in the same run see no update.
 */
package com.callevex.moyu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import app.comment.ActivityHolder;
import app.comment.ContainerActivity;
import app.comment.UserSession;
import app.util.ActivityUtil;
import app.util.AppUtils;
import standin.StandInServer;

/** J19 feedback, J20 bind WeChat / switch / delete account, J21 settings and about. */
public class SettingsJobTest extends AppTestBase {

    /**
     * Asserts the fragment exists, with the tag as the message, so a page that never opened names
     * itself in the failure.
     */
    static View page(ContainerActivity activity, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment frag = activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, frag);
        return frag.getView();
    }

    /**
     * Reads the fragment in the R.id.fragment_user container by id, without idling after the
     * click.
     */
    static View profile(IslandActivity island) {
        island.findViewById(R.id.layout_user).performClick();
        return island.getSupportFragmentManager().findFragmentById(R.id.fragment_user).getView();
    }

    /** Profile -> settings -> account row. */
    static View accountPage(IslandActivity island) {
        // imageView7 on the profile opens "setup_frag"; its layout_acount_safe row opens
        // "account_manager_frag".
        profile(island).findViewById(R.id.imageView7).performClick();
        page(island, "setup_frag").findViewById(R.id.layout_acount_safe).performClick();
        return page(island, "account_manager_frag");
    }

    /**
     * Reads the uid from the session, so it changes after each login or account switch.
     */
    static long uid() {
        return UserSession.getInstance().getCurrentUser().getUid();
    }

    @Test
    public void feedbackFromTheProfileIsStoredByTheServer() {
        IslandActivity island = loginAsGuest();
        long uid = uid();
        profile(island).findViewById(R.id.layout_feedback).performClick();
        View feedback = page(island, "feedback_frag");
        ((EditText) feedback.findViewById(R.id.edit_feedback)).setText("希望增加夜间模式");
        feedback.findViewById(R.id.textView16).performClick();
        waitFor("the feedback on the server", () -> {
            // The feedback list is read while holding the server object's lock, as waitFor polls
            // it repeatedly until the entry arrives.
            synchronized (server) {
                return server.feedback.stream().anyMatch(f -> f.uid == uid && f.text.equals("希望增加夜间模式"));
            }
        });
        waitFor("the confirmation", () -> ShadowToast.showedToast("发送成功"));
        // Once the feedback is sent, the feedback page is removed.
        assertNull(island.getSupportFragmentManager().findFragmentByTag("feedback_frag"));
    }

    @Test
    public void aGuestBindsWeChatOnTheAccountPageAndCanThenSwitchAccount() {
        IslandActivity island = loginAsGuest();
        long uid = uid();
        View account = accountPage(island);
        // A guest has no bound WeChat account, so the switch row stays GONE until binding
        // succeeds.
        assertEquals(View.GONE, account.findViewById(R.id.layout_switch).getVisibility());
        account.findViewById(R.id.layout_wechat).performClick();   // the WeChat SDK finds no WeChat app here
        // WeChat's answer as WXEntryActivity -> WeChatHelper.onAuthCode hands it to the held activity once
        // WeChat's own server has swapped the code (not reachable here).
        String openid = "wx" + System.nanoTime();
        // The WeChat result goes to whichever activity ActivityHolder holds, here the
        // IslandActivity showing the account page.
        ActivityHolder.getInstance().getActivity().onResultMessage(openid, "union-" + openid);
        waitFor("the binding on the server", () -> openid.equals(server.users.get(uid).openId));
        waitFor("the confirmation", () -> ShadowToast.showedToast("绑定成功"));
        assertNull(island.getSupportFragmentManager().findFragmentByTag("account_manager_frag"));
        // Bound, the account page offers to switch the login: back to the login screen, which does not log in again.
        account = accountPage(island);
        account.findViewById(R.id.layout_switch).performClick();
        LoginActivity login = launchNext(LoginActivity.class);
        assertTrue(island.isFinishing());
        waitFor("the socket to close", () -> !server.live.containsKey(uid));
        // Switching clears the saved token to "", so the login screen offers btn_guest instead of
        // a token login.
        assertEquals("", ActivityUtil.getSavedToken());
        assertTrue(login.findViewById(R.id.btn_guest).isShown());
    }

    /** Binding a WeChat account that has a user logs in as that user: the main screen is built again for it. */
    @Test
    public void aGuestBindingAnExistingWeChatAccountSwitchesToIt() {
        StandInServer.User owner = server.addUser("老用户");
        owner.openId = "wx" + System.nanoTime();
        UserSession.getInstance().downloadReceiver = null;   // an earlier test's, registered in an application now gone
        IslandActivity island = loginAsGuest();
        long guest = uid();
        waitFor("the hall login", () -> server.live.containsKey(guest));
        accountPage(island);
        // The openId already belongs to owner, so binding it becomes a login as owner: a new
        // IslandActivity becomes ActivityHolder's activity, the session uid becomes owner's, and
        // the guest's connection closes.
        island.onResultMessage(owner.openId, "union");
        waitFor("the switched account's main screen", () -> ActivityHolder.getInstance().getActivity() != island
                && uid() == owner.uid);
        IslandActivity now = (IslandActivity) ActivityHolder.getInstance().getActivity();
        // On the rebuilt screen the account page shows layout_switch, because owner has a bound
        // openId.
        assertEquals(View.VISIBLE, page(now, "account_manager_frag").findViewById(R.id.layout_switch).getVisibility());
        assertEquals(owner.nickname, ((TextView) profile(now).findViewById(R.id.txt_username)).getText().toString());
        waitFor("the guest's connection to close", () -> !server.live.containsKey(guest));
    }

    @Test
    public void aWeChatUserDeletesTheAccountWithThreeTaps() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String openid = "wx" + System.nanoTime();
        login.onResultMessage(openid, "union-" + openid);
        IslandActivity island = launchNext(IslandActivity.class);
        waitFor("the WeChat user", () -> openid.equals(UserSession.getInstance().getCurrentUser().getOpenId()));
        StandInServer.User stored = server.users.get(uid());
        View account = accountPage(island);
        // textView4 starts the deletion. Each tap on textView42 advances the count in textView29,
        // and after three it reads "3/3" and the server marks the user deleted.
        account.findViewById(R.id.textView4).performClick();
        for (int i = 0; i < 3; i++) {
            account.findViewById(R.id.textView42).performClick();
        }
        assertEquals("3/3", ((TextView) account.findViewById(R.id.textView29)).getText().toString());
        waitFor("the deletion on the server", () -> stored.deleted);
        launchNext(LoginActivity.class);
        waitFor("the notice", () -> ShadowToast.showedToast("注销账号成功"));
        assertTrue(island.isFinishing());
    }

    @Test
    public void theAboutPageDownloadsTheUpdateAndOpensTheAgreements() throws Exception {
        // A version code one above the app's makes the server offer an update at login. It is
        // reset to 0 in finally, even if the login throws.
        server.latestVersionCode = AppUtils.versionCode + 1;
        IslandActivity island;
        try {
            island = loginAsGuest();
        } finally {
            server.latestVersionCode = 0;
        }
        profile(island).findViewById(R.id.imageView7).performClick();
        page(island, "setup_frag").findViewById(R.id.layout_about_app).performClick();
        View about = page(island, "about_app_frag");
        assertEquals(AppUtils.appName, ((TextView) about.findViewById(R.id.textView5)).getText().toString());
        TextView update = about.findViewById(R.id.textView37);
        assertEquals(View.VISIBLE, update.getVisibility());
        update.performClick();
        waitFor("the download", () -> ShadowToast.showedToast("下载完成"));
        // The downloaded file lands in the app's external Downloads directory as
        // AppUtils.apkFileName and must match server.apk byte for byte.
        File apk = new File(island.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), AppUtils.apkFileName);
        assertArrayEquals(server.apk, Files.readAllBytes(apk.toPath()));
        Intent[] install = new Intent[1];
        // The installer intent can start after the toast, so it is polled. The array lets the
        // lambda keep the intent it found.
        waitFor("the installer", () -> (install[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The two links under the version: user agreement, then privacy policy.
        TextView links = about.findViewById(R.id.textView73);
        // The spans come back in text order; each click must add its page, which page() asserts.
        ClickableSpan[] spans = ((Spanned) links.getText()).getSpans(0, links.getText().length(), ClickableSpan.class);
        spans[0].onClick(links);
        page(island, "user_agree_frag");
        spans[1].onClick(links);
        page(island, "privacy_frag");
        assertFalse(island.isFinishing());
    }

    /** The about page's download itself is the same as after a login (the test above). */
    @Test
    public void aDemandedUpdateStopsTheLoginAtTheAboutPage() {
        server.latestVersionCode = AppUtils.versionCode + 1;
        // A newer version with updateForceOpen makes the guest login stop at about_app_frag inside
        // LoginActivity, with no activity started.
        server.updateForceOpen = true;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        try {
            login.findViewById(R.id.btn_guest).performClick();
            waitFor("the about page", () -> login.getSupportFragmentManager().findFragmentByTag("about_app_frag") != null);
        } finally {
            server.latestVersionCode = 0;
            server.updateForceOpen = false;
        }
        assertNull("no main screen", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        TextView update = page(login, "about_app_frag").findViewById(R.id.textView37);
        assertEquals("检查更新", update.getText().toString());
        assertFalse(login.isFinishing());
    }

    @Test
    public void thePrivacyPolicyIsGivenToTheWebViewAsUtf8() {
        IslandActivity island = loginAsGuest();
        island.showPrivacy();
        WebView web = page(island, "privacy_frag").findViewById(R.id.webview);
        // The shadow records the last loadData call; a mime type ending in "charset=utf-8" lets
        // the WebView decode the policy's non-ASCII text.
        assertTrue(shadowOf(web).getLastLoadData().mimeType.endsWith("charset=utf-8"));
    }
}
