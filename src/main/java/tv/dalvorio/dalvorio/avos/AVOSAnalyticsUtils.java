/*
 * Returns the AVAnalyticsLabel value of a class, keeping up to ten results in an LRU cache.
 */
package tv.dalvorio.dalvorio.avos;

import android.util.LruCache;

public class AVOSAnalyticsUtils {

    private static final LruCache<Class<?>, String> sAVOSLabelCache = new LruCache<Class<?>, String>(10);

    public static String getAVOSLabel(Class<?> clazz) {
        String labelStr = sAVOSLabelCache.get(clazz);
        // A class without the annotation yields null and is not cached, so every call for that
        // class repeats the reflective lookup.
        if (labelStr == null) {
            AVAnalyticsLabel label = clazz.getAnnotation(AVAnalyticsLabel.class);
            if (label != null) {
                labelStr = label.value();
                sAVOSLabelCache.put(clazz, labelStr);
            }
        }
        return labelStr;
    }
}
