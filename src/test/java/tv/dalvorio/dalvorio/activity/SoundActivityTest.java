/*
 * Drives the sound screen under Robolectric and checks two things. Moving the balance bar left
 * must mute the effect player's left channel while the source player stays at full volume. Saving
 * must write an MP4 whose first track is sound and second is video, and which ffmpeg decodes with
 * no errors.
 */
package tv.dalvorio.dalvorio.activity;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import tv.dalvorio.dalvorio.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundActivityTest {

    /**
     * The balance bar moved to the left silences the effect's sound; save writes a playable
     * MP4 with the mixed sound and the render's video, and tells where it went.
     */
    @Test
    public void balanceSetsVolumesAndSaveWritesThePlayableMovie() throws Exception {
        SoundActivity sound = Shoot.sound();
        Shoot.tap(sound, R.id.tv_sound_left);
        // Polls rather than asserting at once. Only the left volumes are checked, and the source
        // player must stay at exactly 1.
        Shoot.until(() -> shadowOf(sound.mPlayerAudEffect).getLeftVolume() == 0f);
        assertEquals(1f, shadowOf(sound.mPlayerAudSource).getLeftVolume(), 0);

        Shoot.tap(sound, R.id.bt_save_local);
        // String.valueOf turns a null message into "null" instead of throwing, so polling goes on
        // until the saved message appears.
        Shoot.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && String.valueOf(
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("视频已保存"));
        // The file checked is the path the screen got in its own intent, the one the save wrote
        // to.
        String build = sound.getIntent().getStringExtra("buildPath");
        Movie movie = MovieCreator.build(build);
        assertEquals("soun", movie.getTracks().get(0).getHandler());
        assertEquals("vide", movie.getTracks().get(1).getHandler());
        // Decodes the whole file into the null muxer. With -v error only errors are printed, and
        // redirectErrorStream folds them into stdout so one read gets them. This needs an ffmpeg
        // binary on the PATH.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-i", build, "-f", "null", "-")
                .redirectErrorStream(true).start();
        String errors = new String(ffmpeg.getInputStream().readAllBytes());
        // The error text is the assertion message, so a non-zero exit shows what ffmpeg reported.
        assertEquals(errors, 0, ffmpeg.waitFor());
        assertEquals("", errors);
    }
}
