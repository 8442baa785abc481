// Stands in for the LeanCloud SDK's AVQuery: the conditions the in-process backend (AVBackend)
// evaluates over its stored rows.
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AVQuery<T extends AVObject> {

    final String className;
    final Map<String, Object> equalTo = new HashMap<>();
    final Map<String, Number> lessThan = new HashMap<>();
    final List<String> descending = new ArrayList<>();
    final Set<String> include = new HashSet<>();
    int limit = -1;

    private AVQuery(String className) {
        this.className = className;
    }

    public static <T extends AVObject> AVQuery<T> getQuery(Class<T> clazz) {
        return new AVQuery<>(clazz.getAnnotation(AVClassName.class).value());
    }

    public static AVQuery<AVObject> getQuery(String className) {
        return new AVQuery<>(className);
    }

    /**
     * An AVObject value matches the rows pointing to the same stored row.
     */
    public AVQuery<T> whereEqualTo(String key, Object value) {
        equalTo.put(key, value);
        return this;
    }

    public AVQuery<T> whereLessThan(String key, Object value) {
        lessThan.put(key, (Number) value);
        return this;
    }

    public AVQuery<T> limit(int limit) {
        this.limit = limit;
        return this;
    }

    public AVQuery<T> setLimit(int limit) {
        return limit(limit);
    }

    /**
     * Results carry the whole row a pointer under this key points to, not only its id.
     */
    public AVQuery<T> include(String key) {
        include.add(key);
        return this;
    }

    public AVQuery<T> addDescendingOrder(String key) {
        descending.add(key);
        return this;
    }

    @SuppressWarnings("unchecked")
    public List<T> find() throws AVException {
        return (List<T>) AVBackend.find(this);
    }

    public int count() throws AVException {
        return AVBackend.count(this);
    }
}
