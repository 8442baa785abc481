// Stands in for the LeanCloud SDK's analytics: records events in the in-process backend and reads
// its online config.
package com.avos.avoscloud;

import android.content.Context;

import org.json.JSONObject;

public class AVAnalytics {

    private static volatile boolean sEnabled;
    private static volatile AVOnlineConfigureListener sListener;

    public static void setAnalyticsEnabled(boolean enabled) {
        sEnabled = enabled;
    }

    /**
     * Crashes are not reported anywhere here.
     */
    public static void enableCrashReport(Context context, boolean enabled) {
    }

    public static void onEvent(Context context, String eventId) {
        record(eventId);
    }

    public static void onEvent(Context context, String eventId, int count) {
        record(eventId + ":" + count);
    }

    public static void onEvent(Context context, String eventId, String label) {
        record(eventId + ":" + label);
    }

    public static void onFragmentStart(String name) {
        record("start " + name);
    }

    public static void onFragmentEnd(String name) {
        record("end " + name);
    }

    private static void record(String entry) {
        if (sEnabled) {
            AVBackend.record(entry);
        }
    }

    public static void setOnlineConfigureListener(AVOnlineConfigureListener listener) {
        sListener = listener;
    }

    /**
     * Hands the backend's online config to the listener set when it arrives, on the main thread.
     */
    public static void updateOnlineConfig(Context context) {
        final JSONObject data = AVBackend.onlineConfig();
        AVBackend.runOnMainThread(() -> {
            AVOnlineConfigureListener l = sListener;
            if (l != null) {
                l.onDataReceived(data);
            }
        });
    }

    public static String getConfigParams(Context context, String key) {
        return getConfigParams(context, key, "");
    }

    public static String getConfigParams(Context context, String key, String defaultValue) {
        String value = AVBackend.onlineConfig().optString(key, null);
        return value != null ? value : defaultValue;
    }
}
