/*
 * Sets up process-wide values at start-up and keeps the saved login and the list of live
 * activities. init fills AppUtils' context and version fields and registers lifecycle callbacks
 * that add each created activity to activities and remove it when it is destroyed. It must run
 * before any preferences access, because getPrefs reads AppUtils.appContext. The login token and
 * uid live both in the "login_info" preferences and in LoginApi's static fields. saveLoginInfo
 * writes both places, and clearLoginInfo resets both, which finishAll and finishActivity do before
 * closing screens.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.callevex.moyu.bean.FoundData;

import java.util.ArrayList;
import java.util.List;

import app.comment.ContainerActivity;
import app.comment.DatabaseManager;
import app.login.LoginApi;

/**
 * App start-up values, the saved login, the live activity list and the ad/pro flags of the login
 * reply.
 */
public class ActivityUtil {
    public static final String tag = "ActivityUtil";
    public static final String PREFS_NAME = "login_info";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_UID = "uid";

    /**
     * Holds only activities created after init registered the callbacks below; finishAll reads it
     * to close them.
     */
    public static final List<Activity> activities = new ArrayList<>();

    // 广告开关 (login reply; only stored)
    public static boolean adOpen = false;
    public static boolean adOpenSplash = false;
    public static boolean adOpenStream = false;

    public static void init(Application app) {
        AppUtils.appContext = app.getApplicationContext();
        AppUtils.startTime = System.currentTimeMillis();
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            AppUtils.versionCode = info.versionCode;
            // A null versionName becomes "", so appVersion does not become "Vnull". If the package
            // lookup fails, versionCode stays 0 and versionName stays "", and appVersion is just
            // "V". Example: "2.1.0" gives "V2.1.0".
            AppUtils.versionName = info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        AppUtils.appName = app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
        AppUtils.appVersion = "V" + AppUtils.versionName;

        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                activities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }
        });
    }

    /**
     * Logout: forgets the saved login and finishes every live activity. The given activity may
     * still start the next screen after this.
     */
    public static void finishAll(ContainerActivity activity) {
        clearLoginInfo();
        // Loops over a copy, so activities can change through onActivityDestroyed without
        // disturbing the loop.
        List<Activity> list = new ArrayList<>(activities);
        for (Activity a : list) {
            if (!a.isFinishing()) {
                a.finish();
            }
        }
        // The given activity is finished here as well, in case it is not in the list; null is
        // allowed.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * Switch account: forgets the saved login and finishes the activity.
     */
    public static void finishActivity(Activity activity) {
        clearLoginInfo();
        activity.finish();
    }

    /**
     * Called on the socket thread, so the dialog is posted to the UI thread.
     */
    public static void showProDialog(ContainerActivity activity, boolean a, boolean b, boolean c) {
        // A null activity shows nothing. The finishing check runs on the UI thread, so a screen
        // that closed in the meantime gets no dialog.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            if (activity.isFinishing()) {
                return;
            }
            new AlertDialog.Builder(activity)
                    .setTitle("开通成功")
                    .setMessage("会员已开通")
                    .setPositiveButton("确定", null)
                    .show();
        });
    }

    /**
     * The newest found id stored locally, 0 when none.
     */
    public static long getNewBottleId() {
        List<FoundData> list = DatabaseManager.getInstance().getSystemOpenFoundData(1);
        // getMFoundId returns an object that may be null, so it is checked before unboxing. A null
        // or empty list also gives 0.
        if (list != null && list.size() > 0 && list.get(0).getMFoundId() != null) {
            return list.get(0).getMFoundId();
        }
        return 0;
    }

    public static void setAdOpen(ContainerActivity activity, boolean open, boolean splash, boolean stream) {
        adOpen = open;
        adOpenSplash = splash;
        adOpenStream = stream;
    }

    // ---------------------------------------------------------------- saved login

    public static SharedPreferences getPrefs() {
        return AppUtils.appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Saves the login for the next start and for reconnects.
     */
    public static void saveLoginInfo(ContainerActivity activity, String token, long uid) {
        Log.d(tag, "saveLoginInfo uid " + uid);
        // LoginApi's fields change at once, so the running session uses the new login, while apply
        // writes the preferences in the background.
        LoginApi.token = token;
        LoginApi.uid = uid;
        getPrefs().edit().putString(KEY_TOKEN, token).putLong(KEY_UID, uid).apply();
    }

    /**
     * "" when nothing is saved.
     */
    public static String getSavedToken() {
        return getPrefs().getString(KEY_TOKEN, "");
    }

    /**
     * 0 when nothing is saved.
     */
    public static long getSavedUid() {
        return getPrefs().getLong(KEY_UID, 0);
    }

    /**
     * Resets to the same "" and 0 that getSavedToken and getSavedUid return when nothing is saved,
     * so a cleared login reads as no login at the next start.
     */
    public static void clearLoginInfo() {
        LoginApi.token = "";
        LoginApi.uid = 0;
        getPrefs().edit().remove(KEY_TOKEN).remove(KEY_UID).apply();
    }
}
