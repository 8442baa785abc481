// Stands in for the RenderScript support library's script (android.support.v8.renderscript). No
// kernel can run on a JVM: setVar binds nothing, forEach and invoke leave every allocation as it
// is.
package android.support.v8.renderscript;

public class Script {
    Script() {
    }

    protected void setVar(int index, Allocation v) {
    }

    protected void setVar(int index, float v) {
    }

    protected void setVar(int index, FieldPacker v) {
    }

    protected FieldID createFieldID(int slot, Element e) {
        return new FieldID();
    }

    protected KernelID createKernelID(int slot, int signature, Element ein, Element eout) {
        return new KernelID();
    }

    protected void forEach(int slot, Allocation ain, Allocation aout, FieldPacker v, LaunchOptions sc) {
    }

    protected void invoke(int slot, FieldPacker v) {
    }

    public void destroy() {
    }

    public static final class FieldID {
        private FieldID() {
        }
    }

    public static final class KernelID {
        private KernelID() {
        }
    }

    public static final class LaunchOptions {
    }
}
