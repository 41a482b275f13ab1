package com.callevex.moyu;

import org.junit.Test;

import app.comment.UserSession;
import app.model.UserInfo;

/**
 * The start, as README names it: `mvn -B test -Dtest=StartApp`. Starts the stand-in server, then the launcher as
 * Android would, until the main screen shows; then the launcher again, as after a restart, which logs in with the
 * saved token. Not part of the default test run (its name is not a test's).
 */
public class StartApp extends AppTestBase {
    @Test
    public void start() {
        IslandActivity island = loginAsGuest();
        report("first start, guest login", island);

        LoginActivity.coldStart = true; // a new process
        UserSession.getInstance().currentUser = null;
        org.robolectric.Robolectric.buildActivity(LoginActivity.class).setup();
        island = launchNext(IslandActivity.class);
        waitFor("the user record", () -> UserSession.getInstance().getCurrentUser() != null);
        report("restart, saved token login", island);
    }

    private static void report(String what, IslandActivity island) {
        UserInfo user = UserSession.getInstance().getCurrentUser();
        System.out.println("START " + what + ": reached " + island.getClass().getSimpleName()
                + " as user " + user.getUid() + " \"" + user.getNickname() + "\"");
    }
}
