// Stands in for the LeanCloud SDK: told on the main thread when the online config arrived.
package com.avos.avoscloud;

import org.json.JSONObject;

public interface AVOnlineConfigureListener {

    void onDataReceived(JSONObject data);
}
