/*
 * Takes a clip imported from Camera through Trim into Edit. ffmpeg makes a real clip and frame,
 * and the metadata retriever is told the clip is 2000 ms long and 64x48. The test drags the
 * trimmer strip's handles and pans the preview, then checks the start and duration labels. It then
 * checks what Edit receives: a trimmed file about half a second long, the source width and a crop
 * fraction.
 */
package tv.dalvorio.dalvorio.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.avos.avoscloud.AVBackend;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.widgets.TrimmerStrip;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static tv.dalvorio.dalvorio.codec.MediaFixtures.ffmpeg;
import static tv.dalvorio.dalvorio.codec.MediaFixtures.seconds;

@RunWith(RobolectricTestRunner.class)
public class TrimActivityTest {
    /**
     * A fresh folder for each test holds the generated clip and frame.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Camera's import hands the picked video to Trim; a slow drag, a quarter pixel an event, moves
     * the left handle as far as the finger; the picture panned to its right end crops the square
     * at the frame's left; the left handle dragged to the middle and the right one past
     * it keep the effect's length; confirm trims that range and opens Edit.
     */
    @Test
    public void importedVideoIsTrimmedToTheChosenRange() throws Exception {
        AVBackend.reset();
        Shoot.effect();
        // Real files, so the trim writes a real MP4 that MovieCreator can read back.
        File clip = ffmpeg(new File(tmp.getRoot(), "clip.mp4"), 2);
        File frame = ffmpeg(new File(tmp.getRoot(), "frame.png"), 0.04);
        // The phone's metadata retriever knows the clip: its length, size and first frame.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 0, BitmapFactory.decodeFile(frame.getPath()));
        CameraActivity camera = Robolectric.setupActivity(CameraActivity.class);
        Shoot.tap(camera, R.id.bt_camera_import);
        Intent pick = shadowOf(camera).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Returns the picker's result as if the user chose the clip's file Uri.
        shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        TrimActivity trim = Shoot.next(TrimActivity.class);
        assertEquals(clip.getPath(), trim.getIntent().getStringExtra(TrimActivity.EXTRA_VIDEO));

        TrimmerStrip strip = (TrimmerStrip) trim.findViewById(R.id.trimmer);
        ViewGroup container = (ViewGroup) trim.findViewById(R.id.surface_container);
        // Waits for the strip to know the duration and the preview to be laid out, since the drags
        // and the time math below use real widths.
        Shoot.until(() -> strip.getDurationMS() > 0 && container.getChildCount() > 0
                && container.getChildAt(0).getWidth() > 0);
        long t = SystemClock.uptimeMillis();
        // Down at x=2, then 480 moves of a quarter pixel each, reaching 2 + 480/4 = 122; the up
        // also lands at 122, a total of 120 px.
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 1, 0));
        for (int i = 1; i <= 480; i++) {
            strip.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 2 + i / 4f, 1, 0));
        }
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 122, 1, 0));
        // Maps 120 px of the strip's width onto 2000 ms with integer division. For example, a 480
        // px strip gives 120*2000/480 = 500 ms, formatted as "00:00.5" (seconds, then tenths).
        int startMS = 120 * 2000 / strip.getWidth();
        assertEquals(String.format("00:%02d.%d", startMS / 1000, startMS % 1000 / 100),
                     Shoot.text(trim, R.id.trimmer_start_time));
        // Pans the preview from its left edge to the container's full width; the resulting crop is
        // checked as sourceCrop at the end.
        Shoot.drag(container.getChildAt(0), 0, container.getWidth());
        Shoot.drag(strip, 2, strip.getWidth() / 2f);
        // The right handle is dragged to x=0, past the left handle, yet the range must still show
        // 0.5 s.
        Shoot.drag(strip, strip.getWidth() - 2, 0);
        assertEquals("00:00.5", ((TextView) trim.findViewById(R.id.trimmer_clip_duration)).getText().toString());
        Shoot.tap(trim, R.id.bt_trim_confirm);
        EditActivity edit = Shoot.next(EditActivity.class);

        Intent extras = edit.getIntent();
        Movie trimmed = MovieCreator.build(extras.getStringExtra("vidSource"));
        // The trimmed file's first track must last 0.5 s, within 0.1 s.
        assertEquals(0.5, seconds(trimmed.getTracks().get(0)), 0.1);
        assertEquals(64, extras.getIntExtra("sourceWidth", 0));
        assertEquals(0.25f, extras.getFloatExtra("sourceCrop", -1), 0.001f);
    }
}
