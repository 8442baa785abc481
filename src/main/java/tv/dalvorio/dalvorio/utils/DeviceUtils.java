/*
 * Returns the device's model name as reported by the build properties.
 */
package tv.dalvorio.dalvorio.utils;

import android.os.Build;

public class DeviceUtils {

    public static String getDeviceName() {
        return Build.MODEL;
    }

}
