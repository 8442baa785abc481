/*
 * Plays a video file through the software decoder core, which can either render frames straight to
 * a Surface or only read them, and reports size, rotation, time and frame counts from that core.
 * configure must run first: it builds or reuses the core and hands it the surface, the path, and
 * the motion-estimation and repeat flags. setRepeat and setMotionEstEnabled therefore take effect
 * only on the next configure. pollNextFrame drives decoding and records the time at which a poll
 * fails, which getDurationUs then prefers over the core's own duration. postFrame draws a Bitmap
 * onto the separate surface given to consumeSurface.
 */
package tv.dalvorio.dalvorio.codec;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Surface;

import dalvorio.tv.libffmpeg.SWDecoder;

public class SWVideoDecoder extends BaseVideoDecoder {
    /**
     * Null until configure and again after release; while it is null the getters fall back to 0
     * and seekToTimeUs returns false.
     */
    SWDecoder mDecoderCore;
    private String mFilePath;
    boolean mMotionEstEnabled = false;
    boolean mRepeat = true;

    //标记到达文件末尾的时刻
    private long mStoppedAt = -1L;



    @Override
    public synchronized void configure(Surface surface, String path) {
        // A second configure releases the existing core and reuses the same object rather than
        // creating a new one.
        if (mDecoderCore == null)
            mDecoderCore = new SWDecoder();
        else
            mDecoderCore.release();

        mFilePath = path;
        // Reset to -1 so a stop time from the previous file does not carry over into
        // getDurationUs.
        mStoppedAt = -1L;
        mDecoderCore.setSurface(surface);
        mDecoderCore.setData(mFilePath);
        mDecoderCore.prepare(mMotionEstEnabled, mRepeat);
        mDecoderCore.setMaxRectification(0.045454554F);
    }

    @Override
    public void setRepeat(boolean repeat) {
        mRepeat = repeat;
    }

    @Override
    public void setMotionEstEnabled(boolean mee) {
        mMotionEstEnabled = mee;
    }

    private Surface mSurface;

    @Override
    public void start() {

    }

    @Override
    public synchronized void setDefaultBufferSize(int width, int height) {
        if (mDecoderCore != null)
            mDecoderCore.setCanvasRect(0, 0, width, height);
    }


    @Override
    public boolean pollNextFrame(int timeout, boolean postFrame) {
        // Requires configure first, because mDecoderCore is used here without a null check;
        // postFrame picks renderNextFrame over readNextFrame.
        boolean flag;
        if (postFrame) {
            flag = mDecoderCore.renderNextFrame(timeout);
        } else {
            flag = mDecoderCore.readNextFrame(timeout);
        }
        if (!flag) {
            // A failed poll records the current playback time, and max keeps the latest one:
            // failures at 4,000,000 then 3,900,000 µs leave 4,000,000, which getDurationUs then
            // reports.
            mStoppedAt = Math.max(mStoppedAt, getCurrentTimeUS());
        } else {
            notifyOnDecodeSucceeded();
        }
        return flag;
    }


    @Override
    public boolean postFrame(Bitmap bmp) {
        Surface surface = mSurface;
        // Draws only when a surface was handed over through consumeSurface and is still valid;
        // otherwise returns false without touching bmp. The bitmap is drawn at the top-left corner
        // without scaling.
        boolean success = surface != null && surface.isValid();
        if (success) {
            Canvas canvas = surface.lockCanvas(null);
            canvas.drawBitmap(bmp, 0, 0, null);
            surface.unlockCanvasAndPost(canvas);
        }

        return success;
    }

    @Override
    public synchronized void release() {
        if (mDecoderCore != null) {
            mDecoderCore.release();
            mDecoderCore = null;
        }
    }

    @Override
    public void reset() {

    }

    @Override
    public void rewindAndReset() {
        if (mDecoderCore != null)
            mDecoderCore.rewind();
    }

    @Override
    public int getDecodedFrameCount() {
        return mDecoderCore == null ? 0 : mDecoderCore.getDecodedFrameCount();
    }

    @Override
    public long getDecodeVideoTimeUS() {
        return 0;
    }

    @Override
    public void consumeSurface(Surface surface) {
        mSurface = surface;
    }

    @Override
    public long getCurrentTimeUS() {
        return mDecoderCore == null ? 0 : mDecoderCore.getCurrentTimeUS();
    }

    @Override
    public boolean seekToTimeUs(long timeUs, boolean keyFrame) {
        if (mDecoderCore == null) {
            return false;
        } else {
            // Returns true once the request is handed to the core; the return value does not
            // depend on how the seek turns out.
            mDecoderCore.seekToTimeUs(timeUs, keyFrame);
            return true;
        }
    }

    @Override
    public int getWidth() {
        return mDecoderCore == null ? 0 : mDecoderCore.getWidth();
    }

    @Override
    public int getHeight() {
        return mDecoderCore == null ? 0 : mDecoderCore.getHeight();
    }

    @Override
    public boolean pollFrameAtTimeUs(long timeUs) {
        return pollNextFrame(0, true);
    }

    @Override
    public void setMotionEstIgnored(boolean ignored) {
        if (mDecoderCore != null)
            mDecoderCore.setMotionEstIgnored(ignored);
    }

    @Override
    public void interruptSeek() {
        if (mDecoderCore != null)
            mDecoderCore.interruptSeek();
    }

    @Override
    public long getDurationUs() {
        // A recorded stop time above 0 wins over the core's duration; the initial -1 falls through
        // to the core's value.
        return mStoppedAt > 0 ? mStoppedAt : (mDecoderCore == null ? 0 : mDecoderCore.getDurationUS());
    }

    @Override
    public int getRotation() {
        // Converts degrees to quarter turns by rounding, so 270 gives 3 and 100 gives 1.
        return mDecoderCore == null ? 0 : (int) Math.round(mDecoderCore.getRotation() / 90.0);
    }

    @Override
    public int getTotalFrameCount() {
        // Estimated as average frame rate times duration in seconds: 30 fps over 2,500,000 µs
        // gives 75, and the cast drops any fraction.
        return mDecoderCore == null ? 0 : (int) (mDecoderCore.getAverageFrameRate() * mDecoderCore.getDurationUS() / 1e6);
    }
}
