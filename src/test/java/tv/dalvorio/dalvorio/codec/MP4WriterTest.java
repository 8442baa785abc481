package tv.dalvorio.dalvorio.codec;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

public class MP4WriterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * As MergeActivity muxes its rendered H.264 with the merged AAC.
     */
    @Test
    public void writesH264AndAacTracks() throws Exception {
        final File h264 = MediaFixtures.h264(tmp.newFile("vidRaw"), 1);
        final File aac = MediaFixtures.adts(tmp.newFile("am"), 1);
        File out = new File(tmp.getRoot(), "vidTemp");

        new MP4Writer() {{
            addAACFile(new AACFileDescriptor(aac.getPath()));
            addH264File(new H264FileDescriptor(h264.getPath(), "eng", 30, 1));
        }}.writeToMovieFile(out.getPath());

        Movie movie = MovieCreator.build(out.getPath());
        assertEquals(2, movie.getTracks().size());
        Track audio = movie.getTracks().get(0);
        Track video = movie.getTracks().get(1);
        assertEquals("soun", audio.getHandler());
        assertEquals("vide", video.getHandler());
        assertEquals(30, video.getSamples().size());
        assertEquals(1.0, MediaFixtures.seconds(video), 0.001);
        assertEquals(1.0, MediaFixtures.seconds(audio), 0.05);
    }

    /**
     * Muxer adds its files outside its try block; only the write may fail.
     */
    @Test
    public void missingFileFailsOnlyTheWrite() throws Exception {
        MP4Writer writer = new MP4Writer();
        writer.addAACFile(new MP4Writer.AACFileDescriptor(new File(tmp.getRoot(), "none").getPath()));
        File out = new File(tmp.getRoot(), "out");
        try {
            writer.writeToMovieFile(out.getPath());
            fail();
        } catch (IOException expected) {
            assertFalse(out.exists());
        }
    }
}
