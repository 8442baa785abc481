/*
 * Saves evenly spaced frames of a video as images through a native software decoder, and reports
 * each one on the main thread as a FrameRetrievedEvent. The call order is prepare, which opens the
 * decoder and caches rotation, size and duration, then startRetrieving, which computes how many
 * frames to skip between saves and starts one background loop. The loop writes each frame to the
 * image-cache path for sourceRepUrl/id. It stops when the decoder has no more frames or forceStop
 * clears mAlive, and the last event is kept for Otto's @Produce.
 */
package tv.dalvorio.dalvorio.codec;

import android.os.AsyncTask;

import com.squareup.otto.Produce;

import dalvorio.tv.libffmpeg.SWDecoder;

import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.utils.ImageLoader;

public class FrameRetriever {

    private final String mSourcePath, mSourceRepUrl;
    private boolean mStarted = false;
    private volatile boolean mAlive = true;
    private int skipFrame = 0;
    private int mExpectedNumPic;
    private SWDecoder mDecoder;
    private long mDurationUs;
    private int mWidth, mHeight;
    private double mRotation;

    public static class FrameRetrievedEvent {
        public final boolean finished;
        public final int current, expectedTotal;
        public final long currentTimeUs;
        public final String url;
        public FrameRetrievedEvent(boolean f, int c, int t, long ct, String u) {
            finished = f;
            current = c;
            expectedTotal = t;
            currentTimeUs = ct;
            url = u;
        }
    }

    private FrameRetrievedEvent mLastDispatchedFrameRetrievedEvent;

    public FrameRetriever(String sourcePath, String sourceRepUrl, int expectedNumPic) {
        mExpectedNumPic = expectedNumPic;
        mSourcePath = sourcePath;
        mSourceRepUrl = sourceRepUrl;
    }

    public synchronized void prepare() {
        mDecoder = new SWDecoder();
        mDecoder.setData(mSourcePath);
        mDecoder.prepare(false, false);
        mRotation = mDecoder.getRotation();
        mWidth = mDecoder.getWidth();
        mHeight = mDecoder.getHeight();
        mDurationUs = mDecoder.getDurationUS();
    }

    public double getRotation() {
        return mRotation;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public long getDurationUs() {
        return mDurationUs;
    }

    public void startRetrieving() {
        mStarted = true;
        double fps = mDecoder.getAverageFrameRate();
        long durationInMs = mDecoder.getDurationUS() / 1000;
        // Example: a 10 s video at 30 fps with 20 pictures gives 10000*30/20/1000 = 15 frames
        // skipped per save; any result below 1 truncates to 0.
        skipFrame = (int)((durationInMs * fps) / mExpectedNumPic / 1000);
        doRetrieve();
    }

    public void overrideExpectedNumPic(int expectedNumPic) {
        mExpectedNumPic = expectedNumPic;
        // Before start, only the count changes, and startRetrieving derives skipFrame from it
        // later.
        if (mStarted) {
            double fps = mDecoder.getAverageFrameRate();
            long durationInMs = mDecoder.getDurationUS() / 1000;
            skipFrame = (int)((durationInMs * fps) / mExpectedNumPic / 1000);
        }
    }

    public synchronized void forceStop() {
        // mAlive is volatile, so the background loop sees the stop before it saves its next frame.
        mAlive = false;
        mDecoder.release();
    }

    private synchronized void doRetrieve() {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            int id = 0;
            String url = getUrlFor(id);
            String lastUrl = url;
            boolean moreFrames = true;
            ImageLoader.makeDefaultDir();
            while (moreFrames && mAlive) {
                moreFrames = mDecoder.saveNextFrame(skipFrame, ImageLoader.getFilePathFromUrl(url));
                // When saveNextFrame returns false, the event is marked finished and reports the
                // previous id and url, which belong to the last frame actually saved.
                mLastDispatchedFrameRetrievedEvent =
                    new FrameRetrievedEvent(!moreFrames, moreFrames ? id : id - 1, mExpectedNumPic, mDecoder.getCurrentTimeUS(), moreFrames ? url : lastUrl);
                BaseApplication.postEventOnMainThread(mLastDispatchedFrameRetrievedEvent);
                lastUrl = url;
                ++id;
                url = getUrlFor(id);
            }

            mDecoder.release();
        });
    }

    @Produce
    public FrameRetrievedEvent produceFrameRetrievedEvent() {
        return mLastDispatchedFrameRetrievedEvent;
    }

    public String getUrlFor(int id) {
        return mSourceRepUrl + "/" + id;
    }
}
