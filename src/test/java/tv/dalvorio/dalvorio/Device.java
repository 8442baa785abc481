package tv.dalvorio.dalvorio;

import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.TempDirectory;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * The phone the app runs on, set up in Robolectric's shadows before the Application is created
 * (registered in META-INF/services, so the tests and the start both get it): one external storage
 * for the whole run; a back and a front camera; an H.264 ("video/avc") encoder and an AAC encoder in the codec list, which encode for
 * real with the machine's ffmpeg (each video frame as one access unit, a key frame every frame rate
 * x key frame interval outputs; AAC through one ffmpeg
 * process per configure, its frames handed out one input later, as the encoder's delay is); a
 * microphone that hears a 440 Hz tone in real time; a media player that knows each file's
 * duration (ffprobe).
 */
public class Device implements TestEnvironmentLifecyclePlugin {
    private static final String AVC = "OMX.google.h264.encoder";
    private static final String AAC = "OMX.google.aac.encoder";
    /** The app keeps its storage paths in statics, as on a phone whose storage stays put. */
    private static final Path SDCARD = new TempDirectory("device").create("sdcard");
    /** The output buffers holding a key frame, flagged as such when dequeued ({@link KeyFrames}). */
    private static final Set<ByteBuffer> KEY_FRAMES = Collections.synchronizedSet(
            Collections.newSetFromMap(new IdentityHashMap<>()));

    @Override
    public void onSetupApplicationState() {
        ShadowEnvironment.setExternalStorageDirectory(SDCARD);
        codec(AVC, MediaFormat.MIMETYPE_VIDEO_AVC, new int[] {
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}, new AvcEncoder());
        codec(AAC, MediaFormat.MIMETYPE_AUDIO_AAC, null, new AacEncoder());
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        ShadowAudioRecord.setSourceProvider(record -> new Microphone());
        DataSource.setFileDescriptorTransform((fd, offset) -> path(fd));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                durationMs(ReflectionHelpers.getField(source, "dataSource")), 0));
    }

    private static void codec(String name, String mime, int[] colorFormats, ShadowMediaCodec.CodecConfig.Codec codec) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(true).setColorFormats(colorFormats).build())
                .build());
        ShadowMediaCodec.CodecConfig config = new ShadowMediaCodec.CodecConfig(4 << 20, 1 << 20, codec);
        ShadowMediaCodec.addEncoder(name, config);
        ShadowMediaCodec.addEncoder(mime, config);
    }

    private static void camera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /**
     * Robolectric gives an output its input's flags; this adds the key frame flag to the outputs
     * the encoder marked (listed in robolectric.properties).
     */
    @Implements(MediaCodec.class)
    public static class KeyFrames extends ShadowMediaCodec {
        @Implementation
        @Override
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            int index = super.native_dequeueOutputBuffer(info, timeoutUs);
            if (index >= 0 && KEY_FRAMES.remove(getBuffer(false, index))) {
                info.flags |= MediaCodec.BUFFER_FLAG_KEY_FRAME;
            }
            return index;
        }
    }

    /**
     * Each NV12 frame becomes one H.264 access unit (an IDR with its SPS and PPS, so any output
     * decodes on its own); the first output and then every frame rate x key frame interval
     * outputs are marked key frames, as the configured format asks.
     */
    private static class AvcEncoder implements ShadowMediaCodec.CodecConfig.Codec {
        private int width, height, keyInterval, outputs;

        @Override
        public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
            width = format.getInteger(MediaFormat.KEY_WIDTH);
            height = format.getInteger(MediaFormat.KEY_HEIGHT);
            keyInterval = Math.max(1, Math.round(format.getNumber(MediaFormat.KEY_FRAME_RATE).floatValue()
                    * format.getNumber(MediaFormat.KEY_I_FRAME_INTERVAL).floatValue()));
            outputs = 0;
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            KEY_FRAMES.remove(out);
            if (in.remaining() == 0) {
                return;
            }
            if (outputs++ % keyInterval == 0) {
                KEY_FRAMES.add(out);
            }
            byte[] frame = new byte[width * height * 3 / 2];
            in.get(frame, 0, Math.min(frame.length, in.remaining()));
            try {
                Process p = ffmpeg("-f", "rawvideo", "-pix_fmt", "nv12", "-s", width + "x" + height,
                        "-i", "pipe:0", "-c:v", "libx264", "-f", "h264", "pipe:1");
                try (OutputStream os = p.getOutputStream()) {
                    os.write(frame);
                }
                out.put(p.getInputStream().readAllBytes());
                p.waitFor();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * 16-bit PCM in, raw AAC frames out. The first input gives no output; at the end of the
     * stream the last frame ffmpeg holds comes out.
     */
    private static class AacEncoder implements ShadowMediaCodec.CodecConfig.Codec {
        private Process ffmpeg;
        private DataInputStream adts;
        private boolean first;
        private int frameBytes;

        @Override
        public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
            try {
                ffmpeg = ffmpeg("-probesize", "32", "-analyzeduration", "0", "-f", "s16le",
                        "-ar", String.valueOf(format.getInteger(MediaFormat.KEY_SAMPLE_RATE)),
                        "-ac", String.valueOf(format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)),
                        "-i", "pipe:0", "-c:a", "aac", "-flush_packets", "1", "-f", "adts", "pipe:1");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            adts = new DataInputStream(ffmpeg.getInputStream());
            first = true;
            frameBytes = 1024 * 2 * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            try {
                if (in.remaining() == 0) {
                    ffmpeg.getOutputStream().close();
                    out.put(frame());
                    adts.readAllBytes();
                    ffmpeg.waitFor();
                    return;
                }
                // A frame's worth at a time; a short last one is padded with silence.
                byte[] pcm = new byte[(in.remaining() + frameBytes - 1) / frameBytes * frameBytes];
                in.get(pcm, 0, in.remaining());
                ffmpeg.getOutputStream().write(pcm);
                ffmpeg.getOutputStream().flush();
                if (!first) {
                    out.put(frame());
                }
                first = false;
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }

        /** The next AAC frame without its ADTS header. */
        private byte[] frame() throws IOException {
            byte[] header = new byte[7];
            adts.readFully(header);
            int length = ((header[3] & 3) << 11) | ((header[4] & 0xFF) << 3) | ((header[5] & 0xFF) >> 5);
            byte[] frame = new byte[length - 7];
            adts.readFully(frame);
            return frame;
        }
    }

    /** A 440 Hz tone, 16-bit mono at 44.1 kHz, delivered at the pace it would be recorded. */
    private static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private long sample;

        @Override
        public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            for (int i = 0; i + 1 < sizeInBytes; i += 2, sample++) {
                short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * sample / 44100.0));
                audioData[offsetInBytes + i] = (byte) s;
                audioData[offsetInBytes + i + 1] = (byte) (s >> 8);
            }
            try {
                Thread.sleep(sizeInBytes * 1000L / 2 / 44100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return sizeInBytes;
        }
    }

    private static Process ffmpeg(String... args) throws IOException {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error"));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
    }

    private static int durationMs(String path) {
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "csv=p=0", path).start();
            String out = new String(p.getInputStream().readAllBytes()).trim();
            return p.waitFor() == 0 && !out.isEmpty() ? (int) (Double.parseDouble(out) * 1000) : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** The file an open descriptor reads, as the kernel names it. */
    private static String path(java.io.FileDescriptor fd) {
        try {
            return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + ReflectionHelpers.getField(fd, "fd"))).toString();
        } catch (IOException e) {
            return fd.toString();
        }
    }
}
