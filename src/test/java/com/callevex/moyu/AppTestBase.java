package com.callevex.moyu;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import com.luck.picture.lib.PictureSelectorWeChatStyleActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;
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
     * and with crop on, so is the gallery's confirm (pickPicture). Tests reach that and users do not: the tap is made
     * again until it has been taken.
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

    /**
     * A picture saved on the device as apps save one: a MediaStore row, then the picture's bytes into it. Returns the bytes.
     * Noise keeps the PNG over the gallery's 1 KB floor.
     */
    public static byte[] pictureOnDevice() throws IOException {
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        Random noise = new Random(14);
        for (int i = 0; i < 40 * 30; i++) {
            picture.setPixel(i % 40, i / 40, 0xFF000000 | noise.nextInt(0x1000000));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, "IMG_" + System.nanoTime() + ".png");
        row.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            png.writeTo(out);
        }
        ContentValues scanned = new ContentValues();                       // what the media scanner then records of it
        scanned.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        scanned.put(MediaStore.MediaColumns.SIZE, png.size());
        scanned.put(MediaStore.MediaColumns.WIDTH, 40);
        scanned.put(MediaStore.MediaColumns.HEIGHT, 30);
        resolver.update(uri, scanned, null, null);
        return png.toByteArray();
    }

    /**
     * Picks the device's picture as a user does: the tap opens PictureSelector's gallery, the picture's cell is ticked,
     * then the confirm button. Returns the gallery once it has closed, or started the crop screen.
     */
    public static PictureSelectorWeChatStyleActivity pickPicture(android.view.View tile) {
        // the user has let the app read the pictures, as the gallery asks the first time
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openPicker(tile);
        PictureSelectorWeChatStyleActivity gallery = launchNext(PictureSelectorWeChatStyleActivity.class);
        RecyclerView grid = gallery.findViewById(com.luck.picture.lib.R.id.picture_recycler);
        android.view.View[] check = new android.view.View[1];
        waitFor("the picture in the gallery", () -> {
            for (int i = 0; i < grid.getChildCount() && check[0] == null; i++) {
                check[0] = grid.getChildAt(i).findViewById(com.luck.picture.lib.R.id.btnCheck);
            }
            return check[0] != null;
        });
        check[0].performClick();
        android.view.View confirm = gallery.findViewById(com.luck.picture.lib.R.id.picture_right);
        confirm.performClick();
        waitFor("the gallery to hand the picture on", () -> {
            boolean handedOn = gallery.isFinishing() || shadowOf(gallery).peekNextStartedActivity() != null;
            Dialog compressing = ShadowDialog.getLatestDialog();           // a taken confirm compresses behind this dialog
            if (!handedOn && (compressing == null || !compressing.isShowing())) {
                confirm.performClick();
            }
            return handedOn;
        });
        return gallery;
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
