package app.comment.pay;

import java.util.Map;

/**
 * The result map of an Alipay authorization, read as a PayResult, with result_code read out of
 * the "&"-joined result. A missing key reads as "".
 */
public class AuthResult {
    private final String resultStatus;
    private String resultCode = "";

    /**
     * removeBrackets strips the quotes around each value, as in result_code="200".
     */
    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        PayResult payResult = new PayResult(rawResult);
        resultStatus = payResult.getResultStatus();
        for (String item : payResult.getResult().split("&")) {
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
