/*
 * Decodes the video track of a file with a hardware MediaCodec that renders straight to the
 * Surface given to configure, one step per pollNextFrame call. configure also reads every sample
 * once to get duration, frame count, average frame time and sync-frame times, which seekToTimeUs
 * uses. isEOS marks the input end and osEOS the output end; pollNextFrame returns false once both
 * are set, and reset or rewindAndReset clears them. A seek jumps to a sync frame and decodes
 * without rendering up to the target, while lockRender, forward and lastDequeueTimeUs stop frames
 * from being shown out of the seek direction. Results go out through the base class notify
 * methods.
 */
package tv.dalvorio.dalvorio.codec;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import dalvorio.tv.libffmpeg.SWDecoder;

import tv.dalvorio.dalvorio.utils.DalvorioUtils;
import tv.dalvorio.dalvorio.utils.ListUtils;

public class HWVideoDecoder extends BaseVideoDecoder {
    private MediaFormat format;
    private MediaExtractor extractor;
    private MediaCodec decoder;
    ByteBuffer[] inputBuffers;
    ByteBuffer[] outputBuffers;
    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    /**
     * Input side: no more samples to feed. osEOS is the output side; both are written under
     * synchronized(this) in several places.
     */
    boolean isEOS = false;
    boolean osEOS = false;
    private boolean hadValidOutput;
    private long mLastRenderedTimeUs;
    private long mDurationUs = -1;
    /**
     * Timestamps of sync samples in the order configure read them.
     */
    private long[] mSyncFrameTimeUs;
    private int mTotalFrameCount;
    /**
     * Last sample time divided by sample count, in whole microseconds.
     */
    private long mAverageFrameTime;
    private int mDecodedFrameCount;
    /**
     * -1 until getRotation computes it, then quarter turns in 0..3.
     */
    private int rotation = -1;
    private Surface mSurface;
    private String mFilePath;
    private boolean mRepeat = true;
    private boolean mInterruptSeek = false;
    private boolean mStarted;
    /**
     * Set by seekToTimeUs and cleared by pollNextFrame; while set, dequeueFrame renders only
     * frames beyond lastDequeueTimeUs in the seek direction.
     */
    private boolean lockRender = false;
    private boolean forward = true;
    private long lastDequeueTimeUs = 0;

