// Stands in for the LeanCloud SDK's AVObject: a row's fields as this client holds them. The rows
// themselves live in the in-process backend (AVBackend).
package com.avos.avoscloud;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AVObject {

    private static final Map<String, Class<? extends AVObject>> sSubclasses = new HashMap<>();

    static {
        sSubclasses.put("_User", AVUser.class);
        sSubclasses.put("_Installation", AVInstallation.class);
    }

    String className;
    private String objectId;
    Date updatedAt;
    boolean fetchWhenSave;
    final Map<String, Object> fields = new HashMap<>();
    /** keys put since the last save or fetch: only these are written */
    final Set<String> changed = new HashSet<>();
    /** increments since the last save, applied to the stored value on save */
    final Map<String, Integer> increments = new HashMap<>();

    public AVObject() {
        AVClassName name = getClass().getAnnotation(AVClassName.class);
        className = name != null ? name.value() : null;
    }

    public static void registerSubclass(Class<? extends AVObject> clazz) {
        synchronized (sSubclasses) {
            sSubclasses.put(clazz.getAnnotation(AVClassName.class).value(), clazz);
        }
    }

    /**
     * A new instance of the class registered for the name, else a plain AVObject of that class.
     */
    static AVObject create(String className) {
        Class<? extends AVObject> clazz;
        synchronized (sSubclasses) {
            clazz = sSubclasses.get(className);
        }
        try {
            AVObject o = clazz != null ? clazz.getDeclaredConstructor().newInstance() : new AVObject();
            o.className = className;
            return o;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void put(String key, Object value) {
        fields.put(key, value);
        changed.add(key);
        increments.remove(key);
    }

    public Object get(String key) {
        return fields.get(key);
    }

    public String getString(String key) {
        Object value = fields.get(key);
        return value instanceof String ? (String) value : null;
    }

    public int getInt(String key) {
        Object value = fields.get(key);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public void increment(String key) {
        fields.put(key, getInt(key) + 1);
        Integer n = increments.get(key);
        increments.put(key, n == null ? 1 : n + 1);
    }

    @SuppressWarnings("unchecked")
    public <T extends AVUser> T getAVUser(String key) {
        return (T) fields.get(key);
    }

    public <T extends AVObject> T getAVObject(String key, Class<T> clazz) {
        return clazz.cast(fields.get(key));
    }

    public AVFile getAVFile(String key) {
        return (AVFile) fields.get(key);
    }

    /**
     * Whether a save also brings back the stored values of the fields it saved, e.g. a total that
     * increments raised.
     */
    public void setFetchWhenSave(boolean fetchWhenSave) {
        this.fetchWhenSave = fetchWhenSave;
    }

    public void fetch() throws AVException {
        AVBackend.fetch(this);
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    public void saveInBackground(final SaveCallback callback) {
        AVException error = null;
        try {
            AVBackend.save(this);
        } catch (AVException e) {
            error = e;
        }
        if (callback != null) {
            final AVException e = error;
            AVBackend.runOnMainThread(() -> callback.done(e));
        }
    }
}
