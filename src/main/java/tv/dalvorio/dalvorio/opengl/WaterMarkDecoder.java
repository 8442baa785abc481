/*
 * Supplies a watermark as one GL texture: the bitmap is drawn once into a claimed SurfaceTexture,
 * and the decoder reports a cached matrix that places it on the output.
 */
package tv.dalvorio.dalvorio.opengl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.opengl.Matrix;
import android.view.Surface;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.application.BaseApplication;

public class WaterMarkDecoder implements AbsDecoderHolder {
    private SurfaceTextureHolder stWaterMark = null;

    private float[] mat = null;

    private final int topRightX = 107;
    private final int topRightY = 23;
    private Bitmap bmWaterMark;
    private final int waterMarkWidth;
    private final int waterMarkHeight;
    /**
     * Fixed reference frame used by the matrix instead of the real viewport size.
     */
    private final int dummyWidth = 640;
    private final int dummyHeight = 640;

    public WaterMarkDecoder() {
        bmWaterMark = BitmapFactory.decodeResource(BaseApplication.getInstance().getResources(), R.drawable.watermark);
        waterMarkWidth = bmWaterMark.getWidth();
        waterMarkHeight = bmWaterMark.getHeight();
    }

    @Override
    public int claim(SurfaceTextureHolder[] holders, int offset) {
        if (stWaterMark == null) {
            stWaterMark = holders[offset++];
            stWaterMark.setDefaultBufferSize(bmWaterMark.getWidth(), bmWaterMark.getHeight());
            Surface s = stWaterMark.getSurface();
            Canvas c = s.lockCanvas(null);
            c.drawBitmap(bmWaterMark, 0, 0, null);
            s.unlockCanvasAndPost(c);
            stWaterMark.getTexture().updateTexImage();
            bmWaterMark.recycle();
        }
        return offset;
    }

    @Override
    public void getTransformMatrix(float[] matrix, int viewPortWidth, int viewPortHeight) {
        if (mat == null) {
            mat = new float[16];
            Matrix.setIdentityM(mat, 0);
            Matrix.scaleM(mat, 0, (float) dummyWidth / (float)waterMarkWidth, -(float)dummyHeight / (float) waterMarkHeight, 1.0f);
            Matrix.translateM(mat, 0, 0.0f, -1.0f, 0.0f);
            Matrix.translateM(mat, 0, (float)(waterMarkWidth - topRightX) / dummyWidth, 0.034375f, 0.0f);
        }
        System.arraycopy(mat, 0, matrix, 0, 16);
    }

    @Override
    public int getEffectId() {
        // Needs claim to have run first, otherwise stWaterMark is still null.
        return stWaterMark.getId();
    }

    @Override
    public int getAlphaId() {
        // -1 is returned in place of a texture id, since claim takes only the one watermark
        // texture.
        return -1;
    }
}
