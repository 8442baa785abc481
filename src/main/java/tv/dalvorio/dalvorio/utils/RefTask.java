package tv.dalvorio.dalvorio.utils;

import android.os.AsyncTask;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * An AsyncTask that holds its referent weakly, so a running task does not keep an activity or
 * fragment alive. The result reaches the referent only if it is still there.
 */
public abstract class RefTask<T, Params, Result> extends AsyncTask<Params, Void, Result> {
    private final Reference<T> mRef;

    protected RefTask(T instance) {
        mRef = new WeakReference<>(instance);
    }

    /**
     * The class only names the referent's type, for a task whose referent may be null.
     */
    protected RefTask(Class<T> clazz, T instance) {
        this(instance);
    }

    /**
     * Runs on the parallel executor. doInBackground gets no params (null): an empty array built
     * here would be an Object[], not the subclass's Params[].
     */
    @SuppressWarnings("unchecked")
    public void go() {
        executeOnExecutor(THREAD_POOL_EXECUTOR, (Params[]) null);
    }

    /**
     * Starts the task only if it has never been started.
     */
    public void goIfNotYet() {
        if (getStatus() == Status.PENDING) {
            go();
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        final T instance = mRef.get();
        if (instance != null) {
            onResultWithValidInstance(instance, result);
        }
    }

    protected void onResultWithValidInstance(T instance, Result result) {
    }
}
