/*
 * Runs a software video decoder on its own thread. Callers post requests to poll a frame, seek or
 * rewind by setting bits in mPendingFlags and interrupting the thread, which otherwise sleeps
 * indefinitely. The run loop takes and clears the flags under the lock, then rewinds or performs
 * one decode step. If the decoder did not start, or reconfigureDecoder cleared mStartSuccess, the
 * loop releases it, builds a fresh SWVideoDecoder with the stored buffer size and retries. End of
 * stream halts request handling until clearEOS resets it, and decoder callbacks feed back through
 * the same flag mechanism.
 */
package tv.dalvorio.dalvorio.opengl;

import android.graphics.Bitmap;
import android.view.Surface;

import tv.dalvorio.dalvorio.codec.BaseVideoDecoder;
import tv.dalvorio.dalvorio.codec.SWVideoDecoder;
import tv.dalvorio.dalvorio.codec.VideoMetaData;
import tv.dalvorio.dalvorio.utils.ListenerManager;

public class DecodeThread extends Thread implements BaseVideoDecoder.DecoderCallbacks {

    private static final int MASK_POLL = 1 << 0;
    private static final int MASK_REWIND = 1 << 1;
    /**
     * Set by decoder callbacks; it wakes the loop and, without a rewind bit, leads to another
     * decode step.
     */
    private static final int MASK_EXCEPTION = 1 << 2;

    private BaseVideoDecoder mDecoder;
    private final String mFilePath;
    private Surface mSurfaceTemp;
    private int mPendingFlags = 0;
    private boolean mRender = true;
    private long mPendingSeekTimeUs = -1L;
    private boolean mPendingSeekForward;
    private Runnable mOneTimeRewindedListener;
    private boolean mValid = true;
    private boolean mStartSuccess = false;

    private OnDecodeStopListener mListener;
    /**
     * Volatile because caller threads write it and the decode thread reads it.
     */
    private volatile int mSkipFrame = 0;
    private int mBufferWidth;
    private int mBufferHeight;

    private boolean mSuperStarted = false;
    private boolean mForceClearEOS = false;
    private boolean mEOS = false;
    /**
     * Effectively forever: the thread wakes only when a request interrupts it.
     */
    private long mSleepDuration = Long.MAX_VALUE;

    private boolean isDecoderAlive = false;

    public DecodeThread(String pathToVideoFile, Surface surface) {
        mFilePath = pathToVideoFile;
        mSurfaceTemp = surface;
        mDecoder = new SWVideoDecoder();
    }

    public void setMotionEstEnabled(boolean enabled) {
        mDecoder.setMotionEstEnabled(enabled);
    }

    public void sendPollNextFrame(int skipFrameCount) {
        sendPollNextFrame(skipFrameCount, true);
    }

    public void sendPollNextFrame(int skipFrameCount, boolean shallRender) {
        // If a poll is already pending, the earlier skip count and render choice are kept; the
        // interrupt still wakes the thread.
        if ((mPendingFlags & MASK_POLL) == 0) {
            mSkipFrame = skipFrameCount;
            synchronized (this) {
                mPendingFlags |= MASK_POLL;
            }
            mRender = shallRender;
        }
        interrupt();
    }

    private boolean tryInterruptSeek() {
        boolean bRet;
        // The running seek is cut short only when a seek target is outstanding and no poll has
        // been flagged yet.
        if ((mPendingFlags & MASK_POLL) == 0 && mPendingSeekTimeUs >= 0) {
            mDecoder.interruptSeek();
            bRet = true;
        } else {
            bRet = false;
        }
        return bRet;
    }

    public void sendSeekToTimeUs(long timeUs, boolean forward) {
        tryInterruptSeek();
        synchronized (this) {
            // The poll bit is what makes the loop call doDecode, which handles the seek target
            // before any polling.
            mPendingFlags |= MASK_POLL;
        }
        mPendingSeekTimeUs = timeUs;
        mPendingSeekForward = forward;
        interrupt();
    }

    public synchronized void setDefaultBufferSize(int width, int height) {
        mBufferWidth = width;
        mBufferHeight = height;
        BaseVideoDecoder delegate = mDecoder;
        if (delegate != null)
            delegate.setDefaultBufferSize(width, height);
    }

    public boolean isDecoderAlive() {
        return isDecoderAlive;
    }

    public void sendManagedRewind(ListenerManager listenerManager) {
        tryInterruptSeek();
        synchronized (this) {
            mPendingFlags |= MASK_REWIND;
            // Only the first managed rewind listener is kept until a rewind runs it.
            if (mOneTimeRewindedListener == null) {
                mOneTimeRewindedListener = listenerManager.getManaged(null);
            }
        }
        interrupt();
    }

    public boolean postFrame(Bitmap bmp) {
        final BaseVideoDecoder delegate = mDecoder;
        return delegate != null && delegate.postFrame(bmp);
    }

    private void startDecoder() throws IllegalStateException {
        BaseVideoDecoder delegate = mDecoder;
        if (delegate != null) {
            delegate.configure(mSurfaceTemp, mFilePath);
            delegate.setDecoderCallbacks(this);
            delegate.start();
            mStartSuccess = true;
            // Stays false until doDecode produces a frame.
            isDecoderAlive = false;
        }
    }

    public synchronized void reconfigureDecoder() {
        mStartSuccess = false;
        interrupt();
    }

