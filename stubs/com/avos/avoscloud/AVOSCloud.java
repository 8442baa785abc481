// Stands in for the LeanCloud SDK's entry point: attaches the app to the in-process backend.
package com.avos.avoscloud;

import android.content.Context;

public class AVOSCloud {

    /**
     * The keys name a server account; the in-process backend needs none. As the SDK starts, the
     * online config is fetched and handed to the listener set by then.
     */
    public static void initialize(Context context, String appId, String appKey) {
        AVBackend.attach(context);
        AVAnalytics.updateOnlineConfig(context);
    }

    /**
     * No network is used, so there is nothing to time out.
     */
    public static void setNetworkTimeout(int millis) {
    }
}
