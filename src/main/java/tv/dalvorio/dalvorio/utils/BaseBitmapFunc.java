/*
 * Base for RenderScript-backed bitmap functions that set themselves up lazily from the first
 * bitmap and tear down on release. apply and release both lock on the provider object, so
 * functions sharing one provider run one at a time.
 */
package tv.dalvorio.dalvorio.utils;

import android.graphics.Bitmap;
import android.support.v8.renderscript.RenderScript;

import javax.inject.Provider;

public abstract class BaseBitmapFunc implements BitmapFunc, Provider<RenderScript> {
    private final RenderScriptProvider rsProvider;

    private boolean isInited = false;

    protected BaseBitmapFunc(final RenderScriptProvider rsProvider) {
        this.rsProvider = rsProvider;
    }

    @Override
    public Bitmap apply(final Bitmap bitmap) {
        // Null or recycled input throws IllegalArgumentException before any setup.
        if (bitmap == null || bitmap.isRecycled()) {
            throw new IllegalArgumentException("bitmap = " + bitmap);
        }

        synchronized (rsProvider) {
            if (!isInited) {
                onInit(bitmap);
                isInited = true;
            } else if (!isCompatible(bitmap)) {
                onRelease();
                onInit(bitmap);
            }

            return onApply(bitmap);
        }
    }

    @Override
    public RenderScript get() {
        return rsProvider.get();
    }

    @Override
    public void release() {
        // Resets the flag so that the next apply sets up again from its bitmap.
        synchronized (rsProvider) {
            if (isInited) {
                onRelease();
                isInited = false;
            }
        }
    }

    protected boolean isCompatible(Bitmap bitmap) {
        return true;
    }

    /**
     * 子类依赖{@link RenderScript}来实现{@link BitmapFunc}
     * 万不可在回收上游bitmap之后使用
     */
    protected abstract Bitmap onApply(final Bitmap bitmap);

    protected abstract void onInit(Bitmap bitmap);

    protected abstract void onRelease();
}
