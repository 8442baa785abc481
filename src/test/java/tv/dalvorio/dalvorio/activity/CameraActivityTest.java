package tv.dalvorio.dalvorio.activity;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.avos.avoscloud.AVBackend;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.opengl.CameraGLPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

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
        shoot(20, 20);
        Shoot.tap(camera, R.id.bt_camera_submit);
        EditActivity edit = Shoot.next(EditActivity.class);

        Intent extras = edit.getIntent();
        Movie movie = MovieCreator.build(extras.getStringExtra("vidSource"));
        assertEquals(20, movie.getTracks().get(0).getSamples().size());
        File wav = new File(extras.getStringExtra("audSource"));
        try (RandomAccessFile f = new RandomAccessFile(wav, "r")) {
            assertTrue(f.length() > 44);
        }
        assertEquals(480, extras.getIntExtra("sourceWidth", 0));
        assertTrue(extras.getBooleanExtra("sourceFlipRGB", false));
    }

    /**
     * Submit unlocks once the segments reach the effect's length; backspace takes two taps and
     * drops the last segment, locking submit again.
     */
    @Test
    public void submitFollowsLengthAndBackspaceDropsLastSegment() throws Exception {
        View submit = camera.findViewById(R.id.bt_camera_submit);
        shoot(10, 10);
        assertFalse(submit.isEnabled());
        shoot(10, 20);
        assertTrue(submit.isEnabled());
        assertEquals("2", text(R.id.tv_video_counter));

        Shoot.tap(camera, R.id.bt_camera_backspace);
        assertEquals("2", text(R.id.tv_video_counter));
        Shoot.tap(camera, R.id.bt_camera_backspace);
        Shoot.until(() -> "0.3".equals(text(R.id.tv_video_duration)));
        assertEquals("1", text(R.id.tv_video_counter));
        assertFalse(submit.isEnabled());
    }
}
