package com.callevex.moyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import agreement.LoseNetFragment;
import app.comment.ActivityHolder;
import app.comment.ContainerActivity;
import app.comment.UserSession;
import app.login.LoginApi;
import app.model.UserInfo;
import app.push.PushStore;
import app.socket.WebSocketManager;
import app.util.ActivityUtil;
import app.util.AppUtils;
import standin.StandInServer;

/** J1 sign in, J2 stay connected, J22 exit, J23 forced logout, J24 payment pushes, J25 push registration. */
public class SessionJobTest extends AppTestBase {

    static Fragment frag(ContainerActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static long uid() {
        return UserSession.getInstance().getCurrentUser().getUid();
    }

    /** Lets other threads work for a moment, then runs what they posted. */
    static void settle() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread's clock run on a second at a time (the heartbeat's beat) until the condition holds. */
    static void tick(String what, BooleanSupplier condition) {
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            settle();
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    @Test
    public void guestLoginReachesTheMainScreenAsANewServerUser() {
        IslandActivity island = loginAsGuest();
        UserInfo user = UserSession.getInstance().getCurrentUser();
        StandInServer.User stored = server.users.get(user.getUid());
        assertNotNull(stored);
        assertEquals(stored.nickname, user.getNickname());
        assertTrue(island.findViewById(R.id.fragment_home).isShown());
    }

    @Test
    public void theLauncherStartedAgainLogsInWithTheSavedTokenAsTheSameUser() {
        loginAsGuest();
        long uid = uid();
        int users = server.users.size();
        // The process ends: its connection goes, and the next start is a cold one.
        waitFor("the hall login", () -> server.live.containsKey(uid));
        WebSocketManager.getInstance().closeSocket();
        waitFor("the old connection to close", () -> !server.live.containsKey(uid));
        LoginActivity.coldStart = true;
        Robolectric.buildActivity(LoginActivity.class).setup();
        launchNext(IslandActivity.class);
        waitFor("the hall login with the saved token", () -> server.live.containsKey(uid));
        assertEquals(uid, uid());
        assertEquals(users, server.users.size());
    }

    @Test
    public void weChatAndQqSignInGoAsFarAsTheirOutsideServicesAllow() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        int users = server.users.size();
        login.findViewById(R.id.btn_wechat).performClick();   // the WeChat SDK finds no WeChat app here
        login.findViewById(R.id.btn_qq).performClick();       // the QQ stand-in answers cancelled
        settle();
        assertEquals(users, server.users.size());
        assertFalse(login.isFinishing());
        // WeChat's answer as WXEntryActivity -> WeChatHelper.onAuthCode hands it to the held activity once
        // WeChat's own server has swapped the code (not reachable here).
        String openid = "wx" + System.nanoTime();
        login.onResultMessage(openid, "union-" + openid);
        launchNext(IslandActivity.class);
        waitFor("the WeChat user", () -> openid.equals(UserSession.getInstance().getCurrentUser().getOpenId()));
        assertEquals(openid, server.users.get(uid()).openId);
        assertTrue(login.isFinishing());
    }

