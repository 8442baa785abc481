/*
 * Encodes raw video frames to H.264 with an Android MediaCodec and passes each encoded buffer to a
 * listener as a FrameWrapper that carries the bytes and a sync-frame flag. The constructor looks
 * up an encoder through a static per-MIME cache that skips banned names, picks a color format, and
 * configures the codec without starting it. encodeNative queues one frame and then drains whatever
 * output is ready. A negative size queues end of stream instead, and that call drains until the
 * EOS buffer appears and releases the codec. If an IllegalStateException occurs, the codec is
 * rebuilt and the frame is dropped. dequeueOutput keeps mUnSyncedCount current for
 * hasReachSafetyMargin.
 */
package tv.dalvorio.dalvorio.codec;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;
import android.util.LruCache;

import java.io.IOException;
import java.nio.ByteBuffer;

import tv.dalvorio.dalvorio.utils.DalvorioUtils;
import tv.dalvorio.dalvorio.utils.ResultListener;

public class HWEncoder {
    public static final String MIME_TYPE = "video/avc";
    private static final String H264_MIME = "video/avc";
    /**
     * Static, so every instance shares it, and it holds up to 10 MIME-to-codec entries; this saves
     * rescanning MediaCodecList on each construction.
     */
    private static final LruCache<String, MediaCodecInfo> sCodecInfoCache =
            new LruCache<String, MediaCodecInfo>(10);
    /**
     * 50,000 µs, so each dequeue waits at most 50 ms.
     */
    private static final long DEFAULT_TIMEOUT_US = 50000;
    private int mFrameWidth;
    private int mFrameHeight;

    // configured by constructor.
    private float mFrameRate;

    // configured by developer.
    private int mSyncFrameRate = 30;
    /**
     * Seconds between key frames, written to KEY_I_FRAME_INTERVAL; with mSyncFrameRate 30 the
     * expected sync period is 30 frames.
     */
    private int mSyncFrameInterval = 1;
    /**
     * Frames of headroom before the expected next sync frame that hasReachSafetyMargin reports.
     */
    private int mSafetyMargin = 5;
    /**
     * Delivered non-sync buffers since the last sync buffer; a sync buffer resets it to 0.
     */
    private int mUnSyncedCount = 0;

    // configured by *runtime*, not Intended for public use.
    private MediaCodec mEncoder;
    /**
     * One BufferInfo is reused by every dequeueOutputBuffer call, so its fields describe only the
     * latest result.
     */
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    /**
     * Counts queued input buffers and drives presentation timestamps; it is not reset when the
     * codec is rebuilt, so timestamps keep increasing.
     */
    private int mFrameIndex = 0;
    /**
     * Stays -1 until createEncoder runs; getMediaFormat writes it into the format, so
     * createEncoder must come first.
     */
    private int mColorFormat = -1;

    /**
     * Legacy buffer arrays indexed by dequeue results; they must be refetched after every start of
     * a new codec.
     */
    private ByteBuffer[] mInputBuffers;
    private ByteBuffer[] mOutputBuffers;

    private ResultListener<FrameWrapper> mFrameListener;

    // start encoder or not.
    boolean started = false;
    // stop encoder or not.
    private boolean stopped = false;


