/*
 * Fetches the latest release details as JSON over HTTP and reads versionShort, installUrl and an
 * optional changelog. It returns an UpgradeInfo only when UpgradeUtils judges that version newer
 * than the installed one. A network or parse error, or an older or equal version, yields null.
 */
package tv.dalvorio.dalvorio.publish;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class FirRetriever implements UpgradeInfoRetriever {
    /**
     * How many dotted version parts are compared; defaults to 3.
     */
    private int segments = 3;

    public void setSegments(final int segments) {
        this.segments = segments;
    }

    @Override
    public UpgradeInfo retrieve() {
        HttpClient httpclient = new DefaultHttpClient();
        HttpGet httpget = new HttpGet("http://fir.im/api/v2/app/version/YOUR_FIR_APP_ID");
        ResponseHandler<String> responseHandler = new BasicResponseHandler();

        try {
            // Blocks on network I/O; BasicResponseHandler throws HttpResponseException, an
            // IOException, for status 300 or above, which ends in null.
            String json = httpclient.execute(httpget, responseHandler);
            JSONObject jObj = new JSONObject(json);
            String targetVersion = jObj.getString("versionShort");
            String url = jObj.getString("installUrl");
            String changeLog;
            // A missing changelog key falls back to a fixed message instead of failing the whole
            // check.
            try {  // 可能未填写changeLog
                changeLog = jObj.getString("changelog");
            } catch (JSONException e) {
                e.printStackTrace();
                changeLog = "粗心的攻城狮又没填写更新日志啊!";
            }

            if (UpgradeUtils.checkVersionCode(targetVersion, segments)) {  // 版本号较大
                UpgradeInfo info = new UpgradeInfo();
                info.version = targetVersion;
                info.url = url;
                info.changeLog = changeLog;

                return info;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early return, so the connection is always shut
            // down.
            httpclient.getConnectionManager().shutdown();
        }

        return null;
    }
}
