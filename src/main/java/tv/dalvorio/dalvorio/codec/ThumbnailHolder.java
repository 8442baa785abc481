/*
 * Extracts evenly spaced frames of a video as thumbnail images and finds them again by playback
 * time. prepare opens a decoder once and derives the frame gap between thumbnails. doExtract
 * passes the decoder and gap to an IterateTask that saves numbered image files; when the task
 * reports back, the decoder is released and the listener is told. getThumbnailAtTimeMS rebuilds
 * the same numbered key from a time, so both sides depend on the rate and gap set in prepare.
 */
package tv.dalvorio.dalvorio.codec;

import android.graphics.Bitmap;

import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.IOException;
import java.util.Map;

import dalvorio.tv.libffmpeg.SWDecoder;

import tv.dalvorio.dalvorio.utils.ImageLoader;
import tv.dalvorio.dalvorio.utils.RefTask;

public class ThumbnailHolder {

    private static final String THUMBNAIL_PREFIX = "thumbnail.";

    private SWDecoder mDecoder;

    private String mFilePath;
    private double mAvgFrameRate;
    private int mSkipFrame;
    private int mNumFrames;
    private int mReceivedFrameCount = 0;
    private long mDurationUS;

    /**
     * These guards make prepare and doExtract each run at most once per instance; later calls do
     * nothing.
     */
    private boolean isPrepared = false;
    private boolean isExtracted = false;
    private Map<Long, Long> mSyncSampleTime;
    private long[] mSyncSamples = null;

    public void prepare(String filePath, int numFrame) {
        if (!isPrepared) {
            isPrepared = true;

            mFilePath = filePath;
            mNumFrames = numFrame;

            mDecoder = new SWDecoder();
            mDecoder.setData(filePath);
            mDecoder.prepare(false, false);

            // If the decoder is not valid, rate, duration and gap keep their zero defaults, and
            // doExtract then does nothing.
            if (mDecoder.isValid()) {
                mAvgFrameRate = mDecoder.getAverageFrameRate();
                mDurationUS = mDecoder.getDurationUS();
                // Example: 10 s of video at 30 fps with 10 requested thumbnails gives 10,000,000 *
                // 30 / 1,000,000 / 10 = 30 frames per gap.
                mSkipFrame = (int) (mDurationUS * mAvgFrameRate / 1000000 / mNumFrames);
            }
        }
    }

    public void doExtract() {
        // prepare must have run first, because mDecoder is assigned there. isExtracted is tested
        // first, so calls made after onExtractFinished has nulled mDecoder never touch it.
        if (!isExtracted && mDecoder.isValid()) {
            isExtracted = true;
            new IterateTask(this, mDecoder, mFilePath, mSkipFrame)
                    .go();
        }
    }

    public Bitmap getThumbnailAtTimeMS(int ms) {
        // Maps a time to a thumbnail index. With 30 fps and a gap of 30, 2500 ms gives 2500 * 30 /
        // 1000 / 30 = 2.5, truncated to 2. Math.max treats a zero gap as 1.
        int id = (int) (ms * mAvgFrameRate / 1000 / Math.max(1, mSkipFrame));
        String dummyUrl = getDummyUrl(mFilePath, id);
        return ImageLoader.getLocalBitmap(dummyUrl);
    }

    private void onExtractFinished() {
        mDecoder.release();
        mDecoder = null;
        if (mListener != null) {
            mListener.onExtracted();
        }
    }

    private OnExtractedListener mListener;

    public interface OnExtractedListener {
        public void onExtracted();
    }

    public void setOnExtractedListener(OnExtractedListener listener) {
        mListener = listener;
    }

    // Sync sample lookup is not implemented; the movie is only parsed and 0 is returned.
    public long getPreviousSyncSample(long timeUS) {
        if (mSyncSamples == null) {
            try {
                MovieCreator.build(mFilePath);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 0l;
    }

    public static class IterateTask extends RefTask<ThumbnailHolder, Void, Void> {

        private final SWDecoder decoder;

        private final String sourceFileName;

        private final int skipFrame;

        public IterateTask(ThumbnailHolder instance, SWDecoder preparedDecoder,
                String srcFile, int skipFrame) {
            super(instance);
            this.decoder = preparedDecoder;
            this.sourceFileName = srcFile;
            this.skipFrame = skipFrame;
        }

        @Override
        protected Void doInBackground(Void... params) {
            boolean eos = false;
            int id = 0;
            while (!eos) {
                String url = getDummyUrl(sourceFileName, id);
                String filePath = ImageLoader.getFilePathFromUrl(url);
                // The loop ends when saveNextFrame returns false. Ids run 0, 1, 2, … to match the
                // index that getThumbnailAtTimeMS computes.
                eos = !decoder.saveNextFrame(skipFrame, filePath);
                id++;
            }
            return null;
        }

        @Override
        protected void onResultWithValidInstance(ThumbnailHolder instance, Void result) {
            super.onResultWithValidInstance(instance, result);
            instance.onExtractFinished();
        }
    }

    private static String getDummyUrl(String sourceFileName, int id) {
        // Example: source clip.mp4 and id 3 give thumbnail.clip.mp4.3, which ImageLoader maps to
        // the stored file path.
        return THUMBNAIL_PREFIX + sourceFileName + "." + id;
    }
}
