/*
 * Static helpers for setting up a legacy android.hardware.Camera for recording. They derive the
 * frame rotation from the preview shape and lens facing, and pick a preview format that matches
 * the hardware encoder's color format. They also open a camera by facing and choose a video size,
 * frame-rate range and focus mode from the supported lists. Finally they build the RenderScript
 * cropper and RGB converter for a format, falling back to NV21 for any unknown one. The matrix and
 * degree helpers both derive from inferRotation, so changing its mapping changes both results
 * together.
 */
package tv.dalvorio.dalvorio.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.media.MediaCodecInfo;

import com.googlecode.mp4parser.util.Matrix;

import java.util.List;

import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.codec.HWEncoder;

public class CameraUtils {

    public static final int STRIDE_ALIGNMENT = 32;

    /**
     * camera coordinate to screen coordinate transforms
     */
    public static int inferRotation(Size previewSize, int facing) {
        // Gives quarter turns: 1 for a landscape preview (width greater than height), 0 otherwise,
        // negated for the front lens; for example 1280x720 on the front camera gives -1.
        int rotation = previewSize.width > previewSize.height ? 1 : 0;
        if (facing == CameraInfo.CAMERA_FACING_FRONT)
            rotation = -rotation;
        return rotation;
    }

    public static Matrix inferRotationMatrix(Size previewSize, int facing) {
        final int rotation = inferRotation(previewSize, facing);
        // inferRotation only yields -1, 0 or 1, so the null default is never reached.
        switch (rotation) {
            case 1: // 90 degree
                return Matrix.ROTATE_90;
            case 0: // 0 degree
                return Matrix.ROTATE_0;
            case -1: // 270 degree
                return Matrix.ROTATE_270;
            default:
                return null;
        }
    }

    /**
     * infer the degree with which the camera frame should be rotated.
     */
    public static float inferRotationDegree(Size previewSize, int facing) {
        // For example, 1280x720 gives 90 on the back camera and -90 on the front camera; a
        // portrait or square size gives 0.
        return 90.0f * inferRotation(previewSize, facing);
    }

    public static int inferSupportedPreviewFormat(List<Integer> formats) {
        // The encoder's persisted color format decides the target: planar maps to YV12 and packed
        // semi-planar maps to NV21. Any other format maps to -1, which matches no entry.
        final int colorFormat = HWEncoder.getColorFormatPersistent(
                BaseApplication.getInstance());
        int targetFormat;
        switch (colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                targetFormat = ImageFormat.YV12;
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                targetFormat = ImageFormat.NV21;
                break;
            default:
                targetFormat = -1;
        }
        for (final int format : formats) {
            if (format == targetFormat) {
                return format;
            }
        }
        // Reached when the target is not in the list or is -1; NV21 is returned even if the list
        // does not contain it.
        return ImageFormat.NV21;
    }

    /**
     * Opens the first camera with the requested facing. If Camera.open throws a RuntimeException
     * for one index, the stack trace is printed and the scan moves on to the next matching index.
     * Returns null when no camera could be opened.
     */
    public static Camera openCamera(int cameraFacing) {
        Camera camera = null;
        final CameraInfo info = new CameraInfo();
        final int n = Camera.getNumberOfCameras();
        for (int i = 0; i < n; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == cameraFacing) {
                try {
                    camera = Camera.open(i);
                    break;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        return camera;
    }

    public static Size getMinSize(Camera.Parameters cameraParameters) {
        // Video sizes are preferred; when the camera reports none (null), preview sizes are used
        // instead.
        List<Size> supportedPreviewSizes = cameraParameters.getSupportedVideoSizes();
        if (supportedPreviewSizes == null) {
            supportedPreviewSizes = cameraParameters.getSupportedPreviewSizes();
        }

        /** among non-square sizes, find the one whose shorter side is as close as possible
         * to 640, preferring sizes at least that large. **/

        boolean greaterExisted = false;
        int minDistance = Integer.MAX_VALUE;
        Size result = null;
        // An empty list, or one holding only square sizes, yields null.
        for (Size s : supportedPreviewSizes) {
            if (s.width != s.height) {
                final int DESIRED = 640;
                final int dWidth = s.width - DESIRED;
                final int dHeight = s.height - DESIRED;
                // The distance is the shorter side minus 640, taken from the smaller of the two
                // differences; for 1280x720 it is 80 and for 800x600 it is -40.
                final int currDistance = Math.min(dWidth, dHeight);
                if (currDistance >= 0) {
                    greaterExisted = true;
                } else {
                    // Once a size at least 640 on both sides has been seen, later smaller sizes
                    // are skipped. A smaller size picked earlier still stays chosen unless a
                    // larger one is closer. For example, [640x480, 800x600] yields 800x600 (40
                    // beats 160), while [1280x720, 960x540] yields 1280x720 because 960x540 is
                    // skipped.
                    if (greaterExisted) {
                        continue;
                    }
                }
                if (Math.abs(currDistance) < minDistance) {
                    result = s;
                    minDistance = Math.abs(currDistance);
                }
            }
        }
        return result;
    }

    /**
     * Ranges are frames per second times 1000. An exact 30000-30000 range wins at once; otherwise
     * the range with the highest minimum is chosen, ties keep the first, and an empty list gives
     * null.
     */
    public static int[] getBestFPS(List<int[]> fpsRanges) {
        int currentMax = Integer.MIN_VALUE;
        int[] bestFPS = null;
        for (final int[] fps : fpsRanges) {
            // check whether 30fps is supported
            if (fps[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] == 30000 &&
                    fps[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] == 30000) {
                bestFPS = fps;
                break;
            }
            // find the maximum fps
            if (fps[Camera.Parameters.PREVIEW_FPS_MIN_INDEX] > currentMax) {
                currentMax = fps[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
                bestFPS = fps;
            }
        }
        return bestFPS;
    }

    public static String getFocusMode(List<String> supportedFocusModes) {
        // Checked in priority order, so continuous video focus beats continuous picture focus,
        // which beats auto; null means none is supported.
        final String[] FOCUS_MODES = new String[]{
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
                Camera.Parameters.FOCUS_MODE_AUTO
        };
        for (String mode : FOCUS_MODES) {
            if (supportedFocusModes.contains(mode)) {
                return mode;
            }
        }
        return null;
    }

    /**
     * w and h are the source frame size and cw and ch the cropped size; any format other than YV12
     * gets the NV21 cropper.
     */
    public static YUVCropper getCropper(Context c, int imageFormat, int w, int h, int cw, int ch) {
        switch (imageFormat) {
            case ImageFormat.YV12:
                return new YV12Cropper(c, w, h, cw, ch);
            case ImageFormat.NV21:
            default:
                return new NV21Cropper(c, w, h, cw, ch);
        }
    }

    public static YUVTrans getTrans(Context c, int imageFormat, int w, int h) {
        switch (imageFormat) {
            case ImageFormat.YV12:
                return new YV12Trans(c, w, h);
            case ImageFormat.NV21:
            default:
                return new NV21Trans(c, w, h);
        }
    }

}
