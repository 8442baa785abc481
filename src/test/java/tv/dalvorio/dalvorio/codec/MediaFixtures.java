package tv.dalvorio.dalvorio.codec;

import com.googlecode.mp4parser.authoring.Track;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test inputs: streams made by the ffmpeg command line, and WAV files written the way the camera
 * writes them (PCM segments joined by WavWriter).
 */
public class MediaFixtures {

    /**
     * Runs ffmpeg with a 64x48 test picture at 30 fps and a 440 Hz tone as inputs 0 and 1.
     */
    public static File ffmpeg(File out, double seconds, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y",
                "-f", "lavfi", "-i", "testsrc=size=64x48:rate=30",
                "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100",
                "-t", String.valueOf(seconds)));
        cmd.addAll(Arrays.asList(args));
        cmd.add(out.getPath());
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException("ffmpeg failed: " + cmd);
        }
        return out;
    }

    /**
     * Mono 16-bit WAV holding the given samples.
     */
    public static File wav(File out, int sampleRate, short[] samples) throws IOException {
        File segment = new File(out.getPath() + ".pcm");
        ByteBuffer b = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.asShortBuffer().put(samples);
        try (FileOutputStream fos = new FileOutputStream(segment)) {
            fos.write(b.array());
        }
        WavWriter writer = new WavWriter().open(out.getPath()).skipHeader();
        writer.writeFile(segment.getPath());
        writer.makeHeader(sampleRate, (short) 1, (short) 16);
        writer.close();
        return out;
    }

    public static short[] constant(int count, int value) {
        short[] s = new short[count];
        Arrays.fill(s, (short) value);
        return s;
    }

    public static double seconds(Track track) {
        return (double) track.getDuration() / track.getTrackMetaData().getTimescale();
    }
}
