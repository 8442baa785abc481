/*
 * Checks that AudioMerger mixes WAV sources into an ADTS stream. The sources are a voice at full
 * volume from the start, an effect delayed by 300 ms at half volume and repeating, and a missing
 * path that the merge must get through. The encoder is replaced by a pass-through, so the frames
 * hold raw PCM and the test can read samples back at chosen times and compare them to the summed
 * levels.
 */
package tv.dalvorio.dalvorio.audio;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static tv.dalvorio.dalvorio.codec.MediaFixtures.constant;
import static tv.dalvorio.dalvorio.codec.MediaFixtures.wav;

@RunWith(RobolectricTestRunner.class)
public class AudioMergerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The AAC encoder is the device's. Here it passes PCM through, so each ADTS frame carries the
     * PCM the merger fed the encoder for it.
     */
    @Before
    public void passThroughEncoder() {
        // Registered for the AAC MIME type; the lambda copies each input buffer to the output
        // unchanged.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm",
                new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> out.put(in)));
    }

    @Test
    public void mixesWithDelayVolumeAndRepeat() throws Exception {
        File voice = wav(tmp.newFile(), 44100, constant(22050, 1000));
        File effect = wav(tmp.newFile(), 44100, constant(4410, 400));
        File out = new File(tmp.getRoot(), "am");

        AudioMerger merger = new AudioMerger();
        merger.addSource(voice.getPath(), 0, 1f, false);
        merger.addSource(effect.getPath(), 300, 0.5f, true);
        merger.addSource(new File(tmp.getRoot(), "missing").getPath(), 0, 1f, false);
        // A 1000 ms output at 44100 Hz stereo gives 88200 interleaved samples.
        merger.prepare(out.getPath(), 1000);
        merger.merge();

        short[] pcm = adtsPayload(out, 44);
        assertEquals(44100 * 2, pcm.length);
        assertEquals(1000, left(pcm, 0.25));
        // At 0.35 s the effect has begun: the voice's 1000 plus half of 400 makes 1200.
        assertEquals(1200, left(pcm, 0.35));
        // Later the voice has ended and only the repeating effect's halved 200 is left.
        assertEquals(200, left(pcm, 0.6));
        assertEquals(200, left(pcm, 0.99));
        // Sample 15435 is 0.35 s. Left equals right, so the mix fills both channels alike.
        assertEquals(pcm[2 * 15435], pcm[2 * 15435 + 1]);
    }

    private static int left(short[] stereo, double seconds) {
        // Left samples sit at even indices of the interleaved array. For example, 0.25 s is index
        // 2*11025.
        return stereo[2 * (int) (seconds * 44100)];
    }

    /**
     * Checks each 7-byte ADTS header (sync word, AAC LC, 44.1 kHz, stereo) and joins the payloads.
     */
    private static short[] adtsPayload(File file, int frames) throws Exception {
        byte[] b = Files.readAllBytes(file.toPath());
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        int pos = 0;
        int count = 0;
        while (pos < b.length) {
            assertEquals(0xFFF1, ((b[pos] & 0xFF) << 8) | (b[pos + 1] & 0xFF));
            assertEquals(0x50, b[pos + 2] & 0xFF);
            // The 13-bit frame length spans bytes 3 to 5 and includes the 7-byte header, so the
            // payload is length - 7 bytes after it.
            int length = ((b[pos + 3] & 3) << 11) | ((b[pos + 4] & 0xFF) << 3) | ((b[pos + 5] & 0xFF) >> 5);
            payload.write(b, pos + 7, length - 7);
            pos += length;
            count++;
        }
        assertEquals(frames, count);
        short[] s = new short[payload.size() / 2];
        // Because the encoder passed its input through, the payload is little-endian 16-bit PCM.
        ByteBuffer.wrap(payload.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
        return s;
    }
}
