/*
 * Generic single-method callback that is handed a result of type T.
 */
package tv.dalvorio.dalvorio.utils;

public interface ResultListener<T> {
    void onResult(T result);
}
