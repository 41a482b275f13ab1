package com.callevex.moyu;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import app.comment.UserSession;
import standin.StandInServer;

/**
 * Runs the app under Robolectric against the stand-in server on the port of the app's server setting
 * (server_address). One server serves every test of the run.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static StandInServer server;

    @Before
    public void startServer() {
        if (server == null) {
            String address = RuntimeEnvironment.getApplication().getString(R.string.server_address);
            server = StandInServer.start(Integer.parseInt(address.substring(address.lastIndexOf(':') + 1)));
        }
    }

    /** Lets the main looper run what other threads post to it until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the app asked Android to start next, as Android would. */
    public static <T extends android.app.Activity> T launchNext(Class<T> type) {
        Intent[] next = new Intent[1];
        waitFor(type.getSimpleName() + " to be started", () -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                next[0] = intent;
            }
            return next[0] != null;
        });
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    /**
     * A tap that opens PictureSelector. The library ignores an opening within 800 ms of the last one (a double tap),
     * which tests reach and users do not: the tap is made again once that has passed.
     */
    public static void openPicker(android.view.View button) {
        Object before = com.luck.picture.lib.config.PictureSelectionConfig.listener;
        button.performClick();
        waitFor("the picker", () -> {
            if (com.luck.picture.lib.config.PictureSelectionConfig.listener == before) {
                button.performClick();
            }
            return com.luck.picture.lib.config.PictureSelectionConfig.listener != before;
        });
    }

    /** The launcher started as a user would start it, logged in by its guest button. */
    public static IslandActivity loginAsGuest() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_guest).performClick();
        IslandActivity island = launchNext(IslandActivity.class);
        waitFor("the user record", () -> UserSession.getInstance().getCurrentUser() != null);
        return island;
    }
}