    @Test
    public void aDroppedSocketShowsTheLostNetworkScreenAndReconnectsWithTheSavedToken() throws Exception {
        IslandActivity island = loginAsGuest();
        long uid = uid();
        waitFor("the hall login", () -> server.live.containsKey(uid));
        StandInServer.Conn first = server.live.get(uid);
        // The screen may come and go within one step of the test's clock: its text is kept when it is shown.
        String[] shown = new String[1];
        island.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                if (f instanceof LoseNetFragment) {
                    shown[0] = ((TextView) v.findViewById(R.id.txt_hint)).getText().toString();
                }
            }
        }, false);
        WebSocketManager.getInstance().socket.socket.cancel();   // the network drops the connection
        tick("the reconnect", () -> server.live.get(uid) != null && server.live.get(uid) != first
                && frag(island, "lose_net_frag") == null);
        assertEquals("断线重连中...", shown[0]);
        // loginhall starts IslandActivity again: singleTask brings the running one back, no second one.
        Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(IslandActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, island.getPackageManager().getActivityInfo(again.getComponent(), 0).launchMode);
        assertFalse(island.isFinishing());
        assertEquals(uid, uid());
    }

    /** Turns System.exit into an exception that records the status. */
    static class ExitTrap extends SecurityManager {
        Integer status;

        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            this.status = status;
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    public void backTwiceEndsEveryActivityAndTheServerStoresTheUsageTime() {
        IslandActivity island = loginAsGuest();
        StandInServer.User stored = server.users.get(uid());
        LoginActivity login = (LoginActivity) ActivityUtil.activities.stream().filter(a -> a instanceof LoginActivity)
                .reduce((a, b) -> b).get();
        // Robolectric never destroys the activities of earlier tests: the count is this test's two.
        AppUtils.activityCount = 2;
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        island.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(island.isFinishing());
        ExitTrap trap = new ExitTrap();
        System.setSecurityManager(trap);
        try {
            island.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            for (int i = 0; i < 50 && trap.status == null; i++) {
                try {
                    shadowOf(Looper.getMainLooper()).idle();
                } catch (SecurityException e) {
                    // the last activity ended the process
                }
            }
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(Integer.valueOf(0), trap.status);
        assertTrue(island.isFinishing());
        assertTrue(login.isFinishing());
        waitFor("the usage time on the server", () -> stored.useTimeMs > 0);
    }

    /** A forced logout closes the main screen; the next login's main screen shows that user, not the previous one. */
    @Test
    public void forcecloseReturnsToTheLoginScreenAndTheNextLoginShowsItsUser() {
        StandInServer.User member = server.addUser("老员工");
        member.openId = "wx" + System.nanoTime();
        server.join(member.uid, server.addCompany("摸鱼科技").id);
        server.addPost(member.uid, "旧帖子", "", "", false);
        Robolectric.buildActivity(LoginActivity.class).setup().get().onResultMessage(member.openId, "union");
        IslandActivity island = launchNext(IslandActivity.class);
        waitFor("the company feed", () -> FeedJobTest.home(island).adapter.items.size() == 1);
        server.push(member.uid, "forceclose", "");
        LoginActivity login = launchNext(LoginActivity.class);
        waitFor("the socket to close", () -> !server.live.containsKey(member.uid));
        assertTrue(island.isFinishing());                                  // singleTask would bring it back otherwise
        login.findViewById(R.id.btn_guest).performClick();
        IslandActivity next = launchNext(IslandActivity.class);
        waitFor("the guest", () -> uid() != member.uid);
        assertEquals("游客", ((TextView) SettingsJobTest.profile(next).findViewById(R.id.txt_username)).getText().toString());
        assertEquals(0, FeedJobTest.home(next).adapter.items.size());
    }

    @Test
    public void paymentPushesReachAlipayAndWeChatAndEndUnpaid() {
        IslandActivity island = loginAsGuest();
        long uid = uid();
        waitFor("the hall login", () -> server.live.containsKey(uid));
        island.showWaitData();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(frag(island, "wait_for_data_frag"));
        // The Alipay stand-in answers that the user cancelled: PayManager closes the wait screen.
        server.push(uid, "payalipay", "{\"order_info\":\"app_id=1&biz_content=pro\"}");
        waitFor("the cancelled payment", () -> frag(island, "wait_for_data_frag") == null);
        // The WeChat SDK finds no WeChat app to pay with.
        server.push(uid, "paywechat", "{\"appid\":\"wx\",\"partnerid\":\"1\",\"prepayid\":\"p\",\"noncestr\":\"n\","
                + "\"timestamp\":\"1\",\"package\":\"Sign=WXPay\",\"sign\":\"s\"}");
        settle();
        assertFalse(UserSession.getInstance().getCurrentUser().proMember);
        assertFalse(server.users.get(uid).proMember);
        assertFalse(island.isFinishing());
    }

    @Test
    public void thePushRegistrationAtStartReachesPushStore() {
        waitFor("the register result", () -> PushStore.getInstance().getPrefs().getInt("registered", 0) == 1);
        String regId = RuntimeEnvironment.getApplication().getSharedPreferences("mipush", Context.MODE_PRIVATE).getString("regid", null);
        assertNotNull(regId);
        assertEquals(regId, PushStore.getInstance().getPrefs().getString("reg_id", null));
    }

    @Test
    public void anErrorReplyShowsItsMessageClosesTheWaitScreenAndIsNotRouted() {
        IslandActivity island = loginAsGuest();
        long uid = uid();
        waitFor("the hall login", () -> server.live.containsKey(uid));
        island.showWaitData();
        shadowOf(Looper.getMainLooper()).idle();
        server.live.get(uid).send("feedback", "发送太频繁", 1);
        waitFor("the error message", () -> ShadowToast.showedToast("发送太频繁"));
        waitFor("the wait screen to close", () -> frag(island, "wait_for_data_frag") == null);
        settle();
        assertFalse(ShadowToast.showedToast("发送成功"));
    }

    @Test
    public void aTokenLoginIsRefusedWhileTheAddressesAreUnsetAndAStaleTokenGetsTheServersNotice() {
        LoginApi.setLoginInfo("", "", "token", 1);
        assertFalse(LoginApi.loginWithSavedToken());
        waitFor("the refusal", () -> ShadowToast.showedToast("地址无效,请重试"));
        // A cold start with a token the server does not know stays on the login screen with its notice.
        ActivityUtil.saveLoginInfo(null, "stale", 999999);
        LoginActivity.coldStart = true;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor("the notice", () -> ShadowToast.showedToast("登录已失效,请重新登录"));
        settle();
        assertFalse(login.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(ActivityHolder.getInstance().getActivity() == login);
    }

    /** Android may destroy a finished activity before another one hears the finish: the last one still ends the process. */
    @Test
    public void anActivityDestroyedBeforeTheOthersHearTheFinishIsCountedOnce() {
        ActivityController<LoginActivity> first = Robolectric.buildActivity(LoginActivity.class).setup();
        Robolectric.buildActivity(LoginActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AppUtils.activityCount = 2;
        ExitTrap trap = new ExitTrap();
        System.setSecurityManager(trap);
        try {
            first.get().sendFinishBroadcast();
            shadowOf(Looper.getMainLooper()).runOneTask();                // the first receiver
            assertTrue(first.get().isFinishing());
            first.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
        } catch (SecurityException e) {
            // the last activity ended the process
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals(Integer.valueOf(0), trap.status);
    }
}
