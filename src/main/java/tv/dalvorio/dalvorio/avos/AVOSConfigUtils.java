/*
 * Reads two online config parameters, the category background aspect ratio and the title of the
 * effects-download entry, each with a built-in default.
 */
package tv.dalvorio.dalvorio.avos;

import com.avos.avoscloud.AVAnalytics;

import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.utils.StringUtils;

public class AVOSConfigUtils {

    private static final String KEY_FX_CAT_BG_DIMENSION = "FxCatBGDimension";
    private static final String KEY_FX_MAN_TITLE = "FxManTitle";

    /**
     * Equals the default "[549, 390]" config string, about 1.41.
     */
    private static final float DEFAULT_CAT_BG_RATIO = 549f / 390f;

    public static float getCatBgRatio() {
        float ratio = DEFAULT_CAT_BG_RATIO;
        try {
            String dimStr =
                    AVAnalytics.getConfigParams(BaseApplication.getInstance(), KEY_FX_CAT_BG_DIMENSION, "[549, 390]");
            // Fewer than two entries or non-numeric text throws, and the default ratio stays. A
            // height of 0 does not throw: float division gives Infinity, or NaN when the width is
            // also 0.
            String[] strs = StringUtils.extractArray(dimStr);
            float w = Float.parseFloat(strs[0]);
            float h = Float.parseFloat(strs[1]);
            ratio = w / h;
        } catch (Exception e) {
            // malformed config value: keep the default ratio
        }
        return ratio;
    }

    public static String getFxManTitle() {
        return AVAnalytics.getConfigParams(BaseApplication.getInstance(), KEY_FX_MAN_TITLE, "下载更多特效");
    }

    public static class AVOSConfigurationChangedEvent {}
}
