/*
 * Lets the user choose a video cover frame by sliding a cover image along a thumbnail strip.
 * Moving the cover calls onXChanged, which maps the position to a time in microseconds, loads that
 * frame into the cover and any managed ImageView, and scrolls the strip. Frame-retrieval events
 * load the first cover once the needed time is decoded. Data, finished state and the managed view
 * are kept in fields and reapplied in onViewCreated.
 */
package tv.dalvorio.dalvorio.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import butterknife.Bind;

import com.squareup.otto.Subscribe;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.codec.FrameRetriever;
import tv.dalvorio.dalvorio.utils.SetView;
import tv.dalvorio.dalvorio.widgets.CoverBar;
import tv.dalvorio.dalvorio.widgets.HListenableIV;

@SetView(R.layout.fragment_cover_chooser)
public class CoverChooserFragment extends BaseFragment implements HListenableIV.OnXChangedListener{
    @Bind(R.id.cover_bar) CoverBar mCoverBar;
    @Bind(R.id.cover_iv) HListenableIV mIvCover;
    private long mCurrentPointing = 0;
    private String mSourcePath;
    private String mSourceUrl;
    private ImageView mIvManaged;
    private boolean mInited = false;
    /**
     * Holds the managed ImageView weakly while the fragment's view is destroyed, so the fragment
     * alone does not keep it alive.
     */
    private Reference<ImageView> mIvManagedRef;

    private boolean mFinished = false;

    public void manage(ImageView iv){
        mIvManaged = iv;
        mIvManagedRef = null;
        mInited = false;
    }

    public synchronized void setData(String path, String url){
        mSourcePath = path;
        mSourceUrl = url;
        if(isViewCreated()){
            // Without a view, the stored path and url are applied later in onViewCreated.
            mCoverBar.setData(path, url);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(mSourcePath != null){
            mCoverBar.setData(mSourcePath, mSourceUrl);
        }
        // Restores the managed ImageView only if manage() has not replaced it and it is still
        // reachable. mInited is reset so the next frame event reloads its image.
        if(null == mIvManaged && null != mIvManagedRef){
            mIvManaged = mIvManagedRef.get();
            mInited = false;
        }
        mIvCover.setOnXChangedListener(this);
        // A finger on the strip carries the cover there, shifted with offsetLeftAndRight.
        view.setOnTouchListener((v, e) -> {
            // Clamps the cover's left edge to the strip. With a strip 1000 wide and a cover 100
            // wide, a touch at x=30 gives 0 and a touch at x=980 gives 900.
            int left = Math.max(0, Math.min(v.getWidth() - mIvCover.getWidth(), (int) e.getX() - mIvCover.getWidth() / 2));
            mIvCover.offsetLeftAndRight(left - mIvCover.getLeft());
            return true;
        });
        mCoverBar.forceFinished(mFinished);
    }

    @Subscribe
    public void recordFrameRetrievedEvent(FrameRetriever.FrameRetrievedEvent event){
        if(!mInited && isViewCreated()){
            // Loads the initial cover once the retriever reaches the pointed time, and only once
            // until manage() or a view restore resets mInited.
            if(event.currentTimeUs >= mCurrentPointing){
                mInited = true;
                mCoverBar.loadImage(mIvCover, mCurrentPointing);
                if(mIvManaged != null){
                    mCoverBar.loadImage(mIvManaged, mCurrentPointing);
                }
            }
        }
        if(event.finished)
            mFinished = true;
    }

    public Bitmap getCurrentCoverBitmap(){
        if(!isViewCreated()) return null;
        Drawable d = mIvCover.getDrawable();
        while(d != null){
            if(d instanceof BitmapDrawable){
                return ((BitmapDrawable) d).getBitmap();
            }else if(d instanceof TransitionDrawable){
                // Follows layer 1, the drawable the transition ends on, until a bitmap or some
                // other type is found.
                d = ((TransitionDrawable) d).getDrawable(1);
            }else{
                break;
            }
        }
        return null;
    }

    public void forceFinish(){
        if(isViewCreated()){
            mCoverBar.forceFinished(true);
        }
        mFinished = true;
    }

    public boolean isFinished(){
        return mFinished;
    }

    @Override
    public void onDestroyView() {
        mCoverBar.clearCache();
        if(mIvManaged != null){
            mIvManagedRef = new WeakReference<>(mIvManaged);
            mIvManaged = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onXChanged(int center, int width, int parentWidth) {
        if(!isViewCreated()) return;
        final long duration = mCoverBar.getDurationUs();
        if(duration > 0){
            // Maps the cover's left edge onto the duration. Center 450, width 100, parentWidth
            // 1100 and duration 10,000,000 give 400 * 10,000,000 / 1000 = 4,000,000 us.
            final long md = (center - width / 2) * duration / (parentWidth - width);
            mCurrentPointing = md;
            mCoverBar.loadImage(mIvCover, md);
            if(mIvManaged != null){
                mCoverBar.loadImage(mIvManaged, md);
            }
            mCoverBar.scrollToDuration(md);
        }
    }

    public long getPointingTimeUs(){
        return mCurrentPointing;
    }
}
