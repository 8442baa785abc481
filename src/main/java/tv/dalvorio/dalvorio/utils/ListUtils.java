/*
 * Static helpers for looking up a key in a sorted long array and for mapping a list into a new
 * one.
 */
package tv.dalvorio.dalvorio.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ListUtils {
    public static int binarySearch(long[] a, long key) {
        int id = Arrays.binarySearch(a, key);
        // a must be ascending. For {10, 20, 30}, key 25 returns -3, giving 1, while key 5 returns
        // -1, giving -1 (no such element).
        if (id < 0) {
            // index of the last element not greater than key
            id = -id - 2;
        }
        return id;
    }

    public static <F, T> List<T> transform(final List<? extends F> from,
                                           final Function<F, T> transform) {
        final List<T> to = new ArrayList<>();
        // A null source gives an empty list.
        if (from != null) {
            for (final F f : from) {
                to.add(transform.apply(f));
            }
        }
        return to;
    }
}
