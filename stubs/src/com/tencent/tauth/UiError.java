// Stand-in for the Tencent QQ open SDK's error record (com.tencent.tauth), which no registry serves.
package com.tencent.tauth;

public class UiError {
    public int errorCode;
    public String errorMessage;
    public String errorDetail;
}
