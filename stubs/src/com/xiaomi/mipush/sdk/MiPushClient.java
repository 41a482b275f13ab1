// Stand-in for Xiaomi MiPush's client (com.xiaomi.mipush.sdk), a push service that no registry serves and that is
// not rebuilt here: registering gives this install a registration id, kept in its preferences, and broadcasts
// the "register" command result to the app's receiver.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.UUID;

public class MiPushClient {
    public static final String ACTION = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String COMMAND_REGISTER = "register";
    static final String EXTRA_COMMAND = "command", EXTRA_ARGUMENTS = "arguments", EXTRA_RESULT = "result";

    public static void registerPush(Context context, String appId, String appKey) {
        SharedPreferences prefs = context.getSharedPreferences("mipush", Context.MODE_PRIVATE);
        String regId = prefs.getString("regid", null);
        if (regId == null) {
            regId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("regid", regId).apply();
        }
        ArrayList<String> args = new ArrayList<>();
        args.add(regId);
        Intent intent = new Intent(ACTION).setPackage(context.getPackageName());
        intent.putExtra(EXTRA_COMMAND, COMMAND_REGISTER).putStringArrayListExtra(EXTRA_ARGUMENTS, args).putExtra(EXTRA_RESULT, 0L);
        context.sendBroadcast(intent);
    }
}
