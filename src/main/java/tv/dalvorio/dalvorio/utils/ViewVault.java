/*
 * Fades a registered set of views together and can disable them while they are hidden. Views are
 * weak keys mapped to their saved enabled state. hide and show each cancel the running
 * SingularTransition and start a new one whose results set mCurrentAlpha and are applied to every
 * view through updateAlpha. Enabled flags are saved and cleared only when hiding starts from full
 * opacity, and they are restored once show reaches 255.
 */
package tv.dalvorio.dalvorio.utils;

import android.view.View;
import android.view.animation.AccelerateInterpolator;

import java.util.Map;
import java.util.WeakHashMap;

public class ViewVault {
    private Map<View, Boolean> mViewEnabled = new WeakHashMap<View, Boolean>();
    private boolean mManageEnability = true;

    private Transition mCurrentSingularTransition;
    private int mCurrentAlpha = 0xff;

    public void setManageEnability(boolean m) {
        mManageEnability = m;
    }

    private void updateEnabled() {
        for (View v : mViewEnabled.keySet()) {
            mViewEnabled.put(v, v.isEnabled());
        }
    }

    public void clear() {
        mViewEnabled.clear();
    }

    public void hide() {
        if (mCurrentSingularTransition != null) {
            mCurrentSingularTransition.cancel();
        }
        // Saving only at full opacity keeps a second hide during a fade from recording the already
        // disabled state as the one to restore.
        if (mCurrentAlpha == 0xff && mManageEnability) {
            updateEnabled();

            for (View v : mViewEnabled.keySet())
                v.setEnabled(false);
        }

        mCurrentSingularTransition = new SingularTransition(mCurrentAlpha, 80, new ResultListener<Integer>() {
            @Override
            public void onResult(Integer result) {
                mCurrentAlpha = result;
                updateAlpha();
            }
        }).start();
    }

    public void show() {
        if (mCurrentSingularTransition != null) {
            mCurrentSingularTransition.cancel();
        }
        mCurrentSingularTransition = new SingularTransition(mCurrentAlpha, 255, 250, new AccelerateInterpolator(), new ResultListener<Integer>() {
            @Override
            public void onResult(Integer result) {
                mCurrentAlpha = result;
                updateAlpha();

                if (mCurrentAlpha == 0xff && mManageEnability) {
                    for (Map.Entry<View, Boolean> vb : mViewEnabled.entrySet()) {
                        View v = vb.getKey();
                        // Only views that are disabled now get their saved flag back, so a view
                        // saved as disabled stays disabled.
                        if (!v.isEnabled())
                            v.setEnabled(vb.getValue());
                    }
                }
            }
        }).start();
    }

    public void add(View v) {
        mViewEnabled.put(v, v.isEnabled());
    }

    public void remove(View v) {
        mViewEnabled.remove(v);
    }

    public void updateAlpha() {
        // E.g. an alpha of 80 gives about 0.31.
        float alpha = mCurrentAlpha / 255f;

        for (View v : mViewEnabled.keySet()) {
            v.setAlpha(alpha);
        }
    }
}
