package app.socket2;

import android.util.Log;

import app.util.AppUtils;
import app.comment.ActivityHolder;
import app.comment.ResponseDispatcher;

import f.a0;
import f.c0;
import f.e0;
import f.i0;
import f.j0;

import g.h_2;

import app.login.LoginApi;
import app.socket.WebSocketManager;

import java.util.concurrent.TimeUnit;

/**
 * Holds one socket connection. state is written from the listener callbacks and read by
 * checkConnection and reconnect.
 */
public class SocketClient{
    public i0 socket = null;
    public String url = null;
    public String token = null;
    public long uid = 0;
    public int state = 0; // 1 connecting, 2 open, 3 closed or failed

    /**
     * manager is not stored. The connection starts right away in state 1.
     */
    public SocketClient(String url, WebSocketManager manager, long uid, String token){
        this.url = url;
        this.uid = uid;
        this.token = token;
        state = 1;
        connect();
    }

    /**
     * State 3 shows the lost-network screen and returns false. State 2 removes that screen. State
     * 1 returns true and leaves the screen as it is.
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
        socket.a(1000,"pause");
        // With the reference cleared, send() drops messages until the next socket opens.
        socket = null;
    }

    public void reconnect()
    {
        // Acts only in state 3. Instead of reopening this socket, it starts a token login with
        // LoginApi's saved values.
        if (state < 3) return;
        socket = null;
        LoginApi.loginWithSavedToken();
    }

    public void send(String msg)
    {
        if (socket == null) return;
        socket.b(msg);
    }

    public final void connect()
    {
        a0.a_2 builder = new a0.a_2();
        //设置超时
        builder.Q(5, TimeUnit.SECONDS);
        builder.O(5, TimeUnit.SECONDS);
        builder.c(10, TimeUnit.SECONDS);
        a0 okHttpClient = builder.a();

        c0.a_2 requestBuilder = new c0.a_2();
        requestBuilder.l(url);
        // The listener captures uid and token at this point, for the login sent once the socket
        // opens.
        okHttpClient.A(requestBuilder.b(), createListener(uid,token));
    }

    public final j0 createListener(long uid, String token){
        return new j0() {
            @Override
            public void a(i0 webSocket, int code, String str) {
                // Every close or failure callback sets state 3, which is the only state that lets
                // reconnect() act.
                state = 3;
                super.a(webSocket, code, str);
                Log.e("JWebSocketClient", "onClosed()");
            }

            @Override
            public void b(i0 webSocket, int code, String str) {
                state = 3;
                super.b(webSocket, code, str);
                Log.e("JWebSocketClient", "onClosing()");
            }

            @Override
            public void c(i0 webSocket, Throwable t, e0 response) {
                state = 3;
                super.c(webSocket, t, response);
                Log.e("JWebSocketClient", "onFailure()");
            }

            @Override
            public void d(i0 webSocket, String text) {
                state = 2;
                super.d(webSocket, text);
                Log.e("JWebSocketClient", "onMessage() String");
            }

            @Override
            public void e(i0 webSocket, h_2 bytes) {
                state = 2;
                super.e(webSocket, bytes);
                Log.e("JWebSocketClient", "onMessage() ByteString:"
                        + AppUtils.decodeBytes(bytes.a()));
                String msg = AppUtils.decodeBytes(bytes.a());
                // Only this byte callback dispatches messages. The String callback just sets state
                // and logs.
                ResponseDispatcher.getInstance().dispatch(msg);
            }

            @Override
            public void f(i0 webSocket, e0 response) {
                super.f(webSocket, response);
                Log.e("JWebSocketClient", "onOpen()");
                // socket is assigned here, so send() works only from this callback on.
                socket = webSocket;
                state = 2;
                WebSocketManager.getInstance().sendLogin(uid,token);
            }
        };
    }
}
