/*
 * Tests the camera screen through the Shoot fixture. Each test starts from a camera opened from
 * Main, with a half-second effect current and its preview running, and then feeds NV21 preview
 * frames while the shoot button is held or tapped. Results are read from the screen's counters,
 * the submit button's state, the intent Edit is started with, and the MP4 written, which mp4parser
 * reads back. The backspace test reaches through the video encoder's private fields to wait on its
 * safety-margin flag, so renaming those fields breaks it.
 */
package tv.dalvorio.dalvorio.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.codec.HWEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    /**
     * openFromMain builds a fresh camera before each test; shoot and text only shorten calls into
     * Shoot.
     */
    private CameraActivity camera;

    @Before
    public void openFromMain() throws Exception {
        camera = Shoot.camera();
    }

    private void shoot(int frames, int total) throws Exception {
        Shoot.shoot(camera, frames, total);
    }

    private String text(int id) {
        return Shoot.text(camera, id);
    }

    @Test
    public void submitWritesVideoAndSoundAndOpensEdit() throws Exception {
        // 20 frames at 30 per second show as 0.7 s, which is past the half-second effect, so
        // submit is enabled.
        shoot(20, 20);
        Shoot.tap(camera, R.id.bt_camera_submit);
        EditActivity edit = Shoot.next(EditActivity.class);

        Intent extras = edit.getIntent();
        Movie movie = MovieCreator.build(extras.getStringExtra("vidSource"));
        // The video track must hold one sample for each of the 20 delivered frames.
        assertEquals(20, movie.getTracks().get(0).getSamples().size());
        File wav = new File(extras.getStringExtra("audSource"));
        try (RandomAccessFile f = new RandomAccessFile(wav, "r")) {
            // A length above 44 bytes means sound data follows the WAV file's 44-byte header.
            assertTrue(f.length() > 44);
        }
        assertEquals(480, extras.getIntExtra("sourceWidth", 0));
        assertTrue(extras.getBooleanExtra("sourceFlipRGB", false));
    }

    /**
     * Submit unlocks once the segments reach the effect's length; backspace takes two taps and
     * drops the last segment, locking submit again; a segment shot after it is submitted.
     */
    @Test
    public void submitFollowsLengthAndBackspaceDropsLastSegment() throws Exception {
        View submit = camera.findViewById(R.id.bt_camera_submit);
        shoot(10, 10);
        // 10 frames show as 0.3 s, which is short of the effect's half second, so submit stays
        // locked; the second segment brings the total to 20 frames and 0.7 s.
        assertFalse(submit.isEnabled());
        shoot(10, 20);
        assertTrue(submit.isEnabled());
        // Each press and release of the shoot button adds one segment.
        assertEquals("2", text(R.id.tv_video_counter));

        Shoot.tap(camera, R.id.bt_camera_backspace);
        // The first backspace tap alone leaves the counter at 2.
        assertEquals("2", text(R.id.tv_video_counter));
        // the first tap encodes on until the next key frame is near
        HWEncoder core = ReflectionHelpers.getField(ReflectionHelpers.getField(
                ReflectionHelpers.getField(camera, "videoEncoder"), "mEncoderCore"), "encoderCore");
        // Waits at most Shoot.until's 30 s for the flag; the field path videoEncoder,
        // mEncoderCore, encoderCore must match the app's classes.
        Shoot.until(core::hasReachSafetyMargin);
        Shoot.tap(camera, R.id.bt_camera_backspace);
        // After the drop, the 10 frames left give 10 / 30 = 0.33 s, which shows as 0.3.
        Shoot.until(() -> "0.3".equals(text(R.id.tv_video_duration)));
        assertEquals("1", text(R.id.tv_video_counter));
        assertFalse(submit.isEnabled());

        // Another 10 frames bring the total back to 20, enough to unlock submit again.
        shoot(10, 20);
        Shoot.tap(camera, R.id.bt_camera_submit);
        Movie movie = MovieCreator.build(Shoot.next(EditActivity.class).getIntent().getStringExtra("vidSource"));
        // the segment shot after the backspace is in, from the encoder's next key frame on
        int frames = movie.getTracks().get(0).getSamples().size();
        // More than 10 frames means frames from after the backspace made it into the file; on
        // failure, the message prints the count.
        assertTrue(String.valueOf(frames), frames > 10);
    }

    /**
     * The tap mode is remembered and records between two taps; the torch lights the back camera;
     * switching opens the front one; with the effect gone, shooting asks for another one and the
     * snackbar's action opens the effect list.
     */
    @Test
    public void tapModeTorchFrontCameraAndMissingEffect() throws Exception {
        View selector = camera.findViewById(R.id.hselector);
        long t = SystemClock.uptimeMillis();
        // A touch at five sixths of the selector's width picks the mode stored as shoot_mode 1.
        selector.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, selector.getWidth() * 5 / 6f, 1, 0));
        selector.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, selector.getWidth() * 5 / 6f, 1, 0));
        assertEquals(1, camera.mSharedPreference.getInt("shoot_mode", -1));
        // In tap mode, one tap starts recording and the next stops it, giving one segment of 5
        // frames.
        Shoot.tap(camera, R.id.shoot_button_camera_click);
        Shoot.frames(camera, 5, 5);
        Shoot.tap(camera, R.id.shoot_button_camera_click);
        assertEquals("1", text(R.id.tv_video_counter));

        Shoot.tap(camera, R.id.bt_camera_flashlight);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.mCamera.getParameters().getFlashMode());
        // The back camera is kept so the wait below can tell when switching has put a different,
        // non-null camera in its place.
        Camera back = camera.mCamera;
        Shoot.tap(camera, R.id.bt_camera_switch_cam);
        Shoot.until(() -> camera.mCamera != back && camera.mCamera != null);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // No VisualFx row or bundle named gone exists, because the backend was reset and only the
        // fx effect was added.
        BaseApplication.getInstance().setCurrentVFX("gone");
        Shoot.tap(camera, R.id.shoot_button_camera_click);
        // The snackbar is found by its texts in the decor view's tree: 选一个 for the action and
        // 还没有选定特效 for the message.
        TextView action = find(camera.getWindow().getDecorView(), "选一个");
        assertTrue(find(camera.getWindow().getDecorView(), "还没有选定特效") != null);
        action.performClick();
        assertEquals(FxManHolderActivity.class.getName(),
                shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Depth-first search for the first TextView whose text equals the string, returning null if
     * there is none; for a view that is not a ViewGroup, the loop condition fails at once.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
