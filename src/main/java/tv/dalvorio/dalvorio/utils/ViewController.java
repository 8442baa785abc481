/*
 * Base for objects that build a view lazily through onCreateView and hold it only weakly, so
 * getView builds a new one once the previous view has been garbage collected.
 */
package tv.dalvorio.dalvorio.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public abstract class ViewController {

    private Reference<View> mViewRef;

    protected View createView(Context context, ViewGroup parent) {
        View v = onCreateView(context, parent);
        mViewRef = new WeakReference<View>(v);
        return v;
    }

    public View getView(Context context, ViewGroup parent) {
        try {
            View v = mViewRef.get();
            if (v == null) {
                return createView(context, parent);
            }
            return v;
        }
        catch (NullPointerException e) {
            e.printStackTrace();
            return createView(context, parent);
        }
    }

    /**
     * Returns the live view or null, and never creates one.
     */
    protected View peekView() {
        return mViewRef == null ? null : mViewRef.get();
    }

    protected abstract View onCreateView(Context context, ViewGroup parent);
}
