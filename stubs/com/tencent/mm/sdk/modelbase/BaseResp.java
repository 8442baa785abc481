// Stands in for the WeChat SDK's answer to a request (com.tencent.mm.sdk.modelbase.BaseResp), as
// WeChat hands it back to the app's wxapi.WXEntryActivity.
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    public int errCode;

    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }
}
