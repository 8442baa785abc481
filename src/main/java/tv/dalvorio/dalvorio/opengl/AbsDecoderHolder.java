/*
 * Declares a decoder holder's alpha and effect ids, its transform matrix, and claiming of
 * SurfaceTextureHolder arrays.
 */
package tv.dalvorio.dalvorio.opengl;

public interface AbsDecoderHolder {

    int getAlphaId();

    int getEffectId();

    void getTransformMatrix(float[] mat, int offset, int duration);

    int claim(SurfaceTextureHolder[] holders, int duration);
}
