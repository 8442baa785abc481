/*
 * Shows thumbnails taken from a video file side by side, each fading in as it arrives. setVideo
 * waits until the view has been measured, then starts a background ThumbnailExtractor. The
 * extractor opens the file, reports the duration, decides how many thumbnails fit and sends each
 * scaled frame. These results reach the view as ViewHandler messages: the count resets the bitmap
 * array, and each picture fills the next slot and restarts a fade. The fade is driven by the
 * Scroller, whose x value computeScroll reads as alpha.
 */
package tv.dalvorio.dalvorio.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Scroller;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import tv.dalvorio.dalvorio.codec.FrameExtractor;
import tv.dalvorio.dalvorio.utils.RefTask;

public class ThumbnailStrip extends View {

    private static final int ANIM_DURATION = 1000;
    private static final int MAX_ALPHA = 255;
    private static final int MIN_ALPHA = 0;

    /**
     * Subtracted from the duration before sampling, so every sample time stays at least this many
     * ms before the end of the video.
     */
    private static final int MIN_THUMNAIL_POSITION_MS = 1001;

    /**
     * The slot currently fading in. It is -1 after initArray until the first picture arrives, and
     * only this slot is drawn with mCurrentAlpha.
     */
    protected int mCurrentAnimatingPosition = 0;

    private Bitmap[] mBitmaps;
    private Scroller mScroller;
    private int mCurrentAlpha = MIN_ALPHA;
    private Paint mPt;

    private int mWidth;
    private int mHeight;

    /**
     * Until the first onMeasure, setVideo only stores the path, because the thumbnail area comes
     * from the measured size.
     */
    private boolean isMeasured = false;

    private String mPendingVideoPath = null;

    /**
     * Duration of the video, ms
     */
    private int mDurationMS = -1;

    /**
     * Non-null while an extraction runs.
     */
    private ThumbnailExtractor mCurrentExtractor;

    private ViewHandler mHandler = new ViewHandler(this);