    private long getPreviousSyncTimeUs(long currentTimeUs) {
        int id = ListUtils.binarySearch(mSyncFrameTimeUs, currentTimeUs);
        // A negative result from ListUtils.binarySearch maps to time 0, the start of the file.
        return id < 0 ? 0 : mSyncFrameTimeUs[id];
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void configure(Surface surface, String filePath) {
        // Selects the first video track and builds a decoder for it; setDataSource and
        // codec-creation failures become IllegalStateException. If no track is video, decoder
        // stays null.
        hadValidOutput = false;
        mFilePath = filePath;
        extractor = new MediaExtractor();
        try {
            extractor.setDataSource(mFilePath);
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                extractor.selectTrack(i);
                try {
                    MediaCodecInfo mci = selectCodec(mime);
                    if (mci == null) {
                        throw new IOException("No decoder for " + mime);
                    }
                    decoder = MediaCodec.createByCodecName(mci.getName());
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new IllegalStateException(e);
                }
                this.format = format;
                // The surface is the decoder's output, so releaseOutputBuffer(index, true) draws
                // on it.
                decoder.configure(format, surface, null, 0);
                break;
            }
        }

        // set up duration, total frame count, sync frame time, average frame time.
        int frameCount = 0;
        long pts = 0;
        List<Long> syncList = new ArrayList<>();
        ByteBuffer b = ByteBuffer.allocate(1000000); // 1MB.
        // Reads every sample of the selected track; a read returning 0 or less ends the scan.
        while (extractor.readSampleData(b, 0) > 0) {
            pts = extractor.getSampleTime();
            if ((extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0) {
                syncList.add(pts);
            }
            extractor.advance();
            frameCount++;
        }
        // Duration is the last sample's timestamp: 300 samples ending at 9,966,600 µs give an
        // average frame time of 33,222 µs.
        mDurationUs = pts;
        mTotalFrameCount = frameCount;
        mAverageFrameTime = frameCount > 0 ? pts / frameCount : 0;
        mSyncFrameTimeUs = new long[syncList.size()];
        for (int i = 0; i < syncList.size(); i++) {
            mSyncFrameTimeUs[i] = syncList.get(i);
        }

        // The scan left the extractor at the end, so decoding must start again from the first sync
        // sample.
        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

        if (decoder == null) {
        }
    }

    @Override
    public void consumeSurface(Surface surface) {
        // Only postFrame draws on this surface; decoded frames go to the one passed to configure.
        mSurface = surface;
    }

    /**
     * Returns the first listed non-encoder that supports the MIME type and is not banned, or null.
     */
    private static MediaCodecInfo selectCodec(String mimeType) {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            if (codecInfo.isEncoder()) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; j++) {
                if (types[j].equalsIgnoreCase(mimeType) && !DalvorioUtils.isDecoderBanned(codecInfo.getName())) {
                    return codecInfo;
                }
            }
        }
        return null;
    }

    @Override
    public void start() throws IllegalStateException {
        // Runs only once; the buffer arrays are fetched after start, and the decoded count
        // restarts at 0.
        if (!mStarted) {
            decoder.start();
            inputBuffers = decoder.getInputBuffers();
            outputBuffers = decoder.getOutputBuffers();
            mDecodedFrameCount = 0;
            mStarted = true;
        }
    }

    @Override
    public boolean pollNextFrame(int skipFrame, boolean render) {
        lockRender = false;
        forward = true;
        try {
            if (isEOS == true && osEOS == true) {
                return false;
            }
            for (int i = 0; i <= skipFrame; i++) {
                if (isEOS && osEOS) {
                    break;
                }
                feedSample();
                // Once output has reached EOS, no further output is dequeued.
                if (!osEOS) {
                    dequeueFrame(render && i == skipFrame);
                }
            }
        } catch (final IllegalStateException e) {
            e.printStackTrace();
            notifyOnOutputIllegalStateException(e);
            return !isEOS || !osEOS;
        }
        return !isEOS || !osEOS;
    }

    private void dequeueFrame(boolean render) {
        if (render) {
            // Stores the extractor's next sample time, not the timestamp of the buffer released
            // below.
            mLastRenderedTimeUs = extractor.getSampleTime();
        }
        // Waits up to 10 ms.
        int outIndex = decoder.dequeueOutputBuffer(info, 10000);
        switch (outIndex) {
            case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                outputBuffers = decoder.getOutputBuffers();
                notifyOnBuffersChanged();
                break;
            case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
                notifyOnFormatChanged();
                break;
            }
            case MediaCodec.INFO_TRY_AGAIN_LATER:
                // hadValidOutput tells listeners whether any frame has come out yet.
                notifyOnOutputTimeOut(hadValidOutput);
                break;
            // Any other value is an output buffer index.
            default:
                mDecodedFrameCount++;
                notifyOnDecodeSucceeded();
                hadValidOutput = true;
                if (lockRender) {
                    if (forward) {
                        // Forward example: with lastDequeueTimeUs 2,000,000, a frame at 1,966,000
                        // is released without rendering.
                        render = render && info.presentationTimeUs > lastDequeueTimeUs;
                    } else {
                        render = render && info.presentationTimeUs < lastDequeueTimeUs;
                    }
                }
                decoder.releaseOutputBuffer(outIndex, render);
                lastDequeueTimeUs = forward ? Math.max(lastDequeueTimeUs, info.presentationTimeUs) :
                        Math.min(lastDequeueTimeUs, info.presentationTimeUs);
                break;
        }

        // This is checked after every result; for info codes, info still holds the last delivered
        // buffer's flags.
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            Log.e("reset", "hwdecoder OSEOS **************************************************************************");
            synchronized (this) {
                osEOS = true;
            }
        }
    }

    /**
     * Returns the queued sample's time, 0 after a repeat wrap, or -1 when no input buffer frees
     * within 10 ms. With repeat, the end of track rewinds the extractor, queues an empty buffer
     * without the EOS flag and sets both flags, so polling stops until a reset. Without repeat,
     * the EOS flag is queued and osEOS waits for it to come out.
     */
    private long feedSample() {
        int inIndex = decoder.dequeueInputBuffer(10000);
        if (inIndex >= 0) {
            ByteBuffer buffer = inputBuffers[inIndex];
            int sampleSize = 0;
            do {
                sampleSize = extractor.readSampleData(buffer, 0);
                if (mRepeat && sampleSize < 0) {
                    synchronized (this) {
                        extractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        isEOS = true;
                        osEOS = true;
                        decoder.queueInputBuffer(inIndex, 0, 0, 0L, 0);
                        return 0;
                    }
                }
            } while (mRepeat && sampleSize < 0);

            // Read before advance, so this is the time of the sample just read.
            long presentationTimeUs = extractor.getSampleTime();
            if (sampleSize < 0) {
                decoder.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                synchronized (this) {
                    isEOS = true;
                }
            } else {
                buffer.rewind();
                decoder.queueInputBuffer(inIndex, 0, sampleSize, presentationTimeUs, 0);
                extractor.advance();
            }
            return presentationTimeUs;
        }
        return -1;
    }

    @Override
    public long getDurationUs() {
        return mDurationUs;
    }

    @Override
    public int getWidth() {
        return format.getInteger(MediaFormat.KEY_WIDTH);
    }

    @Override
    public int getHeight() {
        return format.getInteger(MediaFormat.KEY_HEIGHT);
    }

    @Override
    public boolean postFrame(Bitmap frame) {
        boolean ok = true;
        Surface surface = mSurface;
        boolean svValid = surface != null && surface.isValid();

        if (svValid) {
            Canvas c = surface.lockCanvas(null);
            c.drawBitmap(frame, 0, 0, null);
            surface.unlockCanvasAndPost(c);
        } else {
            ok = false;
        }
        return ok;
    }

    @Override
    public void release() {
        // Sets both flags so pollNextFrame returns false; stop, release and extractor failures are
        // only logged.
        synchronized (this) {
            osEOS = true;
            isEOS = true;
            if (decoder != null) {
                try {
                    decoder.stop();
                }catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    decoder.release();
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                extractor.release();
            }catch (Exception e) {
                e.printStackTrace();
            }
            format = null;
            extractor = null;
        }
    }

    @Override
    public void setMotionEstEnabled(boolean mee) {
    }

    @Override
    public void setRepeat(boolean repeat) {
        mRepeat = repeat;
    }

    @Override
    public int getDecodedFrameCount() {
        return mDecodedFrameCount;
    }

    @Override
    public long getCurrentTimeUS() {
        // The extractor's next sample to feed, not the last decoded frame.
        return extractor.getSampleTime();
    }

    @Override
    public long getDecodeVideoTimeUS() {
        return extractor.getSampleTime();
    }

    @Override
    public boolean seekToTimeUs(long timeUs, boolean forward) {
        mInterruptSeek = false;
        final long currentTimeUs = extractor.getSampleTime();
        lockRender = true;
        this.forward = forward;
        if (timeUs < currentTimeUs && currentTimeUs - timeUs <= mAverageFrameTime) {
            // already within one frame before the current position
            return true;
        }

        long targetSyncTimeUs = getPreviousSyncTimeUs(timeUs);
        long currentSyncTimeUs = getPreviousSyncTimeUs(currentTimeUs);
        if (targetSyncTimeUs != currentSyncTimeUs || currentTimeUs > timeUs) {
            // SEEK_TO_PREVIOUS_SYNC at targetSyncTimeUs + 1 picks the sync sample at or before it,
            // including one exactly at targetSyncTimeUs.
            extractor.seekTo(targetSyncTimeUs + 1, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            dequeueFrame(false);
        }

        final long seekEnd = timeUs - mAverageFrameTime;
        // A -1 from feedSample (no free input buffer) is at most seekEnd, so the loop keeps going.
        for (; feedSample() <= seekEnd; ) {
            if (mInterruptSeek) {
                mInterruptSeek = false;

                // The seek still counts as done if the target is at or after the last rendered
                // time.
                if (timeUs >= mLastRenderedTimeUs) {
                    // forward seek can still be treated as done
                    dequeueFrame(true);
                    return true;
                }
                dequeueFrame(false);
                return false;
            } else {
                dequeueFrame(false);
            }
        }

        dequeueFrame(true);
        return true;
    }

    @Override
    public void interruptSeek() {
        // Read only by the feed loop in seekToTimeUs, which clears it.
        mInterruptSeek = true;
    }

    @Override
    public void reset() {
        // Clears only the EOS flags; the extractor stays where it is, which after a repeat wrap is
        // the start.
        synchronized (this) {
            isEOS = false;
            osEOS = false;
        }
    }

    @Override
    public void rewindAndReset() {
        synchronized (this) {
            isEOS = false;
            osEOS = false;
            lockRender = false;
            forward = true;
            mDecodedFrameCount = 0;
            mLastRenderedTimeUs = -1;
            lastDequeueTimeUs = -1;
            hadValidOutput = false;
            // Seeking to the sync sample at or before 1 µs returns to the start, and one silent
            // poll primes the decoder.
            extractor.seekTo(1, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            pollNextFrame(0, false);
        }
    }

    @Override
    public boolean pollFrameAtTimeUs(long timeUs) {
        // Does no work and always reports success.
        return true;
    }

    @Override
    public int getRotation() {
        // Reads the rotation once from SWDecoder and normalizes it to quarter turns: −90° → −1 → 3
        // after adding 4 and taking the remainder.
        if (rotation < 0) {
            SWDecoder d = new SWDecoder();
            d.setData(mFilePath);
            d.prepare(false, false);
            rotation = (int) Math.round(d.getRotation() / 90.0);
            d.release();
            rotation += 4;
            rotation %= 4;
        }
        return rotation;
    }

    @Override
    public int getTotalFrameCount() {
        return mTotalFrameCount;
    }
}
