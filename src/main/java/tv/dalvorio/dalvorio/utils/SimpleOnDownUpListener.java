/*
 * Marks a view as pressed from its down event until its up event, and returns true from onDown.
 */
package tv.dalvorio.dalvorio.utils;

import android.view.View;

public class SimpleOnDownUpListener extends OnDownUpListener {
    @Override
    public boolean onDown(View v) {
        v.setPressed(true);
        return true;
    }

    @Override
    public void onUp(View v) {
        v.setPressed(false);
    }
}
