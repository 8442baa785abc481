/*
 * Centralises the app's external-storage file layout and a few media helpers. Every path hangs off
 * BASE_EXT_PATH, which the static block fixes once. The ready methods create the recording or
 * render directories, the recording and render path getters only build strings into them, and the
 * clear methods delete them, so a tree is readied before anything writes into it. The remaining
 * members supply an MD5 hex digest, sizing values and lookup lists that decide which color formats
 * and codec names are accepted.
 */
package tv.dalvorio.dalvorio.utils;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.os.Environment;
import android.text.format.Time;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import tv.dalvorio.dalvorio.avos.AVVisualFX;

public class DalvorioUtils {

    public static final int CLIENT_VER = 2;

    /**
     * Ends with a slash, so the directory constants are appended with plain concat, e.g.
     * BASE_EXT_PATH + ".rec/" + "vid/".
     */
    public static final String BASE_EXT_PATH;

    private static final String VFX_BUNDLES_PATH = ".vfx/";
    public static final String VFX_PATH;

    private static final String REC_PATH = ".rec/";

    private static final String REC_VID_PATH = "vid/";
    private static final String REC_AUD_PATH = "aud/";

    private static final String REC_VID_APPEND_FILE = "app";
    private static final String REC_VID_MUXED_FILE = "vidTemp";
    private static final String REC_AUD_MUXED_FILE = "audTemp";
    private static final String REC_TRIMMED_MUXED_FILE = "trimmed";

    private static final String RENDER_PATH = ".render/";
    private static final String RENDER_VID_FILE = "vidRaw";
    private static final String RENDER_AUD_FILE = "audRaw";
    private static final String RENDER_VID_MUXED_FILE = "vidTemp";

    public static final String OUTPUT_PREFIX = "开拍_";
    private static final String BUILD_PATH = "build/";
    public static final String IMG_TEMP_PATH;

    static {
        // TODO If no external storage ?
        BASE_EXT_PATH = Environment.getExternalStorageDirectory().getPath().concat("/dalvorio/");
        VFX_PATH = BASE_EXT_PATH.concat(VFX_BUNDLES_PATH);
        IMG_TEMP_PATH = BASE_EXT_PATH + File.separator + "imgTemp";
    }

    /**
     * Creates the parent before the vid and aud subdirectories, then calls makeNoMedia on all
     * three.
     */
    public static void readyRecPaths() {
        String recPath = BASE_EXT_PATH.concat(REC_PATH);
        FileUtils.makeDir(recPath);
        FileUtils.makeDir(recPath.concat(REC_VID_PATH));
        FileUtils.makeDir(recPath.concat(REC_AUD_PATH));
        FileUtils.makeNoMedia(recPath);
        FileUtils.makeNoMedia(recPath.concat(REC_VID_PATH));
        FileUtils.makeNoMedia(recPath.concat(REC_AUD_PATH));
    }

