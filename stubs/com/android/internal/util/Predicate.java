// Stands in for the hidden platform interface com.android.internal.util.Predicate, which the
// android-all 35 jar no longer has.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
