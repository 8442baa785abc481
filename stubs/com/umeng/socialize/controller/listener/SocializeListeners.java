// Stands in for Umeng social's callbacks (com.umeng.socialize.controller.listener): platform user
// info, authorisation and share results. They are called on the main thread.
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

public class SocializeListeners {
    /**
     * status is 200 with the platform's own user-info keys, else info is null.
     */
    public interface UMDataListener {
        void onStart();

        void onComplete(int status, Map<String, Object> info);
    }

    public interface UMAuthListener {
        void onComplete(String uid, SHARE_MEDIA platform);

        void onCancel(SHARE_MEDIA platform);
    }

    /**
     * status is 200 when the post went out.
     */
    public interface SnsPostListener {
        void onComplete(SHARE_MEDIA platform, int status);
    }
}
