/*
 * Singleton around the WeChat OpenSDK covering login, pay and share. initApi must run first with a
 * context; setCredentials stores a new app id and secret and registers the api again with the
 * saved context. For login, sendLoginRequest sends an auth request. onAuthCode then trades the
 * returned code over HTTPS on a worker thread and hands openid and unionid to the held activity on
 * the UI thread. Text shares are sent at once. Image shares first download the current photo
 * through readUrl on a worker thread; both paths end in sendMessage.
 */
package app.comment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import agreement.PhotoPagerFragment;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the WeChat OpenSDK: login, share and pay. The app id and secret arrive with the login
 * reply; the api is registered again with them.
 */
public class WeChatHelper {
    public static final WeChatHelper instance = new WeChatHelper();
    public static WeChatHelper getInstance() {
        return instance;
    }

    public String tag = "WeChatHelper";
    /**
     * Saved by initApi and reused by setCredentials, so initApi must have run before
     * setCredentials is called.
     */
    public Context appContext;
    public IWXAPI api;
    public String appId = "";
    public String appSecret = "";

    public void initApi(Context context) {
        appContext = context;
        // The third argument, true, asks the SDK to check the app signature.
        api = WXAPIFactory.createWXAPI(context, appId, true);
        api.registerApp(appId);
    }

    public void setCredentials(String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
        // Re-creating and registering the api means later requests carry the new app id.
        initApi(appContext);
    }

    // 微信授权登录, the answer comes to WXEntryActivity
    public void sendLoginRequest() {
        SendAuth.Req req = new SendAuth.Req();
        // The scope asks for user info access, and the state string comes back unchanged with the
        // answer.
        req.scope = "snsapi_userinfo";
        req.state = "wechat_login";
        api.sendReq(req);
    }

    /**
     * Swaps the auth code for the openid and unionid on a worker thread, then hands them to the
     * held activity on the UI thread.
     */
    public void onAuthCode(String code) {
        // The token exchange is network I/O, which Android does not allow on the main thread.
        new Thread(() -> {
            try {
                String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=" + appId
                        + "&secret=" + appSecret + "&code=" + code + "&grant_type=authorization_code";
                // The reply bytes are decoded as UTF-8. If the reply has no openid, getString
                // throws, the catch below swallows it, and nothing is delivered.
                JSONObject obj = new JSONObject(new String(readUrl(url), "UTF-8"));
                String openid = obj.getString("openid");
                // unionid is optional and reads as "" when absent.
                String unionid = obj.optString("unionid");
                ContainerActivity activity = ActivityHolder.getInstance().getActivity();
                activity.runOnUiThread(() -> activity.onResultMessage(openid, unionid));
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * json holds the PayReq fields under the keys the WeChat pay API uses.
     */
    public void sendPayRequest(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            PayReq req = new PayReq();
            // Each field uses getString, so one missing key throws before sendReq and no payment
            // request is sent.
            req.appId = obj.getString("appid");
            req.partnerId = obj.getString("partnerid");
            req.prepayId = obj.getString("prepayid");
            req.nonceStr = obj.getString("noncestr");
            req.timeStamp = obj.getString("timestamp");
            req.packageValue = obj.getString("package");
            req.sign = obj.getString("sign");
            api.sendReq(req);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * kind 0 shares the description as text, kind 1 the picture shown in "photo_frag". scene 0 is
     * a chat, 1 the timeline.
     */
    public void shareToWeChat(int kind, int scene, String description, String title) {
        // Only scene 1 maps to the timeline; any other value sends to a chat.
        int wxScene = scene == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        if (kind == 0) {
            WXMediaMessage msg = new WXMediaMessage(new WXTextObject(description));
            msg.title = title;
            msg.description = description;
            sendMessage(msg, wxScene, "text");
            return;
        }
        PhotoPagerFragment photo = (PhotoPagerFragment) ActivityHolder.getInstance().getActivity().getSupportFragmentManager().findFragmentByTag("photo_frag");
        if (photo == null) {
            return;
        }
        String imageUrl = photo.currentPath;
        // The image is downloaded and decoded off the UI thread, and sendMessage is then called
        // from that worker thread.
        new Thread(() -> {
            try {
                byte[] data = readUrl(imageUrl);
                Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                WXMediaMessage msg = new WXMediaMessage(new WXImageObject(bmp));
                msg.title = title;
                // The full bitmap is sent as the image, and a filtered 150 by 150 copy becomes the
                // thumbnail.
                msg.setThumbImage(Bitmap.createScaledBitmap(bmp, 150, 150, true));
                sendMessage(msg, wxScene, "img");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
    }

    public void sendMessage(WXMediaMessage msg, int scene, String type) {
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction is the type plus the current millis, for example "img1700000000000",
        // which keeps each request distinct.
        req.transaction = type + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        // sendReq reports whether the request was handed off; the result is only logged.
        boolean sent = api.sendReq(req);
        Log.d(tag, "sendReq " + type + ": " + sent);
    }

    public byte[] readUrl(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Only the connect timeout is set (5000 ms); reads have no timeout set here.
        conn.setConnectTimeout(5000);
        // try-with-resources closes the stream, and finally disconnects even when reading throws.
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int l;
            // Copies 4096-byte chunks until read returns -1 at the end of the stream.
            while ((l = in.read(buf)) != -1) {
                out.write(buf, 0, l);
            }
            return out.toByteArray();
        } finally {
            conn.disconnect();
        }
    }
}
