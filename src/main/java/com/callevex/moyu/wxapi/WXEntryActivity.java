/*
 * Receives WeChat SDK callbacks. onCreate and onNewIntent pass the launching intent to the shared
 * api held by WeChatHelper, which calls back onReq or onResp. onResp forwards the code from a
 * successful login and then closes the activity in every case.
 */
package com.callevex.moyu.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.comment.WeChatHelper;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * WeChat delivers login and share answers here. A granted login passes its code to WeChatHelper.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent reads the WeChat result from the intent and calls this activity's onReq or
        // onResp.
        WeChatHelper.getInstance().api.handleIntent(getIntent(), this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the newer intent so later getIntent calls see it rather than the one that first
        // created the activity.
        setIntent(intent);
        WeChatHelper.getInstance().api.handleIntent(intent, this);
    }

    /**
     * Requests started from WeChat are ignored.
     */
    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only a login answer with ERR_OK is forwarded. Share answers and failed or cancelled
        // logins pass no code anywhere.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            WeChatHelper.getInstance().onAuthCode(((SendAuth.Resp) resp).code);
        }
        // Runs for every answer, so the activity closes whether the result succeeded or not.
        finish();
    }
}
