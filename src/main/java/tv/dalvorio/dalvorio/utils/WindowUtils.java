package tv.dalvorio.dalvorio.utils;

import android.content.Context;

public class WindowUtils {

    /**
     * Read from the system dimension, so it is known before any view is laid out; 0 if the
     * system has none.
     */
    public static int getStatusBarHeight(Context context) {
        final int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