    /**
     * The first call configures and starts the decoder, then starts the thread once; later calls
     * only restart the existing decoder. A failed start is logged and leaves mStartSuccess false,
     * so the run loop rebuilds the decoder.
     */
    public synchronized void start() {
        try {
            BaseVideoDecoder delegate = mDecoder;
            if (delegate != null && mSuperStarted) {
                delegate.start();
            } else {
                startDecoder();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!mSuperStarted) {
            super.start();
            mSuperStarted = true;
        }
    }

    @Override
    public void run() {
        while (mValid) {
            BaseVideoDecoder decoder = mDecoder;

            if (!mStartSuccess) {
                synchronized (this) {
                    if (decoder != null) {
                        try {
                            decoder.release();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Replaced under the lock, so the synchronized setDefaultBufferSize and
                    // getMetaData wait while the decoder is swapped.
                    decoder = new SWVideoDecoder();
                    decoder.setDefaultBufferSize(mBufferWidth, mBufferHeight);
                    mDecoder = decoder;
                    try {
                        startDecoder();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (!mStartSuccess) {
                    try {
                        sleep(mSleepDuration);
                    } catch (InterruptedException e) {
                        // new requests wake the thread by interrupting it
                    }
                }
                continue;
            }

            // No request is handled at end of stream; pending bits stay set until EOS is cleared.
            if (!mEOS && mPendingFlags != 0) {
                int pendingFlags;
                synchronized (this) {
                    pendingFlags = mPendingFlags;
                    mPendingFlags = 0;
                }

                // A rewind wins over any other bits taken in the same batch, and those bits are
                // dropped.
                if ((pendingFlags & MASK_REWIND) != 0) {
                    decoder.rewindAndReset();
                    mEOS = false;
                    if (mOneTimeRewindedListener != null) {
                        final Runnable l = mOneTimeRewindedListener;
                        mOneTimeRewindedListener = null;
                        l.run();
                    }
                } else {
                    mEOS = doDecode();
                }
            }

            synchronized (this) {
                // Set by clearEOS when EOS was not yet reached, so an EOS reached in the meantime
                // is still cleared here.
                if (mForceClearEOS) {
                    mForceClearEOS = false;
                    mEOS = false;
                    decoder.reset();
                }
            }

            try {
                sleep(mSleepDuration);
            } catch (InterruptedException e) {
                // new requests wake the thread by interrupting it
            }
        }
    }

    /**
     * Runs one step: a pending seek takes precedence over polling and never reports end of stream.
     */
    private boolean doDecode() {
        boolean eos;
        if (mPendingSeekTimeUs >= 0L) {
            eos = false;
            // The target is kept when the seek fails or a new request interrupted it, so the next
            // decode step retries it.
            if (mDecoder.seekToTimeUs(mPendingSeekTimeUs, mPendingSeekForward) && !isInterrupted()) {
                mPendingSeekTimeUs = -1L;
            }
        } else {
            // pollNextFrame returning false marks end of stream.
            eos = !mDecoder.pollNextFrame(mSkipFrame, mRender);
        }

        // A no-render request applies to a single step only.
        mRender = true;
        if (eos && mListener != null) mListener.onDecodeStopped();
        isDecoderAlive = !eos;
        return eos;
    }

    public interface OnDecodeStopListener {
        void onDecodeStopped();
    }

    public void setOnDecodeStopListener(OnDecodeStopListener listener) {
        mListener = listener;
    }

    public void clearEOS() {
        synchronized (this) {
            if (mEOS) {
                mEOS = false;
                mDecoder.reset();
            } else {
                // Deferred to the run loop, which may be mid-decode and about to set mEOS.
                mForceClearEOS = true;
            }
        }
    }

    public void release() {
        if (mValid) {
            mValid = false;
            // Wakes the loop so it sees mValid false and exits.
            interrupt();
            try {
                mDecoder.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onOutputTimeOut(boolean isOutputBufferExhausted) {
        synchronized (this) {
            mPendingFlags |= MASK_EXCEPTION;
        }
        interrupt();
    }

    @Override
    public void onOutputIllegalStateException(IllegalStateException e) {
        synchronized (this) {
            mPendingFlags |= MASK_EXCEPTION;
        }
        interrupt();
    }

    @Override
    public void onBufferChanged() {
        synchronized (this) {
            mPendingFlags |= MASK_EXCEPTION;
        }
        interrupt();
    }

    @Override
    public void onFormatChanged() {
        synchronized (this) {
            mPendingFlags |= MASK_EXCEPTION;
        }
        interrupt();
    }

    @Override
    public void onDecodeSucceeded() {
        // Hands the output surface to the decoder after each successful decode.
        mDecoder.consumeSurface(mSurfaceTemp);
    }

    public void setMotionEstIgnored(boolean ignored) {
        mDecoder.setMotionEstIgnored(ignored);
    }

    public int getTotalFrameCount() {
        return mDecoder.getTotalFrameCount();
    }

    public synchronized VideoMetaData getMetaData() {
        // The current decoder doubles as the metadata source.
        return mDecoder;
    }

    public int getDecodedFrameCount() {
        return mDecoder.getDecodedFrameCount();
    }

    public long getCurrentDecodedTimeUs() {
        return mDecoder.getCurrentTimeUS();
    }
}
