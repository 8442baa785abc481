/*
 * Parses the JSON carried in the "com.avos.avoscloud.Data" extra and applies splash settings
 * through SplashUtils: an optional forced clear, an optional enabled flag, and a new background
 * entry when both a URL and a start date are present. Any exception, including missing extras or
 * malformed JSON, is caught and printed, so the receiver never throws.
 */
package tv.dalvorio.dalvorio.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONObject;

import tv.dalvorio.dalvorio.utils.SplashUtils;

public class SplashReceiver extends BroadcastReceiver {

    private static final String KEY_BACKGROUND_URL = "background_url";
    private static final String KEY_START_DATE = "start_date";
    private static final String KEY_FORCE_CLEAR = "force_clear";
    private static final String KEY_SPLASH_ENABLED = "enabled";

    @Override
    public void onReceive(Context context, Intent intent) {
        JSONObject json;
        try {
            json = new JSONObject(intent.getExtras().getString("com.avos.avoscloud.Data"));
            Log.e("splashTest", "splash = " + json);
            // The forced clear runs before the enabled flag and the background entry from the same
            // payload are applied.
            if (json.has(KEY_FORCE_CLEAR) && json.getBoolean(KEY_FORCE_CLEAR)) {
                SplashUtils.forceClearSplash();
            }
            if(json.has(KEY_SPLASH_ENABLED)){
                SplashUtils.setEnabled(json.getBoolean(KEY_SPLASH_ENABLED));
            }

            // Both keys are required; a payload with only one of them adds nothing.
            if (json.has(KEY_BACKGROUND_URL) && json.has(KEY_START_DATE)) {
                String backgroundUrl = json.getString(KEY_BACKGROUND_URL);
                String startDate = json.getString(KEY_START_DATE);
                SplashUtils.addToBackgroundArray(backgroundUrl, startDate);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
