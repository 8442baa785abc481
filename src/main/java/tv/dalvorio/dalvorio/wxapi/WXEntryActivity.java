/*
 * Handles the WeChat SDK's response when a share returns, lets the Umeng callback base class
 * process it first, then records an analytics event marking the share ok or fail.
 */
package tv.dalvorio.dalvorio.wxapi;

import com.avos.avoscloud.AVAnalytics;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
    @Override
    public void onResp(BaseResp baseResp) {
        super.onResp(baseResp);
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                AVAnalytics.onEvent(this, "home.shareResult", "ok");
                break;
            // Every error code other than ERR_OK is logged as a failure under the same event.
            default:
                AVAnalytics.onEvent(this, "home.shareResult", "fail");
                break;
        }
    }
}
