// Stands in for the RenderScript support library's Gaussian blur (android.support.v8.renderscript);
// as with every kernel here, forEach leaves its output as it is.
package android.support.v8.renderscript;

public final class ScriptIntrinsicBlur extends Script {
    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
    }

    public void setInput(Allocation ain) {
    }

    public void forEach(Allocation aout) {
    }
}
