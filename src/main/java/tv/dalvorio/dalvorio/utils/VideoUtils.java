/*
 * Static video helpers: one reads a file's duration through an SWDecoder, and the other registers
 * a file path as an MP4 row in the external MediaStore video table.
 */
package tv.dalvorio.dalvorio.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;

import dalvorio.tv.libffmpeg.SWDecoder;

public class VideoUtils {

    public static int getVideoDuration(String videoPath) {
        SWDecoder swDecoder = new SWDecoder();
        swDecoder.setData(videoPath);
        swDecoder.prepare(false, false);
        long duration = swDecoder.getDurationUS();
        swDecoder.release();
        // Integer division by 1000 before narrowing to int; e.g. 5,250,000 from the decoder
        // becomes 5250.
        return (int) (duration / 1000);
    }

    public static void insertVideoBelowKitkat(Context context, String title, String videoPath) {
        ContentValues videoValues = new ContentValues(3);
        videoValues.put(MediaStore.Video.Media.TITLE, title);
        videoValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        videoValues.put(MediaStore.Video.Media.DATA, videoPath);
        ContentResolver cr = context.getContentResolver();
        cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoValues);
    }
}
