/*
 * Sends login requests as HTTP POSTs to one server address and uploads images to OSS storage, each
 * on a new background thread. The static fields hold the shared session state. setLoginInfo fills
 * the server address, STS address, token and uid, and each login thread reads baseUrl, channel and
 * the version values when it runs. Each login builds a JSON envelope with a head, the encoded data
 * object and a msgsign taken from the socket manager's state, and posts it as a form field. On
 * errcode 0 with the matching head, it hands the decoded data to
 * WebSocketManager.handleLoginResponse. Results come back only through that callback, messages and
 * logs, never as return values.
 */
package app.login;

import android.util.Log;

import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.common.auth.OSSAuthCredentialsProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import app.socket.WebSocketManager;
import app.util.AppUtils;
import app.comment.ActivityHolder;
import app.comment.ImageUploadManager;

import com.callevex.moyu.LoginActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginApi {
    /**
     * Server address that all four login posts send to. loginWithSavedToken checks that it is
     * non-empty, but the post methods themselves do not.
     */
    static public String baseUrl = "";
    /**
     * Address that the OSS credential provider in uploadImage fetches temporary credentials from.
     * loginWithSavedToken also requires it to be non-empty.
     */
    static public String stsUrl = "";
    /**
     * OSS endpoint for image uploads, set by the login screen from the server setting.
     */
    static public String ossEndpoint = "";
    /**
     * Saved user id. 0 means none, and loginWithSavedToken only posts when it is above 0.
     */
    static public long uid = 0;
    /**
     * Saved login token. An empty string means none, and loginWithSavedToken then returns false.
     */
    static public String token = "";
    /**
     * Sent as the channel value in every login request.
     */
    static public String channel = "huawei";
    /**
     * Head that postWechatLogin sends, and the head its success reply must carry to be handled.
     */
    static public String wechatLoginHead = "loginWechatv2";
    /**
     * Head that postQqLogin sends, and the head its success reply must carry to be handled.
     */
    static public String qqLoginHead = "loginQQ";

    /**
     * Overwrites all four session fields with no checks. Call it before loginWithSavedToken,
     * because that method and the post threads read these static fields rather than taking them as
     * arguments.
     */
    public static void setLoginInfo(String loginUrl, String stsAddress, String savedToken, long savedUid)
    {
        baseUrl = loginUrl;
        stsUrl = stsAddress;
        token = savedToken;
        uid = savedUid;
    }

    /**
     * Returns true as soon as a token login has been started, not when it succeeds, because
     * postTokenLogin runs on its own thread. An empty address shows a message and returns false.
     * An empty token or a uid of 0 returns false with no message.
     */
    public static boolean loginWithSavedToken()
    {
        if (baseUrl.length() == 0 || stsUrl.length() == 0) {
            AppUtils.showMessage("地址无效,请重试",false);
            return false;
        }
        if (token.length()>0 && uid>0) {
            postTokenLogin(token,uid);
            return true;
        }
        return false;
    }

    /**
     * Posts a QQ login for the given openid on a new thread. Non-200 replies are dropped without
     * notice, and any exception is only printed, so the user sees nothing when this request fails.
     */
    public static void postQqLogin(String openid){
        Thread thread = new Thread(()-> {
            HttpURLConnection conn = null;
            try {
                URL postUrl = new URL(baseUrl);
                conn = (HttpURLConnection) postUrl.openConnection();
                // Only connecting is bounded, at 5 seconds. No read timeout is set, so a stalled
                // reply can block this thread.
                conn.setConnectTimeout(5000);
                conn.setRequestMethod("POST");

                JSONObject jsonMsg = new JSONObject();
                jsonMsg.put("head", qqLoginHead);
                JSONObject data = new JSONObject();
                data.put("openid", openid);
                data.put("channel", channel);
                data.put("version_code", AppUtils.versionCode);
                data.put("version_name", AppUtils.versionName);
                // Only the inner data object goes through AppUtils.encode. The head and msgsign
                // stay plain JSON in the envelope.
                jsonMsg.put("data", AppUtils.encode(data.toString()));
                JSONObject msgsign = new JSONObject();
                // Reads the socket manager's state at the moment this thread runs, not when
                // postQqLogin was called.
                msgsign.put("encode", WebSocketManager.getInstance().getState());
                jsonMsg.put("msgsign", msgsign);
                // The whole JSON envelope is sent as the single form field msgdata.
                String msgData = "msgdata=" + jsonMsg.toString();
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", msgData.length() + "");
                conn.setDoOutput(true);
                // getOutputStream opens the connection. setDoOutput and the request headers above
                // must be set before this call, or they no longer apply.
                OutputStream out = conn.getOutputStream();
                out.write(msgData.getBytes());
                // Only HTTP 200 is read. Any other status ends the thread with no message.
                if(conn.getResponseCode()==200){
                    InputStream in = conn.getInputStream();
                    // Reads the whole reply, to its end.
                    ByteArrayOutputStream res = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int l;
                    while ((l = in.read(buf)) != -1) {
                        res.write(buf, 0, l);
                    }
                    // Converted with the platform default charset.
                    String result = res.toString();
                    JSONObject j = new JSONObject(result);
                    // errcode picks the branch. 0 with a matching head passes the decoded data to
                    // the socket manager, 107 shows the decoded data as a notice, and any other
                    // code only logs the raw data. A missing errcode makes getInt throw
                    // JSONException, which is caught below.
                    int err = j.getInt("errcode");
                    if (err == 0)
                    {
                        // A success reply that carries another head is ignored.
                        if (j.getString("head").equals(qqLoginHead)) {
                            String response = j.getString("data");
                            Log.d("PostTokenLogin return", response);
                            WebSocketManager.getInstance().handleLoginResponse(AppUtils.decode(response));
                        }
                    }
                    else if (err == 107)
                    {
                        String response = j.getString("data");
                        response = AppUtils.decode(response);
                        AppUtils.showNotice(response,false);
                    }
                    else {
                        Log.d("PostTokenLogin",j.getString("data"));
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Releases the connection both after a read and after any caught exception.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
        thread.start();
    }

    /**
     * Uploads one image on a new thread. Each call builds a fresh credential provider and client,
     * and reports the outcome to ImageUploadManager through onUploadSuccess or onUploadFailed with
     * the same task.
     */
    public static void uploadImage(ImageUploadManager.UploadTask data) {
        new Thread(() -> {
            OSSAuthCredentialsProvider credentialProvider = new OSSAuthCredentialsProvider(stsUrl);
            com.alibaba.sdk.android.oss.ClientConfiguration conf = new com.alibaba.sdk.android.oss.ClientConfiguration();
            conf.setConnectionTimeout(15000);
            conf.setSocketTimeout(15000);
            conf.setMaxConcurrentRequest(5);
            conf.setMaxErrorRetry(2);
            // The client uses the current activity as its context and reads ossEndpoint when the
            // thread runs, so the endpoint must be set before uploads start.
            com.alibaba.sdk.android.oss.OSS oss = new OSSClient(ActivityHolder.getInstance().getActivity(), ossEndpoint, credentialProvider);

            // The first value is fixed. data.objectKey and data.localPath follow in that order.
            PutObjectRequest put = new PutObjectRequest("knowlegeimage",data.objectKey,data.localPath);

            try {
                // putObject blocks until the upload ends, which is why this runs off the main
                // thread. The success callback therefore runs on this worker thread.
                com.alibaba.sdk.android.oss.model.PutObjectResult result = oss.putObject(put);
                Log.d("PutObject", "UploadSuccess");
                Log.d("ETag", result.getETag());
                Log.d("RequestId", result.getRequestId());
                ImageUploadManager.getInstance().onUploadSuccess(data);
            } catch (com.alibaba.sdk.android.oss.ClientException clientException) {
                clientException.printStackTrace();
                ImageUploadManager.getInstance().onUploadFailed(data);
            } catch (com.alibaba.sdk.android.oss.ServiceException serviceException) {
                // Service errors are logged field by field before the failure is reported.
                Log.e("RequestId", serviceException.getRequestId());
                Log.e("ErrorCode", serviceException.getErrorCode());
                Log.e("HostId", serviceException.getHostId());
                Log.e("RawMessage", serviceException.getRawMessage());
                ImageUploadManager.getInstance().onUploadFailed(data);
            }

        }).start();
    }

    /**
     * Same request and reply flow as postQqLogin, under head "loginToken". The parameters shadow
     * the static uid and token, so the values sent are the ones passed in. A failed request is
     * shown as a network error.
     */
    public static void postTokenLogin(String token, long uid){
        // The lambda captures the token and uid parameters, so later changes to the static fields
        // do not affect a request already started.
        Thread thread = new Thread(()-> {
            HttpURLConnection conn = null;
            try {
                URL postUrl = new URL(baseUrl);
                conn = (HttpURLConnection) postUrl.openConnection();
                conn.setConnectTimeout(5000);
                conn.setRequestMethod("POST");

                JSONObject jsonMsg = new JSONObject();
                // The head is a literal here rather than a field, and the success reply must carry
                // the same literal.
                jsonMsg.put("head", "loginToken");
                JSONObject data = new JSONObject();
                data.put("uid", uid);
                data.put("token", token);
                data.put("channel",channel);
                data.put("version_code",AppUtils.versionCode);
                data.put("version_name",AppUtils.versionName);
                jsonMsg.put("data", AppUtils.encode(data.toString()));
                JSONObject msgsign = new JSONObject();
                msgsign.put("encode",WebSocketManager.getInstance().getState());
                jsonMsg.put("msgsign", msgsign);
                String msgData = "msgdata=" + jsonMsg.toString();
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", msgData.length() + "");
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(msgData.getBytes());
                // A non-200 status goes straight to the return below, so, unlike an exception, it
                // shows no message.
                if(conn.getResponseCode()==200){
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream res = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int l;
                    while ((l = in.read(buf)) != -1) {
                        res.write(buf, 0, l);
                    }
                    String result = res.toString();
                    JSONObject j = new JSONObject(result);
                    int err = j.getInt("errcode");
                    if (err == 0)
                    {
                        // A success reply with another head is ignored without a message.
                        if (j.getString("head").equals("loginToken")) {
                            String response = j.getString("data");
                            Log.d("PostTokenLogin return", response);
                            WebSocketManager.getInstance().handleLoginResponse(AppUtils.decode(response));
                        }
                    }
                    else if (err == 107)
                    {
                        String response = j.getString("data");
                        response = AppUtils.decode(response);
                        AppUtils.showNotice(response,false);
                    }
                    else {
                        Log.d("PostTokenLogin",j.getString("data"));
                    }
                }
                // Returning here skips the network message below for every outcome that did not
                // throw, including non-200 replies and non-zero error codes. The finally block
                // still disconnects.
                return;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // only reached when the request failed with an exception
            AppUtils.showMessage("网络连接失败，请检查网络后重试", false);
        });
        thread.start();
    }

    /**
     * Posts a WeChat login on a new thread, sending openid and unionid together with a fresh
     * random uuid. Failures are handled as in postQqLogin: exceptions are only printed and non-200
     * replies are dropped.
     */
    public static void postWechatLogin(String openid, String unionid){
        Thread thread = new Thread(()-> {
            HttpURLConnection conn = null;
            try {
                URL postUrl = new URL(baseUrl);
                conn = (HttpURLConnection) postUrl.openConnection();
                conn.setConnectTimeout(5000);
                conn.setRequestMethod("POST");

                // A random UUID with its four dashes removed, leaving 32 hex characters, new on
                // each call.
                String uuid = UUID.randomUUID().toString().replace("-", "");

                JSONObject jsonMsg = new JSONObject();
                jsonMsg.put("head", wechatLoginHead);
                JSONObject data = new JSONObject();
                data.put("uuid", uuid);
                data.put("openid", openid);
                data.put("unionid", unionid);
                data.put("channel", channel);
                data.put("version_code", AppUtils.versionCode);
                data.put("version_name", AppUtils.versionName);
                jsonMsg.put("data", AppUtils.encode(data.toString()));
                JSONObject msgsign = new JSONObject();
                msgsign.put("encode", WebSocketManager.getInstance().getState());
                jsonMsg.put("msgsign", msgsign);
                String msgData = "msgdata=" + jsonMsg.toString();
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", msgData.length() + "");
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(msgData.getBytes());
                if(conn.getResponseCode()==200){
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream res = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int l;
                    while ((l = in.read(buf)) != -1) {
                        res.write(buf, 0, l);
                    }
                    String result = res.toString();
                    JSONObject j = new JSONObject(result);
                    int err = j.getInt("errcode");
                    if (err == 0)
                    {
                        // The reply must echo wechatLoginHead to be passed on. Otherwise a success
                        // reply is ignored.
                        if (j.getString("head").equals(wechatLoginHead)) {
                            String response = j.getString("data");
                            Log.d("PostTokenLogin return", response);
                            WebSocketManager.getInstance().handleLoginResponse(AppUtils.decode(response));
                        }
                    }
                    else if (err == 107)
                    {
                        String response = j.getString("data");
                        response = AppUtils.decode(response);
                        AppUtils.showNotice(response,false);
                    }
                    else {
                        Log.d("PostTokenLogin",j.getString("data"));
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        });
        thread.start();
    }

    /**
     * Guest login with a new uuid on each call. It reports failures back through
     * activity.showNetworkError.
     */
    public static void postYkLogin(LoginActivity activity){
        Thread thread = new Thread(()-> {
            HttpURLConnection conn = null;
            try {
                URL postUrl = new URL(baseUrl);
                conn = (HttpURLConnection) postUrl.openConnection();
                conn.setConnectTimeout(5000);
                conn.setRequestMethod("POST");
                // A random UUID with its dashes removed (32 hex characters), generated fresh for
                // each guest login.
                String uuid = UUID.randomUUID().toString().replace("-", "");
                JSONObject jsonMsg = new JSONObject();
                // The request head is uuidlogin, but the success check below expects the reply
                // head loginYK.
                jsonMsg.put("head", "uuidlogin");
                JSONObject data = new JSONObject();
                data.put("uuid", uuid);
                data.put("channel",channel);
                data.put("version_code",AppUtils.versionCode);
                data.put("version_name",AppUtils.versionName);
                jsonMsg.put("data",AppUtils.encode(data.toString()));
                JSONObject msgsign = new JSONObject();
                msgsign.put("encode",WebSocketManager.getInstance().getState());
                jsonMsg.put("msgsign", msgsign);
                String msgData = "msgdata=" + jsonMsg.toString();
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setRequestProperty("Content-Length", msgData.length() + "");
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(msgData.getBytes());
                if(conn.getResponseCode()==200){
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream res = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    int l;
                    while ((l = in.read(buf)) != -1) {
                        res.write(buf, 0, l);
                    }
                    String result = res.toString();
                    JSONObject j = new JSONObject(result);
                    int err = j.getInt("errcode");
                    if (err == 0)
                    {
                        // Only a reply whose head is loginYK is passed to the socket manager. A
                        // success reply with any other head is ignored.
                        if (j.getString("head").equals("loginYK")) {
                            String response = j.getString("data");
                            Log.d("PostYkLogin return", response);
                            WebSocketManager.getInstance().handleLoginResponse(AppUtils.decode(response));
                        }
                    }
                    else if (err == 107)
                    {
                        String response = j.getString("data");
                        response = AppUtils.decode(response);
                        AppUtils.showNotice(response,false);
                    }
                    else {
                        Log.d("PostTokenLogin",j.getString("data"));
                    }
                }
                // Returning here means showNetworkError runs only when an exception was thrown,
                // not on non-200 replies or error codes.
                return;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // only reached when the request failed with an exception
            activity.showNetworkError();
        });
        thread.start();
    }
}
