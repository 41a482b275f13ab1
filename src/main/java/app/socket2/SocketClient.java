/*
 * Wraps one OkHttp WebSocket to the given url. The constructor connects right away, and onOpen
 * stores the socket, marks it open and sends the login for the captured uid and token. Byte
 * messages are decoded and dispatched on the main thread. The volatile state field is written by
 * listener callbacks on OkHttp threads and read by checkConnection to show or remove the
 * lost-network screen. After a close or failure, reconnect starts over through LoginApi's
 * saved-token login.
 */
package app.socket2;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.util.AppUtils;
import app.comment.ActivityHolder;
import app.comment.ResponseDispatcher;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import app.login.LoginApi;
import app.socket.WebSocketManager;

import java.util.concurrent.TimeUnit;

public class SocketClient{
    /**
     * Set only in onOpen, so send drops messages silently before the socket opens and after close.
     */
    public WebSocket socket = null;
    public String url = null;
    public String token = null;
    public long uid = 0;
    public volatile int state = 0; // 1 connecting, 2 open, 3 closed or failed

    public SocketClient(String url, WebSocketManager manager, long uid, String token){
        this.url = url;
        this.uid = uid;
        this.token = token;
        // Marked as connecting before connect, so checkConnection returns true during the
        // handshake.
        state = 1;
        connect();
    }

    /**
     * Returns false only when closed or failed, after showing the lost-network screen. While
     * connecting, it returns true and leaves the UI unchanged.
     */
    public boolean checkConnection(){
        if (state == 3) {
            ActivityHolder.getInstance().getActivity().showLoseNet(1);
            return false;
        }
        else if (state == 2)
        {
            ActivityHolder.getInstance().getActivity().removeLoseNetFragment();
        }
        return true;
    }

    public void close()
    {
        if (socket == null) return;
        // 1000 is the normal-closure code. state is not changed here; the listener's onClosing or
        // onClosed sets it to 3 later.
        socket.close(1000,"pause");
        socket = null;
    }

    public void reconnect()
    {
        // Does nothing while connecting or open, so a live socket is never replaced.
        if (state < 3) return;
        socket = null;
        LoginApi.loginWithSavedToken();
    }

    public void send(String msg)
    {
        if (socket == null) return;
        socket.send(msg);
    }

    public final void connect()
    {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        //设置超时
        builder.writeTimeout(5, TimeUnit.SECONDS);
        builder.readTimeout(5, TimeUnit.SECONDS);
        builder.connectTimeout(10, TimeUnit.SECONDS);
        OkHttpClient okHttpClient = builder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        // A new OkHttpClient is built for each connect. The returned socket is ignored here and
        // stored only once onOpen fires.
        okHttpClient.newWebSocket(requestBuilder.build(), createListener(uid,token));
    }

    public final WebSocketListener createListener(long uid, String token){
        return new WebSocketListener() {
            @Override
            public void onClosed(WebSocket webSocket, int code, String str) {
                state = 3;
                super.onClosed(webSocket, code, str);
                Log.e("JWebSocketClient", "onClosed()");
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String str) {
                state = 3;
                super.onClosing(webSocket, code, str);
                Log.e("JWebSocketClient", "onClosing()");
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                state = 3;
                super.onFailure(webSocket, t, response);
                Log.e("JWebSocketClient", "onFailure()");
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                state = 2;
                super.onMessage(webSocket, text);
                Log.e("JWebSocketClient", "onMessage() String");
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                state = 2;
                super.onMessage(webSocket, bytes);
                Log.e("JWebSocketClient", "onMessage() ByteString:"
                        + AppUtils.decodeBytes(bytes.base64()));
                String msg = AppUtils.decodeBytes(bytes.base64());
                // Only this byte callback dispatches messages, on the main thread, where the
                // handlers start activities and change fragments. The String callback just sets
                // state and logs.
                new Handler(Looper.getMainLooper()).post(() -> ResponseDispatcher.getInstance().dispatch(msg));
            }

            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                super.onOpen(webSocket, response);
                Log.e("JWebSocketClient", "onOpen()");
                socket = webSocket;
                state = 2;
                WebSocketManager.getInstance().sendLogin(uid,token);
            }
        };
    }
}
