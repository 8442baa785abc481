/*
 * Wraps a native decoder that is addressed by an integer handle. setData stores a path, prepare
 * opens a decoder for it, and the frame, seek and query methods pass the handle to native code
 * until release sets it back to -1. Each method that uses the handle checks it first and returns
 * false, 0 or -1 when no decoder is open. Opening, releasing and destroying decoders also
 * serialize on one class-wide lock. receiveFrame draws a given bitmap to the stored surface,
 * optionally shifted by a clamped offset under a fixed zoom.
 */
package dalvorio.tv.libffmpeg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.Surface;

public class SWDecoder {
    private boolean mIgnoreMotionEst;
    /**
     * Shared by every instance so that opening, releasing and destroying native decoders never
     * overlap across instances.
     */
    private static final Object sInitLock = new Object();
    /**
     * -1 means no decoder is open; prepare overwrites it with the result of _initDecoder, where a
     * negative value means failure.
     */
    private int mNativeHandle = -1;
    private String mFilePath;
    private Surface mSurface;
    private Rect mCanvasRect;
    /**
     * Limits the motion offset to this fraction of the bitmap size either way and sets the zoom in
     * receiveFrame; it must stay below 0.5, since at 0.5 the divisor 1 - 2*max is zero.
     */
    private float mMaxRectification = 0.125f;
    private boolean mMotionEstEnabled = false;
    
    static{
    	// The libraries load once, at class initialization, before any native method can run;
    	// swdecoder loads last.
    	System.loadLibrary("avutil-54");
        System.loadLibrary("swscale-3");
        System.loadLibrary("swresample-1");
        System.loadLibrary("avcodec-56");
        System.loadLibrary("avformat-56");
        System.loadLibrary("swdecoder");
    }

    private native void  _printAllDecoders();
    public static native  void  _destroyAllDecoders();
	private static native  int  _initDecoder(String pFilename, boolean pMotionEstEnabled, boolean pLoopStream);
	private static native  void  _rewind(int pHandle);
    private native            boolean _getFrameAtTimeUs(int pHandle, long pTime, boolean pRender, boolean pSaveFrame, String pSaveFilename);
    private static native void _interruptSeek(int pHandle);
    private native boolean _seekToTimeUs(int pHandle, long pTime, boolean pWaitForFrameNow);
    private native boolean _getNextFrame(int pHandle, int pSkipFrameCount, boolean pRender, boolean pSaveFrame, String pSaveFilename);
    private native static long _getLastReadTimeUs(int pHandle);
    private native static long _getLastReadPts(int pHandle);
    private native static int _getWidth(int pHandle);
    private native static int _getHeight(int pHandle);
    private static native  double   _getRotation(int pHandle);
    private native static void _release(int pHandle);
    private native static long _getDurationUS(int pHandle);
    private native static int _getDecodedFrameCount(int pHandle);
    private native static double   _getAverageFrameRate(int pHandle);
    
    
    
    public String getFilePath() {
        return mFilePath;
    }
    public void setSurface(Surface pSurface) {
        mSurface = pSurface;       
    }
    
    public void setData(String pFilePath) {
        mFilePath = pFilePath;        
    }
    
    /**
     * Reads mFilePath, so setData must come first, also after release, which clears the path. The
     * instance lock is taken before sInitLock, the same order release uses. onPrepared runs
     * whether or not opening succeeded.
     */
    public synchronized boolean prepare(boolean pMotionEstEnabled, boolean pLoopStream) {
    	mMotionEstEnabled = pMotionEstEnabled;
        synchronized (sInitLock) {
            mNativeHandle = _initDecoder(mFilePath, pMotionEstEnabled, pLoopStream);
        }
        onPrepared();
        return mNativeHandle >= 0;
    }
    
    public void setMotionEstIgnored(boolean pIgrnore) {
        mIgnoreMotionEst = pIgrnore;
    }

    /**
     * Subclass hook called at the end of every prepare; empty here.
     */
    protected void onPrepared() {
        
    }
    public boolean isValid() {
        return mNativeHandle >= 0;
    }
    public void setMaxRectification(float pRectify) {
        mMaxRectification = pRectify;
    }
    public synchronized boolean renderFrameAtTimeUs(long pTargetTimeUs) {
        if (mNativeHandle < 0)
            return false;
        return _getFrameAtTimeUs(mNativeHandle, pTargetTimeUs, true, false, null);
    }
    
    /**
     * The next-frame methods differ only in their flags: this one renders, readNextFrame neither
     * renders nor saves, and saveNextFrame saves to pPath; pFrameCount goes to native as the skip
     * count.
     */
    public synchronized boolean renderNextFrame(int pFrameCount) {
        if (mNativeHandle < 0)
            return false;
        return _getNextFrame(mNativeHandle, pFrameCount, true, false, null);
    }
    public synchronized boolean readNextFrame(int pFrameCount) {
        if (mNativeHandle < 0)
            return false;
        return _getNextFrame(mNativeHandle, pFrameCount, false, false, null);
    }
    
    public synchronized boolean saveNextFrame(int pFrameCount, String pPath) {
        if (mNativeHandle < 0)
            return false;
        return _getNextFrame(mNativeHandle, pFrameCount, false, true, pPath);
    }
    
