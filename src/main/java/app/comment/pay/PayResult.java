package app.comment.pay;

import android.text.TextUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result map of PayTask.payV2: resultStatus, result and memo. A missing key reads as "".
 */
public class PayResult {
    public String resultStatus = "";
    public String result = "";
    public String memo = "";

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        for (String key : rawResult.keySet()) {
            String value = rawResult.get(key) == null ? "" : rawResult.get(key);
            if (TextUtils.equals(key, "resultStatus")) {
                resultStatus = value;
            } else if (TextUtils.equals(key, "result")) {
                result = value;
            } else if (TextUtils.equals(key, "memo")) {
                memo = value;
            }
        }
    }

    /**
     * result holds the JSON answer of the payment; null when it is empty or not JSON.
     */
    public JSONObject parseResult() {
        if (result.length() == 0) {
            return null;
        }
        try {
            return new JSONObject(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
