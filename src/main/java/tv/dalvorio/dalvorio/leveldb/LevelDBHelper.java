/*
 * Persists app objects as JSON strings in the key-value store under three key families built by
 * cat. object:<class>:<id> holds the JSON, index:<class>:<property>:<value> maps a property value
 * to an id, and count:<class> holds the id counter. Writes go through insertObject or
 * updateOrInsertObject, which resolve ids through the index keys. Reads either resolve one index
 * key or scan every key in the store for a prefix. A single shared helper is handed out by
 * getInstance and closed by recycle once all holders have released it, and a static cache of up to
 * 30 visual effects keyed by title sits in front of title lookups.
 */
package tv.dalvorio.dalvorio.leveldb;

import android.support.v4.util.Pair;
import android.util.LruCache;

import com.litl.leveldb.Iterator;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import tv.dalvorio.dalvorio.avos.AVFXCategory;
import tv.dalvorio.dalvorio.avos.AVVisualFX;
import tv.dalvorio.dalvorio.avos.BaseAVObject;
import tv.dalvorio.dalvorio.utils.StringUtils;

public class LevelDBHelper {

    /**
     * Keyed by title. getVFXByTitle and preUpdateOrInsertAVVisualFx fill it; deletes,
     * deleteAllObjects and version upgrades remove entries from it.
     */
    private static final LruCache<String, AVVisualFX> sVFXCache = new LruCache<String, AVVisualFX>(30);

    public static final String PROP_VFX_TITLE = "title";

    public static final String CLASS_FXCATEGORY = "FxCategory";
    public static final String CLASS_VISUALFX = "VisualFx";
    public static final String CLASS_LOCAL_FX_MOVIE = "LocalFxMovie";
    public static final String CLASS_SEARCH_HISTORY = "SearchHistory";

    private static final String PREFIX_COUNT = "count";
    private static final String PREFIX_OBJECT = "object";
    private static final String PREFIX_INDEX = "index";

    /**
     * Ids are "id" followed by the counter, so count 4 gives id4.
     */
    private static final String ID_FORMAT = "id%d";
    private static final String SEPERATOR = ":";

    private static LevelDBHelper sCurrentInstance;

    private MainDB db;
    /**
     * Counts getInstance calls not yet matched by recycle; the store is closed when this reaches
     * zero.
     */
    private final AtomicInteger mInstanceHolderCount;
    private boolean isPrepared;

    private LevelDBHelper() {
        isPrepared = false;
        mInstanceHolderCount = new AtomicInteger(0);
        db = MainDB.getInstance();
    }

    /**
     * Lazily builds and opens the shared helper, then counts the caller as a holder. Every call
     * therefore needs a matching recycle, or the store is never closed.
     */
    public static synchronized LevelDBHelper getInstance() {
        if (sCurrentInstance == null) {
            sCurrentInstance = new LevelDBHelper().prepare();
        }
        sCurrentInstance.mInstanceHolderCount.incrementAndGet();
        return sCurrentInstance;
    }

    /**
     * Takes and releases its own holder around the lookup. Only found effects are cached, so a
     * missing title reads the store on every call.
     */
    public static synchronized AVVisualFX getVFXByTitle(String title) {
        AVVisualFX fx = sVFXCache.get(title);
        if (fx == null) {
            LevelDBHelper helper = LevelDBHelper.getInstance();
            fx = helper.getObjectByIndex(AVVisualFX.class, PROP_VFX_TITLE, title);
            helper.recycle();
            if (fx != null) {
                sVFXCache.put(title, fx);
            }
        }
        return fx;
    }

    public synchronized List<AVVisualFX> getVFXByCategory(String category) {
        // Resolves the category's id through its title index, then keeps the effects whose stored
        // JSON contains the category's objectId as a substring. Returns null when the title has no
        // index entry.
        String categoryId = getId(CLASS_FXCATEGORY, PROP_VFX_TITLE, category);
        if (categoryId == null)
            return null;
        AVFXCategory cat = BaseAVObject.createLocalAVObj(AVFXCategory.class,
                getObject(CLASS_FXCATEGORY, categoryId));
        return searchObject(AVVisualFX.class, cat.getObjectId());
    }

