/*
 * Maps generated request codes to one-shot result listeners. getCode registers a listener under a
 * fresh code, and dispatchResult, given that code, removes the listener and calls it.
 */
package tv.dalvorio.dalvorio.utils;

import android.content.Intent;
import android.util.SparseArray;

import java.util.concurrent.atomic.AtomicInteger;

import tv.dalvorio.dalvorio.activity.BaseActivity;

public class ActivityResults {
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(61440);

    private static final SparseArray<ActivityResultListener> sResults = new SparseArray<>();

    public static int getCode(final ActivityResultListener listener) {
        int code = genReqCode();
        sResults.append(code, listener);

        return code;
    }

    /**
     * 尝试分发ActivityResult给scode对应的listener
     */
    public static boolean dispatchResult(final BaseActivity ba, final int scode,
                                         final int resultCode, final Intent data) {
        boolean result = false;
        // Removing the entry before the call means each listener fires at most once; unknown codes
        // return false so the caller can handle them itself.
        ActivityResultListener l = sResults.get(scode);
        if (l != null) {
            sResults.delete(scode);
            l.onActivityResult(ba, resultCode, data);
            result = true;
        }

        return result;
    }

    /**
     * 生成一个唯一的req code，在0xF000~0xFFFF之间循环
     */
    private static int genReqCode() {
        // The compare-and-set loop gives concurrent callers distinct values. After 0xFFFF is
        // returned the counter wraps to 0xF000, so 4096 codes cycle.
        for (; ; ) {
            int result = sNextGeneratedId.get();
            int newValue = result + 1;
            if (newValue > 0xFFFF) newValue = 0xF000;
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    public interface ActivityResultListener<T extends BaseActivity> {
        void onActivityResult(final T ba, final int resultCode, final Intent data);
    }
}