    /**
     * A second call finds the handle negative and returns before clearing mFilePath.
     */
    public synchronized void release() {
        synchronized (sInitLock) {
            if (mNativeHandle < 0)
                return;
            _release(mNativeHandle);
            mNativeHandle = -1;
            if (bm != null && !bm.isRecycled()) {
                bm.recycle();
                bm = null;
            }
        }
        mFilePath = null;
    }
    
    public synchronized int getDecodedFrameCount() {
        return mNativeHandle < 0 ? 0 : _getDecodedFrameCount(mNativeHandle);
    }
    
    /**
     * Static, so it takes only sInitLock and can run while an instance holds its own lock; it
     * leaves each instance's mNativeHandle unchanged.
     */
    public static void destroyAllDecoders() {
        synchronized (sInitLock) {
            _destroyAllDecoders();
        }
    }
    public void setCanvasRect(int pLeft, int pTop, int pRight, int pBottom) {
        mCanvasRect = new Rect(pLeft, pTop, pRight, pBottom);
    }
    
    public synchronized double getAverageFrameRate() {
        return mNativeHandle == -1 ? 0 : _getAverageFrameRate(mNativeHandle);
    }
    
    public synchronized long getDurationUS() {
        return mNativeHandle == -1 ? 0 : _getDurationUS(mNativeHandle);
    }
    public synchronized double getRotation() {
    	if (mNativeHandle == -1) {
    		Log.e("rotationCheck", "notInited");
    		return 0;
    	}
    	return _getRotation(mNativeHandle);
    }
    
    public synchronized long getCurrentTimeUS() {
        return mNativeHandle == -1 ? 0 : _getLastReadTimeUs(mNativeHandle);
    }
    public synchronized long getLastReadPts() {
        return mNativeHandle == -1 ? 0 : _getLastReadPts(mNativeHandle);
    }
    
    public synchronized boolean  seekToTimeUs(long pTargetTimeUs, boolean pWaitForFrameNow) {
        return mNativeHandle == -1 ? false : _seekToTimeUs(mNativeHandle, pTargetTimeUs, pWaitForFrameNow);
    }
    
    /**
     * Not synchronized, so it can run while another thread holds the instance lock inside
     * seekToTimeUs.
     */
    public void interruptSeek() {
        if (mNativeHandle == -1)
            return;
        _interruptSeek(mNativeHandle);
    }
    
    public synchronized int getWidth() {
        return mNativeHandle == -1 ? -1 : _getWidth(mNativeHandle);
    }
    public synchronized int getHeight() {
        return mNativeHandle == -1 ? -1 : _getHeight(mNativeHandle);
    }
    public synchronized  void  rewind() {
    	if (mNativeHandle < 0) 
    		return;
    	_rewind(mNativeHandle);
    }
    /**
     * Last bitmap passed to receiveFrame, kept so release can recycle it.
     */
    private Bitmap bm;
    /**
     * Locks only mCanvasRect, or the whole surface when it is null. With motion estimation on, the
     * bitmap is drawn at (dx, dy) under a zoom; otherwise it is drawn at the origin. With no
     * surface nothing is drawn, but the bitmap is still kept.
     */
    public void receiveFrame(final Bitmap pBitmap, float dx, float dy) {
        bm = pBitmap;
        Surface surface = mSurface;
        try {
  
            if (surface != null) {
                Canvas canvas = surface.lockCanvas(mCanvasRect);
                // mMotionEstEnabled comes from the last prepare; ignoring the estimate keeps the
                // zoom but zeroes the shift.
                if (mMotionEstEnabled) { 
                    if (mIgnoreMotionEst) {
                        dx = 0;
                        dy = 0;
                    } else {
                        // clamp the motion offset to the allowed rectification range
                        dx = Math.max(Math.min(dx, pBitmap.getWidth() * mMaxRectification), -pBitmap.getWidth() * mMaxRectification);
                        // Same clamp as dx: for a bitmap 480 pixels high at 0.125 the range is -60
                        // to 60, so dy 75 becomes 60 and dy -10 stays -10.
                        dy = Math.max(Math.min(dy, pBitmap.getHeight() * mMaxRectification), -pBitmap.getHeight() * mMaxRectification);
                    }
                    canvas.save();
                    // Scale is 1/(1-2*max) about the canvas centre, which is about 1.33 at 0.125. When
                    // the bitmap fills the canvas, a shift of up to max of its size either way
                    // still leaves no uncovered edge.
                    canvas.scale(1f / (1f - mMaxRectification*2), 1f / (1f - mMaxRectification*2), canvas.getWidth()/2, canvas.getHeight()/2);
                    canvas.drawBitmap(pBitmap, dx, dy, null);
                    canvas.restore();
                } else {
                    canvas.drawBitmap(pBitmap, 0, 0, null);
                }

                // Skipped if lockCanvas or drawing throws; those two exceptions are only printed.
                surface.unlockCanvasAndPost(canvas);
            }
        } catch (Surface.OutOfResourcesException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
    
    public void onSaved(String pPath) {
        
    }
}
