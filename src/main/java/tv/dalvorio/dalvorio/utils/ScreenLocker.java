/*
 * Static synchronized lock and release share one private recorded window, and release reports
 * whether no window is recorded.
 */
package tv.dalvorio.dalvorio.utils;

import android.app.Activity;
import android.view.Window;

public class ScreenLocker {
    private static Window sLockedWindow;
    public synchronized static void lock(Activity activity) {
    }

    public synchronized static boolean release(){
        return sLockedWindow == null;
    }
}
