/*
 * Handles an upgrade push by parsing the JSON in the "com.avos.avoscloud.Data" extra. It drops the
 * push when "debug" holds a non-empty value other than "0", or when "market_channel" differs from
 * the application's channel id. Otherwise, if UpgradeUtils.checkVersionCode accepts the version,
 * it stores version, url and change log in the private "update_status" preferences. A missing
 * debug or channel key is tolerated, while a missing version, url or change_log, bad JSON, or
 * absent extras end the handling silently.
 */
package tv.dalvorio.dalvorio.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.publish.UpgradeUtils;

public class UpgradeReceiver extends BroadcastReceiver {

    private static final String TAG = "UpdateReceiver";
    private static final String ACTION = "tv.dalvorio.upgrade";

    /**
     * The preference file name and the version, url and change log keys are public so other code
     * can read back the stored upgrade.
     */
    public static final String SP_NAME = "update_status";
    public static final String KEY_VERSION = "version";
    public static final String KEY_URL = "url";
    public static final String KEY_CHANGELOG = "change_log";

    private static final String KEY_DEBUG = "debug";
    public static final String MARKET_CHANNEL = "market_channel";

    /**
     * While false, storing depends only on checkVersionCode; true stores every payload that passes
     * the debug and channel filters.
     */
    private static final boolean DEBUG = false;

    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            try {
                JSONObject json = new JSONObject(intent.getExtras().getString("com.avos.avoscloud.Data"));
                try {
                    // getString throws JSONException when the key is absent; catching it here
                    // means a payload without "debug" is handled like a release push.
                    String debug = json.getString(KEY_DEBUG);
                    if (!TextUtils.isEmpty(debug) && !debug.equals("0")) {
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // A missing "market_channel" is likewise caught, so such a payload is accepted
                    // for every channel.
                    String market = json.getString(MARKET_CHANNEL);
                    if (!market.equals(BaseApplication.getInstance().getChannelId())) {
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String version = json.getString(KEY_VERSION);
                // The url and change log are read only after the version check passes, so a
                // rejected version never touches the stored values.
                if (DEBUG || UpgradeUtils.checkVersionCode(version, Integer.MAX_VALUE)) {
                    String url = json.getString(KEY_URL);
                    String changeLog = json.getString(KEY_CHANGELOG);
                    SharedPreferences.Editor e = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit();
                    e.putString(KEY_VERSION, version);
                    e.putString(KEY_URL, url);
                    e.putString(KEY_CHANGELOG, changeLog);
                    // commit writes synchronously, so the values are on disk before onReceive
                    // returns.
                    e.commit();

                }
            } catch (JSONException e) {
            }
        } catch (NullPointerException e) {
        }
    }
}
