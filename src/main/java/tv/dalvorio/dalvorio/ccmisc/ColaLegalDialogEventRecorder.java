/*
 * Otto subscriber that shows a ColaLegalDialog for each ColaLegalDialogEvent, wired to the event's
 * confirm action. It acts only while its weakly held activity still exists and is resumed.
 * Otherwise the event is dropped. The commit allows state loss, and any exception is printed and
 * swallowed.
 */
package tv.dalvorio.dalvorio.ccmisc;

import com.squareup.otto.Subscribe;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import tv.dalvorio.dalvorio.activity.BaseActivity;

public class ColaLegalDialogEventRecorder {
    private final Reference<BaseActivity> activityRef;

    public ColaLegalDialogEventRecorder(BaseActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    @Subscribe
    public void recordColaLegalDialogEvent(ColaLegalDialogEvent event) {
        BaseActivity activity = activityRef.get();
        if (activity != null && activity.isActivityResumed()) {
            try {
                ColaLegalDialog cld = new ColaLegalDialog().setConfirmListener(event.confirmRunnable);
                activity.getSupportFragmentManager().beginTransaction().add(cld, "colaLegal")
                        .commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
