/*
 * Collects sources with addSource and takes the output path and length from prepare; merge then
 * runs mix and encode in turn, so prepare has to come first. mix reads each source in the order
 * added into interleaved 16-bit PCM and resamples it by linear interpolation to the output rate.
 * It applies the source's delay, looping and volume, sums everything into a float buffer and
 * clamps the sum to shorts. encode feeds that PCM frame by frame to the platform AAC encoder and
 * writes each encoded frame behind an ADTS header. A source that throws while being read is logged
 * and skipped, so the other sources still mix.
 */
package tv.dalvorio.dalvorio.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Mixes the audio of several files, each with its own delay, volume and looping, into one
 * stretch of durationMs and writes it as ADTS AAC (44.1 kHz stereo). WAV files are read as they
 * are; any other file is decoded through MediaExtractor and the platform's decoder. A file without
 * audio adds silence.
 */
public class AudioMerger {
    private static final String TAG = "AudioMerger";
    private static final String MIME_TYPE = "audio/mp4a-latm";
    /**
     * Every source is resampled to this rate, and writeAdtsHeader's frequency index is fixed to
     * match it.
     */
    private static final int SAMPLE_RATE = 44100;
    /**
     * Output is always interleaved left and right; mix maps each source's channels onto these two.
     */
    private static final int NUM_CHANNELS = 2;
    private static final int BIT_RATE = 128000;
    /**
     * Samples per channel in one AAC frame. The encoder is fed one frame's worth at a time.
     */
    private static final int FRAME_SAMPLES = 1024;
    /**
     * Each dequeue waits up to 10 ms; a timeout returns a negative index and the loop just tries
     * again on its next pass.
     */
    private static final long TIMEOUT_US = 10000;

    /**
     * One entry per addSource call, held in mSources until merge.
     */
    private static class Source {
        final String path;
        final int delayMs;
        final float volume;
        final boolean repeat;

        Source(String path, int delayMs, float volume, boolean repeat) {
            this.path = path;
            this.delayMs = delayMs;
            this.volume = volume;
            this.repeat = repeat;
        }
    }

    /**
     * Interleaved 16-bit samples with their rate and channel count.
     */
    private static class Pcm {
        /**
         * Little-endian shorts from the WAV data or decoder output; the length is frames times
         * channels.
         */
        short[] samples;
        int sampleRate;
        int channels;
    }

    private final List<Source> mSources = new ArrayList<>();
    private String mOutPath;
    private int mDurationMs;

    /**
     * A negative delay starts the source that far into itself. With repeat the source loops until
     * the end of the mix.
     */
    public void addSource(String path, int delayMs, float volume, boolean repeat) {
        // Duplicates are kept, so a path added twice is mixed twice and its volume effectively
        // adds up.
        mSources.add(new Source(path, delayMs, volume, repeat));
    }

    public void prepare(String outPath, int durationMs) {
        mOutPath = outPath;
        // A duration of 0 gives an empty mix, and the encoder then receives only end of stream.
        mDurationMs = durationMs;
    }

    /**
     * On failure the output file is removed, so a reader of it fails instead of taking a partial
     * file.
     */
    public void merge() {
        try {
            // mix finishes before encode opens mOutPath, and read errors for each source are
            // caught inside mix.
            encode(mix());
        } catch (Exception e) {
            e.printStackTrace();
            new File(mOutPath).delete();
        }
    }

