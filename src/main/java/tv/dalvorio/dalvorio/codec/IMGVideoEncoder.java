/*
 * Encodes in two passes. encode saves each frame as a numbered JPEG in a temporary folder;
 * encodeFinish decodes the JPEGs in order and feeds them to the encoder from getHWEncoder, which
 * writes the output file. start clears the folder, so it belongs before the first encode, and
 * encodeFinish clears it again when done.
 */
package tv.dalvorio.dalvorio.codec;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;

import tv.dalvorio.dalvorio.utils.DalvorioUtils;

public class IMGVideoEncoder extends BaseVideoEncoder {

    private Bitmap mBmBuffer;
    private IntBuffer mInputBuffer;

    private final int mWidth;
    private final int mHeight;
    private final String mOutputFile;
    private final float mFrameRate;
    private int index = 0;
    /**
     * Starts at 1 and grows by one per encode, so after n frames it is n + 1. It is the divisor in
     * reviseProgress.
     */
    private int mTotalFrameCount = 1;
    private int mEncodedFrameCount = 0;

    public IMGVideoEncoder(int width, int height, String file, float frameRate) {
        mWidth = width;
        mHeight = height;
        mOutputFile = file;
        mFrameRate = frameRate;
        mBmBuffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    public void start() {
        DalvorioUtils.clearImgTempPath();
    }

    @Override
    public void encode(int[] buffer, int offset, int size, boolean flipRGB, boolean flip)
        throws IOException {
        String path = DalvorioUtils.getImgTempPath() + File.separator;
        mInputBuffer = IntBuffer.wrap(buffer);
        // copyPixelsFromBuffer reads the array from its start, so offset, size and both flip flags
        // go unused here.
        mBmBuffer.copyPixelsFromBuffer(mInputBuffer);

        // Names 0.jpg, 1.jpg and so on match the counter encodeFinish reads them back with. JPEG
        // quality is 100.
        FileOutputStream out = new FileOutputStream(new File(path + index++ + ".jpg"));
        try {
            mBmBuffer.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } finally {
            out.close();
        }
        mTotalFrameCount++;
    }

    @Override
    public void forceRelease() {
    }

    @Override
    public void encodeFinish() {
        VideoEncoder encoder = getHWEncoder(mOutputFile, mWidth, mHeight, mFrameRate);
        encoder.start();
        int[] pixels = null;
        Bitmap bitmap;
        int count = 0;
        // Reads files from 0.jpg upward until one fails to decode, so a gap in the numbering ends
        // the input there.
        do {
            bitmap = BitmapFactory
                    .decodeFile(DalvorioUtils.getImgTempPath() + File.separator
                            + count + ".jpg");
            if (bitmap != null) {
                if (pixels == null) {
                    // The pixel array is sized from the first decoded image and reused for every
                    // later one.
                    pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                }
                bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0,
                        bitmap.getWidth(), bitmap.getHeight());
                try {
                    encoder.encode(pixels, 0, pixels.length, true, true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Gets the index of the frame just encoded, before count moves on.
                mEncodedFrameCount = count++;
            } else {
                try {
                    // After the last file, size -1 is sent as the end marker. HWVideoEncoderBac,
                    // for one, turns a negative size into an end-of-stream input.
                    encoder.encode(pixels, 0, -1, true, true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } while (bitmap != null);
        encoder.forceRelease();
        DalvorioUtils.clearImgTempPath();
    }

    @Override
    public int reviseProgress(int progress) {
        // Blends 75% of the caller's progress with 25% of the frames re-encoded, then applies a
        // square-root curve. For example, progress 100 with 9 of 11 gives 75 + 225 / 11 = 95, and
        // sqrt(0.95) * 100 truncates to 97.
        int revisedProgress =
                progress * 3 / 4 + mEncodedFrameCount * 25 / mTotalFrameCount;
        return (int) (Math.sqrt(revisedProgress / 100.0) * 100);
    }

    @Override
    public boolean isMuxed() {
        return false;
    }


}
