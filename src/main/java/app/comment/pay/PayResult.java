package app.comment.pay;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result map of PayTask.payV2: resultStatus and result. A missing key reads as "".
 */
public class PayResult {
    private String resultStatus = "";
    private String result = "";

    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = valueOf(rawResult, "resultStatus");
        result = valueOf(rawResult, "result");
    }

    private static String valueOf(Map<String, String> rawResult, String key) {
        String value = rawResult.get(key);
        return value == null ? "" : value;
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
