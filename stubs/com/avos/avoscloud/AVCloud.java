// Stands in for the LeanCloud SDK: runs a cloud function of the in-process backend (AVBackend).
package com.avos.avoscloud;

import java.util.Map;

public class AVCloud {

    @SuppressWarnings("unchecked")
    public static <T> void callFunctionInBackground(String name, Map<String, ?> params,
                                                    final FunctionCallback<T> callback) {
        T result = null;
        AVException error = null;
        try {
            result = (T) AVBackend.callFunction(name, params);
        } catch (AVException e) {
            error = e;
        }
        final T r = result;
        final AVException e = error;
        AVBackend.runOnMainThread(() -> callback.done(r, e));
    }
}
