/*
 * Base for the pages of an FX screen. While registered, it reloads data after each server sync and
 * runs onSelected when a selection event carries this page's position. It also passes the refresh
 * permission to the holder fragment as an event.
 */
package tv.dalvorio.dalvorio.fragment;

import com.f2prateek.dart.InjectExtra;
import com.squareup.otto.Subscribe;

import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.avos.AVOSSyncFinishEvent;
import tv.dalvorio.dalvorio.avos.AVOSSyncTask;
import tv.dalvorio.dalvorio.utils.RefreshEnableEvent;

public abstract class FxManFragment extends BaseFragment {

    public static final String ARG_POSITION = "position";

    /**
     * Filled from the "position" extra; onSelected runs only when an OnFxManSelectedEvent carries
     * this same value.
     */
    @InjectExtra(ARG_POSITION)
    int mPosition;

    public static class OnFxManSelectedEvent {
        public final int position;

        public OnFxManSelectedEvent(int position) {
            this.position = position;
        }
    }

    @Override
    protected void registerRecorders() {
        super.registerRecorders();
        BaseApplication.registerRecorderOnMainThread(mSubscriber);
    }

    @Override
    protected void unregisterRecorders() {
        super.unregisterRecorders();
        BaseApplication.unregisterRecorderOnMainThread(mSubscriber);
    }

    private final Object mSubscriber = new Object() {
        @Subscribe
        public void recordAVOSSyncFinish(AVOSSyncFinishEvent e) {
            FxManFragment.this.onAVOSSyncedFromServer();
        }

        @Subscribe
        public void recordOnFxManSelectedEvent(OnFxManSelectedEvent e) {
            if (e.position == mPosition) {
                onSelected();
            }
        }
    };

    protected void onSelected() {

    }

    protected void resyncFromServer() {
        // The init status is cleared first, and only then is a task requested, with null passed to
        // attachToOrCreateNewTaskWeak.
        AVOSSyncTask.clearInitStatus();
        AVOSSyncTask.attachToOrCreateNewTaskWeak(null);
    }

    protected void setRefresherEnabled(final boolean enabled) {
        // Posted on the main thread and tagged with FxManHolderFragment.class.
        BaseApplication.postEventOnMainThread(
                new RefreshEnableEvent(enabled, FxManHolderFragment.class)
        );
    }

    protected abstract void onAVOSSyncedFromServer();

}
