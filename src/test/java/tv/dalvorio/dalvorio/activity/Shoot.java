package tv.dalvorio.dalvorio.activity;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.avos.avoscloud.AVBackend;
import com.avos.avoscloud.AVUser;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.avos.AVConst;
import tv.dalvorio.dalvorio.avos.AVOSSyncTask;
import tv.dalvorio.dalvorio.codec.SegmentVideoEncoder;
import tv.dalvorio.dalvorio.utils.DalvorioUtils;
import tv.dalvorio.dalvorio.widgets.CoverBar;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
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
     * synced in by the app, and its bundle (clip, alpha clip, ending, sound) under the effects
     * folder; it becomes the current effect.
     */
    static void effect() throws Exception {
        File dir = new File(DalvorioUtils.VFX_PATH + FX);
        dir.mkdirs();
        ffmpeg(new File(dir, "fx.mp4"), 0.5, "-map", "0:v", "-s", "64x64");
        Files.copy(new File(dir, "fx.mp4").toPath(), new File(dir, "fx_alpha.mp4").toPath(), REPLACE_EXISTING);
        ffmpeg(new File(dir, "ending.mp4"), 0.3, "-s", "64x64");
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
        AVBackend.insert("VisualFx", row);
        boolean[] synced = {false};
        AVOSSyncTask.attachToOrCreateNewTask(() -> synced[0] = true);
        until(() -> synced[0]);
        BaseApplication.getInstance().setCurrentVFX(FX);
    }

    /**
     * The camera opened from Main's shoot button with the effect current, its preview running.
     */
    static CameraActivity camera() throws Exception {
        AVBackend.reset();
        effect();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        tap(main, R.id.main_nav_home);
        CameraActivity camera = next(CameraActivity.class);
        glSurface((GLSurfaceView) ((ViewGroup) camera.findViewById(R.id.camera_container)).getChildAt(0), 640, 640);
        // The camera is open and the microphone's first samples have come in.
        // The camera opens on a worker thread, the encoders are made on the main thread after it.
        until(() -> camera.mCamera != null && camera.mYUVCropper != null
                && ReflectionHelpers.getField(camera, "audioEncoder") != null
                && ReflectionHelpers.<Boolean>getField(ReflectionHelpers.getField(camera, "audioEncoder"), "isInited"));
        return camera;
    }

    /**
     * Holds the shoot button while the camera delivers NV21 frames, until the recording holds the
     * given total of frames.
     */
    static void shoot(CameraActivity camera, int frames, int total) throws Exception {
        View button = camera.findViewById(R.id.shoot_button_camera_press);
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        frames(camera, frames, total);
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * The camera delivers NV21 frames until the recording holds the given total of frames, each
     * encoded (the duration shown is rounded to a tenth of a second).
     */
    static void frames(CameraActivity camera, int frames, int total) throws Exception {
        byte[] nv21 = new byte[camera.mCurrentSize.width * camera.mCurrentSize.height * 3 / 2];
        for (int i = 0; i < frames; i++) {
            shadowOf(camera.mCamera).invokePreviewCallback(nv21);
        }
        until(() -> ReflectionHelpers.<SegmentVideoEncoder>getField(camera, "videoEncoder").getTotalFrameCount() >= total);
        String duration = String.format("%.1f", total / 30f);
        until(() -> duration.equals(text(camera, R.id.tv_video_duration)));
    }

    /** Edit, opened by Camera's submit after a recording of 20 frames, its player prepared. */
    static EditActivity edit() throws Exception {
        CameraActivity camera = camera();
        shoot(camera, 20, 20);
        tap(camera, R.id.bt_camera_submit);
        EditActivity edit = next(EditActivity.class);
        glSurface(edit.mPlayer, 640, 640);
        until(() -> edit.isPlayerPrepared);
        return edit;
    }

    /** Merge, opened by Edit's render, its player prepared. */
    static MergeActivity merge() throws Exception {
        EditActivity edit = edit();
        tap(edit, R.id.bt_edit_render);
        MergeActivity merge = next(MergeActivity.class);
        // the player's surface, which the renderer takes its size from, is the player's size
        glSurface(merge.mPlayer, merge.mPlayer.getWidth(), merge.mPlayer.getHeight());
        until(() -> merge.isPlayerPrepared);
        return merge;
    }

    /**
     * The GL thread drawing Merge's render, a frame each time the player asks for one, until the
     * render stops and Merge starts the next screen.
     */
    static void render(MergeActivity merge) throws InterruptedException {
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(merge.mPlayer, "mRenderer");
        Object glThread = ReflectionHelpers.getField(merge.mPlayer, "mGLThread");
        BooleanSupplier started = () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
        for (int i = 0; i < 3000 && !started.getAsBoolean(); i++) {
            if (ReflectionHelpers.<Boolean>getField(glThread, "mRequestRender")) {
                ReflectionHelpers.setField(glThread, "mRequestRender", false);
                renderer.onDrawFrame(null);
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Sound, opened when Merge's render has stopped, its surface and players ready. */
    static SoundActivity sound() throws Exception {
        render(merge());
        SoundActivity sound = next(SoundActivity.class);
        shadowOf(sound.mSurfaceView).getFakeSurfaceHolder().emitSurfaceChanged(0, 320, 320);
        until(() -> sound.mSurfaceContainer.isEnabled());
        return sound;
    }

    /**
     * Upload, opened by Sound's share after the user, known to the backend, logged in with
     * Weibo.
     */
    static UploadActivity upload() throws Exception {
        SoundActivity sound = sound();
        AVUser user = new AVUser();
        user.setUsername("sina.7");
        user.setPassword(AVConst.getDefaultPassword());
        user.put(AVConst.getPropUserNickname(), "拍客");
        user.signUp();
        AVUser.logOut();
        UMSocialService.setAccount(SHARE_MEDIA.SINA, new UMSocialService.Account("7", "n", null, 1));
        tap(sound, R.id.bt_save_cloud);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        UploadActivity upload = next(UploadActivity.class);
        until(() -> ((CoverBar) upload.findViewById(R.id.cover_bar)).getDurationUs() > 0);
        return upload;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Lets time pass on the main looper, as on a phone, and the background work go on, until the
     * condition holds (at most 30 s).
     */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A tap on a view of the screen; ButterKnife takes the next tap only after the main looper ran. */
    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger dragged across the view from x0 to x1, halfway down. */
    static void drag(View view, float x0, float x1) {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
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
        return Robolectric.buildActivity(expected, intent).setup().get();
    }
}
