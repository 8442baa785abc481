/*
 * Splits hardware H.264 encoding into numbered segment files so the last segment can be dropped,
 * and later joins the kept ones into a single mp4parser Track. The name stack holds finished
 * segments below and the file the encoder is writing on top. Frame counts of finished segments are
 * kept per file and summed into a stable total, while the open segment's frames are counted
 * separately. encode adds frames, delimit closes the open segment and reopens the encoder on a new
 * file, and each change in total length is posted as an event on the main thread.
 */
package tv.dalvorio.dalvorio.codec;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.tracks.AbstractH26XTrack;
import com.googlecode.mp4parser.authoring.tracks.h264.H264TrackImpl;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.inject.Inject;

import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.dagger.ContextModule;
import tv.dalvorio.dalvorio.dagger.DaggerSharedPreferenceComponent;
import tv.dalvorio.dalvorio.utils.FileAppender;
import tv.dalvorio.dalvorio.utils.FileUtils;
import tv.dalvorio.dalvorio.utils.ResultListener;

public class SegmentVideoEncoder {
    /**
     * Carries the running total of frames, finished segments plus the open one, together with the
     * encoder that produced it.
     */
    public static class SegmentVideoLengthChangedEvent {
        public final int frameCount;
        public final SegmentVideoEncoder encoder;
        private SegmentVideoLengthChangedEvent(SegmentVideoEncoder enc, int fc) {
            encoder = enc;
            frameCount = fc;
        }
    }

    private final Stack<String> mFileNames = new Stack<String>();
    /**
     * Frame counts of finished segments only, keyed by file name; the open segment gets an entry
     * only when delimit closes it.
     */
    private final Map<String, Integer> mFrameCountMap = new HashMap<String, Integer>();
    private final String mTempPath, mTempOutPath;
    private final HWVideoEncoder mEncoderCore;
    private final float mFrameRate;
    private int mCurrentFrameCount;
    /**
     * Sum of the mFrameCountMap values; frames of the open segment are held in mCurrentFrameCount.
     */
    private int mCurrentStableFrameCount;
    /**
     * Last frame passed to encode, reused by startMarchUntilSafetyMargin.
     */
    private byte[] mLastFrame;
    private boolean mEncoded = false;
    @Inject SharedPreferences mSharedPreferences;
    /**
     * Run on the first write callback from the encoder and then cleared, so it fires once.
     */
    private Runnable mOneTimeStartListener;

    public SegmentVideoEncoder(Context context, String tempPath, String tempOutPath, int w, int h, float frameRate) {
        DaggerSharedPreferenceComponent.builder().contextModule(new ContextModule(context)).build().inject(this);
        mTempPath = tempPath;
        mTempOutPath = tempOutPath;
        mFrameRate = frameRate;
        File file = new File(mTempPath);
        // Restores only from an existing directory while isVFXSet holds; a missing path or a plain
        // file is cleared and recreated, which drops any saved segments.
        if (file.exists() && !file.isFile()) {
            if (BaseApplication.getInstance().isVFXSet()) {
                String stringSet = mSharedPreferences.getString("RecVidSeg", null);
                if (!TextUtils.isEmpty(stringSet)) {
                    String serialzePattern = mTempPath + "\\d+$";
                    for (String i : stringSet.split("\\|")) {
                        // Each saved entry has the form name>frames, for example <tempPath>0>50.
                        // An entry is kept only if the name is mTempPath plus digits, the name
                        // exists as a file and the count is digits only.
                        String[] segs = i.split(">");
                        if (segs[0].matches(serialzePattern)) {
                            file = new File(segs[0]);
                            if (file.exists() && file.isFile() && TextUtils.isDigitsOnly(segs[1])) {
                                mFileNames.push(segs[0]);
                                int fc = Integer.parseInt(segs[1]);
                                mFrameCountMap.put(segs[0], fc);
                                mCurrentStableFrameCount += fc;
                            }
                        }
                    }
                }
                if (mCurrentStableFrameCount > 0) {
                    // The restored length is announced before any new frame is encoded.
                    BaseApplication.postEventOnMainThread(new SegmentVideoLengthChangedEvent(this, mCurrentStableFrameCount));
                }
            }
        } else {
            clearPath();
            file.mkdirs();
        }

        // Chosen after restoring, so the new file cannot collide with a restored segment; it is
        // pushed only after the encoder has been built on it.
        String segmentFileName = getFileName();
        mEncoderCore = new HWVideoEncoder(w, h, frameRate, segmentFileName);
        mEncoderCore.setWriteListener(new ResultListener() {
            @Override
            public void onResult(Object msg) {
                HWEncoder.FrameWrapper wrapper = (HWEncoder.FrameWrapper) msg;
                // The wrapper is not read; the callback only fires the pending listener.
                if (mOneTimeStartListener != null) {
                    mOneTimeStartListener.run();
                    mOneTimeStartListener = null;
                }
            }
        });
        mFileNames.push(segmentFileName);
    }

    public boolean encoded() {
        return mEncoded;
    }

