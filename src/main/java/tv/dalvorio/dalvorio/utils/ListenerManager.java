/*
 * Fires a completion callback at most once, after start has been called and every runnable from
 * getManaged has run, in either order. The flags and the callback are guarded by the manager's
 * monitor.
 */
package tv.dalvorio.dalvorio.utils;

import java.util.ArrayList;
import java.util.List;

public class ListenerManager {
    private final List<boolean[]> invoked = new ArrayList<boolean[]>();
    private boolean effect = false;
    private Runnable l;

    public ListenerManager(Runnable l) {
        this.l = l;
    }

    public Runnable getManaged(final Runnable l) {
        final boolean[] invokedFlag = { false };
        invoked.add(invokedFlag);
        return new Runnable() {

            @Override
            public void run() {
                if (l != null) {
                    l.run();
                }
                // The wrapped runnable runs outside the lock; only the flag update and the
                // completion check are synchronized.
                synchronized (ListenerManager.this) {
                    invokedFlag[0] = true;
                    if (effect) {
                        checkInvoked();
                    }
                }
            }
        };
    }

    public void start() {
        synchronized (this) {
            effect = true;
            checkInvoked();
        }
    }

    /**
     * With nothing managed, start fires the callback at once; nulling l first blocks a second
     * firing.
     */
    private void checkInvoked() {
        boolean allInvoked = true;
        for (boolean[] invokedFlag : invoked) {
            allInvoked &= invokedFlag[0];
        }
        if (allInvoked && l != null) {
            Runnable r = l;
            l = null;
            r.run();
        }
    }
}
