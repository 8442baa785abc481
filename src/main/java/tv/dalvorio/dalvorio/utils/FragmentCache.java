/*
 * Keeps one reusable fragment per class, created on demand through its no-argument constructor.
 * Each per-class entry is a SoftReference, which the garbage collector may clear under memory
 * pressure; the next getFragment then builds a fresh instance. A weak set separately records every
 * instance created, and iteration walks whichever are still reachable, which can include several
 * of one class.
 */
package tv.dalvorio.dalvorio.utils;

import android.support.v4.app.Fragment;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class FragmentCache<BASE extends Fragment> implements Iterable<BASE>
{
    private final Map<Class<? extends BASE>, Reference<BASE>> mCache = new HashMap<>();
    private final Set<BASE> mWeakSet = Collections.newSetFromMap(new WeakHashMap<BASE, Boolean>());

    public <T extends BASE> T getFragment(Class<T> clazz)
    {
        T f = null;
        Reference<BASE> ref = mCache.get(clazz);
        if (ref != null)
            f = (T) ref.get();
        if (f == null) {
            try {
                // Needs an accessible no-argument constructor; if creation fails, the exception is
                // printed and null is returned.
                f = clazz.newInstance();
                mCache.put(clazz, new SoftReference<BASE>(f));
                mWeakSet.add(f);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return f;
    }

    /**
     * Never creates an instance; returns null if none was built or its reference has been cleared.
     */
    public <T extends BASE> T peekFragment(Class<T> clazz)
    {
        T f = null;
        Reference<BASE> ref = mCache.get(clazz);
        if (ref != null)
            f = (T) ref.get();

        return f;
    }

    @Override
    public Iterator<BASE> iterator()
    {
        return mWeakSet.iterator();
    }
}
