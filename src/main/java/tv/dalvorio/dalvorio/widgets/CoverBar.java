/*
 * Draws a horizontal strip of video-frame thumbnails and can also load single frames into outside
 * ImageViews. setData creates a FrameRetriever, and the first measure with data runs prepare.
 * prepare sizes the slots from the frame's rotation and aspect ratio, builds one
 * TransitionDrawable per slot, picks the bitmap function for loaded frames and starts retrieval.
 * FrameRetrievedEvents from the app bus then fill slots left to right through loadThumbnail, which
 * fades each slot from its background to the frame. forceFinished or a finished event switches to
 * filling the rest at once. clearCache recycles bitmaps and sets mCleared, after which drawing and
 * late loads are skipped.
 */
package tv.dalvorio.dalvorio.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import com.squareup.otto.Subscribe;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import org.jetbrains.annotations.NotNull;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.codec.FrameRetriever;
import tv.dalvorio.dalvorio.utils.BaseBitmapFunc;
import tv.dalvorio.dalvorio.utils.FlipRGBFunc;
import tv.dalvorio.dalvorio.utils.ImageLoader;
import tv.dalvorio.dalvorio.utils.ImageUtils;
import tv.dalvorio.dalvorio.utils.RSScaleFunc;
import tv.dalvorio.dalvorio.utils.RenderScriptProvider;
import tv.dalvorio.dalvorio.utils.ScaleFunc;
import tv.dalvorio.dalvorio.utils.SyncBmFunGrp;

public class CoverBar extends View {
    public static final String EXTRA_FORCE_FINISH = "forceCoverBarFinish";

    private static final int TRANSITION_DURATION = 250;
    /**
     * Starting frame count for mTotalCovers; it is later replaced by setExpectedTotalNumPic, a
     * finished event's count or loadRemainingThumbnails.
     */
    private static final int EXPECTED_NUM_PIC = 40;

    private int mHeight = -1, mWidth = -1;
    private boolean isPrepared = false;
    private boolean mCleared;

    /**
     * Index of the next slot to fill from retrieval events; every slot below it already has a load
     * started.
     */
    private int mCurrentBMHead = 0;
    private TransitionDrawable[] mBGDrawables;
    private int mThumbnailHeight;
    /**
     * Overflow in pixels: all slots' width minus the view width. For example, a width of 1000 and
     * slots of 150 need 7 slots, so 1050 - 1000 = 50; onDraw shifts the strip by this times
     * mOffset.
     */
    private int mStartOffset;
    private int mThumbnailWidth;
    private String mSourceUrl = null;
    private FrameRetriever mRetriever;
    private int mTotalCovers = EXPECTED_NUM_PIC;
    /**
     * Last frame index sent to each ImageView by loadImage. Weak keys let the views be collected.
     */
    private final Map<Object, Integer> mPositionMap = new WeakHashMap<>();
    /**
     * Scroll fraction of the total duration, set by offsetThumbnails; 0 shows the first slot at
     * the left edge.
     */
    private float mOffset = 0.f;

    private final ImageLoader mLoader;
    private BaseBitmapFunc mRotationFunc = null, mFlipRGBFunc = null;
    private final RenderScriptProvider mRsProvider;
    private ColorFilter[] mFilters;
    private int mCacheHeight = -1;
    /**
     * A negative value turns square cropping off; otherwise it is the fraction of the longer
     * thumbnail side handed to RSScaleFunc as the crop offset.
     */
    private float mForceSquareCrop = -1.f;
    private boolean mFinished = false;
    /**
     * Pending strip listeners keyed by slot index; an entry is removed when that same listener
     * fires.
     */
    private final SparseArray<ImageLoader.OnImageLoadedListener> mLoadListeners
            = new SparseArray<>();
    private boolean isLoadedRemainingThumbnails = false;

    public CoverBar(Context context, AttributeSet set) {
        super(context, set);
        // The instance initializer of this anonymous subclass limits the loader to 4 threads.
        mLoader = new ImageLoader(context) {
            {
                setMaxThreadCount(4);
            }
        };
        mFilters = createColorFilters();
        mRsProvider = RenderScriptProvider.getInstance();
    }

