// Stands in for the RenderScript support library's YUV to RGBA conversion
// (android.support.v8.renderscript); as with every kernel here, forEach leaves its output as it is.
package android.support.v8.renderscript;

public final class ScriptIntrinsicYuvToRGB extends Script {
    public static ScriptIntrinsicYuvToRGB create(RenderScript rs, Element e) {
        return new ScriptIntrinsicYuvToRGB();
    }

    public void setInput(Allocation ain) {
    }

    public void forEach(Allocation aout) {
    }
}
