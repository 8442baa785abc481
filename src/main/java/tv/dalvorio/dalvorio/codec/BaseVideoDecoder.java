/*
 * Partial base for VideoDecoder implementations: it holds a settable log tag, gives no-op defaults
 * for setMotionEstIgnored and setDefaultBufferSize, and relays decoder events to one optional
 * DecoderCallbacks listener. Subclasses report events through the protected notify methods, and
 * each of these does nothing while no listener is set.
 */
package tv.dalvorio.dalvorio.codec;

import android.view.Surface;

public abstract class BaseVideoDecoder implements VideoDecoder {

    /**
     * Null until setTag is called; subclasses may read the field directly.
     */
    protected String TAG = null;

    public void setTag(String tag) {
        TAG = tag;
    }

    public String getTag() {
        return TAG;
    }

    @Override
    public void setMotionEstIgnored(boolean i) {}

    public abstract void consumeSurface(Surface surface);

    public abstract void setRepeat(boolean r);

    public abstract void setMotionEstEnabled(boolean enable);

    @Override
    public void setDefaultBufferSize(int width, int height) {}

    public static interface DecoderCallbacks {
        public void onBufferChanged();
        public void onFormatChanged();
        public void onOutputIllegalStateException(IllegalStateException e);
        public void onOutputTimeOut(boolean hasOutputFrame);
        public void onDecodeSucceeded();
    }

    private DecoderCallbacks mDecoderCallbacks;
    public void setDecoderCallbacks(DecoderCallbacks dc) {
        mDecoderCallbacks = dc;
    }

    /**
     * Latch that makes onDecodeSucceeded fire at most once per instance. It is never reset, and it
     * is only set when a listener exists, so a success reported before setDecoderCallbacks is
     * called is reported again later.
     */
    private boolean mSucceeded = false;

    protected void notifyOnBuffersChanged() {
        if (mDecoderCallbacks != null) {
            mDecoderCallbacks.onBufferChanged();
        }
    }

    protected void notifyOnFormatChanged() {
        if (mDecoderCallbacks != null) {
            mDecoderCallbacks.onFormatChanged();
        }
    }

    protected void notifyOnOutputTimeOut(final boolean hasOutputFrame) {
        if (mDecoderCallbacks != null) {
            mDecoderCallbacks.onOutputTimeOut(hasOutputFrame);
        }
    }

    protected void notifyOnOutputIllegalStateException(final IllegalStateException e) {
        if (mDecoderCallbacks != null) {
            mDecoderCallbacks.onOutputIllegalStateException(e);
        }
    }

    protected void notifyOnDecodeSucceeded() {
        if (!mSucceeded && mDecoderCallbacks != null) {
            mSucceeded = true; // 只反馈一次 :: onDecodeSucceeded
            mDecoderCallbacks.onDecodeSucceeded();
        }
    }

}