    private short[] mix() {
        // Computed in long: 60000 ms times 44100 is 2646000000, past int range, and gives 2646000
        // frames.
        final int frames = (int) ((long) mDurationMs * SAMPLE_RATE / 1000);
        // Float sums let several sources add up past the short range before the final clamp.
        final float[] mix = new float[frames * NUM_CHANNELS];
        for (Source s : mSources) {
            Pcm pcm = null;
            try {
                pcm = read(s.path);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // read returns null for a missing file, a WAV that is not 16-bit or has no data chunk,
            // and a file with no audio track.
            if (pcm == null || pcm.samples.length < pcm.channels) {
                Log.w(TAG, "no audio in " + s.path);
                continue;
            }
            final int srcFrames = pcm.samples.length / pcm.channels;
            // Length and positions at the output rate: a 22050 Hz source is read at half steps.
            final double step = (double) pcm.sampleRate / SAMPLE_RATE;
            // Source length in output frames: 22050 frames at 22050 Hz gives step 0.5 and a length
            // of 44100, one second at either rate.
            final int length = (int) (srcFrames / step);
            // Delay in output frames. A delay of -500 ms gives -22050, so output frame 0 reads
            // resampled frame 22050.
            final int delay = (int) ((long) s.delayMs * SAMPLE_RATE / 1000);
            // Skipping here keeps j %= length from dividing by zero for a source shorter than one
            // output frame.
            if (length == 0) {
                continue;
            }
            for (int i = 0; i < frames; i++) {
                int j = i - delay;
                if (j < 0) {
                    continue;
                }
                if (s.repeat) {
                    // The loop wraps at the resampled length, so the source restarts right after
                    // its last frame.
                    j %= length;
                } else if (j >= length) {
                    // Every later output frame is also past the end of a non-looping source, so
                    // the scan stops.
                    break;
                }
                // Linear interpolation between neighbouring source frames: pos 10.5 takes frames
                // 10 and 11 half each.
                double pos = j * step;
                int p0 = (int) pos;
                // At the last source frame p1 is clamped to p0, so the final sample is held
                // instead of read past the array.
                int p1 = Math.min(p0 + 1, srcFrames - 1);
                float frac = (float) (pos - p0);
                for (int c = 0; c < NUM_CHANNELS; c++) {
                    // A mono source feeds both channels.
                    int sc = Math.min(c, pcm.channels - 1);
                    // Because sc is capped at channels - 1, a source with more than two channels
                    // contributes only its first two.
                    float a = pcm.samples[p0 * pcm.channels + sc];
                    float b = pcm.samples[p1 * pcm.channels + sc];
                    // Volume scales each source before summing, so 0.5 halves it and values above
                    // 1 amplify it.
                    mix[i * NUM_CHANNELS + c] += s.volume * (a + (b - a) * frac);
                }
            }
        }
        short[] out = new short[mix.length];
        for (int i = 0; i < mix.length; i++) {
            // Clamped after rounding, so a sum of 40000.4 becomes 32767 instead of wrapping to a
            // negative short.
            out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(mix[i])));
        }
        return out;
    }

    private static Pcm read(String path) throws IOException {
        // A missing path or a directory is handled like a file with no audio.
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        RandomAccessFile f = new RandomAccessFile(path, "r");
        byte[] magic = new byte[12];
        boolean isWav;
        try {
            // Both "RIFF" at byte 0 and "WAVE" at byte 8 must match; otherwise the file goes to
            // the platform decoder.
            isWav = f.length() >= 12 && f.read(magic) == 12
                    && new String(magic, 0, 4, "US-ASCII").equals("RIFF")
                    && new String(magic, 8, 4, "US-ASCII").equals("WAVE");
            if (isWav) {
                return readWav(f);
            }
        } finally {
            // The file is closed before decode reopens it by path through MediaExtractor.
            f.close();
        }
        return decode(path);
    }

    /**
     * Walks the RIFF chunks after the 12-byte file header for "fmt " and "data". Only 16-bit PCM
     * is taken.
     */
    private static Pcm readWav(RandomAccessFile f) throws IOException {
        Pcm pcm = new Pcm();
        int bits = 0;
        byte[] chunkHeader = new byte[8];
        // Each chunk starts with a four-letter id and a little-endian 32-bit size; a short read
        // ends the walk, returning null if no data chunk was found.
        while (f.read(chunkHeader) == 8) {
            ByteBuffer h = ByteBuffer.wrap(chunkHeader).order(ByteOrder.LITTLE_ENDIAN);
            String id = new String(chunkHeader, 0, 4, "US-ASCII");
            // Masked to read the size as unsigned, so a size above 2^31 is not negative.
            long size = h.getInt(4) & 0xffffffffL;
            if (id.equals("fmt ")) {
                // The first 16 bytes of fmt hold the format tag, channels, sample rate, byte rate,
                // block align and bits per sample, in that order.
                byte[] fmt = new byte[16];
                f.readFully(fmt);
                ByteBuffer b = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN);
                pcm.channels = b.getShort(2);
                pcm.sampleRate = b.getInt(4);
                bits = b.getShort(14);
                // Skips the rest of a larger fmt chunk plus the pad byte that follows an odd-sized
                // chunk; a fmt size of 18 skips 2 more bytes.
                f.seek(f.getFilePointer() + size - 16 + (size & 1));
            } else if (id.equals("data")) {
                // If fmt has not come before data, bits is still 0 and the file is rejected.
                if (bits != 16 || pcm.channels < 1) {
                    return null;
                }
                // The size field may be missing or too large in a file cut short.
                int n = (int) Math.min(size, f.length() - f.getFilePointer()) & ~1;
                // Masking with ~1 keeps whole samples only: 1001 available bytes become 1000.
                byte[] data = new byte[n];
                f.readFully(data);
                pcm.samples = toShorts(data, n);
                return pcm;
            } else {
                // Any other chunk is skipped together with its pad byte.
                f.seek(f.getFilePointer() + size + (size & 1));
            }
        }
        return null;
    }

    private static Pcm decode(String path) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            MediaFormat format = null;
            // The first audio track is taken and any others are ignored.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    format = f;
                    break;
                }
            }
            if (format == null) {
                return null;
            }
            Pcm pcm = new Pcm();
            // These container values are used unless the decoder later reports its own output
            // format.
            pcm.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            pcm.channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // A MIME type with no decoder throws here; mix catches that and skips the source.
            MediaCodec decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                decoder.configure(format, null, null, 0);
                decoder.start();
                ByteBuffer[] inputBuffers = decoder.getInputBuffers();
                ByteBuffer[] outputBuffers = decoder.getOutputBuffers();
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                boolean inputEOS = false;
                boolean outputEOS = false;
                // Each pass offers at most one input sample and takes at most one output buffer,
                // until the decoder flags end of stream on its output.
                while (!outputEOS) {
                    if (!inputEOS) {
                        int index = decoder.dequeueInputBuffer(TIMEOUT_US);
                        if (index >= 0) {
                            int size = extractor.readSampleData(inputBuffers[index], 0);
                            // A negative size means the extractor has no more samples; an empty
                            // buffer carrying the end-of-stream flag makes the decoder flush.
                            if (size < 0) {
                                decoder.queueInputBuffer(index, 0, 0, 0,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                inputEOS = true;
                            } else {
                                decoder.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                                extractor.advance();
                            }
                        }
                    }
                    int index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                    if (index >= 0) {
                        ByteBuffer b = outputBuffers[index];
                        // Only info.size bytes from info.offset are copied, so just the valid part
                        // of the shared buffer is kept before it goes back.
                        byte[] chunk = new byte[info.size];
                        b.position(info.offset);
                        b.get(chunk);
                        bytes.write(chunk);
                        // Returning the buffer lets the decoder reuse it; false means nothing is
                        // rendered to a surface.
                        decoder.releaseOutputBuffer(index, false);
                        outputEOS = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        // The old array is stale after this signal, so later indices look up the
                        // new one.
                        outputBuffers = decoder.getOutputBuffers();
                    } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The decoder's own rate and channel count win over the container's.
                        MediaFormat f = decoder.getOutputFormat();
                        pcm.sampleRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                        pcm.channels = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    }
                }
                decoder.stop();
            } finally {
                decoder.release();
            }
            // Decoder output is taken as little-endian 16-bit PCM, and an odd trailing byte is
            // dropped.
            pcm.samples = toShorts(bytes.toByteArray(), bytes.size() & ~1);
            return pcm;
        } finally {
            extractor.release();
        }
    }

    private static short[] toShorts(byte[] data, int length) {
        // Wrapping with the given length limits the view to the even prefix that the callers pass.
        ShortBuffer sb = ByteBuffer.wrap(data, 0, length).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        short[] samples = new short[sb.remaining()];
        sb.get(samples);
        return samples;
    }

    /**
     * Feeds the encoder one AAC frame of PCM per input buffer and writes each encoded frame behind
     * a 7-byte ADTS header. The codec-config buffer is not audio and is skipped.
     */
    private void encode(short[] pcm) throws IOException {
        // Two bytes per sample, little-endian, so one second of stereo is 176400 bytes.
        ByteBuffer pcmBytes = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        pcmBytes.asShortBuffer().put(pcm);
        final byte[] data = pcmBytes.array();
        // 4096 bytes: 1024 samples times 2 channels times 2 bytes.
        final int frameBytes = FRAME_SAMPLES * NUM_CHANNELS * 2;

        MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, NUM_CHANNELS);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        // Caps each input at one frame so a full frame fits in a single buffer.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, frameBytes);
        MediaCodec encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(mOutPath);
        } catch (IOException e) {
            // Released here because the finally below has not been entered yet when the output
            // cannot be opened.
            encoder.release();
            throw e;
        }
        try {
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            ByteBuffer[] inputBuffers = encoder.getInputBuffers();
            ByteBuffer[] outputBuffers = encoder.getOutputBuffers();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int offset = 0;
            boolean inputEOS = false;
            boolean outputEOS = false;
            while (!outputEOS) {
                if (!inputEOS) {
                    int index = encoder.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        ByteBuffer b = inputBuffers[index];
                        b.clear();
                        // One frame, or less when the buffer is smaller or only a tail remains;
                        // size 0 once all data has been queued sends end of stream.
                        int size = Math.min(Math.min(frameBytes, b.capacity()), data.length - offset);
                        // The timestamp comes from frames consumed: offset 8192 bytes is 2048
                        // frames, or 46439 µs.
                        long ptsUs = (long) (offset / (NUM_CHANNELS * 2)) * 1000000L / SAMPLE_RATE;
                        if (size <= 0) {
                            encoder.queueInputBuffer(index, 0, 0, ptsUs,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputEOS = true;
                        } else {
                            b.put(data, offset, size);
                            encoder.queueInputBuffer(index, 0, size, ptsUs, 0);
                            offset += size;
                        }
                    }
                }
                int index = encoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index >= 0) {
                    // Only buffers holding encoded audio are written; the codec-config buffer gets
                    // no ADTS frame.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        byte[] frame = new byte[info.size + 7];
                        // The length passed includes the 7 header bytes.
                        writeAdtsHeader(frame, frame.length);
                        ByteBuffer b = outputBuffers[index];
                        b.position(info.offset);
                        b.get(frame, 7, info.size);
                        fos.write(frame);
                    }
                    encoder.releaseOutputBuffer(index, false);
                    // End of stream can come on a buffer that also carries data, so the flag is
                    // checked after writing it.
                    outputEOS = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = encoder.getOutputBuffers();
                }
            }
            encoder.stop();
        } finally {
            encoder.release();
            // Closed even when encoding throws; merge then deletes the partial file.
            fos.close();
        }
    }

    /**
     * MPEG-4 AAC LC, 44.1 kHz (index 4), 2 channels, no CRC; length counts the header too.
     */
    private static void writeAdtsHeader(byte[] frame, int length) {
        // AACObjectLC is 2, so profile - 1 gives the ADTS profile value 1.
        final int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC;
        final int freqIndex = 4;
        frame[0] = (byte) 0xFF;
        // The 12-bit sync word is followed by the MPEG-4 and no-CRC bits.
        frame[1] = (byte) 0xF1;
        // Profile takes the top two bits and the frequency index the next four; NUM_CHANNELS >> 2
        // is 0 for stereo.
        frame[2] = (byte) (((profile - 1) << 6) + (freqIndex << 2) + (NUM_CHANNELS >> 2));
        // The 13-bit frame length is split over bytes 3 to 5: a 371-byte frame puts 0 here, 371 >>
        // 3 = 46 in byte 4 and 371 & 7 = 3 shifted into byte 5.
        frame[3] = (byte) (((NUM_CHANNELS & 3) << 6) + (length >> 11));
        frame[4] = (byte) ((length & 0x7FF) >> 3);
        // 0x1F here and 0xFC next set buffer fullness to all ones, the variable-bit-rate value,
        // and mark one raw data block.
        frame[5] = (byte) (((length & 7) << 5) + 0x1F);
        frame[6] = (byte) 0xFC;
    }
}
