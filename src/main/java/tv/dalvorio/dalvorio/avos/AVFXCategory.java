/*
 * Maps a server FxCategory row to a LevelDB-storable object. Fields tagged @Cacheable hold column
 * values as strings, and the accessors turn them into display text and boolean flags.
 * onPrepareCache must run before storing so that objectId is filled. Ordering follows the string
 * position column, while equality and hashing use only the title, which AVOSSyncTask relies on
 * when it removes categories that have disappeared from the server.
 */
package tv.dalvorio.dalvorio.avos;

import com.avos.avoscloud.AVClassName;

import tv.dalvorio.dalvorio.utils.StringUtils;

@AVClassName("FxCategory")
@BaseAVObject.LevelDBClassname("FxCategory")
public class AVFXCategory extends BaseAVObject<AVFXCategory> implements Comparable<AVFXCategory> {

    public final static String COL_ACL = "ACL";

    public final static String COL_CREATED_AT = "createdAt";
    public final static String COL_UPDATED_AT = "updatedAt";
    public final static String COL_OBJECT_ID = "objectId";
    public final static String COL_TITLE_CHS = "titleChs";
    public final static String COL_IS_LEAF = "isLeaf";
    public final static String COL_POSITION = "position";
    public final static String COL_DEBUG = "debug";
    public final static String COL_IS_WIDE = "isWide";
    public final static String COL_TITLEBAR_STR = "titlebarStr";
    public final static String COL_POSTER_URL = "posterURL";
    public final static String COL_PARENT = "parent";
    public final static String COL_CONTAINS_ALL = "containsAll";

    /**
     * The indexed column. Its value also decides equals and hashCode below.
     */
    @Indexed
    public final static String COL_TITLE = "title";

    @Cacheable("titleChs")
    private String titleChs;

    @Cacheable(COL_TITLEBAR_STR)
    private String titlebarStr;

    @Cacheable(COL_TITLE)
    private String title;

    @Cacheable(COL_CONTAINS_ALL)
    private String containsAll;

    @Cacheable(COL_POSTER_URL)
    private String posterURL;

    @Cacheable(COL_POSITION)
    private String position;

    @Cacheable(COL_IS_WIDE)
    private String isWide;

    /**
     * Unlike the other cached fields it is marked direct = false, and onPrepareCache fills it from
     * getObjectId().
     */
    @Cacheable(direct = false, value= COL_OBJECT_ID)
    private String objectId;

    public String getDisplayTitle() {
        return StringUtils.nonEmpty(this.titleChs);
    }

    public String getTitlebarStr() {
        return StringUtils.nonEmpty(this.titlebarStr);
    }

    public String getTitle() {
        return title;
    }

    /**
     * Only the exact text "true" counts, so null, "TRUE" or "1" give false. isWide works the same
     * way.
     */
    public boolean containsAll() {
        return "true".equals(this.containsAll);
    }

    public String getPosterUrl() {
        return posterURL;
    }

    public boolean isWide() {
        return "true".equals(this.isWide);
    }

    @Override
    protected void onPrepareCache() {
        this.objectId = getObjectId();
    }


    /**
     * Positions compare as strings, so "10" sorts before "9". A category with no position sorts
     * after one that has a position.
     */
    @Override
    public int compareTo(AVFXCategory another) {
        return position == null ? (another.position == null ? 0 : 1)
                : (another.position == null ? -1 : position.compareTo(another.position));
    }

    /**
     * Two categories with matching titles are equal whatever their objectId. AVOSSyncTask's
     * contains checks depend on this to decide which stored categories to delete.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof AVFXCategory
                ? title.equals(((AVFXCategory)obj).title)
                : super.equals(obj);
    }

    /**
     * Hashes the title alone, which keeps hashCode consistent with the title-based equals.
     */
    @Override
    public int hashCode() {
        return title == null ? 0 : title.hashCode();
    }

    /**
     * A case-sensitive substring test, so "cola_2" matches and "Cola" does not.
     */
    public boolean isCola() {
        return this.title.contains("cola");
    }
}
