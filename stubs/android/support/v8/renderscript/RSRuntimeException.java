// Stands in for the RenderScript support library's runtime error (android.support.v8.renderscript).
package android.support.v8.renderscript;

public class RSRuntimeException extends RuntimeException {
    public RSRuntimeException(String message) {
        super(message);
    }
}