    /**
     * A missing base is created, and a base that is a plain file is deleted and recreated as a
     * directory. Otherwise every child except build and .vfx is deleted recursively, and a child
     * named vfx is first renamed to the .vfx path.
     */
    public static void clearExtCache() {
        File file = new File(BASE_EXT_PATH);
        if (file.exists()) {
            if (file.isFile()) {
                FileUtils.deleteFiles(BASE_EXT_PATH);
                file.mkdirs();
            } else {
                final File[] children = file.listFiles();
                for (File f : children) {
                    final String name = f.getName();
                    // keep built movies and effect bundles
                    if (!name.equals("build") && !name.equals(".vfx")) {
                        if (name.equals("vfx")) try {
                            f.renameTo(new File(BASE_EXT_PATH.concat(VFX_BUNDLES_PATH)));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        FileUtils.deleteRecursive(f);
                    }
                }
            }
        } else {
            file.mkdirs();
        }
    }

    /**
     * The recording getters create nothing, so readyRecPaths must run again before new recordings
     * are written here.
     */
    public static void clearRecPaths() {
        FileUtils.deleteFiles(BASE_EXT_PATH.concat(REC_PATH));
    }

    /**
     * Returns a directory ending in a slash, whereas the muxed and trimmed getters return
     * extensionless file paths directly under .rec/.
     */
    public static String getRecSegVidPath() {
        return BASE_EXT_PATH.concat(REC_PATH).concat(REC_VID_PATH);
    }

    public static String getRecSegAudPath() {
        return BASE_EXT_PATH.concat(REC_PATH).concat(REC_AUD_PATH);
    }

    public static String getRecVidAppFilePath() {
        return BASE_EXT_PATH.concat(REC_PATH).concat(REC_VID_PATH).concat
            (REC_VID_APPEND_FILE);
    }

    public static String getRecAudMuxedFilePath() {
        return BASE_EXT_PATH.concat(REC_PATH).concat(REC_AUD_MUXED_FILE);
    }

    public static String getRecVidMuxedFilePath() {
        return BASE_EXT_PATH.concat(REC_PATH).concat(REC_VID_MUXED_FILE);
    }

    public static String getRecTrimmedMuxedFilePath() {
        return BASE_EXT_PATH.concat(REC_PATH).concat(REC_TRIMMED_MUXED_FILE);
    }

    public static void readyRenderPath() {
        String renderPath = BASE_EXT_PATH.concat(RENDER_PATH);
        FileUtils.makeDir(renderPath);
        FileUtils.makeNoMedia(renderPath);
    }

    public static void clearRenderPath() {
        FileUtils.deleteFiles(BASE_EXT_PATH.concat(RENDER_PATH));
    }

    public static String getRenderVidRawFilePath() {
        return BASE_EXT_PATH.concat(RENDER_PATH).concat(RENDER_VID_FILE);
    }

    public static String getRenderAudRawFilePath() {
        return BASE_EXT_PATH.concat(RENDER_PATH).concat(RENDER_AUD_FILE);
    }

    public static String getRenderVidMuxedFilePath() {
        return BASE_EXT_PATH.concat(RENDER_PATH).concat(RENDER_VID_MUXED_FILE);
    }

    public static final int REC_WIDTH = 640;
    public static final int REC_HEIGHT = 640;

    public static final float DEFAULT_EFFECT_VOLUME = 1.0f;
    public static final float EXTRA_SCALE_FOR_MOTION_EST = 1.1f;

    private static final int FRAME_RATE = 30;

    /**
     * Creates the build directory if needed and builds the file name from OUTPUT_PREFIX, the
     * display title, an underscore, a 14-digit local timestamp (year, month, day, hour, minute,
     * second) and .mp4. Time.month counts from 0, hence the +1, so January is written 01.
     */
    public static String createBuildFilePath(AVVisualFX vfx) {
        String dir = BASE_EXT_PATH.concat(BUILD_PATH);
        FileUtils.makeDir(dir);
        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();
        String path = dir.concat(String.format("%s%s_%04d%02d%02d%02d%02d%02d.mp4", OUTPUT_PREFIX,
            vfx.getDisplayTitle(), now.year, now.month + 1, now.monthDay, now.hour, now.minute,
            now.second));
        return path;
    }

    /**
     * Converts 60 dp to pixels and truncates: density 2.0 gives 120, and density 1.5 gives 90.
     */
    public static int getToastTopOffset(Context context) {
        return (int) (context.getResources().getDisplayMetrics().density * 60);
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns 32 lowercase hex
     * characters for the 16-byte digest. It returns an empty string only when MD5 is unavailable.
     */
    public static final String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            return bin2hex(messageDigest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * BigInteger(1, data) reads the bytes as an unsigned number, and a width of twice the length
     * keeps leading zeros: {0x00, 0x0f} formats with %04x to 000f, not f.
     */
    public static String bin2hex(byte[] data) {
        return String.format("%0" + (data.length * 2) + "x", new BigInteger(1, data));
    }

    /**
     * Creates the directory on each call and returns the path without a trailing separator.
     */
    public static String getImgTempPath()
    {
        File imgTempPath = new File(IMG_TEMP_PATH);
        imgTempPath.mkdirs();
        return IMG_TEMP_PATH;
    }

    public static void clearImgTempPath()
    {
        FileUtils.deleteFiles(IMG_TEMP_PATH);
    }

    public static int getFrameRate() {
        return FRAME_RATE;
    }

    // kept in ascending order for the binary search
    private static final int[] SUPPORTED_COLOR_FORMAT = new int[]{MediaCodecInfo
        .CodecCapabilities.COLOR_FormatYUV420Planar, MediaCodecInfo.CodecCapabilities
        .COLOR_FormatYUV420SemiPlanar};

    private static final String[] ENDORSED_ENCODER = new String[]{"OMX.qcom.video.encoder.avc",
        "OMX.MTK.VIDEO.ENCODER.AVC", "OMX.k3.video.encoder.avc"};

    /**
     * With both banned lists empty, isEncoderBanned and isDecoderBanned return false for any name.
     */
    private static final String[] BANNED_ENCODER = new String[]{};

    private static final String[] BANNED_DECODER = new String[]{};

    /**
     * Arrays.binarySearch gives a non-negative index only on an exact match, and only while the
     * array stays sorted.
     */
    public static boolean isColorFormatSupported(int colorFormat) {

        return Arrays.binarySearch(SUPPORTED_COLOR_FORMAT, colorFormat) >= 0;
    }

    /**
     * Exact, case-sensitive comparison; a null name matches nothing and yields false.
     */
    public static boolean isEncoderBanned(String name) {
        boolean ret = false;
        for (String n : BANNED_ENCODER) {
            if (n.equals(name)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    public static boolean isDecoderBanned(String name) {
        boolean ret = false;
        for (String n : BANNED_DECODER) {
            if (n.equals(name)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    public static boolean isEncoderEndorsed(String name) {
        boolean ret = false;
        for (String n : ENDORSED_ENCODER) {
            if (n.equals(name)) {
                ret = true;
                break;
            }
        }
        return ret;
    }
}
