/*
 * Mirrors remote AVObject subclasses into a local LevelDB-backed cache, driven by runtime
 * annotations that are read through reflection. prepareCache copies the direct @Cacheable columns
 * from the remote object into fields and records the remote object id. extractCacheableJson writes
 * every @Cacheable field out as strings, and createLocalAVObj rebuilds an instance from such JSON.
 * Reflection results are memoized per class in static maps and LRU caches shared by all instances.
 * @Indexed fields yield index key/value pairs, the static queries go through LevelDBHelper and
 * recycle it, and @CachedConfig fields round-trip through a JSON string whose loading and saving
 * subclasses supply via hooks.
 */
package tv.dalvorio.dalvorio.avos;

import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.LruCache;

import com.android.internal.util.Predicate;
import com.avos.avoscloud.AVObject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import tv.dalvorio.dalvorio.leveldb.LevelDBHelper;

public abstract class BaseAVObject<SELF extends BaseAVObject<SELF>> extends AVObject {

    private static LruCache<Class<? extends BaseAVObject>,
            Set<Field>> sRetainedFieldCache = new LruCache<Class<? extends BaseAVObject>,
            Set<Field>>(10);

    private static LruCache<Class<? extends BaseAVObject>, Map<String, Field>> sCachedConfigs =
            new LruCache<>(10);

    public static boolean DEBUG_AVAILABLE = false;

    /**
     * Becomes true only at the end of prepareCache or createLocalAVObj.
     */
    protected boolean isPrepared = false;
    /**
     * True only when loadCachedConfigStr returned a string and injectCachedConfig parsed it
     * without error.
     */
    protected boolean isCachedVer = false;

