/*
 * Keeps the app's single hall connection through a SocketClient and builds every outgoing frame in
 * one JSON envelope: "head" names the message, "data" holds the payload after AppUtils.encodeData,
 * and "msgsign.encode" carries the current state value. handleLoginResponse parses the login
 * reply, pushes update, pay, ad and service-account settings into app-wide singletons, resets
 * session state, then replaces any open socket with one to the returned hall address. heartbeat is
 * meant to be called repeatedly; it throttles pings to one per 7 seconds and reconnect attempts to
 * one per 3 seconds, using static timestamps shared by every caller.
 */
package app.socket;

import android.util.Log;

import app.comment.ActivityHolder;
import app.comment.CompanyFoundManager;
import app.comment.ContainerActivity;
import app.comment.DatabaseManager;
import app.comment.ImageUploadManager;
import app.comment.UserSession;
import app.comment.WeChatHelper;
import app.login.LoginApi;
import app.socket2.SocketClient;
import app.util.ActivityUtil;
import app.util.AppUtils;

import com.callevex.moyu.bean.FoundData;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketManager {
    /**
     * 单例模式
     */
    public volatile static WebSocketManager instance;

    public static WebSocketManager getInstance() {
        if (instance == null) {
            synchronized (WebSocketManager.class) {
                if (instance == null) {
                    instance = new WebSocketManager();
                }
            }
        }
        return instance;
    }

    /**
     * Null until a login reply opens a connection, and again after closeSocket; each sender
     * returns early while it is null.
     */
    public SocketClient socket = null;


    /**
     * Epoch milliseconds of the last ping, reconnect attempt and check; they start at zero, so the
     * first heartbeat passes each time gate.
     */
    public static long lastPingTime;
    public static long lastReconnectTime;
    public static long lastCheckTime;

    /**
     * Copied into msgsign.encode of every outgoing frame; defaults to 0.
     */
    public int state = 0;


    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }


    public void heartbeat() {
        if (socket != null) {
            // Example: with the last ping at 10000 ms, a call at 16000 does nothing and a call at
            // 17001 sends one, since only gaps above 7000 pass.
            if (System.currentTimeMillis() - lastPingTime > 7000) {
                lastPingTime = System.currentTimeMillis();
                sendPing();
            }
            if (System.currentTimeMillis() - lastCheckTime > 60000) {
                lastCheckTime = System.currentTimeMillis();
            }
            // A dead connection is retried at most once per 3000 ms, so a tight heartbeat loop
            // does not flood reconnect attempts.
            if (!socket.checkConnection() && System.currentTimeMillis() - lastReconnectTime > 3000) {
                socket.reconnect();
                lastReconnectTime = System.currentTimeMillis();
            }
        }
        // Runs on every call, even with no socket, and needs ActivityHolder to hold a current
        // activity.
        ActivityHolder.getInstance().getActivity().checkSessionTimeout();
    }


    public void sendPing() {
        try {
            if (socket == null) {
                return;
            }
            JSONObject msg = new JSONObject();
            msg.put("head", "ping");
            String data = "";
            // The ping payload passes through the same encoding and envelope as every other
            // message.
            data = AppUtils.encodeData(data);
            msg.put("data", data);
            JSONObject msgsign = new JSONObject();
            msgsign.put("encode", WebSocketManager.getInstance().getState());
            msg.put("msgsign", msgsign);
            socket.send(msg.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void checkUnread() {
        if (socket == null) {
            return;
        }
        if (socket == null) {
            return;
        }
        try {
            long max_found_id = 0;
            // The first record returned for argument 1 supplies the id sent as max_found_id; a
            // null or empty list sends 0.
            List<FoundData> list = DatabaseManager.getInstance().getSystemOpenFoundData(1);
            if (list != null && list.size() > 0) {
                max_found_id = list.get(0).getMFoundId();
            }
            JSONObject msg = new JSONObject();
            msg.put("max_found_id", max_found_id);
            // The payload JSON goes through sendMessage, which encodes it and wraps it under head
            // "check_unread".
            sendMessage("check_unread", msg.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The payload string is encoded here before it goes under "data", so a caller passing an
     * already encoded string would have it encoded twice.
     */
    public void sendMessage(String head, String msg) {
        if (socket == null) {
            Log.e("SendMsg", "websocket is null");
            return;
        }
        try {
            JSONObject j = new JSONObject();
            j.put("head", head);
            msg = AppUtils.encodeData(msg);
            j.put("data", msg);
            JSONObject msgsign = new JSONObject();
            msgsign.put("encode", WebSocketManager.getInstance().getState());
            j.put("msgsign", msgsign);
            socket.send(j.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Unlike sendMessage, this builds the data object itself from token, uid and newbottleid, then
     * encodes its string form; nothing is sent while no socket is open.
     */
    public void sendLogin(long uid, String token) {
        try {
            if (socket == null) {
                return;
            }
            JSONObject object = new JSONObject();
            object.put("head", "loginhall");
            JSONObject data = new JSONObject();
            data.put("token", token);
            data.put("uid", uid);
            data.put("newbottleid", ActivityUtil.getNewBottleId());
            JSONObject msgsign = new JSONObject();
            msgsign.put("encode", WebSocketManager.getInstance().getState());
            object.put("msgsign", msgsign);
            object.put("data", AppUtils.encodeData(data.toString()));
            socket.send(object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void handleLoginResponse(String data) {
        try {
            // Every read uses a getX call, so a missing or mistyped key throws JSONException and
            // skips all later steps, including the socket switch, while settings applied before it
            // stay applied.
            JSONObject json = new JSONObject(data);
            String hall = json.getString("hall");
            long uid = json.getLong("uid");
            String token = json.getString("token");

            boolean isnew = json.getBoolean("isnew");
            boolean ppvip = json.getBoolean("pro_member");

            boolean isupdate = json.getBoolean("isupdate");
            String updateurl = json.getString("updateurl");
            boolean updateopen = json.getBoolean("update_open");
            String update_desc = json.getString("update_desc");
            AppUtils.setUpdateInfo(isupdate, updateurl, updateopen, update_desc);

            boolean payopen = json.getBoolean("pay_open");
            AppUtils.setPayOpen(payopen);
            boolean payopen_package = json.getBoolean("pay_open_package");
            AppUtils.setPayOpenPackage(payopen_package);
            String payopen_cost = json.getString("pay_cost");
            AppUtils.setPayCost(payopen_cost);
            boolean update_force_open = json.getBoolean("update_force_open");
            AppUtils.setUpdateForceOpen(update_force_open);

            ContainerActivity homeActivity = ActivityHolder.getInstance().getActivity();
            boolean csj_open = json.getBoolean("csj_open");
            boolean csj_open_splash = json.getBoolean("csj_open_splash");
            boolean csj_open_stream = json.getBoolean("csj_open_stream");
            // The server's ad flags are applied first and may be forced to all false below.
            ActivityUtil.setAdOpen(homeActivity, csj_open, csj_open_splash, csj_open_stream);

            int drift_gailv = json.getInt("drift_gailv");
            AppUtils.setDriftProbability(drift_gailv);

            // A forced update turns ads off, asks the activity to retry, and returns before the
            // credentials, login info and new socket are set up.
            if (isupdate && update_force_open) {
                ActivityUtil.setAdOpen(homeActivity, false, false, false);
                homeActivity.onRetryRequest();
                return;
            }

            // A true "pro_member" turns every ad kind off after the flags were applied above.
            if (ppvip) {
                ActivityUtil.setAdOpen(homeActivity, false, false, false);
            }


            String wx_app_id = json.getString("appid");
            String wx_app_secret = json.getString("appsecret");
            WeChatHelper.getInstance().setCredentials(wx_app_id, wx_app_secret);


            long kefuId = json.getLong("kefu_uid");
            String kefuNickName = json.getString("kefu_nickname");
            String kefuImgUrl = json.getString("kefu_imgurl");
            UserSession.getInstance().setServiceAccount(kefuId, kefuNickName, kefuImgUrl);

            // Token and uid are saved before the session singletons are reset.
            ActivityUtil.saveLoginInfo(homeActivity, token, uid);



            // The session, upload queue and company found state are cleared before setReady, so
            // readiness is set on a fresh session.
            UserSession.getInstance().reset();
            ImageUploadManager.getInstance().clearQueue();
            CompanyFoundManager.getInstance().reset();
            UserSession.getInstance().setReady(isnew);

            // The old connection is closed before the new one is assigned, so this manager holds
            // at most one SocketClient.
            closeSocket();
            // The hall is as secure as the login: TLS when the server setting is https.
            socket = new SocketClient((LoginApi.baseUrl.startsWith("https") ? "wss://" : "ws://") + hall, this, uid, token);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Nulling the field after close stops senders and heartbeat from using it; a second call with
     * no socket does nothing.
     */
    public void closeSocket() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }


}
