package app.listener;

import android.util.Log;

import c.h.c.b_2;
import c.h.c.d_2;

/**
 * Only logs each callback. Errors print the three fields of the error object, and nothing is
 * retried.
 */
public class LoggingCallback implements b_2 {

    @Override
    public void a() {
        Log.d("onCancel", "");
    }

    @Override
    public void b(int warning) {
        Log.d("onWarning", "");
    }

    @Override
    public void c(d_2 e) {
        Log.d("onError:", "code:" + e.a + ", msg:" + e.b + ", detail:" + e.c);
    }

    @Override
    public void d(Object o) {
        Log.d("onComplete", "");
    }
}