    /**
     * createEncoder must run before configure because getMediaFormat reads mColorFormat; the codec
     * is started later, either by start() or lazily by the first encodeNative.
     */
    protected HWEncoder(int frameWidth, int frameHeight, float frameRate) {
        mFrameWidth = frameWidth;
        mFrameHeight = frameHeight;
        mFrameRate = frameRate;
        createEncoder();
        mEncoder.configure(getMediaFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    public int getColorFormat() {
        return mColorFormat;
    }

    public void setOnFrameListener(ResultListener<FrameWrapper> l) {
        mFrameListener = l;
    }

    /**
     * With no codec info, it uses semi-planar YUV 4:2:0 and the platform default encoder; if
     * creating by name fails, it retries with the default encoder and wraps a second failure in
     * RuntimeException.
     */
    private void createEncoder() {
        MediaCodecInfo codecInfo = getDefaultCodecInfo();
        // Choose a color format that the encoder supports.
        mColorFormat = codecInfo != null ? selectColorFormat(codecInfo, MIME_TYPE)
                : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;

        try {
            // Create the actual encoder now, falling back to the default encoder for the type.
            mEncoder = codecInfo != null ? MediaCodec.createByCodecName(codecInfo.getName())
                    : MediaCodec.createEncoderByType(MIME_TYPE);
        } catch(IOException ioe) {
            ioe.printStackTrace();
            try {
                mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
            } catch(IOException ioe2) {
                ioe2.printStackTrace();
                throw new RuntimeException(ioe2);
            }
        }
    }

    private MediaFormat getMediaFormat() {
        // The bit rate is fixed at 3,000,000 bit/s, and KEY_FRAME_RATE takes mSyncFrameRate (30 by
        // default), not the constructor's mFrameRate.
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, mFrameWidth, mFrameHeight);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 3000000);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mSyncFrameRate);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, mSyncFrameInterval);
        return mediaFormat;
    }

    // Returns the first codec capable of encoding the specified MIME type, or null if no
    // match was found.
    private static MediaCodecInfo getCachedCodecInfo(String mimeType) {
        // A cache hit returns at once; on a miss, codecs are scanned in list order, skipping
        // decoders and banned names, and the first match is cached. A null result is never cached,
        // so a failed lookup rescans each time.
        MediaCodecInfo mci = sCodecInfoCache.get(mimeType);
        if (mci == null) {
            int numCodecs = MediaCodecList.getCodecCount();
            for (int i = 0; i < numCodecs; i++) {
                MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

                if (!codecInfo.isEncoder()) {
                    continue;
                }

                String[] types = codecInfo.getSupportedTypes();
                for (int j = 0; j < types.length; j++) {
                    if (types[j].equalsIgnoreCase(mimeType)) {
                        if (!DalvorioUtils.isEncoderBanned(codecInfo.getName())) {
                            mci = codecInfo;
                            sCodecInfoCache.put(mimeType, mci);
                            return mci;
                        }
                    }
                }
            }
        } else {
            return mci;
        }

        if (mci != null) {
            sCodecInfoCache.put(mimeType, mci);
        }
        return mci;
    }

    /**
     * Returns the first codec capable of encoding the specified MIME type, or null if no
     * match was found.
     */
    private static MediaCodecInfo getDefaultCodecInfo() {
        return getCachedCodecInfo(MIME_TYPE);
    }

    /**
     * Diagnostic only: logs, at error level, every color format of every encoder that supports
     * mimeType, banned ones included.
     */
    public static void printAllFormats(String mimeType) {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            if (!codecInfo.isEncoder()) {
                continue;
            }

            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType)) {
                    MediaCodecInfo.CodecCapabilities capabilities =
                            codecInfo.getCapabilitiesForType(mimeType);
                    for (int cf : capabilities.colorFormats) {
                        Log.e("colorFormat", "codec = " + codecInfo.getName()
                                + " format = " + cf);
                    }
                }
            }
        }
    }

    /**
     * Persists the chosen format in the private "codecInfo" preferences under a key like
     * "colorFormat:<codec name>:video/avc"; -1 means not yet stored, so it is computed and saved
     * with apply(). With no codec, it returns semi-planar without touching preferences.
     */
    public static int getColorFormatPersistent(Context context) {
        MediaCodecInfo mci = getDefaultCodecInfo();
        int colorFormat;

        if (mci == null) {
            return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        }
        String name = "colorFormat:".concat(mci.getName()).concat(":").concat(MIME_TYPE);
        SharedPreferences sp = context.getSharedPreferences("codecInfo", Context.MODE_PRIVATE);
        colorFormat = sp.getInt(name, -1);

        if (colorFormat == -1) {
            colorFormat = selectColorFormat(mci, MIME_TYPE);
            sp.edit().putInt(name, colorFormat).apply();
        }
        return colorFormat;
    }

    /**
     * Returns the first color format that is supported by both the codec and the device,
     * or YUV420 semi-planar if there is none.
     */
    private static int selectColorFormat(MediaCodecInfo codecInfo, String mimeType) {
        try {
            // Formats are tried in the order the codec reports them; getCapabilitiesForType throws
            // IllegalArgumentException for an unsupported MIME, which falls through to the
            // semi-planar default.
            int[] colorFormats = codecInfo.getCapabilitiesForType(mimeType).colorFormats;
            for (int cf : colorFormats) {
                if (DalvorioUtils.isColorFormatSupported(cf)) {
                    return cf;
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    }

    /**
     * Runs only once per codec; if MediaCodec.start throws, started stays false and the next
     * encodeNative retries. The buffer arrays can only be fetched after start.
     */
    public void start() {
        if (!started) {
            try {
                mEncoder.start();
                mInputBuffers = mEncoder.getInputBuffers();
                mOutputBuffers = mEncoder.getOutputBuffers();
                started = true;
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            }
        }
    }

    public synchronized void encodeNative(byte[] frame, int offset, int size)
            throws IOException {
        if (stopped) {
            return;
        }
        boolean inputEOS;
        boolean outputEOS = false;
        // A negative size is the end-of-stream signal; stopped latches it, so this call queues the
        // EOS buffer and every later call returns at the top.
        inputEOS = size < 0;
        stopped |= inputEOS;
        boolean[] outputTimeOut = new boolean[1];

        // stopped can be true here only on the EOS call itself, so this branch runs for every
        // accepted call.
        if (!stopped || inputEOS) {
            if (!started) {
                start();
            }
            boolean avail;
            int inputBufIndex;
            do {
                avail = true;
                try {
                    inputBufIndex = mEncoder.dequeueInputBuffer(DEFAULT_TIMEOUT_US);
                } catch (final IllegalStateException ise) {
                    // Recreate the encoder and drop this frame.
                    mEncoder.stop();
                    mEncoder.release();
                    createEncoder();
                    mEncoder.configure(getMediaFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    mEncoder.start();
                    // The rebuilt codec has new buffer arrays, and old indices would not match
                    // them.
                    mInputBuffers = mEncoder.getInputBuffers();
                    mOutputBuffers = mEncoder.getOutputBuffers();
                    ise.printStackTrace();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return;
                }
                // -1 is INFO_TRY_AGAIN_LATER; the loop sleeps 50 ms and retries, blocking until an
                // input buffer frees up.
                if (inputBufIndex == -1) {
                    avail = false;
                }
                if (!avail) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } while (!avail);

            if (inputBufIndex >= 0) {
                // put copies the whole array from position 0, so offset and size passed to
                // queueInputBuffer select the same region inside the codec buffer.
                mInputBuffers[inputBufIndex].clear();
                if (!inputEOS) {
                    mInputBuffers[inputBufIndex].put(frame);
                }
                mInputBuffers[inputBufIndex].rewind();
                // Microseconds from the frame count: frame 3 at 25 fps gives 3 × 1,000,000 / 25 =
                // 120,000.
                long presentationTimeMs = (long) ((mFrameIndex * 1000000L) / mFrameRate);
                // On the EOS call an empty buffer is queued with BUFFER_FLAG_END_OF_STREAM, since
                // stopped equals inputEOS at this point.
                mEncoder.queueInputBuffer(inputBufIndex, inputEOS ? 0 : offset, inputEOS ? 0 : size,
                        presentationTimeMs,
                        stopped ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                mFrameIndex++;
            }
        }

        if (!stopped) {
            // Repeats until a dequeue returns "try again later", so output that is ready now is
            // handed on without waiting for output that only more input would produce. Only the
            // first dequeue waits.
            long timeoutUs = DEFAULT_TIMEOUT_US;
            do {
                outputTimeOut[0] = false;
                try {
                    // dropTimeOut is false, so try-again only sets outputTimeOut[0], which ends
                    // the loop.
                    dequeueOutput(false, outputTimeOut, timeoutUs);
                    timeoutUs = 0;
                } catch (final IllegalStateException ise) {
                    ise.printStackTrace();
                    outputTimeOut[0] = true;
                    // stop and release failures are only logged, so a replacement codec is still
                    // built.
                    MediaCodec encoder = mEncoder;
                    if (encoder != null) {
                        try {
                            encoder.stop();
                            encoder.release();
                        } catch (final Exception e) {
                            e.printStackTrace();
                        }
                    }
                    createEncoder();
                    mEncoder.configure(getMediaFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                    mEncoder.start();
                    mInputBuffers = mEncoder.getInputBuffers();
                    mOutputBuffers = mEncoder.getOutputBuffers();
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    return;
                }
            } while (!outputTimeOut[0]);
        } else {
            // Final drain: polls until the end-of-stream buffer queued above comes out of the
            // encoder.
            while (!outputEOS) {
                outputEOS |= dequeueOutput(false, outputTimeOut, DEFAULT_TIMEOUT_US);
            }
            // Reached only after the EOS buffer has come out, so the codec holds no pending output
            // when stopped.
            mEncoder.stop();
            mEncoder.release();
        }
    }

    /**
     * Because dropTimeOut is true, a 50 ms try-again ends the drain like EOS does; any exception
     * is logged and also ends it.
     */
    public void drainOutput() throws IOException {
        boolean[] timeOut = new boolean[1];
        boolean outputEOS;
        do {
            try {
                outputEOS = dequeueOutput(true, timeOut, DEFAULT_TIMEOUT_US);
            } catch(Exception e) {
                e.printStackTrace();
                return;
            }
        } while (!outputEOS);
    }

    public boolean hasReachSafetyMargin() {
        // With the defaults, 30 × 1 = 30, so this turns true once 25 non-sync buffers have been
        // delivered since the last sync frame.
        return mUnSyncedCount + mSafetyMargin >= mSyncFrameRate * mSyncFrameInterval;
    }

    public boolean isPrepared() {
        // True from construction until release() clears mEncoder.
        return mEncoder != null;
    }

    /**
     * Returns true only for the EOS buffer or, when dropTimeOut is set, for try-again.
     * INFO_OUTPUT_FORMAT_CHANGED and other codes fall through, returning false.
     */
    private boolean dequeueOutput(boolean dropTimeOut, boolean[] timeout, long timeoutUs)
            throws IOException {
        boolean outputEOS = false;
        int result = mEncoder.dequeueOutputBuffer(mBufferInfo, timeoutUs);
        // The counter changes only on delivered buffers, because the flags are read only when
        // the result is a buffer index.
        boolean isSync = result >= 0
                && (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) != 0;
        if (isSync) {
            mUnSyncedCount = 0;
        } else if (result >= 0) {
            mUnSyncedCount++;
        }
        if (result >= 0) {
            // Copies size bytes from position 0 into a fresh array before the buffer goes back to
            // the codec, so listeners keep data that the codec may overwrite.
            byte[] buffer = new byte[mBufferInfo.size];
            mOutputBuffers[result].rewind();
            mOutputBuffers[result].get(buffer, 0, mBufferInfo.size);
            // The EOS buffer is released but never sent to the listener.
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                // end of encoding.
                outputEOS = true;
            } else if (mFrameListener != null) {
                mFrameListener.onResult(new FrameWrapper(buffer, isSync));
            }
            mEncoder.releaseOutputBuffer(result, false);
        } else if (result == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            // The legacy API invalidates the old array on this result.
            mOutputBuffers = mEncoder.getOutputBuffers();
        } else if (result == MediaCodec.INFO_TRY_AGAIN_LATER) {
            timeout[0] = true;
            if (dropTimeOut) {
                outputEOS = true;
            }
        }
        return outputEOS;
    }

    /**
     * Failures in stop and release are only logged; after the first call, mEncoder is null and
     * later calls do nothing.
     */
    public void release() {
        if (mEncoder != null) {
            try {
                mEncoder.stop();
            } catch(Exception e) {
                e.printStackTrace();
            }
            try {
                mEncoder.release();
            } catch(Exception e) {
                e.printStackTrace();
            }
            mEncoder = null;
        }
    }

    /**
     * Pairs the copied encoded bytes with whether the codec flagged the buffer as a sync frame.
     */
    public static class FrameWrapper {
        public final byte[] data;
        public final boolean isSync;

        public FrameWrapper(byte[] data, boolean isSync) {
            this.data = data;
            this.isSync = isSync;
        }
    }
}