    /**
     * Each load captures the current functions in a SyncBmFunGrp, so a change here affects only
     * loads started afterwards.
     */
    public void setFlipRGB(boolean flip) {
        if (flip) {
            if (mFlipRGBFunc == null) mFlipRGBFunc = new FlipRGBFunc(mRsProvider);
        } else {
            if (mFlipRGBFunc != null) mFlipRGBFunc.release();
            mFlipRGBFunc = null;
        }
    }

    private int mOverrideHeight = -1;

    public void setOverrideHeight(int h) {
        mOverrideHeight = h;
    }

    /**
     * Once prepared, finishing stops waiting for events and fills the remaining slots from frames
     * already cached; the retriever is stopped either way.
     */
    public synchronized void forceFinished(boolean finished) {
        mFinished = finished;
        if (mFinished) {
            if (isPrepared) mTotalCovers = loadRemainingThumbnails();
            if (mRetriever != null) mRetriever.forceStop();
        }
    }

    public synchronized void forceStop() {
        if (mRetriever != null) {
            mRetriever.forceStop();
        }
    }

    /**
     * Returns how many frames to treat as the total. A cleared view returns 1. Slot i shows frame
     * i*l/total: with 30 cached frames and 8 slots, slot 5 gets frame 18. Math.max(1, l) keeps the
     * timestamp division defined when no frame is cached.
     */
    protected int loadRemainingThumbnails() {
        if (mCleared) return 1;
        int l = mTotalCovers;
        final long durationUs = getDurationUs();
        // Step back to the last frame that is already cached locally
        while (l > 0 && !mLoader.isLocalCacheExist(mRetriever.getUrlFor(l))) l--;
        // Set before the events below are posted, so the subscriber ignores them instead of
        // loading the slots a second time.
        isLoadedRemainingThumbnails = true;
        int total = mBGDrawables == null ? 0 : mBGDrawables.length;
        for (int i = mCurrentBMHead; i < total; i++) {
            final int pos = i * l / total;
            final String url = mRetriever.getUrlFor(pos);
            loadThumbnail(i, url);
            BaseApplication.postEventOnMainThread(
                    new FrameRetriever.FrameRetrievedEvent(true, pos, l,
                            durationUs * pos / Math.max(1, l), url));
        }
        invalidate();

        return l;
    }

    public boolean isFinished() {
        return mFinished;
    }

    /**
     * Two darkening filters that scale RGB to 80% and 70% and keep alpha. Loaded slots alternate
     * between them by index.
     */
    protected ColorFilter[] createColorFilters() {
        ColorFilter[] filters = new ColorFilter[2];
        ColorMatrix cm = new ColorMatrix(new float[] {
                0.8f, 0,    0,    0, 0,
                0,    0.8f, 0,    0, 0,
                0,    0,    0.8f, 0, 0,
                0,    0,    0,    1, 0
        });
        filters[0] = new ColorMatrixColorFilter(cm);
        cm = new ColorMatrix(new float[] {
                0.7f, 0,    0,    0, 0,
                0,    0.7f, 0,    0, 0,
                0,    0,    0.7f, 0, 0,
                0,    0,    0,    1, 0
        });
        filters[1] = new ColorMatrixColorFilter(cm);
        return filters;
    }

    /**
     * Drops the current function so the next prepare builds one that matches the new crop; nothing
     * changes before that.
     */
    public void setForceSquareCrop(float crop) {
        if (mRotationFunc != null) {
            mRotationFunc.release();
            mRotationFunc = null;
        }
        mForceSquareCrop = crop;
    }

    public void setExpectedTotalNumPic(int n) {
        mTotalCovers = n;
        if (mRetriever != null) mRetriever.overrideExpectedNumPic(mTotalCovers);
    }

    /**
     * Ignored once prepared. Before the first measure it only creates the retriever, and onMeasure
     * prepares later because mSourceUrl is then set.
     */
    public void setData(String urlOrPath, String url) {
        if (isPrepared) return;
        mSourceUrl = url;
        mRetriever = new FrameRetriever(urlOrPath, url, mTotalCovers);
        mRetriever.prepare();
        if (mFinished) mRetriever.forceStop();
        if (mHeight <= 0) return;
        prepare();
        invalidate();
    }

