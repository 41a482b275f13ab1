/*
 * Sets up process-wide services when the application starts and supplies the picture selector's
 * image engine. onCreate registers this object with EngineHolder as its EngineProvider, so
 * getImageEngine and getContext are answered here. It then sets up activity tracking, the usage
 * timer, the database, the WeChat API, crash reporting and push registration, in that order. The
 * usage timer stores the moment the app comes to the foreground in AppUtils.foregroundTime. When
 * the app goes to the background, it hands the elapsed milliseconds to UserSession.
 */
package com.callevex.moyu;

import android.app.Application;
import android.content.Context;

import com.luck.picture.lib.engine.PictureSelectorEngine;

import app.picture.PictureProvider;
import app.util.ActivityUtil;
import app.util.AppUtils;
import app.listener.ForegroundDetector;
import app.comment.UserSession;
import app.comment.DatabaseManager;
import app.comment.WeChatHelper;

import picture.engine.EngineHolder;
import picture.engine.EngineProvider;

import com.tencent.bugly.crashreport.CrashReport;
import com.xiaomi.mipush.sdk.MiPushClient;

public class App extends Application implements EngineProvider {

    @Override
    public PictureSelectorEngine getImageEngine() {
        // A new PictureProvider is built on every call; none is kept or reused.
        return new PictureProvider();
    }

    public final void initUsageTracker() {
        ForegroundDetector.install(this).addListener(new ForegroundDetector.ForegroundListener() {
            @Override
            public void onBackground() {
                long t = System.currentTimeMillis();
                // Example: foreground at 10000 ms and background at 70000 ms gives 60000 ms of
                // use.
                long useTime = t - AppUtils.foregroundTime;
                UserSession.getInstance().setUseTime(useTime);
            }

            @Override
            public void onForeground() {
                //从后台到前台，记录时间
                AppUtils.foregroundTime = System.currentTimeMillis();
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        EngineHolder.getInstance().setProvider(this);
        ActivityUtil.init(this);
        initUsageTracker();
        DatabaseManager.getInstance().init(this);
        WeChatHelper.getInstance().initApi(getApplicationContext());
        CrashReport.initCrashReport(getApplicationContext());
        // The answer reaches DemoMessageReceiver, which keeps the regId in PushStore. The push
        // app id and key are not in the source.
        MiPushClient.registerPush(this, "", "");
    }

    @Override
    public Context getContext() {
        return this;
    }
}
