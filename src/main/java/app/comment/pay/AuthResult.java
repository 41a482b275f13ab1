package app.comment.pay;

import android.text.TextUtils;

import java.util.Map;

/**
 * The result map of an Alipay authorization: resultStatus, result and memo, with result_code read
 * out of the "&"-joined result. A missing key reads as "".
 */
public class AuthResult {
    public String resultStatus = "";
    public String result = "";
    public String memo = "";
    public String resultCode = "";

    /**
     * removeBrackets strips the quotes around each value, as in result_code="200".
     */
    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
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
        for (String item : result.split("&")) {
            int eq = item.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String name = item.substring(0, eq);
            String value = item.substring(eq + 1);
            if (removeBrackets && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            if (name.equals("result_code")) {
                resultCode = value;
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }
}