    /**
     * Converts a time into the fraction of total duration used as the scroll offset.
     */
    public void scrollToDuration(long durationUs) {
        offsetThumbnails((float)durationUs / (float)(mRetriever.getDurationUs()));
    }

    protected void offsetThumbnails(float percentage) {
        mOffset = percentage;
        invalidate();
    }

    /**
     * The frame index is mTotalCovers*durationUs/duration, capped at the last index. With 40
     * covers, 3 s of 10 s gives 12. Asking again for the same index does nothing, and only the
     * first load for a view fades in.
     */
    public void loadImage(ImageView iv, long durationUs) {
        synchronized (mPositionMap) {
            Integer last = mPositionMap.get(iv);
            final int lastPos = last == null ? -1 : last;
            int pos = (int)(mTotalCovers * durationUs / mRetriever.getDurationUs());
            pos = Math.min(mTotalCovers - 1, pos);
            if (pos != lastPos) {
                mPositionMap.put(iv, pos);
                mLoader.load(mRetriever.getUrlFor(pos),
                        OutCoverLoader.get(iv, lastPos < 0),
                        new SyncBmFunGrp(mRotationFunc, mFlipRGBFunc, this),
                        mLoader.getExecutor());
            }
        }
    }

    @Override
    protected void onDraw(@NotNull Canvas canvas) {
        super.onDraw(canvas);
        // The do/while(false) lets each check break out before anything is drawn.
        do {
            if (!isPrepared) break;
            if (mCleared) break;
            final TransitionDrawable[] bds = mBGDrawables; // local copy, field may be nulled by clearCache
            if (bds == null) break;

            canvas.save();
            // A negative shift scrolls the strip left; at mOffset 1 the last slot meets the right
            // edge.
            canvas.translate(-mStartOffset * mOffset, 0);
            for (Drawable d : bds) d.draw(canvas);
            canvas.restore();
        } while(false);
    }

    protected boolean isPrepared() {
        return isPrepared;
    }

    @Override
    public void invalidateDrawable(@NotNull Drawable dr) {
        invalidate();
    }

