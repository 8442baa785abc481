/*
 * Tracks a static counter. A decrement that brings it to zero posts FxManLocalQueueEmptyEvent on
 * the main thread, but only once AVOSSyncTask reports it is initialized. Searches are also logged
 * as analytics events.
 */
package tv.dalvorio.dalvorio.utils;

import com.avos.avoscloud.AVAnalytics;

import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.avos.AVOSSyncTask;

public class FxManUtils
{
    private static int sCounter = 0;

    public static void incrementCount()
    {
        sCounter++;
    }

    public static void decrementCount()
    {
        // A decrement past zero goes negative and will not reach zero again until increments catch
        // up.
        if (--sCounter == 0 && AVOSSyncTask.isInited()) {
            BaseApplication.postEventOnMainThread(new FxManLocalQueueEmptyEvent());
        }
    }

    public static void logSearch(String key, boolean succeeded)
    {
        AVAnalytics.onEvent(BaseApplication.getInstance(), "fxSearch", key);
    }
}
