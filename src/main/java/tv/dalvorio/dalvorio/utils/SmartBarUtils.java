package tv.dalvorio.dalvorio.utils;

import android.os.Build;
import android.view.View;

/**
 * The SmartBar is the navigation bar of Meizu devices; other devices have none.
 */
public class SmartBarUtils {

    public static void hide(View decorView) {
        if ("Meizu".equalsIgnoreCase(Build.MANUFACTURER)) {
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }
}