    private synchronized void prepare() {
        // Slot height is the content height, capped at 800 pixels.
        mThumbnailHeight = mHeight - getPaddingTop() - getPaddingBottom();
        mThumbnailHeight = Math.min(800, mThumbnailHeight);
        Log.e("bitmapFuncTest", "thumbnailHeight = " + mThumbnailHeight);
        final TransitionDrawable[] oldBds = mBGDrawables;

        // The rotation is rounded to whole quarter turns; an odd count swaps the frame's width and
        // height. A 1920x1080 frame rotated 90 has a source width of 1080 and a height of 1920, so
        // 200-pixel slots come out 112 wide.
        double rot = mRetriever.getRotation() / 90.;
        final int rotation = (int)(Math.round(Math.abs(rot)) * Math.signum(rot));
        final int srcWidth = ((rotation & 1) == 0) ?
                (mRetriever.getWidth()) : (mRetriever.getHeight());

        if (mForceSquareCrop < 0.f) {
            final int srcHeight = ((rotation & 1) == 0) ?
                    (mRetriever.getHeight()) : (mRetriever.getWidth());
            mThumbnailWidth = mThumbnailHeight * srcWidth / srcHeight;
        } else {
            mThumbnailWidth = mThumbnailHeight;
        }

        final float resizeFactor = (float)mThumbnailWidth / (float)srcWidth;
        int numOfDrawables = (int)Math.ceil((float)mWidth / (float)mThumbnailWidth);
        // The slot count never shrinks, so slots already loaded keep their places.
        numOfDrawables = Math.max((oldBds == null ? 0 : oldBds.length), numOfDrawables);


        // A larger count rebuilds the array and reuses the old drawables. Only the new slots fade
        // from transparent into the alternating background.
        if (numOfDrawables != (oldBds == null ? 0 : oldBds.length)) {
            mStartOffset = mThumbnailWidth * numOfDrawables - mWidth;
            TransitionDrawable newBds[] = new TransitionDrawable[numOfDrawables];
            for (int i = 0, offset = 0; i < numOfDrawables; ++i) {
                final boolean newDrawable = (oldBds == null || oldBds.length <= i
                        || oldBds[i] == null);
                newBds[i] = (newDrawable) ? (new TransitionDrawable(new Drawable[] {
                        getResources().getDrawable(android.R.color.transparent),
                        getResources().getDrawable((i % 2 == 0) ?
                                R.drawable.cover_thumb_bg_0 : R.drawable.cover_thumb_bg_1)
                }) {
                    {
                        setCallback(CoverBar.this);
                    }
                }) : (oldBds[i]);
                newBds[i].setBounds(offset, getPaddingTop(),
                        offset + mThumbnailWidth, mHeight - getPaddingBottom());
                if (newDrawable) newBds[i].startTransition(TRANSITION_DURATION);

                offset += mThumbnailWidth;
            }
            mBGDrawables = newBds;
        } else if (oldBds != null) {
            mStartOffset = mThumbnailWidth * numOfDrawables - mWidth;
            for (int i = 0, offset = 0; i < oldBds.length; ++i) {
                if (oldBds[i] != null) oldBds[i].setBounds(offset, getPaddingTop(),
                        offset + mThumbnailWidth, mHeight - getPaddingBottom());
                offset += mThumbnailWidth;
            }
        }

        if (mRotationFunc != null) mRotationFunc.release();

        if (mForceSquareCrop >= 0.f) {
            int dropT = 0, dropL = 0;
            // The crop offset is the longer side times mForceSquareCrop and applies along that
            // side; the output is square, mThumbnailHeight on each edge.
            final int dropFrac = (int)
                    (((mThumbnailWidth > mThumbnailHeight) ? mThumbnailWidth : mThumbnailHeight)
                            * mForceSquareCrop);
            if (mThumbnailWidth > mThumbnailHeight) dropL = dropFrac;
            else dropT = dropFrac;

            mRotationFunc = new RSScaleFunc(mRsProvider, resizeFactor, (short)rotation,
                    dropL, dropT, mThumbnailHeight, mThumbnailHeight);
        } else {
            mRotationFunc = new ScaleFunc(mRsProvider, (short)rotation);
        }

        // The first prepare starts retrieval. If finishing came first, the slots are filled from
        // the cache once.
        if (mFinished) {
            if (!isLoadedRemainingThumbnails) mTotalCovers = loadRemainingThumbnails();
        } else {
            if (!isPrepared) mRetriever.startRetrieving();
        }

        isPrepared = true;
        onPrepare();
    }

    protected void onPrepare() {}

    public long getDurationUs() {
        return isPrepared ? mRetriever.getDurationUs() : 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        BaseApplication.registerRecorderOnMainThread(mSubscriber);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        BaseApplication.unregisterRecorderOnMainThread(mSubscriber);
    }

    /**
     * Registered with the bus only while attached. A finished event sets the total to its count
     * and fills every remaining slot with its url. Otherwise slot k fills once current >
     * k*expectedTotal/length: with 40 frames and 8 slots, slot 2 waits for frame 11.
     */
    private Object mSubscriber = new Object() {
        @Subscribe
        public void recordFrameRetrievedEvent(FrameRetriever.FrameRetrievedEvent e) {
            synchronized (CoverBar.this) {
                if (isLoadedRemainingThumbnails || mFinished || mCleared) return;
                if (e.finished) {
                    mTotalCovers = e.current;
                    mFinished = true;
                }

                final TransitionDrawable[] bds = mBGDrawables;
                if (bds == null) return;
                final int length = bds.length;
                if (!e.finished && mCurrentBMHead < length &&
                        e.current > mCurrentBMHead * e.expectedTotal / length) {
                    loadThumbnail(mCurrentBMHead++, e.url);
                } else if (e.finished && mCurrentBMHead < length) {
                    for (; mCurrentBMHead < length; mCurrentBMHead++)
                        loadThumbnail(mCurrentBMHead, e.url);
                }
            }
        }
    };

