package tv.dalvorio.dalvorio.utils;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import tv.dalvorio.dalvorio.codec.MediaFixtures;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class VideoTrimmerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Key frames every 10 frames (1/3 s): 1.1 s starts at the key frame at 1.0 s.
     */
    @Test
    public void keepsAskedRangeFromKeyFrameBefore() throws Exception {
        File in = MediaFixtures.ffmpeg(tmp.newFile("in.mp4"), 3,
                "-c:v", "libx264", "-x264-params", "keyint=10:min-keyint=10:scenecut=0",
                "-c:a", "aac", "-f", "mp4");
        File out = new File(tmp.getRoot(), "trimmed");

        VideoTrimmer.trim(1.1, 2.0, in.getPath(), out.getPath());

        Movie movie = MovieCreator.build(out.getPath());
        assertEquals(2, movie.getTracks().size());
        for (Track track : movie.getTracks()) {
            if ("vide".equals(track.getHandler())) {
                assertEquals(30, track.getSamples().size());
                assertArrayEquals(new long[]{1, 11, 21}, track.getSyncSamples());
            }
            assertEquals(1.0, MediaFixtures.seconds(track), 0.05);
        }
    }
}
