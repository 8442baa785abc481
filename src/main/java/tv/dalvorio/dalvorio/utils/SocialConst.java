/*
 * Lists the three social login and share providers, each with a tag string, a Chinese display name
 * and its Umeng SHARE_MEDIA value. parse turns a stored tag back into its provider.
 * createDummyUser reads that provider's user-info map into a DummyUser, since each provider uses
 * its own key names and gender encoding.
 */
package tv.dalvorio.dalvorio.utils;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import tv.dalvorio.dalvorio.avos.DummyUser;

public class SocialConst {
    public enum SSOType {
        SINA("sina", "微博", SHARE_MEDIA.SINA), QQ("qq", "QQ", SHARE_MEDIA.QQ), WECHAT("wechat", "微信", SHARE_MEDIA.WEIXIN);

        private final String tag, nameChs;
        private final SHARE_MEDIA shareMedia;

        SSOType(String tag, String nameChs, SHARE_MEDIA sm) {
            this.tag = tag;
            this.nameChs = nameChs;
            this.shareMedia = sm;
        }

        public String tag() {
            return tag;
        }

        public String nameChs() {
            return nameChs;
        }

        public SHARE_MEDIA getShareMedia() {
            return shareMedia;
        }

        public static SSOType parse(String tag) {
            for (SSOType type : values()) {
                if (type.tag.equals(tag)) {
                    return type;
                }
            }

            // An unknown tag, or null, gives null rather than an exception.
            return null;
        }

        public DummyUser createDummyUser(Map<String, String> userInfo) {
            final DummyUser du = new DummyUser();
            // Recording the tag on the user lets parse recover the provider later.
            du.setSns(tag);

            switch (this) {
                case SINA:
                    du.setUserNameOriginal(userInfo.get("screen_name"));
                    du.setUserId(userInfo.get("uid"));
                    du.setAvatar(userInfo.get("profile_image_url"));
                    try {
                        // Sina sends gender as a number; a missing or non-numeric value throws, is
                        // caught, and leaves gender unset.
                        du.setGender(Integer.parseInt(userInfo.get("gender")));
                    } catch (Exception unexpected) {
                        unexpected.printStackTrace();
                    }
                    break;
                case QQ:
                    du.setUserNameOriginal(userInfo.get("screen_name"));
                    du.setUserId(userInfo.get("openid"));
                    du.setAvatar(userInfo.get("profile_image_url"));
                    final String qqGender = userInfo.get("gender");
                    // QQ sends the Chinese words for male and female, mapped to 1 and 0; any other
                    // value leaves gender unset.
                    if ("男".equals(qqGender)) {
                        du.setGender(1);
                    } else if ("女".equals(qqGender)) {
                        du.setGender(0);
                    }
                    break;
                case WECHAT:
                    du.setUserNameOriginal(userInfo.get("nickname"));
                    du.setUserId(userInfo.get("openid"));
                    du.setAvatar(userInfo.get("headimgurl"));
                    final String wechatGender = userInfo.get("sex");
                    // WeChat's "1" and "2" map to the same 1 and 0 used for QQ; other values leave
                    // gender unset.
                    if ("1".equals(wechatGender)) {
                        du.setGender(1);
                    } else if ("2".equals(wechatGender)) {
                        du.setGender(0);
                    }
                    break;
            }

            return du;
        }
    }
}
