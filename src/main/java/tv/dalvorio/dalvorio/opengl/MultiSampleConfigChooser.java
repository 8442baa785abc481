/*
 * chooseConfig asks choose for a match to the multisampled attribute list and, only if that yields
 * nothing, to the plain one. choose first counts the matches, then fetches that many and checks
 * each one's channel sizes through size, which reuses one scratch array.
 */
package tv.dalvorio.dalvorio.opengl;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks an RGBA8888 config that GLES 2 can render to, with 4x multisampling where the device
 * offers it and without otherwise.
 */
public class MultiSampleConfigChooser implements GLSurfaceView.EGLConfigChooser {
    /**
     * EGL10 defines no renderable-type bit for GLES 2, so the EGL 1.4 value is written out here.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        int[] multiSample = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_SAMPLE_BUFFERS, 1,
                EGL10.EGL_SAMPLES, 4,
                EGL10.EGL_NONE
        };
        int[] plain = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };
        // Multisampling is tried first; a device with no 4-sample config falls through to the
        // plain list.
        EGLConfig config = choose(egl, display, multiSample);
        if (config == null) {
            config = choose(egl, display, plain);
        }
        if (config == null) {
            // Neither list matched, so there is no RGBA8888 GLES 2 config to fall back to.
            throw new IllegalArgumentException("no RGBA8888 GLES2 config");
        }
        return config;
    }

    /**
     * The matches may have deeper channels; the first with exactly 8 bits each is taken.
     */
    private static EGLConfig choose(EGL10 egl, EGLDisplay display, int[] spec) {
        int[] count = new int[1];
        // This first call passes no array and only counts; a failed call or zero matches returns
        // null so chooseConfig can try its next list.
        if (!egl.eglChooseConfig(display, spec, null, 0, count) || count[0] <= 0) {
            return null;
        }
        EGLConfig[] configs = new EGLConfig[count[0]];
        egl.eglChooseConfig(display, spec, configs, count[0], count);
        int[] value = new int[1];
        for (EGLConfig config : configs) {
            if (size(egl, display, config, EGL10.EGL_RED_SIZE, value) == 8
                    && size(egl, display, config, EGL10.EGL_GREEN_SIZE, value) == 8
                    && size(egl, display, config, EGL10.EGL_BLUE_SIZE, value) == 8
                    && size(egl, display, config, EGL10.EGL_ALPHA_SIZE, value) == 8) {
                return config;
            }
        }
        // No match has exactly 8 bits in every channel, for example all have deeper channels, so
        // the first match is used.
        return configs[0];
    }

    private static int size(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        // A failed attribute query counts as 0 bits, so that config is never taken as an exact
        // match.
        return egl.eglGetConfigAttrib(display, config, attribute, value) ? value[0] : 0;
    }
}
