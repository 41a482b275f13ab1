/*
 * Stores the push registration id and a registered flag in private SharedPreferences through one
 * shared instance. Each call reopens the preferences from AppUtils.appContext, so
 * ActivityUtil.init must run first. Writes use apply and finish in the background.
 */
package app.push;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.AppUtils;

/**
 * Keeps the push registration id and state in SharedPreferences "push_store".
 */
public class PushStore {
    public static final PushStore instance = new PushStore();
    public static PushStore getInstance() {
        return instance;
    }

    public SharedPreferences getPrefs() {
        return AppUtils.appContext.getSharedPreferences("push_store", Context.MODE_PRIVATE);
    }

    public void saveRegId(String regId) {
        getPrefs().edit().putString("reg_id", regId).apply();
    }

    // 1 registered, 0 not
    public void setRegistered(int registered) {
        getPrefs().edit().putInt("registered", registered).apply();
    }
}
