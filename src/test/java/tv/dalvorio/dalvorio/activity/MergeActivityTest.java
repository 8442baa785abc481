package tv.dalvorio.dalvorio.activity;

import android.content.Intent;

import com.avos.avoscloud.AVBackend;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.dalvorio.dalvorio.utils.DalvorioUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.dalvorio.dalvorio.codec.MediaFixtures.seconds;

@RunWith(RobolectricTestRunner.class)
public class MergeActivityTest {

    /**
     * The GL thread draws the render of the 20 recorded frames and the effect's 9-frame ending,
     * which the player records; the shot is counted on the backend, and on stop the ending's
     * sound and the recorded video, square as the effect, are muxed for Sound.
     */
    @Test
    public void renderIsRecordedMuxedAndHandedToSound() throws Exception {
        MergeActivity merge = Shoot.merge();
        Shoot.render(merge);
        Intent extras = Shoot.next(SoundActivity.class).getIntent();

        assertEquals(1, AVBackend.rows("VisualFx").get(0).get("shotCount"));
        assertEquals(966, extras.getIntExtra("durationMs", 0));
        Movie muxed = MovieCreator.build(extras.getStringExtra("vidRenderMuxed"));
        assertEquals("soun", muxed.getTracks().get(0).getHandler());
        assertEquals(0.966, seconds(muxed.getTracks().get(0)), 0.05);
        assertEquals("vide", muxed.getTracks().get(1).getHandler());
        assertTrue(muxed.getTracks().get(1).getSamples().size() > 10);
        // the effect is square, and so is the movie, whatever the screen's shape
        assertEquals(muxed.getTracks().get(1).getTrackMetaData().getWidth(),
                muxed.getTracks().get(1).getTrackMetaData().getHeight(), 0);
        assertTrue(extras.getStringExtra("buildPath").startsWith(DalvorioUtils.BASE_EXT_PATH + "build/开拍_特效_"));
    }
}
