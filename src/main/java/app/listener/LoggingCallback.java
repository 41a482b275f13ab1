/*
 * Listener for Tencent UI results that only writes each outcome to the log. Only onError logs
 * details, namely the error code, message and detail of its UiError, which must be non-null.
 */
package app.listener;

import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class LoggingCallback implements IUiListener {

    @Override
    public void onCancel() {
        Log.d("onCancel", "");
    }

    @Override
    public void onWarning(int warning) {
        Log.d("onWarning", "");
    }

    @Override
    public void onError(UiError e) {
        Log.d("onError:", "code:" + e.errorCode + ", msg:" + e.errorMessage + ", detail:" + e.errorDetail);
    }

    @Override
    public void onComplete(Object o) {
        Log.d("onComplete", "");
    }
}
