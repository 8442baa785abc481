// Stands in for the Qiniu upload SDK's answer (com.qiniu.android.http.ResponseInfo), as the
// in-process storage server of UploadManager gives it.
package com.qiniu.android.http;

public class ResponseInfo {
    public static final int NETWORK_BROKEN = -1;
    public static final int CANCELLED = -2;

    public final int statusCode;

    public ResponseInfo(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isOK() {
        return statusCode == 200;
    }

    public boolean isNetworkBroken() {
        return statusCode == NETWORK_BROKEN;
    }

    public boolean isServerError() {
        return statusCode >= 500 && statusCode < 600;
    }

    public boolean isCancelled() {
        return statusCode == CANCELLED;
    }
}
