/*
 * Singleton around the QQ open SDK. initTencent must run before any share, because shareByScene
 * uses the tencent field it creates. Login results reach onActivityResult, go to
 * Tencent.onActivityResultData with loginListener, and a non-empty openid is posted through
 * LoginApi.postQqLogin. shareByScene builds one parameter Bundle and sends it either to QZone or
 * to a QQ friend, depending on scene.
 */
package app.comment;

import android.os.Bundle;
import android.content.Intent;

import agreement.PhotoPagerFragment;

import app.listener.LoggingCallback;
import app.login.LoginApi;
import app.util.AppUtils;

import com.tencent.connect.common.Constants;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Wraps the QQ open SDK: share to a QQ friend or to QZone, and the QQ login result.
 */
public class QqShareHelper {
    public static final QqShareHelper instance = new QqShareHelper();
    public static QqShareHelper getInstance() {
        return instance;
    }

    /**
     * shareByScene only compares scene with qqZoneShareScene; any other value, not just 0, shares
     * to a friend.
     */
    public static int qqFriendShareScene = 0;
    public static int qqZoneShareScene = 1;

    /**
     * Empty by default; initTencent uses whatever value it holds when it is called.
     */
    public String appId = "";
    public Tencent tencent;

    /**
     * A QQ login result carries the openid, which signs in through LoginApi.
     */
    public LoggingCallback loginListener = new LoggingCallback() {
        @Override
        public void onComplete(Object o) {
            super.onComplete(o);
            // optString yields "" when openid is absent, so the length check below skips the
            // login.
            String openid = ((JSONObject) o).optString("openid");
            if (openid.length() > 0) {
                LoginApi.postQqLogin(openid);
            }
        }
    };

    public void initTencent() {
        tencent = Tencent.createInstance(appId, ActivityHolder.getInstance().getActivity().getApplicationContext());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only login results are handled here; any other request code is ignored.
        if (requestCode == Constants.REQUEST_LOGIN) {
            Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
        }
    }

    /**
     * kind 0 shares text with a link to the app, kind 1 the picture shown in "photo_frag".
     */
    public void shareByScene(int kind, int scene, String text) {
        ContainerActivity activity = ActivityHolder.getInstance().getActivity();
        String imageUrl = "";
        if (kind == 1) {
            PhotoPagerFragment photo = (PhotoPagerFragment) activity.getSupportFragmentManager().findFragmentByTag("photo_frag");
            if (photo != null) {
                imageUrl = photo.currentPath;
            }
        }
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", AppUtils.appName);
        params.putString("summary", text);
        // With kind 1 the image path is also the target link; if "photo_frag" is not found,
        // imageUrl stays "".
        params.putString("targetUrl", kind == 1 ? imageUrl : AppUtils.updateUrl);
        // QZone takes a list of image URLs, which is left empty when there is no image. A QQ
        // friend share takes a single string, which is added only when it is non-empty.
        if (scene == qqZoneShareScene) {
            ArrayList<String> images = new ArrayList<>();
            if (imageUrl.length() > 0) {
                images.add(imageUrl);
            }
            params.putStringArrayList("imageUrl", images);
            tencent.shareToQzone(activity, params, new LoggingCallback());
        } else {
            if (imageUrl.length() > 0) {
                params.putString("imageUrl", imageUrl);
            }
            tencent.shareToQQ(activity, params, new LoggingCallback());
        }
    }
}
