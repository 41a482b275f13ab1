/*
 * Starts a payment from a JSON order string and reports the outcome on the main thread. startPay
 * extracts order_info and runs the blocking PayTask.payV2 call on a new background thread, using
 * the activity held by ActivityHolder. It then posts the result map to handler as message 1.
 * handleMessage parses that map and, for any status other than success, shows the result text and
 * dismisses the activity's wait fragment.
 */
package app.comment;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.comment.pay.AuthResult;
import app.comment.pay.PayResult;
import app.util.AppUtils;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayManager {

    /**
     * Bound to the main Looper: PayManager is first loaded on the socket thread, which has none.
     * Payment results are delivered on the main thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1: {
                    // msg.obj holds the result map that startPay's payment thread posted.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    payResult.parseResult();
                    String resultStatus = payResult.getResultStatus();

                    // 判断resultStatus 为9000则代表支付成功
                    if (!TextUtils.equals(resultStatus, "9000")) {
                        // An empty result text is not shown, but the wait fragment is still
                        // dismissed for every non-success status.
                        if (resultInfo.length() > 0)
                            AppUtils.showMessage(resultInfo, false);

                        ActivityHolder.getInstance().getActivity().dismissWaitFragment();
                    }
                    break;
                }
                case 2:
                    // Messages with what 2 carry an authorization result map instead of a payment
                    // one.
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();

                    // 判断resultStatus 为“9000”且result_code 为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000")) {
                        TextUtils.equals(authResult.getResultCode(), "200");
                    }
                    break;
                default:
                    break;
            }
        };
    };


    /**
     * Eager singleton shared by all callers; handler belongs to this one instance.
     */
    public static final PayManager instance = new PayManager();
    public static PayManager getInstance() {
        return instance;
    }

    public void startPay(String orderInfo) {
        try {
            JSONObject payJson = new JSONObject(orderInfo);
            // orderInfo is reused to hold just the order_info field. A missing field or malformed
            // JSON throws JSONException, which is printed, and no payment thread starts.
            orderInfo = payJson.getString("order_info");
            Log.d("GetOrderInfoDone", orderInfo);

            // Copied into a new local because orderInfo is reassigned above, and a lambda may only
            // capture effectively final variables.
            String finalOrderInfo = orderInfo;
            Runnable payRunnable = () -> {
                // payV2 blocks until the payment flow ends, so it runs here off the main thread;
                // its result goes back to the main thread through handler as what 1.
                PayTask alipay = new PayTask(ActivityHolder.getInstance().getActivity());
                Map<String, String> result = alipay.payV2(finalOrderInfo, true);
                Log.i("msp", result.toString());

                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                handler.sendMessage(msg);
            };
            Thread payThread = new Thread(payRunnable);
            payThread.start();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
