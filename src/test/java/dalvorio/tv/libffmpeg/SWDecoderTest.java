/*
 * Builds two short videos once per class with the machine's ffmpeg and mp4parser, then drives the
 * native decoder through Recorder, a subclass that keeps whatever its callbacks last received.
 * makeVideos must run before any test, since every test reads the shared sDir, sRed and sPanning
 * paths. Each Recorder is set up by setData followed by prepare, and the tests then read frames,
 * seek or save before calling release.
 */
package dalvorio.tv.libffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.util.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.dalvorio.dalvorio.utils.VideoUtils;

/**
 * The native decoder on videos made by ffmpeg: a red 64x48 second at 25 fps turned a quarter
 * clockwise, and a picture panning left by 2 px a frame.
 */
@RunWith(RobolectricTestRunner.class)
public class SWDecoderTest {
    private static File sDir;
    private static String sRed, sPanning;

    /**
     * Runs "ffmpeg -v error -y <args> <sDir/name>", where -y lets a rerun overwrite an existing
     * file, fails the test unless ffmpeg exits with 0, and returns the output path.
     */
    private static String ffmpeg(String name, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        String path = new File(sDir, name).getPath();
        cmd.add(path);
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return path;
    }

    @BeforeClass
    public static void makeVideos() throws Exception {
        sDir = Files.createTempDirectory("swdecoder").toFile();
        // turned a quarter as the app's own recordings are (CameraUtils' "90 degree" matrix)
        Movie movie = MovieCreator.build(ffmpeg("plain.mp4", "-f", "lavfi", "-i", "color=c=red:s=64x48:r=25:d=1",
                "-pix_fmt", "yuv420p"));
        // mp4parser writes a 90-degree matrix on the clip's track and saves the result as red.mp4,
        // which probesSizeRotationAndRate later reads back as a rotation of 90.
        movie.getTracks().get(0).getTrackMetaData().setMatrix(Matrix.ROTATE_90);
        sRed = new File(sDir, "red.mp4").getPath();
        try (FileOutputStream out = new FileOutputStream(sRed)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
        // each P frame refers to the one before it, as a phone's encoder writes them
        sPanning = ffmpeg("panning.mp4", "-f", "lavfi", "-i", "testsrc2=s=160x48:r=25:d=1",
                "-vf", "crop=64:48:n*2:0", "-pix_fmt", "yuv420p", "-bf", "0", "-refs", "1");
    }

    private static class Recorder extends SWDecoder {
        Bitmap frame;
        float dx, dy;
        String saved;

        /**
         * prepare runs only after setData has given the decoder its path; motionEst turns on the
         * dx and dy estimate and loop makes the decoder start over at the end.
         */
        Recorder(String path, boolean motionEst, boolean loop) {
            setData(path);
            prepare(motionEst, loop);
        }

        @Override
        public void receiveFrame(Bitmap pBitmap, float dx, float dy) {
            frame = pBitmap;
            this.dx = dx;
            this.dy = dy;
        }

        @Override
        public void onSaved(String pPath) {
            saved = pPath;
        }
    }

    @Test
    public void getVideoDurationGivesMillisecondsAndZeroForAMissingFile() {
        // 25 frames at 25 fps give 1000 ms.
        assertEquals(1000, VideoUtils.getVideoDuration(sRed));
        assertEquals(0, VideoUtils.getVideoDuration(new File(sDir, "missing.mp4").getPath()));
    }

    @Test
    public void probesSizeRotationAndRate() {
        Recorder dec = new Recorder(sRed, false, false);
        assertEquals(64, dec.getWidth());
        assertEquals(48, dec.getHeight());
        assertEquals(90, dec.getRotation(), 0.01);
        assertEquals(25, dec.getAverageFrameRate(), 0.01);
        dec.release();

        // A file that does not exist gives a decoder that reports it is invalid and returns -1 for
        // its width.
        SWDecoder missing = new Recorder(new File(sDir, "missing.mp4").getPath(), false, false);
        assertFalse(missing.isValid());
        assertEquals(-1, missing.getWidth());
    }

    @Test
    public void saveNextFrameWritesAReadableImage() {
        Recorder dec = new Recorder(sRed, false, false);
        String path = new File(sDir, "frame.png").getPath();
        assertTrue(dec.saveNextFrame(4, path));
        assertEquals(path, dec.saved);
        // Each frame lasts 1/25 s, or 40000 µs, so after four frames the time is 4 × 40000 =
        // 160000 µs.
        assertEquals(160000, dec.getCurrentTimeUS());
        Bitmap bm = BitmapFactory.decodeFile(path);
        assertEquals(64, bm.getWidth());
        assertEquals(48, bm.getHeight());
        dec.release();
    }

    @Test
    public void renderNextFrameHandsOnAnArgbBitmapWithoutShift() {
        Recorder dec = new Recorder(sRed, false, false);
        assertTrue(dec.renderNextFrame(0));
        assertEquals(64, dec.frame.getWidth());
        int pixel = dec.frame.getPixel(32, 24);
        assertEquals(255, Color.alpha(pixel));
        // The bounds allow for the rounding that the YUV 4:2:0 to ARGB conversion adds to pure
        // red.
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60);
        assertEquals(0, dec.dx, 0);
        dec.release();
    }

    @Test
    public void motionEstimationGivesTheGlobalShift() {
        Recorder dec = new Recorder(sPanning, true, false);
        assertTrue(dec.renderNextFrame(5));
        // The panning video moves 2 px a frame, so the estimate must be 2 within half a pixel,
        // with no vertical movement.
        assertEquals(2, dec.dx, 0.5);
        assertEquals(0, dec.dy, 0.5);
        dec.release();
    }

    @Test
    public void seekWaitsForTheFrameAtTheTimeAndRendersIt() {
        Recorder dec = new Recorder(sRed, false, false);
        // 600000 µs is frame 15 (600000 / 40000), and passing true means a frame must also be
        // handed to receiveFrame.
        assertTrue(dec.seekToTimeUs(600000, true));
        assertEquals(600000, dec.getCurrentTimeUS());
        assertTrue(dec.frame != null);
        dec.release();
    }

    @Test
    public void onlyALoopingDecoderStartsOverAfterTheEnd() {
        Recorder once = new Recorder(sRed, false, false);
        // 30 is more than the 25 frames that the one-second video holds, so the read goes past the
        // end and returns false; a second read shows whether the decoder starts over.
        assertFalse(once.readNextFrame(30));
        assertFalse(once.readNextFrame(0));
        once.release();
        Recorder looping = new Recorder(sRed, false, true);
        assertFalse(looping.readNextFrame(30));
        assertTrue(looping.readNextFrame(0));
        assertEquals(1, looping.getDecodedFrameCount());
        looping.release();
    }
}
