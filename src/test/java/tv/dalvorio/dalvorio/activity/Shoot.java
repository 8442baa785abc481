package tv.dalvorio.dalvorio.activity;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;

import com.avos.avoscloud.AVBackend;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import tv.dalvorio.dalvorio.AppStart;
import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.avos.AVOSSyncTask;
import tv.dalvorio.dalvorio.utils.DalvorioUtils;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.dalvorio.dalvorio.codec.MediaFixtures.constant;
import static tv.dalvorio.dalvorio.codec.MediaFixtures.ffmpeg;
import static tv.dalvorio.dalvorio.codec.MediaFixtures.wav;

/**
 * The shooting flow's fixture: a downloaded effect, the GL thread's calls, and the screens the
 * app starts.
 */
class Shoot {
    static final String FX = "fx";

    /**
     * A half-second effect as the app keeps a downloaded one: its VisualFx row on the backend,
     * synced in by the app, and its bundle (clip, alpha clip, sound) under the effects folder; it
     * becomes the current effect.
     */
    static File effect(Object... columns) throws Exception {
        File dir = new File(DalvorioUtils.VFX_PATH + FX);
        dir.mkdirs();
        ffmpeg(new File(dir, "fx.mp4"), 0.5, "-map", "0:v", "-s", "64x64");
        Files.copy(new File(dir, "fx.mp4").toPath(), new File(dir, "fx_alpha.mp4").toPath());
        wav(new File(dir, "sound.wav"), 44100, constant(22050, 500));
        Map<String, Object> row = new HashMap<>();
        row.put("title", FX);
        row.put("titleChs", "特效");
        row.put("filtersConfig", Arrays.asList("fx-normal"));
        row.put("vfxDimension", Arrays.asList(64, 64));
        row.put("soundFilename", "sound.wav");
        row.put("clientVer", 2);
        row.put("version", 1);
        row.put("shotCount", 0);
        row.put("endingType", "record");
        row.put("sight", "sight1");
        row.put("sightOffset", Arrays.asList(0, 0));
        for (int i = 0; i < columns.length; i += 2) {
            row.put((String) columns[i], columns[i + 1]);
        }
        AVBackend.insert("VisualFx", row);
        boolean[] synced = {false};
        AVOSSyncTask.attachToOrCreateNewTask(() -> synced[0] = true);
        until(() -> synced[0]);
        BaseApplication.getInstance().setCurrentVFX(FX);
        return dir;
    }

    /** Idles the main looper until the condition holds (at most 20 s). */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            AppStart.settle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** What the GL thread calls once the view's surface exists. */
    static void glSurface(GLSurfaceView view, int width, int height) {
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
    }

    /** Waits for the screen to start an activity and starts it with the intent it sent. */
    static <T extends Activity> T next(Class<T> expected) throws InterruptedException {
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(String.valueOf(intent), intent != null
                && expected.getName().equals(intent.getComponent().getClassName()));
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        AppStart.settle();
        return activity;
    }
}
