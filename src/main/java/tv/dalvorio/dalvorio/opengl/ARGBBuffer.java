/*
 * Pools int arrays by length so pixel buffers can be reused. The constructor claims a free array
 * of its size from the static bin or allocates one, and wraps it in an IntBuffer that shares the
 * same storage. release returns the array to the bin and marks the instance unusable by setting
 * size to -1. Pooled arrays sit in weak-keyed sets, so the garbage collector may drop any that
 * nothing else references.
 */
package tv.dalvorio.dalvorio.opengl;

import android.util.SparseArray;

import java.nio.IntBuffer;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

public class ARGBBuffer {

    /**
     * Maps array length to the set of free arrays; arrays hash by identity, so two arrays with
     * equal contents stay separate entries.
     */
    private static SparseArray<Set<int[]>> sBin = new SparseArray<Set<int[]>>();

    private int size;
    private int[] arrayBuffer;
    private IntBuffer nioBuffer;

    public ARGBBuffer(int size) {
        this.size = size;
        claim();
    }

    private ARGBBuffer claim() {
        if (arrayBuffer == null) {
            final Set<int[]> s = sBin.get(size);
            if (s != null) {
                Iterator<int[]> i = s.iterator();
                if (i.hasNext()) {
                    arrayBuffer = i.next();
                    i.remove();
                } else {
                    // An empty set is dropped from the bin; getOrCreateSet makes a new one on the
                    // next release of this size.
                    sBin.remove(size);
                }
            }
            if (arrayBuffer == null) {
                arrayBuffer = new int[size];
            }
            nioBuffer = IntBuffer.wrap(arrayBuffer);
        }
        return this;
    }

    public int getSize() {
        return size;
    }

    public int[] getArrayBuffer() {
        if (size < 0) throw new RuntimeException("buffer not inited");
        return arrayBuffer;
    }

    public IntBuffer getNIOBuffer() {
        if (size < 0) throw new RuntimeException("buffer not inited");
        return nioBuffer;
    }

    public void release() {
        getOrCreateSet(size).add(arrayBuffer);
        size = -1;
        arrayBuffer = null;
        nioBuffer = null;
    }

    private static Set<int[]> getOrCreateSet(int size) {
        Set<int[]> s = sBin.get(size);
        if (s == null) {
            s = Collections.newSetFromMap(new WeakHashMap<int[], Boolean>());
            sBin.put(size, s);
        }
        return s;
    }
}
