/*
 * Reads frames and metadata from a local video file through MediaMetadataRetriever. Callers
 * construct the object, call prepare to set the data source, then extract frames or query
 * metadata, and finally call recycle to release the retriever; any call after recycle acts on a
 * released retriever. Width and height fall back to 1 when their metadata is missing or not
 * numeric, and rotation falls back to 0.
 */
package tv.dalvorio.dalvorio.codec;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import lombok.SneakyThrows;

public class FrameExtractor {

    private final String mFilePath;
    private MediaMetadataRetriever mRetriever;

    public FrameExtractor(String filePath) {
        mFilePath = filePath;
        mRetriever = new MediaMetadataRetriever();
    }

    public void prepare() {
        mRetriever.setDataSource(mFilePath);
    }

    @SneakyThrows
    public void recycle() {
        mRetriever.release();
    }

    /**
     * Any retriever failure is wrapped in a FrameExtractorException that names the path, while a
     * null frame, meaning none was found, is passed through unchanged.
     */
    public Bitmap extract(long timeUs) throws FrameExtractorException {
        Bitmap ret = null;
        try {
            ret = mRetriever.getFrameAtTime(timeUs);
        } catch (Exception e) {
            e.printStackTrace();
            throw new FrameExtractorException(mFilePath);
        }
        return ret;
    }

    /**
     * Unlike the other getters, this one does not catch parse errors, so a missing duration throws
     * NumberFormatException.
     */
    public synchronized int getDurationMS() {
        String duration = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        return Integer.parseInt(duration);
    }

    public int getWidth() {
        synchronized (this) {
            String width = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            try {
                return Integer.parseInt(width);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return 1;
        }
    }

    public int getRotation() {
        synchronized (this) {
            int rotation = 0;
            try {
                // A failed parse is retried once with the same query before rotation falls back to
                // 0.
                rotation = Integer.parseInt(mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    rotation = Integer.parseInt(mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

            }
            return rotation;
        }
    }

    public int getHeight() {
        String height = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        try {
            return Integer.parseInt(height);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return 1;
    }

    public static class FrameExtractorException extends Exception {

        FrameExtractorException(String filePath) {
            super(filePath + " is a corrupted video file");
        }

    }

}
