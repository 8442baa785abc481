package tv.dalvorio.dalvorio.utils;

import android.os.Looper;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.squareup.otto.Subscribe;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;

import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.codec.MP4Writer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.dalvorio.dalvorio.codec.MediaFixtures.constant;
import static tv.dalvorio.dalvorio.codec.MediaFixtures.h264;
import static tv.dalvorio.dalvorio.codec.MediaFixtures.seconds;
import static tv.dalvorio.dalvorio.codec.MediaFixtures.wav;

@RunWith(RobolectricTestRunner.class)
public class MuxerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Object mResult;

    @Subscribe
    public void onSucceed(Muxer.OnMuxSucceedEvent e) {
        mResult = e;
    }

    @Subscribe
    public void onFail(Muxer.OnMuxFailEvent e) {
        mResult = e;
    }

    /**
     * As SoundActivity saves: the recorded WAV, the looping effect sound and the render's own
     * audio (a video-only MP4 here) over the rendered H.264. The AAC encoder passes PCM through,
     * as in AudioMergerTest.
     */
    @Test
    public void muxesMergedAudioWithRenderedVideo() throws Exception {
        ShadowMediaCodec.addEncoder("audio/mp4a-latm",
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
        final File audSource = wav(tmp.newFile("audTemp"), 44100, constant(44100, 1000));
        final File audEffect = wav(tmp.newFile("effect"), 44100, constant(4410, 400));
        final File vidRaw = h264(tmp.newFile("vidRaw"), 1);
        final File vidMuxed = tmp.newFile("vidTemp");
        new MP4Writer() {{
            addH264File(new H264FileDescriptor(vidRaw.getPath(), "eng", 30, 1));
        }}.writeToMovieFile(vidMuxed.getPath());
        File build = new File(tmp.getRoot(), "build.mp4");
        DalvorioUtils.readyRenderPath();
        BaseApplication.registerRecorderOnMainThread(this);

        new Muxer() {{
            addAudioInput(audSource.getPath(), 0, 0.8f, false);
            addAudioInput(audEffect.getPath(), 200, 0.5f, true);
            addAudioInput(vidMuxed.getPath(), 0, 1.0f, false);
            setVideoInput(new MP4Writer.H264FileDescriptor(vidRaw.getPath(), "eng",
                    DalvorioUtils.getFrameRate(), 1));
        }}.go(1000, build.getPath());
        for (int i = 0; i < 600 && mResult == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(String.valueOf(mResult), mResult instanceof Muxer.OnMuxSucceedEvent);
        Movie movie = MovieCreator.build(build.getPath());
        assertEquals(2, movie.getTracks().size());
        assertEquals("soun", movie.getTracks().get(0).getHandler());
        assertEquals(1.0, seconds(movie.getTracks().get(0)), 0.05);
        assertEquals("vide", movie.getTracks().get(1).getHandler());
        assertEquals(30, movie.getTracks().get(1).getSamples().size());
    }
}
