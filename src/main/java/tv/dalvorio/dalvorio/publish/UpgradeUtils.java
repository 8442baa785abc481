/*
 * Decides whether a target version string is newer than the installed one by comparing
 * dot-separated parts, up to a segment limit.
 */
package tv.dalvorio.dalvorio.publish;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import tv.dalvorio.dalvorio.application.BaseApplication;

public class UpgradeUtils {
    // 最多比较三部分
    public static final int DEFAULT_SEGMENTS = 3;

    /**
     * Reads the installed versionName for the app's own package; returns false if the package
     * lookup fails.
     */
    public static boolean checkVersionCode(final String targetVersion, final int segments) {
        // 版本号较大
        boolean bigger = false;

        PackageInfo pi;
        try {
            pi = BaseApplication.getInstance().getPackageManager().
                    getPackageInfo(BaseApplication.getInstance().getPackageName(), 0);

            bigger = checkVersionCode(pi.versionName, targetVersion, segments);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return bigger;
    }

    public static boolean checkVersionCode(final String currVersion,
                                           final String targetVersion, final int segments) {
        // 版本号较大
        boolean bigger = false;

        String[] currVersionSegs = currVersion.split("\\.");
        String[] targetVersionSegs = targetVersion.split("\\.");

        boolean equalSoFar = true;  // 到目前为止，版本号相等
        int i;
        // Stops after the first differing part, where shorter text, or equal length and lexically
        // smaller text, marks the target bigger: 1.2.3 against 1.10.0 stops at 2 vs 10 and returns
        // true.
        for (i = 0; equalSoFar && i < segments && i < Math.min(currVersionSegs.length, targetVersionSegs.length); i++) {
            equalSoFar = currVersionSegs[i].equals(targetVersionSegs[i]);
            bigger |= currVersionSegs[i].length() < targetVersionSegs[i].length()
                    || (currVersionSegs[i].length() == targetVersionSegs[i].length()
                    && currVersionSegs[i].compareTo(targetVersionSegs[i]) < 0);
        }

        // 当前版本号的各段都已比较完时，目标多出的非零段说明版本更新
        if (equalSoFar && i < segments && i == currVersionSegs.length) {
            for (; !bigger && i < Math.min(segments, targetVersionSegs.length); i++) {
                bigger |= targetVersionSegs[i].matches("^[1-9]\\d*$");
            }
        }

        return bigger;
    }
}