    private void loadThumbnail(final int id, final String url) {
        Log.e("loadThumbnailTest", "position = " + id + " url = " + url +
                " fileName = " + ImageLoader.getFilePathFromUrl(url));
        final TransitionDrawable[] bds = mBGDrawables; // local copy, field may be nulled by clearCache
        // A local copy of the array is used throughout, because clearCache may null the field
        // while a load is pending.
        if (bds == null || bds.length < id || bds[id] == null) return;
        final Rect bounds = bds[id].getBounds();

        ImageLoader.OnImageLoadedListener listener = new ImageLoader.OnImageLoadedListener() {
            @Override
            public void onImageLoaded(final Bitmap bm) {
                synchronized (CoverBar.this) {
                    if (mLoadListeners.get(id) == this) mLoadListeners.remove(id);
                    // A load that ends after clearCache recycles its bitmap and evicts it from the
                    // cache instead of showing it.
                    if (mCleared) {
                        if (bm != null) bm.recycle();
                        mLoader.removeBitmapFromCache(url);
                        return;
                    }

                    try {
                        bds[id] = new TransitionDrawable(new Drawable[] {
                                bds[id].getDrawable(1),
                                new BitmapDrawable(getResources(), bm) {
                                    {
                                        setColorFilter(mFilters[id % mFilters.length]);
                                    }
                                }
                        }) {
                            {
                                setBounds(bounds);
                                setCallback(CoverBar.this);
                            }
                        };
                        bds[id].startTransition(mFinished ? 0 : TRANSITION_DURATION);
                        Log.e("loadThumbnailTest", "loaded " + id);
                        invalidate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Once finished, the last slot's load calls the onCoverFinished hook.
                    if (mFinished && id == bds.length - 1) onCoverFinished();
                }
            }
        };
        mLoadListeners.put(id, listener);
        // SERIAL_EXECUTOR runs strip loads one at a time in the order they were queued.
        mLoader.load(url, listener, new SyncBmFunGrp(mRotationFunc, mFlipRGBFunc, this),
                AsyncTask.SERIAL_EXECUTOR);
    }

    protected void onCoverFinished() {}

    /**
     * Recycles the bitmap in each slot's shown layer and nulls the array, then releases both
     * functions and the RenderScript provider. mCleared makes drawing, events and late loads bail
     * out.
     */
    public synchronized void clearCache() {
        ImageLoader.clearCache();
        if(mBGDrawables != null) {
            for(TransitionDrawable bm : mBGDrawables) {
                Drawable d = bm.getDrawable(1); // The shown drawable
                if (d != null && (d instanceof BitmapDrawable)) {
                    Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
                    bitmap.recycle();
                }
            }
        }
        mCleared = true;
        mBGDrawables = null;

        if (mFlipRGBFunc != null) mFlipRGBFunc.release();
        if (mRotationFunc != null) mRotationFunc.release();
        if (!mRsProvider.released()) mRsProvider.release();
    }

    /**
     * An override height replaces the measured one. Once data is set, every measure runs prepare
     * again.
     */
    @Override
    protected void onMeasure(int widthMS, int heightMS) {
        super.onMeasure(widthMS, heightMS);
        mWidth = MeasureSpec.getSize(widthMS);
        mHeight = MeasureSpec.getSize(heightMS);
        if (mOverrideHeight > 0) mHeight = mOverrideHeight;
        if (mCacheHeight < 0) mCacheHeight = mHeight;
        if (mSourceUrl != null) prepare();
    }

    /**
     * One listener per ImageView, kept in a weak map and reused on each get. The view is held
     * weakly, so a collected view skips the update.
     */
    private static class OutCoverLoader
            implements ImageLoader.OnImageLoadedListener {

        private static Map<ImageView, OutCoverLoader> sCreatedLoaders
                = new WeakHashMap<>();

        private final Reference<ImageView> ivReference;
        private boolean fade;

        private OutCoverLoader(ImageView iv) {
            this.ivReference = new WeakReference<>(iv);
        }

        static OutCoverLoader get(ImageView iv, boolean fade) {
            OutCoverLoader loader = sCreatedLoaders.get(iv);
            if (loader == null) {
                loader = new OutCoverLoader(iv);
                sCreatedLoaders.put(iv, loader);
            }
            loader.fade = fade;
            return loader;
        }

        @Override
        public void onImageLoaded(Bitmap bm) {
            final ImageView iv;
            if ((iv = ivReference.get()) == null) return;
            if (fade) ImageUtils.setImageBitmapWithFade(iv, bm);
            else iv.setImageBitmap(bm);
        }
    }
}
