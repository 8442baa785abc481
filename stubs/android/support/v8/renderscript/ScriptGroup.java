// Stands in for the RenderScript support library's chain of kernels (android.support.v8.renderscript):
// the code only declares a field of this type.
package android.support.v8.renderscript;

public final class ScriptGroup {
    private ScriptGroup() {
    }
}
