// Stands in for the LeanCloud server behind the SDK stand-in: a process-wide in-memory store of
// rows, users, cloud functions, online config, analytics and push.
package com.avos.avoscloud;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * The server side, for tests and for the other stand-ins (all static and thread-safe):
 * <ul>
 * <li>{@link #reset()}: empties the store, signs the user out and drops the installation (call
 * it before each test); the app's push subscriptions stay;</li>
 * <li>{@link #insert} / {@link #pointer}: put a row in a class as the server's own side would, e.g.
 * seed VisualFx / FxCategory / FxMovie / ColaWinner rows, or create the FxMovie row of a finished
 * upload; values are String / Integer / Boolean / List / {@link AVFile} / pointers;</li>
 * <li>{@link #rows}: the stored rows of a class, to check what the app saved;</li>
 * <li>{@link #getUploadTokenParams}: the params an upload token was minted for by the cloud
 * function "getUploadToken", or null when this backend did not mint it;</li>
 * <li>{@link #setOnlineConfig}: an online config value, as AVAnalytics.getConfigParams reads it;</li>
 * <li>{@link #events}: the analytics log, entries "eventId", "eventId:label" or "eventId:count",
 * "start fragment", "end fragment";</li>
 * <li>{@link #push}: pushes JSON to a channel; a subscribed app gets it as a broadcast with that
 * action and the JSON in extra "com.avos.avoscloud.Data".</li>
 * </ul>
 * Callbacks of the SDK stand-in are posted to the main Looper.
 */
public final class AVBackend {

    /** A stored reference to another row. */
    private static final class Pointer {
        final String className;
        final String objectId;

        Pointer(String className, String objectId) {
            this.className = className;
            this.objectId = objectId;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Pointer && Objects.equals(className, ((Pointer) o).className)
                    && Objects.equals(objectId, ((Pointer) o).objectId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(className, objectId);
        }
    }

    private static final class Row {
        final String objectId = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
        Date updatedAt;
        final Map<String, Object> fields = new HashMap<>();
    }

    private static final Map<String, Map<String, Row>> sTables = new HashMap<>();
    private static final Map<String, String> sPasswords = new HashMap<>();
    private static final Map<String, Map<String, Object>> sUploadTokens = new HashMap<>();
    private static final Map<String, String> sOnlineConfig = new HashMap<>();
    private static final List<String> sEvents = new ArrayList<>();
    private static final Set<String> sChannels = new HashSet<>();
    private static Context sContext;

    private AVBackend() {}

    public static synchronized void reset() {
        sTables.clear();
        sPasswords.clear();
        sUploadTokens.clear();
        sOnlineConfig.clear();
        sEvents.clear();
        AVUser.logOut();
        AVInstallation.sCurrent = null;
    }

    ////////////////////////////////////////////////////////////////
    // rows

    public static Object pointer(String className, String objectId) {
        return new Pointer(className, objectId);
    }

    /**
     * Stores a new row and returns its objectId. An AVObject value is stored as a pointer to its
     * row.
     */
    public static synchronized String insert(String className, Map<String, ?> fields)
            throws AVException {
        Row row = new Row();
        for (Map.Entry<String, ?> e : fields.entrySet()) {
            row.fields.put(e.getKey(), stored(e.getValue()));
        }
        row.updatedAt = new Date();
        table(className).put(row.objectId, row);
        return row.objectId;
    }

    /**
     * Copies of the rows of a class in the order they were created, each with its "objectId";
     * pointers read as the objectId they point to.
     */
    public static synchronized List<Map<String, Object>> rows(String className) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Row row : table(className).values()) {
            Map<String, Object> copy = new HashMap<>();
            for (Map.Entry<String, Object> e : row.fields.entrySet()) {
                Object v = e.getValue();
                copy.put(e.getKey(), v instanceof Pointer ? ((Pointer) v).objectId : v);
            }
            copy.put("objectId", row.objectId);
            list.add(copy);
        }
        return list;
    }

    private static Map<String, Row> table(String className) {
        Map<String, Row> table = sTables.get(className);
        if (table == null) {
            table = new LinkedHashMap<>();
            sTables.put(className, table);
        }
        return table;
    }

    /** The stored form of a client value; an unsaved AVObject is saved first. */
    private static Object stored(Object value) throws AVException {
        if (value instanceof AVObject) {
            AVObject o = (AVObject) value;
            if (o.getObjectId() == null) {
                save(o);
            }
            return new Pointer(o.className, o.getObjectId());
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(stored(item));
            }
            return list;
        }
        return value;
    }

    /** The client form of a stored value: a pointer becomes an object, whole when included. */
    private static Object client(Object value, boolean included) {
        if (value instanceof Pointer) {
            Pointer p = (Pointer) value;
            AVObject o = AVObject.create(p.className);
            Row row = table(p.className).get(p.objectId);
            if (included && row != null) {
                load(o, row, Collections.<String>emptySet());
            } else {
                o.setObjectId(p.objectId);
            }
            return o;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(client(item, false));
            }
            return list;
        }
        return value;
    }

    private static void load(AVObject o, Row row, Collection<String> include) {
        o.setObjectId(row.objectId);
        o.updatedAt = row.updatedAt;
        o.fields.clear();
        o.changed.clear();
        o.increments.clear();
        for (Map.Entry<String, Object> e : row.fields.entrySet()) {
            o.fields.put(e.getKey(), client(e.getValue(), include.contains(e.getKey())));
        }
    }

    private static Row rowOf(AVObject o) throws AVException {
        Row row = o.getObjectId() == null ? null : table(o.className).get(o.getObjectId());
        if (row == null) {
            throw new AVException("no " + o.className + " row " + o.getObjectId());
        }
        return row;
    }

    static synchronized void save(AVObject o) throws AVException {
        if (o.className == null) {
            throw new AVException("no class name for " + o.getClass().getName());
        }
        Row row;
        if (o.getObjectId() == null) {
            row = new Row();
            table(o.className).put(row.objectId, row);
            o.setObjectId(row.objectId);
        } else {
            row = rowOf(o);
        }
        Set<String> saved = new HashSet<>(o.changed);
        saved.addAll(o.increments.keySet());
        for (String key : o.changed) {
            row.fields.put(key, stored(o.fields.get(key)));
        }
        for (Map.Entry<String, Integer> e : o.increments.entrySet()) {
            Object v = row.fields.get(e.getKey());
            row.fields.put(e.getKey(), (v instanceof Number ? ((Number) v).intValue() : 0) + e.getValue());
        }
        o.changed.clear();
        o.increments.clear();
        row.updatedAt = new Date();
        o.updatedAt = row.updatedAt;
        if (o.fetchWhenSave) {
            // the saved fields come back; the others, included objects among them, stay
            for (String key : saved) {
                o.fields.put(key, client(row.fields.get(key), false));
            }
        }
    }

    static synchronized void fetch(AVObject o) throws AVException {
        load(o, rowOf(o), Collections.<String>emptySet());
    }

    ////////////////////////////////////////////////////////////////
    // queries

    private static List<Row> matches(AVQuery<?> q) {
        List<Row> rows = new ArrayList<>();
        for (Row row : table(q.className).values()) {
            boolean match = true;
            for (Map.Entry<String, Object> e : q.equalTo.entrySet()) {
                Object v = e.getValue();
                Object wanted = v instanceof AVObject
                        ? new Pointer(((AVObject) v).className, ((AVObject) v).getObjectId()) : v;
                match &= Objects.equals(row.fields.get(e.getKey()), wanted);
            }
            for (Map.Entry<String, Number> e : q.lessThan.entrySet()) {
                Object v = row.fields.get(e.getKey());
                match &= v instanceof Number
                        && ((Number) v).doubleValue() < e.getValue().doubleValue();
            }
            if (match) {
                rows.add(row);
            }
        }
        return rows;
    }

    static synchronized List<AVObject> find(AVQuery<?> q) {
        List<Row> rows = matches(q);
        Collections.sort(rows, (l, r) -> {
            for (String key : q.descending) {
                int c = compare(r.fields.get(key), l.fields.get(key));
                if (c != 0) {
                    return c;
                }
            }
            return 0;
        });
        if (q.limit >= 0 && rows.size() > q.limit) {
            rows = rows.subList(0, q.limit);
        }
        List<AVObject> result = new ArrayList<>();
        for (Row row : rows) {
            AVObject o = AVObject.create(q.className);
            load(o, row, q.include);
            result.add(o);
        }
        return result;
    }

    static synchronized int count(AVQuery<?> q) {
        return matches(q).size();
    }

    /** Numbers by value, anything else by its text; a missing value is the least. */
    private static int compare(Object l, Object r) {
        if (l == null || r == null) {
            return l == null ? (r == null ? 0 : -1) : 1;
        }
        if (l instanceof Number && r instanceof Number) {
            return Double.compare(((Number) l).doubleValue(), ((Number) r).doubleValue());
        }
        return String.valueOf(l).compareTo(String.valueOf(r));
    }

    ////////////////////////////////////////////////////////////////
    // users

    static synchronized void signUp(AVUser user, String password) throws AVException {
        String username = user.getUsername();
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            throw new AVException("a user needs a username and a password");
        }
        if (userRow(username) != null) {
            throw new AVException("username " + username + " is taken");
        }
        save(user);
        sPasswords.put(user.getObjectId(), password);
    }

    static synchronized AVUser logIn(String username, String password) throws AVException {
        Row row = userRow(username);
        if (row == null || !Objects.equals(sPasswords.get(row.objectId), password)) {
            throw new AVException("wrong username or password");
        }
        AVUser user = new AVUser();
        load(user, row, Collections.<String>emptySet());
        return user;
    }

    private static Row userRow(String username) {
        for (Row row : table("_User").values()) {
            if (Objects.equals(row.fields.get("username"), username)) {
                return row;
            }
        }
        return null;
    }

    ////////////////////////////////////////////////////////////////
    // cloud functions

    static synchronized Object callFunction(String name, Map<String, ?> params) throws AVException {
        if (!"getUploadToken".equals(name)) {
            throw new AVException("no cloud function " + name);
        }
        String token = UUID.randomUUID().toString();
        sUploadTokens.put(token, new HashMap<String, Object>(params));
        return token;
    }

    public static synchronized Map<String, Object> getUploadTokenParams(String token) {
        return sUploadTokens.get(token);
    }

    ////////////////////////////////////////////////////////////////
    // online config and analytics

    public static synchronized void setOnlineConfig(String key, String value) {
        sOnlineConfig.put(key, value);
    }

    static synchronized JSONObject onlineConfig() {
        return new JSONObject(sOnlineConfig);
    }

    static synchronized void record(String entry) {
        sEvents.add(entry);
    }

    public static synchronized List<String> events() {
        return new ArrayList<>(sEvents);
    }

    ////////////////////////////////////////////////////////////////
    // push

    static synchronized void attach(Context context) {
        sContext = context.getApplicationContext();
    }

    static synchronized void subscribe(Context context, String channel) {
        sContext = context.getApplicationContext();
        sChannels.add(channel);
    }

    /**
     * Returns false, delivering nothing, when the app has not subscribed to the channel.
     */
    public static boolean push(String channel, String action, JSONObject data) {
        Context context;
        synchronized (AVBackend.class) {
            if (!sChannels.contains(channel)) {
                return false;
            }
            context = sContext;
        }
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName())
                .putExtra("com.avos.avoscloud.Data", data.toString()));
        return true;
    }

    static void runOnMainThread(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