    public int getCount() {
        // Counts finished segments only, leaving out the open file on top.
        return mFileNames.size() - 1;
    }

    public void encode(byte[] input) {
        mLastFrame = input;
        // Stops any marching and turns frame skipping off before encoding, which undoes
        // startMarchUntilSafetyMargin.
        mEncoderCore.stopMarch();
        mEncoderCore.setSkipFrame(false);
        try {
            mEncoderCore.encodeNative(input, 0, input.length);
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException is rethrown unchecked, so a failed frame aborts the caller.
            throw new RuntimeException(e);
        }

        // The pre-increment counts this frame: 70 stable frames plus a third frame in the open
        // segment posts 73.
        BaseApplication.postEventOnMainThread(new SegmentVideoLengthChangedEvent(this, ++mCurrentFrameCount + mCurrentStableFrameCount));
    }

    public void startMarchUntilSafetyMargin() {
        // Turns skipping on and hands the last frame to the encoder; if nothing has been encoded
        // yet, only the flag changes.
        mEncoderCore.setSkipFrame(true);
        try {
            if (mLastFrame != null) {
                mEncoderCore.marchUntilSafetyMargin(mLastFrame);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void start() {
        mEncoderCore.start();
    }

    public void delimit() {
        // Does nothing until the encoder is prepared, so all frames stay counted on the open
        // segment.
        if (mEncoderCore.isPrepared()) {
            try {
                mEncoderCore.drainOutput();

                // The count is stored under the top name before the new name is pushed, so it
                // belongs to the segment just closed.
                mFrameCountMap.put(mFileNames.peek(), mCurrentFrameCount);
                mCurrentStableFrameCount += mCurrentFrameCount;
                mCurrentFrameCount = 0;
                String newName = getFileName();
                mFileNames.push(newName);
                mEncoderCore.reopen(newName);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean discardLastSegment() {
        boolean discarded = false;
        if (mFileNames.size() >= 2) {
            final String header = mFileNames.pop();
            final String discardedFileName = mFileNames.pop();
            // Example: finished p0 (50) and p1 (70), and open p2 with 10 frames. Discarding
            // removes p1, leaves the stable total at 50 and posts 60. A missing count subtracts 0,
            // and the file stays on disk.
            Integer fc = mFrameCountMap.get(discardedFileName);
            mCurrentStableFrameCount -= fc == null ? 0 : fc;
            mFrameCountMap.remove(discardedFileName);
            mFileNames.push(header);
            mEncoderCore.forceSync();
            discarded = true;
            BaseApplication.postEventOnMainThread(new SegmentVideoLengthChangedEvent(this, mCurrentStableFrameCount + mCurrentFrameCount));
        }
        return discarded;
    }

    public int getTotalFrameCount() {
        return mCurrentFrameCount + mCurrentStableFrameCount;

    }

    private String getFileName(){
        int index = 0;
        String res;
        if (mFileNames.size() != 0) {
            do {
                res = mTempPath + (index++);
            } while (mFileNames.contains(res));
        } else {
            res = mTempPath + "0";
        }
        return res;
    }

    public void setOneTimeStartListener(Runnable r) {
        mOneTimeStartListener = r;
    }

    public void saveState() {
        StringBuilder sb = new StringBuilder();
        // Skips the open top file and joins the entries name>count with '|'.
        for (int i = 0; i < mFileNames.size() - 1; i++) {
            if (sb.length() > 0) sb.append('|');
            String fileName = mFileNames.get(i);
            sb.append(fileName);
            sb.append('>').append(mFrameCountMap.get(fileName));
        }
        mSharedPreferences.edit().putString("RecVidSeg", sb.toString()).apply();
    }

    public void clearState() {
        clearPath();
        mSharedPreferences.edit().remove("RecVidSeg").apply();
    }

    public Track getAppendedTrack() {
        Track res;
        try {
            // The joined file is rebuilt from scratch on each call, from all finished segments in
            // recording order.
            FileUtils.deleteFiles(mTempOutPath);
            String[] fileArray = new String[mFileNames.size() - 1];
            for (int i = 0; i < mFileNames.size() - 1; i++) {
                fileArray[i] = mFileNames.get(i);
            }
            new FileAppender(mTempOutPath, fileArray).append();
            int cache = AbstractH26XTrack.BUFFER;
            // The static buffer limit is raised only while the track is built and then restored;
            // because it is static, other H.26x tracks built during that window see the raised
            // value.
            AbstractH26XTrack.BUFFER = Integer.MAX_VALUE;
            // The frame rate is rounded for the track's timing, so 29.97 becomes 30.
            res = new H264TrackImpl(new FileDataSourceImpl(mTempOutPath), "eng", Math.round(mFrameRate), 1);
            AbstractH26XTrack.BUFFER = cache;
            System.gc();
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return res;
    }

    public void release() {
        // Saving happens before the encoder is released; the open file is left out, and all
        // finished segments are recorded.
        if (BaseApplication.getInstance().isVFXSet()) saveState();
        mEncoderCore.forceRelease();
    }

    public void clearPath() {
        FileUtils.deleteFiles(mTempPath);
    }
}
