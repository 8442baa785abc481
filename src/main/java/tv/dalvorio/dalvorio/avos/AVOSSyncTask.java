/*
 * Mirrors the server's effect categories and effects into LevelDB on a background thread and
 * deletes stored rows that the server no longer returns. Callers attach through static methods
 * that share one running task, held in sCurrentTask and created under a lock in getTask. When the
 * run ends, onPostExecute clears that slot so the next attach starts a fresh sync, marks the data
 * as initialised, posts AVOSSyncFinishEvent and calls every weak and strong listener. At most one
 * NewVFXEvent is posted per run, and none on a freshly created database.
 */
package tv.dalvorio.dalvorio.avos;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.jetbrains.annotations.NotNull;

import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.leveldb.LevelDBHelper;
import tv.dalvorio.dalvorio.utils.RefTask;

public class AVOSSyncTask extends RefTask<Void, Void, Void> {

    /**
     * Written by the synchronized getTask and cleared by onPostExecute, so attaches during a run
     * join the same task.
     */
    private static AVOSSyncTask sCurrentTask;
    /**
     * Set to true after every completed run, including one whose queries failed.
     */
    private static volatile boolean sInited = false;

    /**
     * Keys are weakly referenced, so a collected listener drops out without any explicit detach.
     */
    private final Set<OnAVOSSyncListener> mWeakListeners =
            Collections.newSetFromMap(new WeakHashMap<OnAVOSSyncListener, Boolean>());

    /**
     * Held strongly until the task object itself is released.
     */
    private final Set<OnAVOSSyncListener> mStrongListeners = new HashSet<>();

    public AVOSSyncTask() {
        super(Void.class, null);
    }

    @Override
    protected Void doInBackground(@NotNull Void... params) {
        LevelDBHelper helper = null;
        try {
            helper = LevelDBHelper.getInstance();

            // a freshly created database gets no new-fx notification
            boolean shouldNotifyNewFx = !helper.isNewFile();

            // Snapshots of the stored rows taken before any writes. They are compared with the
            // fresh lists below to find stale entries.
            List<AVFXCategory> oldCatList = helper.searchObject(AVFXCategory.class);
            List<AVVisualFX> oldFxList = helper.searchObject(AVVisualFX.class);

            AVQuery<AVFXCategory> catQuery = AVQuery.getQuery(AVFXCategory.class);

            List<AVFXCategory> catList = catQuery.find();
            // prepareCache runs before any insert so that cached fields such as objectId are
            // filled when the rows are stored.
            for (AVFXCategory c : catList) {
                c.prepareCache();
            }

            for (AVFXCategory c : catList) {
                // Each insert has its own try, so one bad row does not stop the others.
                try {
                    helper.updateOrInsertAVObj(c);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            for (AVFXCategory oldCat : oldCatList) {
                // contains uses title-based equality, so a stored category survives when any
                // fetched category has the same title.
                if (!catList.contains(oldCat)) {
                    helper.deleteAVObj(oldCat);
                }
            }

            AVQuery<AVVisualFX> fxQuery = AVQuery.getQuery(AVVisualFX.class);
            // Only up to 1000 effects are fetched, and any stored effect not among them is deleted
            // further down.
            fxQuery.setLimit(1000);
            // Included pointers arrive with full fields in the same query instead of as bare
            // references.
            fxQuery.include("category");
            fxQuery.include("previewMovie");
            List<AVVisualFX> fxList = fxQuery.find();
            for (AVVisualFX f : fxList) {
                f.prepareCache();
            }
            for (AVVisualFX f : fxList) {
                try {
                    // The first effect for which updateOrInsertAVObj returns true posts the event.
                    // Clearing the flag limits the run to one event.
                    if (helper.updateOrInsertAVObj(f) && shouldNotifyNewFx) {
                        shouldNotifyNewFx = false;
                        BaseApplication.postEventOnMainThread(new NewVFXEvent(f.getTitle(), f.getDisplayTitle()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            for (AVVisualFX oldFx : oldFxList) {
                if (!fxList.contains(oldFx)) {
                    helper.deleteAVObj(oldFx);
                }
            }

        } catch (AVException e) {
            e.printStackTrace();
        } finally {
            if (helper != null) {
                helper.recycle();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Clears the slot only when it still refers to this task, so a task created later is not
        // dropped.
        if (sCurrentTask == this) {
            sCurrentTask = null;
        }
        // Set before the event and the listener calls, so isInited already reads true inside them.
        sInited = true;

        BaseApplication.postEventOnMainThread(new AVOSSyncFinishEvent());

        for (OnAVOSSyncListener l : mWeakListeners) {
            l.onAVOSSynced();
        }

        for (OnAVOSSyncListener l : mStrongListeners) {
            l.onAVOSSynced();
        }
    }

    /**
     * Adds the listener before starting, so it is notified even when this call is the one that
     * launches the run.
     */
    public static void attachToOrCreateNewTask(OnAVOSSyncListener l) {
        AVOSSyncTask t = getTask();
        if (l != null) {
            t.mStrongListeners.add(l);
        }
        t.goIfNotYet();
    }

    public static void attachToOrCreateNewTaskWeak(OnAVOSSyncListener l) {
        AVOSSyncTask t = getTask();
        if (l != null) {
            t.mWeakListeners.add(l);
        }
        t.goIfNotYet();
    }

    private static synchronized AVOSSyncTask getTask() {
        if (sCurrentTask == null) {
            sCurrentTask = new AVOSSyncTask();
        }
        return sCurrentTask;
    }

    /**
     * Lets the next isInited check report false until another run completes.
     */
    public static void clearInitStatus() {
        sInited = false;
    }

    public static boolean isInited() {
        return sInited;
    }

    public static interface OnAVOSSyncListener {
        void onAVOSSynced();

    }

    public static class NewVFXEvent {
        public final String title;
        public final String displayTitle;

        public NewVFXEvent(String title, String displayTitle) {
            this.title = title;
            this.displayTitle = displayTitle;
        }
    }
}
