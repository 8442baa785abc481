// Stands in for Umeng social's service (com.umeng.socialize.controller.UMSocialService): sign-in
// with SINA, QQ or WeChat and sharing to them. No platform is reached; each platform has one
// account, set with setAccount (tests use it to drive login):
// - doOauthVerify answers onComplete with the account's uid, or onCancel when the platform has no
//   account (setAccount(platform, null) makes authorisation cancel);
// - getPlatformInfo answers 200 with the account in the platform's own user-info keys (SINA: uid,
//   screen_name, profile_image_url, gender 1/0; QQ: openid, screen_name, profile_image_url, gender
//   男/女; WEIXIN: openid, nickname, headimgurl, sex 1/2), or a null map with no account;
// - postShare adds a Post to the account's posts (none without an account). SINA and QQ answer the
//   listener directly; WEIXIN answers, as WeChat does, by starting <package>.wxapi.WXEntryActivity
//   with extra "errCode" (BaseResp.ErrCode), whose WXCallbackActivity.onResp hands it on.
// Every listener is called on the main thread.
package com.umeng.socialize.controller;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.sdk.modelbase.BaseResp;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UMSocialService {
    private static final int STATUS_OK = 200;
    private static final int STATUS_FAILED = 40000;

    private static final Map<SHARE_MEDIA, Account> sAccounts = new EnumMap<>(SHARE_MEDIA.class);
    private static SocializeListeners.SnsPostListener sWeixinShareListener;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * A platform account. gender: 1 male, 0 female, anything else unknown.
     */
    public static class Account {
        public final String uid, screenName, avatarUrl;
        public final int gender;
        public final List<Post> posts = new ArrayList<>();

        public Account(String uid, String screenName, String avatarUrl, int gender) {
            this.uid = uid;
            this.screenName = screenName;
            this.avatarUrl = avatarUrl;
            this.gender = gender;
        }
    }

    public static class Post {
        public final String text;

        Post(String text) {
            this.text = text;
        }
    }

    /**
     * A null account signs the platform out.
     */
    public static synchronized void setAccount(SHARE_MEDIA platform, Account account) {
        sAccounts.put(platform, account);
    }

    private static synchronized Account getAccount(SHARE_MEDIA platform) {
        return sAccounts.get(platform);
    }

    public void doOauthVerify(Context context, SHARE_MEDIA platform, SocializeListeners.UMAuthListener listener) {
        final Account account = getAccount(platform);
        mHandler.post(() -> {
            if (account == null) {
                listener.onCancel(platform);
            } else {
                listener.onComplete(account.uid, platform);
            }
        });
    }

    public void getPlatformInfo(Context context, SHARE_MEDIA platform, SocializeListeners.UMDataListener listener) {
        final Account account = getAccount(platform);
        mHandler.post(() -> {
            listener.onStart();
            if (account == null) {
                listener.onComplete(STATUS_FAILED, null);
                return;
            }
            final Map<String, Object> info = new HashMap<>();
            switch (platform) {
                case SINA:
                    info.put("uid", account.uid);
                    info.put("screen_name", account.screenName);
                    info.put("profile_image_url", account.avatarUrl);
                    info.put("gender", account.gender);
                    break;
                case QQ:
                    info.put("openid", account.uid);
                    info.put("screen_name", account.screenName);
                    info.put("profile_image_url", account.avatarUrl);
                    info.put("gender", account.gender == 1 ? "男" : account.gender == 0 ? "女" : "");
                    break;
                case WEIXIN:
                    info.put("openid", account.uid);
                    info.put("nickname", account.screenName);
                    info.put("headimgurl", account.avatarUrl);
                    info.put("sex", account.gender == 1 ? 1 : account.gender == 0 ? 2 : 0);
                    break;
            }
            listener.onComplete(STATUS_OK, info);
        });
    }

    public void postShare(Context context, SHARE_MEDIA platform, String text, String url, String imageUrl,
                          SocializeListeners.SnsPostListener listener) {
        final Account account = getAccount(platform);
        if (account != null) {
            synchronized (UMSocialService.class) {
                account.posts.add(new Post(text));
            }
        }
        if (platform == SHARE_MEDIA.WEIXIN) {
            synchronized (UMSocialService.class) {
                sWeixinShareListener = listener;
            }
            final Intent resp = new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity")
                    .putExtra("errCode", account != null ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mHandler.post(() -> context.startActivity(resp));
        } else {
            mHandler.post(() -> listener.onComplete(platform, account != null ? STATUS_OK : STATUS_FAILED));
        }
    }

    /**
     * WXCallbackActivity hands the WeChat share answer on to the listener given to postShare.
     */
    public static void onWeixinResp(BaseResp resp) {
        final SocializeListeners.SnsPostListener listener;
        synchronized (UMSocialService.class) {
            listener = sWeixinShareListener;
            sWeixinShareListener = null;
        }
        if (listener != null) {
            listener.onComplete(SHARE_MEDIA.WEIXIN, resp.errCode == BaseResp.ErrCode.ERR_OK ? STATUS_OK : STATUS_FAILED);
        }
    }
}