    /**
     * Walks every key in the store, not just the class's range. It keeps values under
     * object:<class> that contain each keyword as a plain substring and whose object reports
     * itself displayable; with no keywords, every displayable object passes. Results are sorted by
     * natural order only when the class implements Comparable, otherwise they stay in key order.
     */
    public synchronized <T extends BaseAVObject> List<T> searchObject(Class<T> cls, String... keywords) {
        String keyStart = cat(PREFIX_OBJECT, BaseAVObject.getLevelDBClassname(cls));

        List<T> list = new ArrayList<T>();

        Iterator iter = db.iterator();
        iter.seekToFirst();
        for (; iter.isValid(); iter.next()) {
            String key;
            try {
                key = new String(iter.getKey(), MainDB.getCharset());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
            if (key.startsWith(keyStart)) {
                String value;
                try {
                    value = new String(iter.getValue(), MainDB.getCharset());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }

                if (keywords.length > 0) {
                    boolean accept = true;
                    for (String keyword : keywords) {
                        if (!value.contains(keyword)) {
                            accept = false;
                            break;
                        }
                    }

                    if (!accept)
                        continue;
                }

                T avObj = BaseAVObject.createLocalAVObj(cls, value);
                if (!avObj.isDisplayable())
                    continue;
                list.add(avObj);
            }
        }
        iter.close();

        if (Comparable.class.isAssignableFrom(cls)) {
            Collections.sort((List) list);
        }

        return list;
    }

    /**
     * Uses the same prefix scan as searchObject, but with no keyword or displayability filter and
     * no sorting.
     */
    public synchronized <T extends BaseAVObject> List<T> getAllObjects(Class<T> cls) {

        String className = BaseAVObject.getLevelDBClassname(cls);

        String keyStart = cat(PREFIX_OBJECT, className);

        List<T> list = new ArrayList<T>();

        Iterator iter = db.iterator();
        iter.seekToFirst();
        String key;
        String value;
        for (; iter.isValid(); iter.next()) {
            try {
                key = new String(iter.getKey(), MainDB.getCharset());
                if (key.startsWith(keyStart)) {
                    value = new String(iter.getValue(), MainDB.getCharset());
                    list.add(BaseAVObject.createLocalAVObj(cls, value));
                }
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
        iter.close();
        return list;
    }

    /**
     * Makes two lookups: the index key gives an id, then the object key gives the JSON. Returns
     * null when the index is missing or the stored string is empty.
     */
    public synchronized <T extends BaseAVObject> T getObjectByIndex(Class<T> cls, String propertyName, String value) {
        String className = BaseAVObject.getLevelDBClassname(cls);
        String id = getId(className, propertyName, value);
        if (id != null) {
            String data = getObject(className, id);
            if (!StringUtils.isEmpty(data)) {
                return BaseAVObject.createLocalAVObj(cls, data);
            }
        }
        return null;
    }

    /**
     * Always allocates a new id, even if an object with the same index values already exists, and
     * writes an index entry for each pair from getIndices.
     */
    public synchronized void insertAVObj(BaseAVObject avObj) {
        if (!avObj.isPrepared()) {
            avObj.prepareCache();
        }
        JSONObject json = avObj.extractCacheableJson();
        String className = BaseAVObject.getLevelDBClassname(avObj.getClass());

        Pair<String, String>[] indices = avObj.getIndices(json);

        insertObject(json.toString(), className, indices);
    }

    /**
     * The && chain stops early, so writeCachedConfig runs only when a non-cached old effect with a
     * lower version exists. If it succeeds, the cache entry for the old title is dropped;
     * otherwise the new effect is cached. Returns true when there is no old effect and the new one
     * is not debug, or when a debug effect is replaced by a non-debug one. For example, old debug
     * and new not debug gives true, while both debug gives false.
     */
    private boolean preUpdateOrInsertAVVisualFx(AVVisualFX newFX, AVVisualFX oldFX) {
        if (oldFX != null && oldFX.getVersion() < newFX.getVersion() && !oldFX.isCachedVersion()
                && oldFX.writeCachedConfig()) {
            sVFXCache.remove(oldFX.getTitle());
        } else {
            sVFXCache.put(newFX.getTitle(), newFX);
        }

        return oldFX == null ? !newFX.isDebug() : oldFX.isDebug() && !newFX.isDebug();
    }

    /**
     * 更新或者插入一个AV对象，根据<class>/<property>/<value>检查是否已经存在 <br>
     * 若对象类型可保留字段，会从已存在的对象中取回保留字段<br>
     * 若属于AVVisualFX对象，返回值由新旧对象的调试状态决定
     *
     * @param avObj
     * @return true插入，false更新
     */
    public synchronized boolean updateOrInsertAVObj(BaseAVObject avObj) {
        boolean ret;
        if (BaseAVObject.isRetainable(avObj.getClass())) {
            JSONObject json = avObj.extractCacheableJson();
            String className = BaseAVObject.getLevelDBClassname(avObj.getClass());

            Pair<String, String>[] indices = avObj.getIndices(json);
            // 只检查第一个index
            String id = getId(className, indices[0].first, indices[0].second);
            BaseAVObject old = null;
            if (id != null) {
                // 表示已存在
                old = BaseAVObject.createLocalAVObj(avObj.getClass(), getObject(className, id));
                // Copies the retained fields from the stored copy into the new object before the
                // new object is written.
                avObj.retrieveRetainedFields(old);
            }

            if (avObj instanceof AVVisualFX) {
                ret = preUpdateOrInsertAVVisualFx((AVVisualFX) avObj, (AVVisualFX) old);
            } else {
                ret = old == null;
            }

            // Its result is ignored here, because ret was already decided from the lookup above.
            updateOrInsertInternal(avObj);
        } else {
            ret = updateOrInsertInternal(avObj);
        }

        return ret;
    }

    /**
     * Returns true when no previous object string was found through the first index, which means
     * the write inserted.
     */
    private boolean updateOrInsertInternal(BaseAVObject avObj) {
        if (!avObj.isPrepared()) {
            avObj.prepareCache();
        }
        JSONObject json = avObj.extractCacheableJson();
        String className = BaseAVObject.getLevelDBClassname(avObj.getClass());
        Pair<String, String>[] indices = avObj.getIndices(json);

        return updateOrInsertObject(json.toString(),
                className, indices[0].first, indices[0].second, indices) == null;
    }

    /**
     * Trace: id1, id2 and id3 are stored with count 3. Deleting id1 lowers count to 2. The next
     * insert tries id3, finds it taken, and writes id4 with count 4.
     */
    private void insertObject(String object, String className, Pair<String, String>... indices) {
        int count = getCount(className);
        String id;
        // skip ids still taken by stored objects, the count drops on delete
        do {
            count++;
            id = String.format(ID_FORMAT, count);
        } while (getObject(className, id) != null);

        putObject(object, className, id);
        putCount(className, count);

        if (indices != null) {
            for (Pair<String, String> index : indices) {
                String indexstr = cat(PREFIX_INDEX, className, index.first, index.second);
                db.put(indexstr, id);
            }
        }
    }

    private String updateOrInsertObject(String object, String className, String indexName, String indexValue,
            Pair<String, String>... indices) {
        String id = getId(className, indexName, indexValue);
        String old = null;
        // On update, only the object string is rewritten. Index keys keep their old values, so a
        // changed indexed property is not re-indexed here.
        if (id != null) {
            old = getObject(className, id);
            putObject(object, className, id);
        } else {
            insertObject(object, className, indices);
        }
        return old;
    }

    private void putObject(String object, String className, String id) {
        String objstr = cat(PREFIX_OBJECT, className, id);
        db.put(objstr, object);
    }

    private void putCount(String className, int count) {
        String countstr = cat(PREFIX_COUNT, className);
        // A count of zero or less removes the key, which getCount then reads back as 0.
        if (count > 0) {
            db.put(countstr, String.valueOf(count));
        } else {
            db.delete(countstr);
        }
    }

    private String getId(String className, String propertyName, String propertyValue) {
        String indexstr = cat(PREFIX_INDEX, className, propertyName, propertyValue);
        return db.get(indexstr);
    }

    private String getObject(String className, String id) {
        String objstr = cat(PREFIX_OBJECT, className, id);
        return db.get(objstr);
    }

    private int getCount(String className) {
        String countstr = cat(PREFIX_COUNT, className);
        String count = db.get(countstr);
        if (count != null) {
            // Throws NumberFormatException if the stored value is not an integer.
            return Integer.parseInt(count);
        } else {
            return 0;
        }
    }

    /**
     * Joins the tokens with ':' and no leading separator. For example, (index, VisualFx, title,
     * Rain) gives index:VisualFx:title:Rain.
     */
    private static String cat(String... tokens) {
        StringBuilder sb = new StringBuilder();
        for (String token : tokens) {
            if (sb.length() > 0) {
                sb.append(SEPERATOR);
            }
            sb.append(token);
        }
        return sb.toString();
    }

    public synchronized void deleteAVObj(BaseAVObject avObj) {
        String className = BaseAVObject.getLevelDBClassname(avObj.getClass());
        deleteObject(className, avObj.getIndices(avObj.extractCacheableJson()));
        if (avObj instanceof AVVisualFX) {
            sVFXCache.remove(((AVVisualFX) avObj).getTitle());
        }
    }

    /**
     * Lowers the counter first, then deletes each index key. The object id comes from the first
     * index that still resolves, and the object key is deleted last.
     */
    private void deleteObject(String className, Pair<String, String>... indices) {
        int count = getCount(className);
        count--;
        putCount(className, count);

        String objId = null;
        if (indices != null) {
            for (Pair<String, String> index : indices) {
                String indexstr = cat(PREFIX_INDEX, className, index.first, index.second);
                if (objId == null) {
                    objId = getId(className, index.first, index.second);
                }
                db.delete(indexstr);
            }

            String objstr = cat(PREFIX_OBJECT, className, objId);
            db.delete(objstr);
        }
    }

    /**
     * Resets the counter, then in one full scan deletes every key that starts with the class's
     * index or object prefix. A key that fails is logged and skipped.
     */
    public synchronized void deleteAllObjects(Class<? extends BaseAVObject> cls) {
        String className = BaseAVObject.getLevelDBClassname(cls);
        putCount(className, 0);

        String indexstr = cat(PREFIX_INDEX, className);
        String objstr = cat(PREFIX_OBJECT, className);
        String key;

        Iterator iter = db.iterator();
        iter.seekToFirst();
        for (; iter.isValid(); iter.next()) {
            try {
                key = new String(iter.getKey(), MainDB.getCharset());
                if (key.startsWith(indexstr) || key.startsWith(objstr)) {
                    db.delete(key);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        iter.close();
        if (AVVisualFX.class.isAssignableFrom(cls)) {
            sVFXCache.evictAll();
        }
    }

    /**
     * Opens the store at most once per helper; it is called only from getInstance, on a new
     * helper.
     */
    private LevelDBHelper prepare() {
        if (!isPrepared) {
            isPrepared = true;
            db.open();
        }
        return this;
    }

    public synchronized boolean isNewFile() {
        return db.isNewFile();
    }

    /**
     * The store is closed only when the last holder releases the current instance. After that this
     * helper's db is null and must not be used. It takes getInstance's lock, so no new holder is
     * handed this helper between the last release and the close.
     */
    public void recycle() {
        synchronized (LevelDBHelper.class) {
            if (mInstanceHolderCount.decrementAndGet() == 0) {
                // Only the current instance owns the open store, so a stale helper whose count
                // reaches zero closes nothing.
                if (this == sCurrentInstance) {
                    db.close();
                    db = null;
                    sCurrentInstance = null;
                }
            }
        }
    }
}
