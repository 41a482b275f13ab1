package com.callevex.moyu;

import android.os.Bundle;
import android.util.Log;

import app.comment.ActivityHolder;
import app.comment.ContainerActivity;
import app.comment.QqShareHelper;
import app.comment.WeChatHelper;
import app.login.LoginApi;
import app.util.ActivityUtil;
import app.util.AppUtils;

/**
 * Login screen: guest, WeChat and QQ login, plus the user agreement and privacy pages, which go
 * into loginlayout like every page this activity shows. A successful login opens IslandActivity,
 * and LoginInitHelper then finishes this screen.
 */
public class LoginActivity extends ContainerActivity {
    /**
     * Only the first login screen of the process logs in with the saved token. Logout, switching
     * the login and forceclose open this screen again to choose another login.
     */
    public static boolean coldStart = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        tag = "Login";
        Log.d(tag, "onCreate: ");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ActivityHolder.getInstance().attach(this, R.id.loginlayout);

        // Every address comes from the one server setting.
        String addr = getString(R.string.server_address);
        LoginApi.setLoginInfo(addr + "/login", addr + "/sts", ActivityUtil.getSavedToken(), ActivityUtil.getSavedUid());
        LoginApi.ossEndpoint = addr;

        findViewById(R.id.btn_guest).setOnClickListener(v -> LoginApi.postYkLogin(this));
        findViewById(R.id.btn_wechat).setOnClickListener(v -> WeChatHelper.getInstance().sendLoginRequest());
        findViewById(R.id.btn_qq).setOnClickListener(v -> {
            QqShareHelper.getInstance().initTencent();
            QqShareHelper.getInstance().tencent.login(this, "all", QqShareHelper.getInstance().loginListener);
        });
        findViewById(R.id.tv_agreement).setOnClickListener(v -> showUserAgree());
        findViewById(R.id.tv_privacy).setOnClickListener(v -> showPrivacy());

        // Without a saved token this sends nothing, and the buttons above are the way in.
        if (coldStart) {
            coldStart = false;
            LoginApi.loginWithSavedToken();
        }
    }

    /**
     * Called on the login thread when the guest login request fails.
     */
    public void showNetworkError() {
        runOnUiThread(() -> AppUtils.showToast("网络连接失败，请检查网络后重试", false));
    }

    /**
     * The WeChat authorization result: log in with it.
     */
    @Override
    public void onResultMessage(String openid, String unionId) {
        LoginApi.postWechatLogin(openid, unionId);
    }

    /**
     * The login reply demands an update and stops the login. It is called on the login thread,
     * and the about page offers the download.
     */
    @Override
    public void onRetryRequest() {
        runOnUiThread(this::showAboutApp);
    }
}