    /**
     * When we are updating the local objects, we would like certain field to be kept, the "@Retained" will save
     * you a ton of troubles.
     *
     * @param older the older version
     */
    @SuppressWarnings("unchecked")
    public void retrieveRetainedFields(SELF older) {
        // Only fields declared directly on the runtime class are scanned, so @Retained fields
        // inherited from a superclass are never kept.
        Set<Field> fields = sRetainedFieldCache.get(getClass());

        if (fields == null) {
            Class<? extends BaseAVObject> clazz = (Class<? extends BaseAVObject>) getClass();
            fields = new HashSet<>();
            for (Field f : clazz.getDeclaredFields()) {
                if (f.isAnnotationPresent(Retained.class)) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
            sRetainedFieldCache.put(clazz, fields);
        }

        try {
            for (Field f : fields) {
                Object olderValue = f.get(older), newValue = f.get(this);
                // The older value wins when compare ranks it higher. For example, older "100"
                // against new "99" gives length 3 - 2 = 1, so "100" is restored. A null new value
                // against any non-null older value also gives 1, so the older value is kept.
                if (compare(olderValue, newValue) > 0) {
                    f.set(this, olderValue);
                }
            }
        } catch (IllegalAccessException e) {
            // An access failure ends the loop, leaving the remaining retained fields with their
            // new values.
            e.printStackTrace();
        }
    }

    /**
     * Checks the annotation on the class itself, not on its fields; Retained accepts both targets.
     */
    public static boolean isRetainable(Class<? extends BaseAVObject> clazz) {
        return clazz.isAnnotationPresent(Retained.class);
    }

    /**
     * Null ranks lowest, and longer string forms rank higher regardless of content. So for
     * non-negative integers without leading zeros this ordering is numeric: "9" vs "10" gives 1 -
     * 2 = -1. Equal lengths fall back to lexicographic order.
     */
    public static int compare(Object l, Object r) {
        int result;

        if (l == null && r == null) {
            result = 0;
        } else if (l == null) {
            result = -1;
        } else if (r == null) {
            result = 1;
        } else {
            String ls = String.valueOf(l), rs = String.valueOf(r);
            if (ls.length() != rs.length()) {
                result = ls.length() - rs.length();
            } else {
                result = ls.compareTo(rs);
            }
        }

        return result;
    }

    public boolean isDisplayable() {
        return true;
    }

    //////////////////////////////////////////////////////////
    // LevelDB stuff....

    /**
     * Annotates the name of the levelDB class name to the actual BaseAVObject
     */
    @Target(ElementType.TYPE)
    @Retention(RetentionPolicy.RUNTIME)
    public static @interface LevelDBClassname {
        /**
         * The class name read by getLevelDBClassname.
         */
        String value();
    }

    /**
     * Annotation, indicating the field / method is indexible...
     */
    @Target({ElementType.FIELD, ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    public static @interface Indexed {}

    /**
     * Lazily created and never cleared, so each class's index keys are computed once per process.
     */
    private static Map<Class<? extends BaseAVObject>, Set<String>> sIndexFieldSetMap;

    public static Set<String> getIndexSet(Class<? extends BaseAVObject> avClass) {
        if (sIndexFieldSetMap == null) {
            sIndexFieldSetMap = new HashMap<>();
        }

        Set<String> fieldSet = sIndexFieldSetMap.get(avClass);
        if (fieldSet == null) {
            fieldSet = new HashSet<>();

            // Walks from avClass up to but excluding BaseAVObject, so the inherited localObjectId
            // is never an index key.
            for (Class<?> clazz = avClass; !clazz.equals(BaseAVObject.class); clazz = clazz.getSuperclass()) {
                // some of the objects belongs to Cacheable...
                for (Field f : clazz.getDeclaredFields()) {
                    if (f.isAnnotationPresent(Indexed.class)) {
                        // An @Indexed @Cacheable field contributes its cache key as the index key.
                        if (f.isAnnotationPresent(Cacheable.class)) {
                            String key = f.getAnnotation(Cacheable.class).value();
                            // An empty Cacheable value falls back to the field name, the same rule
                            // getCacheFieldMap uses, so getIndices finds this key in the extracted
                            // JSON.
                            fieldSet.add(TextUtils.isEmpty(key) ? f.getName() : key);
                        } else {
                            // static fields can be reflected with null
                            try {
                                f.setAccessible(true);
                                // Field.get(null) only works for static fields; on an instance
                                // field it throws NullPointerException. The static field's string
                                // value, not its name, becomes the index key.
                                Object value = f.get(null);
                                if (value == null) {
                                    // A null static value fails fast instead of registering "null"
                                    // as an index key.
                                    throw new RuntimeException(f + " is null when extracting indices");
                                }
                                String valueStr = String.valueOf(value);
                                fieldSet.add(valueStr);
                            } catch (IllegalAccessException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }
                }
            }

            sIndexFieldSetMap.put(avClass, fieldSet);
        }

        return fieldSet;
    }

    @SuppressWarnings({"WeakerAccess", "unchecked"})
    public Pair<String, String>[] getIndices(JSONObject extracted) {
        try {
            ArrayList<Pair<String, String>> l = new ArrayList<>();
            Set<String> fieldSet = getIndexSet(getClass());
            for (String field : fieldSet) {
                l.add(Pair.create(field, String.valueOf(extracted.get(field))));
            }

            if (l.size() > 0) {
                return l.toArray(new Pair[l.size()]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    //////////////////////////////////////////////////////////
    // Caching Fields ...

    /**
     * Annotation, marking a field to be stored in the local cache. Direct fields are copied from
     * the remote object when the cache is prepared.
     * Think VERY Carefully before you put the ann on your objects.
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Cacheable {
        /**
         * direct makes prepareCache copy the remote column into the field. value is the cache and
         * column key, and an empty value means the field name.
         */
        boolean direct() default true;
        String value() default "";
    }

    /**
     * Keyed weakly by class; built by getCacheFieldMap.
     */
    private static Map<Class<? extends BaseAVObject>, Map<String, Field>> sCacheFieldSetMap;

    private static Map<Class<? extends BaseAVObject>, Set<String>> sDirectCacheFieldSet;

    /**
     * Class to LevelDB name, filled on first lookup.
     */
    private static Map<Class<? extends AVObject>, String> sLevelDBClassnameMap;

    /**
     * Retrieve the level-db cache class name from the annotation.
     */
    public static String getLevelDBClassname(Class<? extends BaseAVObject> cacheClass) {
        if (sLevelDBClassnameMap == null) {
            sLevelDBClassnameMap = new HashMap<>();
        }

        String className = sLevelDBClassnameMap.get(cacheClass);
        // An empty annotation value is never stored as a hit, so that class is re-read on every
        // call.
        if (TextUtils.isEmpty(className)) {
            // A class without @LevelDBClassname makes getAnnotation return null and this line
            // throws NullPointerException.
            className = cacheClass.getAnnotation(LevelDBClassname.class).value();
            sLevelDBClassnameMap.put(cacheClass, className);
        }

        return className;
    }

    /**
     * Every value is stored as its string form, with null stored as "". A field that fails to read
     * is logged and left out, and the other fields still go into the result. localObjectId appears
     * under "objectId".
     */
    public JSONObject extractCacheableJson() {
        Map<String, Field> fieldMap = getCacheFieldMap(getClass());

        JSONObject obj = new JSONObject();
        for (Map.Entry<String, Field> entry : fieldMap.entrySet()) {
            try {
                // TODO : Various types? string for now
                Object value = entry.getValue().get(this);
                obj.put(entry.getKey(), value == null ? "" : String.valueOf(value));
            } catch (JSONException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return obj;
    }

    @SuppressWarnings("unchecked")
    public static <T extends BaseAVObject> T createLocalAVObj(Class<T> clazz, String json) {
        try {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            T obj = constructor.newInstance();
            JSONObject jsonObj = new JSONObject(json);
            Map<String, Field> fieldMap = getCacheFieldMap(clazz);
            for (Map.Entry<String, Field> entry : fieldMap.entrySet()) {
                try {
                    Object value = jsonObj.get(entry.getKey());
                    entry.getValue().set(obj, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            obj.isPrepared = true;
            obj.isCachedVer = obj.tryLoadCachedConfig();

            // Copies the cached "objectId" back into AVObject, and setObjectId also writes it to
            // localObjectId.
            obj.setObjectId(obj.localObjectId);
            return obj;
        } catch (Exception e) {
            // Error during constructing the object from json. This is serious and
            // should never happen if everything is good.
            throw new RuntimeException(e);
        }
    }

    /**
     * For each direct column, reads the remote value with get(colName). String fields receive
     * String.valueOf, so an absent column becomes the text "null"; other fields receive the raw
     * object. Order matters: fields and localObjectId are filled first, then onPrepareCache runs,
     * then the flags are set.
     */
    public void prepareCache() {
        Class<? extends BaseAVObject> clazz = (Class<? extends BaseAVObject>) getClass();
        // retrieve the fields originally from AVObjects, especially the pointers...
        Map<String, Field> fieldMap = getCacheFieldMap(clazz);
        Set<String> directFieldSet = getDirectFieldSet(clazz);
        try {
            for (String colName : directFieldSet) {
                // Always found, because getDirectFieldSet walks the same classes with the same key
                // rule as getCacheFieldMap.
                Field f = fieldMap.get(colName);
                Object valObj = get(colName);
                if (String.class.isAssignableFrom(f.getType())) {
                    f.set(this, String.valueOf(valObj));
                } else {
                    f.set(this, valObj);
                }
            }
        } catch (IllegalAccessException e) {
            // should always be fine.
            throw new RuntimeException(e);
        }

        // put back the real remote object id...
        localObjectId = super.getObjectId();

        onPrepareCache();
        isPrepared = true;
        isCachedVer = tryLoadCachedConfig();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Field> getCacheFieldMap(Class<? extends BaseAVObject> avClass) {
        if (sCacheFieldSetMap == null) {
            sCacheFieldSetMap = new WeakHashMap<>();
        }

        Map<String, Field> fieldMap = sCacheFieldSetMap.get(avClass);
        if (fieldMap == null) {
            fieldMap = new HashMap<>();
            // Registered before it is filled; later calls return this same map instance.
            sCacheFieldSetMap.put(avClass, fieldMap);

            // Stops at AVObject, so BaseAVObject's localObjectId is included. Subclasses are
            // visited first, so a superclass field with the same key replaces the subclass entry.
            for (Class<?> clazz = avClass; !clazz.equals(AVObject.class); clazz = clazz.getSuperclass()) {
                // some of the objects belongs to Cacheable, while other objects refuse Cacheable property
                try {
                    for (Field field : clazz.getDeclaredFields()) {
                        Cacheable cacheable = field.getAnnotation(Cacheable.class);

                        if (cacheable != null) {
                            // access to the field.
                            field.setAccessible(true);

                            String key = cacheable.value();
                            if (TextUtils.isEmpty(key)) {
                                key = field.getName();
                            }

                            fieldMap.put(key, field);
                        }
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }

        return fieldMap;
    }

    /**
     * Same walk and key rule as getCacheFieldMap, but keeps only keys with direct=true, so
     * "objectId" is never included.
     */
    private static Set<String> getDirectFieldSet(Class<? extends BaseAVObject> avClass) {
        if (sDirectCacheFieldSet == null) {
            sDirectCacheFieldSet = new HashMap<>();
        }

        Set<String> fieldSet = sDirectCacheFieldSet.get(avClass);
        if (fieldSet == null) {
            fieldSet = new HashSet<>();
            sDirectCacheFieldSet.put(avClass, fieldSet);

            for (Class<?> clazz = avClass; !clazz.equals(AVObject.class); clazz = clazz.getSuperclass()) {
                // some of the objects belongs to Cacheable, while other objects refuse Cacheable property
                try {
                    for (Field field : clazz.getDeclaredFields()) {
                        Cacheable cacheable = field.getAnnotation(Cacheable.class);

                        if (cacheable != null && cacheable.direct()) {
                            String key = cacheable.value();
                            if (TextUtils.isEmpty(key)) {
                                key = field.getName();
                            }

                            fieldSet.add(key);
                        }
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }

        return fieldSet;
    }

    //////////////////////////////////////////////////////////
    // Array Stuff...

    /**
     * Get the predicated List from the local cache. Objects accepted by the predicate are kept,
     * the rest are left out.
     *
     * @param pred predicates
     */
    public static synchronized <T extends BaseAVObject> List<T> getPredicatedList(
            Class<T> clazz, Predicate<T> pred) {
        // With no comparator, the order is whatever searchObject returns.
        return getPredicatedList(clazz, null, pred);
    }

    /**
     * Get the predicated List from the local cache. Objects accepted by the predicate are kept,
     * the rest are left out. The result is sorted when a comparator is given.
     *
     * @param pred predicates
     */
    public static synchronized <T extends BaseAVObject> List<T> getPredicatedList(
            Class<T> clazz, Comparator<T> comparator, Predicate<T> pred) {

        LevelDBHelper helper = LevelDBHelper.getInstance();
        // The helper is recycled right after the search, before any filtering or sorting.
        List<T> l = helper.searchObject(clazz);
        helper.recycle();

        List<T> sorted = new ArrayList<T>();
        for (T t : l) {
            // A null predicate keeps every object.
            if (pred != null && !pred.apply(t)) {
                continue;
            }
            sorted.add(t);
        }

        if (comparator != null) {
            Collections.sort(sorted, comparator);
        }

		return sorted;
    }

    public static synchronized <T extends BaseAVObject> List<T> getFilteredList(
            Class<T> clazz, Comparator<T> comparator, Object ...args) {
        // args holds alternating key and value. An odd trailing element is ignored: with 3 args
        // the array has 1 slot and the loop stops at pos 2.
        String[] keywords = new String[args.length / 2];

        // args are key / value pairs, one keyword per pair
        for (int pos = 0; pos < args.length - 1;) {
            // The index pos/2 is evaluated before both increments. For example,
            // ("type","a","id","b") fills keywords with "type":"a" and "id":"b" in JSON text form.
            // This matches the string values written by extractCacheableJson.
            keywords[pos / 2] = String.format("\"%s\":\"%s\"", args[pos++], args[pos++]);
        }

        LevelDBHelper helper = LevelDBHelper.getInstance();
        List<T> l = helper.searchObject(clazz, keywords);
        helper.recycle();

        if (comparator != null) {
            // Sorts the list returned by the helper in place.
            Collections.sort(l, comparator);
        }

        return l;
    }

    public static synchronized <T extends BaseAVObject> T getObjectByIndex(
            Class<T> clazz, String indexedField, String value) {
        LevelDBHelper helper = LevelDBHelper.getInstance();
        T t = helper.getObjectByIndex(clazz, indexedField, value);
        helper.recycle();

        return t;
    }

    public boolean isPrepared() {
        return isPrepared;
    }

    public boolean isCachedVersion() {
        return isCachedVer;
    }

    /**
     * Called by prepareCache after the direct fields and localObjectId are set, and before
     * isPrepared becomes true.
     */
    protected abstract void onPrepareCache();

    ///////////////////////////////////////////////////////////////////////////////////////////
    // Cached Config part
    private static Map<String, Field> getCachedConfigs(Class<? extends BaseAVObject> clazz) {
        // Only fields declared on clazz itself are scanned, unlike the @Cacheable walk up the
        // hierarchy.
        Map<String, Field> map = sCachedConfigs.get(clazz);

        if (map == null) {
            map = new HashMap<>();
            sCachedConfigs.put(clazz, map);

            for (Field f : clazz.getDeclaredFields()) {
                CachedConfig cc = f.getAnnotation(CachedConfig.class);

                if (cc != null) {
                    String name = cc.value();
                    if (name.length() == 0) {
                        name = f.getName();
                    }

                    f.setAccessible(true);
                    map.put(name, f);
                }
            }
        }

        return map;
    }

    /**
     * Annotate fields that are qualified for persisting as cached config file...
     * Don't put annotation on hundreds of field since they will be traversed once
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.TYPE, ElementType.FIELD})
    protected static @interface CachedConfig {
        // Empty means the field name is used as the JSON key.
        String value() default "";
    }

    /**
     * Checks the class-level annotation. getCachedConfigs does not consult it.
     */
    public static boolean isConfigCacheable(Class<? extends BaseAVObject> clazz) {
        return clazz.isAnnotationPresent(CachedConfig.class);
    }

    private String extractCachedConfig() {
        Map<String, Field> cachedConfigFields = getCachedConfigs(getClass());
        String configStr = null;

        // The map is never null here. When it is empty the result is "{}", which is non-empty, so
        // writeCachedConfig still calls onWriteCachedConfig.
        if (cachedConfigFields != null) {
            try {
                JSONObject json = new JSONObject();
                for (String key : cachedConfigFields.keySet()) {
                    // Every value is stored as a string, and null becomes "null".
                    json.put(key, String.valueOf(cachedConfigFields.get(key).get(this)));
                }

                configStr = json.toString();
            } catch (JSONException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return configStr;
    }

    /**
     * Only String, int/Integer and long/Long fields are set; fields of other types are left for
     * onInjectCachedConfigs to read from the JSON. Any missing or unparsable key, such as "null"
     * read with getInt, returns false. Fields set before that point keep their new values, and the
     * hook is skipped.
     */
    private static <T extends BaseAVObject> boolean injectCachedConfig(T obj, String configStr) {
        try {
            Map<String, Field> cachedConfigFields = getCachedConfigs(obj.getClass());

            if (cachedConfigFields == null) {
                return false;
            }

            JSONObject json = new JSONObject(configStr);
            for (String key : cachedConfigFields.keySet()) {
                Field f = cachedConfigFields.get(key);
                Class<?> fieldClass = f.getType();

                if (String.class.isAssignableFrom(fieldClass)) {
                    f.set(obj, json.getString(key));
                } else if (int.class.isAssignableFrom(fieldClass) || Integer.class.isAssignableFrom(fieldClass)) {
                    f.set(obj, json.getInt(key));
                } else if (long.class.isAssignableFrom(fieldClass) || Long.class.isAssignableFrom(fieldClass)) {
                    f.set(obj, json.getLong(key));
                }
            }

            obj.onInjectCachedConfigs(json);
        } catch (JSONException | IllegalAccessException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    protected void onInjectCachedConfigs(JSONObject jsonObject) {}

    /**
     * Returns false when no string is available.
     */
    protected boolean tryLoadCachedConfig() {
        String cachedConfigStr = loadCachedConfigStr();
        return cachedConfigStr != null ? injectCachedConfig(this, cachedConfigStr) : false;
    }

    /**
     * Defaults to no stored config, so tryLoadCachedConfig returns false unless a subclass
     * overrides this.
     */
    protected String loadCachedConfigStr() {
        return null;
    }

    /**
     * Final so that extraction always precedes the subclass write hook. A null config string
     * returns false without calling the hook.
     */
    public final boolean writeCachedConfig() {
        String configStr = extractCachedConfig();
        return !TextUtils.isEmpty(configStr) ?
                onWriteCachedConfig(configStr) : false;
    }

    /**
     * Default storage does nothing and reports failure.
     */
    protected boolean onWriteCachedConfig(String configStr) {
        return false;
    }

    /**
     * Stored under "objectId" in cache JSON. Because direct is false, prepareCache fills it from
     * super.getObjectId() rather than from a column.
     */
    @Cacheable(direct = false, value = "objectId")
    protected String localObjectId;

    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.TYPE})
    public static @interface Retained {}

    public String getObjectId() {
        return super.getObjectId();
    }

    public void setObjectId(String newObjectId) {
        super.setObjectId(newObjectId);
        // Keeps the cached id in step with AVObject's id, so later extraction writes the current
        // value.
        localObjectId = newObjectId;
    }
}
