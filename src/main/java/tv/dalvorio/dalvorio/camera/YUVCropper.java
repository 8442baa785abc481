/*
 * Contract for cropping a YUV frame into a caller buffer, optionally mirrored, and freeing
 * resources.
 */
package tv.dalvorio.dalvorio.camera;

public abstract class YUVCropper {

    public abstract void crop(byte[] yuv,
                              byte[] cropped,
                              boolean flipX,
                              boolean flipY);

    public abstract void release();

}
