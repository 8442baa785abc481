// Stands in for the LeanCloud SDK's push service: subscribes this app to channels of the backend.
package com.avos.avoscloud;

import android.app.Activity;
import android.content.Context;

public class PushService {

    /**
     * Pushes reach the app only as broadcasts (see AVBackend.push); no notification is shown.
     */
    public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
    }

    public static void subscribe(Context context, String channel, Class<? extends Activity> cls) {
        AVBackend.subscribe(context, channel);
    }
}
