// Stands in for Umeng social's platform list (com.umeng.socialize.bean.SHARE_MEDIA): the platforms
// the app signs in with and shares to.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    SINA, QQ, WEIXIN
}