    public ThumbnailStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mPt = new Paint();
    }

    /**
     * A call made while an extraction runs clears the pending path and starts nothing.
     */
    public void setVideo(String path) {
        if (isMeasured) {
            mPendingVideoPath = null;
            if (mCurrentExtractor == null) {
                mDurationMS = -1;
                // The extractor receives the padded content area, which sets the thumbnail size
                // and count.
                mCurrentExtractor = new ThumbnailExtractor(this,
                        mHandler,
                        path,
                        mWidth - getPaddingLeft() - getPaddingRight(),
                        mHeight - getPaddingTop() - getPaddingBottom());
                mCurrentExtractor.go();
            }
        } else {
            mPendingVideoPath = path;
        }
    }

    public int getDurationMS() {
        return mDurationMS;
    }

    protected void setDurationMS(int durationMS) {
        this.mDurationMS = durationMS;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (mScroller.computeScrollOffset()) {
            mCurrentAlpha = mScroller.getCurrX();
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBitmaps != null) {
            drawThumbnails(canvas);
        }
    }

    protected void drawThumbnails(Canvas canvas) {
        // Pictures fill slots in order, so the first null marks the end of what has arrived.
        for (int i = 0; i < mBitmaps.length; i++) {
            Bitmap bm = mBitmaps[i];
            if (bm == null) {
                break;
            }
            // Multiplying before dividing spreads the slots evenly. With a 300 px content width, 3
            // slots and 10 px left padding, slot 1 starts at 300 * 1 / 3 + 10 = 110.
            int left = (mWidth - getPaddingLeft() - getPaddingRight()) * i / mBitmaps.length + getPaddingLeft();
            int top = getPaddingTop();
            int alpha = getAlphaAt(i);
            drawBitmapAt(canvas, bm, left, top, alpha);
        }
    }

    protected float getThumbnailWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / mBitmaps.length;
    }

    protected int getAlphaAt(int i) {
        return i == mCurrentAnimatingPosition ? mCurrentAlpha : MAX_ALPHA;
    }

    protected void drawBitmapAt(Canvas canvas, Bitmap bm, float left, float top, int alpha) {
        mPt.setAlpha(alpha);
        canvas.drawBitmap(bm, left, top, mPt);
    }

    protected Bitmap getBitmapAt(int i) {
        // An out-of-range index gives null instead of throwing.
        return i >= 0 && i < mBitmaps.length ? mBitmaps[i] : null;
    }

    private void showImageAt(int i, Bitmap bm) {
        mBitmaps[i] = bm;
        // Each new picture restarts the fade from transparent to opaque over ANIM_DURATION ms.
        mCurrentAlpha = MIN_ALPHA;
        mScroller.abortAnimation();
        mScroller.startScroll(mCurrentAlpha, 0, MAX_ALPHA - mCurrentAlpha, 0, ANIM_DURATION);
        invalidate();
    }

    protected int getNumThumbnails() {
        return mBitmaps == null ? 0 : mBitmaps.length;
    }

    /**
     * Recycles the previous thumbnails before dropping them, and resets the fading slot so the
     * next picture lands at index 0.
     */
    private void initArray(int size) {
        if (mBitmaps != null) {
            for (Bitmap bm : mBitmaps) {
                if (bm != null && !bm.isRecycled()) {
                    bm.recycle();
                }
            }
        }

        mBitmaps = new Bitmap[size];
        mCurrentAnimatingPosition = -1;
    }

    /**
     * Relies on the count message having created the array first. The extractor sends the count
     * before any picture, and messages sent through one handler are handled in the order sent.
     */
    private void nextPic(Bitmap pic) {
        mCurrentAnimatingPosition++;
        showImageAt(mCurrentAnimatingPosition, pic);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Set after super.onMeasure, so a replayed setVideo reads the new size.
        isMeasured = true;
        // Replays a deferred setVideo shortly after measuring. Once it has run, the pending path
        // is null, so later measures replay nothing.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPendingVideoPath != null) {
                    setVideo(mPendingVideoPath);
                }
            }
        }, 500);
    }

    /**
     * Passes extractor results to the view while holding it only weakly. The extractor's retry
     * loop also checks this reference to stop once the view is gone.
     */
    private static class ViewHandler extends Handler {
        Reference<ThumbnailStrip> viewRef;

        private static final int MSG_PICTURE_NUMBER = 0;
        private static final int MSG_DURATION = 1;
        private static final int MSG_PICTURE = 2;

        private ViewHandler(ThumbnailStrip view) {
            viewRef = new WeakReference<ThumbnailStrip>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ThumbnailStrip view = viewRef.get();

            // Messages for a view that has been collected are dropped.
            if (view != null) {
                switch (msg.what) {
                    case MSG_PICTURE_NUMBER: {
                        view.initArray(msg.arg1);
                        break;
                    }
                    case MSG_DURATION: {
                        view.setDurationMS(msg.arg1);
                        break;
                    }
                    case MSG_PICTURE: {
                        view.nextPic((Bitmap) msg.obj);
                        break;
                    }
                    default:
                        // do nothing
                }
            }
        }

        public void sendNumber(int number) {
            obtainMessage(MSG_PICTURE_NUMBER, number, 0).sendToTarget();
        }

        public void sendDuration(int durationMS) {
            obtainMessage(MSG_DURATION, durationMS, 0).sendToTarget();
        }

        public void sendPicture(Bitmap pic) {
            obtainMessage(MSG_PICTURE, pic).sendToTarget();
        }
    }

    private static class ThumbnailExtractor extends RefTask<ThumbnailStrip, Void, Void> {

        private final String filePath;
        private final int areaWidth;
        private final int areaHeight;
        private final ViewHandler handler;

        private FrameExtractor extractor;

        public ThumbnailExtractor(ThumbnailStrip view,
                                  ViewHandler handler,
                                  String filePath,
                                  int areaWidth,
                                  int areaHeight) {
            super(view);
            this.handler = handler;
            this.areaWidth = areaWidth;
            this.areaHeight = areaHeight;
            this.filePath = filePath;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // retry until the extractor could be prepared
            boolean prepared = false;
            // There is no retry cap: the loop ends when prepare() succeeds or the view is gone, with
            // a 100 ms pause between attempts.
            while (!prepared && handler.viewRef.get() != null) {
                try {
                    // A failed attempt sets extractor back to null, so each retry builds a new
                    // one.
                    if (extractor == null) {
                        extractor = new FrameExtractor(filePath);
                    }
                    extractor.prepare();
                    // we're done with the preparation, we can bail now
                    prepared = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    // recycle has its own try, so a failure there, including when construction
                    // threw and extractor is still null, does not end the retries.
                    try {
                        extractor.recycle();
                    } catch (Exception e0) {
                        e0.printStackTrace();
                    }
                    extractor = null;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                        // Restores the interrupt flag and gives up.
                        Thread.currentThread().interrupt();
                        return null;
                    }
                }
            }
            // prepared is false here only when the view has gone.
            if (!prepared) return null;
            extractor.getWidth();
            extractor.getHeight();
            int expectedThumbnailWidth = 0;
            int expectedThumbnailHeight = 0;
            int durationMS = extractor.getDurationMS();

            // send duration to view
            handler.sendDuration(durationMS);

            // The loop starts with a count of 1 so that the first frame, at time 0, is read; that
            // frame then sets the real count.
            int numThumbnails = 1;
            int timeInterval = 0;
            for (int i = 0; i < numThumbnails; i++) {
                try {
                    // 1000L makes the product a long, so large positions cannot overflow an int.
                    Bitmap frame = extractor.extract(timeInterval * 1000L * i);
                    // A missing frame ends sampling; the remaining slots stay null and are not
                    // drawn.
                    if (frame == null) {
                        break;
                    }
                    if (i == 0) {
                        int frameWidth = frame.getWidth();
                        int frameHeight = frame.getHeight();
                        // The count is how many strip heights fit in the frame's height once the
                        // frame is scaled to the strip's width. For a 1920x1080 frame in a 300x50
                        // area, that height is 168, which gives 3 thumbnails of 100x50. A 10001 ms
                        // video is then sampled at 0, 3000 and 6000 ms.
                        int extractedThumbnailHeight = areaWidth * frameHeight / frameWidth;
                        numThumbnails = Math.max(extractedThumbnailHeight / areaHeight, 1);
                        handler.sendNumber(numThumbnails);
                        expectedThumbnailWidth = areaWidth / numThumbnails;
                        expectedThumbnailHeight = areaHeight;
                        // new thumbnail position
                        timeInterval = (durationMS - MIN_THUMNAIL_POSITION_MS) / numThumbnails;
                    }
                    // Every thumbnail is stretched to the same slot size, without filtering.
                    Bitmap thumb = Bitmap.createScaledBitmap(frame, expectedThumbnailWidth, expectedThumbnailHeight, false);
                    // done with the frame, we can recycle it now
                    frame.recycle();
                    handler.sendPicture(thumb);
                } catch (FrameExtractor.FrameExtractorException e) {
                    e.printStackTrace();
                }
            }
            extractor.recycle();
            return null;
        }

        @Override
        protected void onResultWithValidInstance(ThumbnailStrip instance, Void aVoid) {
            super.onResultWithValidInstance(instance, aVoid);
            // Clearing this lets the next setVideo start a new extraction.
            instance.mCurrentExtractor = null;
        }
    }

}
