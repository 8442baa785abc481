// Stands in for Umeng social's WeChat callback screen (com.umeng.socialize.weixin.view): the app's
// wxapi.WXEntryActivity extends it. WeChat starts it with its answer, here the int extra "errCode"
// put by UMSocialService.postShare; onResp hands the answer to the share's listener.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.umeng.socialize.controller.UMSocialService;

public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final BaseResp resp = new BaseResp();
        resp.errCode = getIntent().getIntExtra("errCode", BaseResp.ErrCode.ERR_USER_CANCEL);
        onResp(resp);
        finish();
    }

    public void onResp(BaseResp resp) {
        UMSocialService.onWeixinResp(resp);
    }
}
