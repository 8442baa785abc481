// Stands in for the RenderScript support library's context (android.support.v8.renderscript), a
// device compute engine that cannot run on a JVM. Allocations hold real buffers; kernels do not
// run (see Script).
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    private final Context mApplicationContext;

    private RenderScript(Context context) {
        mApplicationContext = context.getApplicationContext();
    }

    public static RenderScript create(Context context) {
        return new RenderScript(context);
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }

    /**
     * Nothing is queued: every call has finished when it returns.
     */
    public void finish() {
    }

    public void destroy() {
    }
}
