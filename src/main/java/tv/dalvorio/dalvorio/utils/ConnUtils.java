/*
 * Network helpers: one reports whether a mobile data connection is up, the other asks a server for
 * a file's length.
 */
package tv.dalvorio.dalvorio.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import tv.dalvorio.dalvorio.application.BaseApplication;

public class ConnUtils {
    private static final int[] MOBILE_CONN_TYPE = {ConnectivityManager.TYPE_MOBILE_HIPRI,
            ConnectivityManager.TYPE_MOBILE};

    public static boolean isOnMobileConn() {
        boolean result = false;
        ConnectivityManager connManager = (ConnectivityManager) BaseApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Returns true if either the high-priority or the normal mobile network reports connected;
        // no connectivity service means false.
        if (connManager != null) {
            for (int type : MOBILE_CONN_TYPE) {
                NetworkInfo ni = connManager.getNetworkInfo(type);
                if (ni != null && ni.isConnected()) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Opens the connection on the calling thread and returns the Content-Length value, which is -1
     * when unknown; a bad URL or I/O error also gives -1.
     */
    public static int getRemoteFileSize(String urlStr) {
        int size = -1;
        try {
            URL url = new URL(urlStr);
            URLConnection connection = url.openConnection();
            connection.connect();
            size = connection.getContentLength();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return size;
    }
}
