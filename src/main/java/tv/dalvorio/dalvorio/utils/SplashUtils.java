/*
 * Decides what the splash screen shows. SharedPreferences hold an enabled flag and a schedule
 * string of "time>url" entries joined by "|" and kept sorted by time. addToBackgroundArray inserts
 * or replaces an entry by its start date. getInfo picks the latest entry whose start is not after
 * now, and falls back to the built-in settings below when the stored splash is off or has no URL.
 * Each method builds a fresh Dagger component to reach the preferences.
 */
package tv.dalvorio.dalvorio.utils;

import android.content.SharedPreferences;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import java.util.Arrays;

import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.dagger.ContextModule;
import tv.dalvorio.dalvorio.dagger.DaggerSharedPreferenceComponent;

public class SplashUtils {
    //--------------------------------------程序配置-----------------------------------------//
    private static boolean isSplashEnabled() {
        return false;    // 程序运行时是否启用启动画面
    }

    private static int getSplashResId() {
        return 0;   // 当isSplashEnabled为false时，getSplashResId可返回0
    }

    private static int getSplashDurationMs() {  // 启动画面持续时间
        return 5000;
    }

    //-------------------------------------程序入口/出口-------------------------------------//
    public static void forceClearSplash() {
        // Clearing both keys makes getInfo use the built-in settings.
        DaggerSharedPreferenceComponent.builder().contextModule(new ContextModule(BaseApplication.getInstance())).build().get()
                .edit().remove("splashEnabled").remove("splashUrls").commit();
    }

    public static void setEnabled(boolean enabled) {
        DaggerSharedPreferenceComponent.builder().contextModule(new ContextModule(BaseApplication.getInstance())).build().get()
                .edit().putBoolean("splashEnabled", enabled).commit();
    }

    public static void addToBackgroundArray(String url, String startDate) {
        final SharedPreferences sp = DaggerSharedPreferenceComponent.builder().contextModule(
                new ContextModule(BaseApplication.getInstance())).build().get();

        String v = sp.getString("splashUrls", null);
        // An unparseable date becomes 0, so such an entry sorts first and applies from then on.
        final long startDateLong = TimeUtils.parseDateTime(startDate);
        if (TextUtils.isEmpty(v)) {
            v = assemble(new long[]{startDateLong}, new String[]{url});
        } else {    // 在已有的数组中插入新的元素
            final Pair<long[], String[]> values = disassemble(v);

            // Binary search needs the times sorted; assemble writes entries in array order, and
            // the insert below keeps that order.
            int id = Arrays.binarySearch(values.first, startDateLong);
            if (id >= 0) {  // 精确命中，替换元素
                values.first[id] = startDateLong;
                values.second[id] = url;

                v = assemble(values.first, values.second);
            } else {    // 注意Arrays.binarySearch的返回值
                // For times [100, 300] and a new 200, binarySearch returns -2, giving insertion
                // point 1 between them.
                id = -id - 1;

                final long[] timeArray = new long[values.first.length + 1];
                final String[] urlArray = new String[timeArray.length + 1];
                System.arraycopy(values.first, 0, timeArray, 0, id);
                System.arraycopy(values.second, 0, urlArray, 0, id);
                timeArray[id] = startDateLong;
                urlArray[id] = url;
                System.arraycopy(values.first, id, timeArray, id + 1, values.first.length - id);
                System.arraycopy(values.second, id, urlArray, id + 1, values.first.length - id);

                v = assemble(timeArray, urlArray);
            }
        }

        new ImageLoader(BaseApplication.getInstance()).load(url);   // 后台下载图片
        sp.edit().putString("splashUrls", v).commit();
    }

    public static SplashInfo getInfo() {
        boolean enabled;
        String url;
        int logoResId;
        int duration;

        final SharedPreferences sp = DaggerSharedPreferenceComponent.builder().contextModule(new ContextModule(BaseApplication.getInstance())).build().get();
        // The stored flag alone is not enough; the URL check below must also pass.
        enabled = sp.getBoolean("splashEnabled", false);  // URL要启用，该项就要启用，否则停用

        // 首先尝试获取后台返回的启动画面设置
        final String urls = sp.getString("splashUrls", null);
        if (urls == null) {
            url = null;
            enabled = false;
        } else {
            final Pair<long[], String[]> pair = disassemble(urls);

            int id = Arrays.binarySearch(pair.first, System.currentTimeMillis());
            if (id < 0) {
                // The result is the last entry starting before now. For times [100, 300] and now
                // 250, binarySearch returns -2 and id becomes 0, the entry at 100. Before 100, id
                // becomes -1 and there is no URL.
                id = -id - 2;
            }

            if (id >= 0) {
                url = pair.second[id];
            } else {
                url = null;
            }

            // 只有当url存在的时候，enabled才能为true
            enabled &= !StringUtils.isEmpty(url);
        }

        if (!enabled) {
            enabled = isSplashEnabled();
            duration = getSplashDurationMs();
            logoResId = getSplashResId();
        } else {
            // A stored splash always shows for 5000 ms with no logo resource.
            duration = 5000;
            logoResId = 0;
        }

        // The countdown flag is always true.
        return new SplashInfo(enabled, url, logoResId, duration, true);
    }

    //---------------------------------------其它代码----------------------------------------//
    private static Pair<long[], String[]> disassemble(String s) {
        // The "|" is escaped because split takes a regex; the format needs URLs free of "|" and
        // ">", or an entry splits wrongly.
        final String[] segs = s.split("\\|");
        final long[] time = new long[segs.length];
        final String[] url = new String[segs.length];

        for (int i = 0; i < segs.length; i++) {
            final String[] seg = segs[i].split(">");
            time[i] = Long.parseLong(seg[0]);
            url[i] = seg[1];
        }

        return new Pair<long[], String[]>(time, url);
    }

    /**
     * Times [100, 200] and URLs [a, b] give "100>a|200>b", which disassemble reverses.
     */
    private static String assemble(long[] time, String[] url) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < time.length; i++) {
            if (sb.length() > 0) sb.append('|');
            sb.append(time[i]).append('>').append(url[i]);
        }

        return sb.toString();
    }

    /**
     * Holds the result of getInfo; the private constructor means only SplashUtils builds one.
     */
    public static class SplashInfo {
        public final boolean enabled;
        public final String url;
        public final int logoResId;
        public final int duration;
        public final boolean countDownEnabled;

        private SplashInfo(boolean enabled, String url, int logoResId, int duration, boolean countDownEnabled) {
            this.enabled = enabled;
            this.url = url;
            this.logoResId = logoResId;
            this.duration = duration;
            this.countDownEnabled = countDownEnabled;
        }
    }
}
