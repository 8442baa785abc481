/*
 * Models one visual-effect record from a cloud class, together with its local bundle directory,
 * which is named after the record's title. Most of its state is held as raw strings in annotated
 * fields, and the getters parse those strings on demand, often with fallbacks. onPrepareCache
 * derives preview, thumbnail and category values from linked objects. download shares one
 * FileLoader per bundle URL and zip path, and reports start and finish events on the main thread.
 * Once the directory exists, the effect pairs, duration, thumbnail, sight and ending methods read
 * files from it. Equality and hashing rest on the title, and sorting rests on the numeric
 * position.
 */
package tv.dalvorio.dalvorio.avos;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.leveldb.LevelDBHelper;
import tv.dalvorio.dalvorio.opengl.EffectPair;
import tv.dalvorio.dalvorio.opengl.OverlayType;
import tv.dalvorio.dalvorio.utils.FXBundleLoader;
import tv.dalvorio.dalvorio.utils.FileLoader;
import tv.dalvorio.dalvorio.utils.FileUtils;
import tv.dalvorio.dalvorio.utils.ImageUtils;
import tv.dalvorio.dalvorio.utils.DalvorioUtils;
import tv.dalvorio.dalvorio.utils.StringUtils;
import tv.dalvorio.dalvorio.utils.VideoUtils;

@AVClassName("VisualFx")
@BaseAVObject.CachedConfig
@BaseAVObject.LevelDBClassname("VisualFx")
@BaseAVObject.Retained
public class AVVisualFX extends BaseAVObject<AVVisualFX> implements Comparable<AVVisualFX> {

    /**
     * Holds a sight drawable whose bounds are stored as fractions of a container, so the same
     * sight can be placed in a view of any size.
     */
    public static class Sight {
        private final Drawable dwSight;
        private final float leftRel;
        private final float topRel;
        private final float rightRel;
        private final float bottomRel;

        private Sight(Drawable d, float leftRel, float topRel, float rightRel, float bottomRel) {
            this.dwSight = d;
            this.leftRel = leftRel;
            this.topRel = topRel;
            this.rightRel = rightRel;
            this.bottomRel = bottomRel;
        }

        /**
         * Scales each fraction by the container size and truncates it to int. For example, leftRel
         * 0.375 with width 640 gives 240. It sets the bounds on the drawable it holds and returns
         * that same object, not a copy.
         */
        public Drawable getBoundedDrawable(int containerWidth, int containerHeight) {
            dwSight.setBounds((int) (leftRel * containerWidth), (int) (topRel * containerHeight),
                    (int) (rightRel * containerWidth), (int) (bottomRel * containerHeight));
            return dwSight;
        }

    }

    /**
     * Sight widths, in the same units as the 320 offset base that getSight uses to turn offsets
     * into fractions.
     */
    private static final int SIGHT_1_WIDTH_BASED = 160;
    private static final int SIGHT_2_WIDTH_BASED = 160;
    private static final int SIGHT_3_WIDTH_BASED = 320;
    private static final int SIGHT_OFFSET_BASE = 320;

    /**
     * Maps a stored sight name to a bundled drawable resource and its width in offset-base units.
     */
    private enum SightType {
        SIGHT1("sight1", R.drawable.ic_sight_1, SIGHT_1_WIDTH_BASED),
        SIGHT2("sight2", R.drawable.ic_sight_2, SIGHT_2_WIDTH_BASED),
        SIGHT3("sight3", R.drawable.ic_sight_3, SIGHT_3_WIDTH_BASED);

        private final String name;
        private final int resId;
        private final int basedWidth;

        private SightType(String name, int resId, int basedWidth) {
            this.name = name;
            this.resId = resId;
            this.basedWidth = basedWidth;
        }

        /**
         * Loaded lazily and cached on the enum constant, so every record using the same sight type
         * shares this one drawable.
         */
        private Drawable d;

        public Drawable loadDrawable(Resources res) {
            if (d == null)
                d = res.getDrawable(resId);
            return d;
        }

        public int getBasedWidth() {
            return basedWidth;
        }

        /**
         * Reads d, so loadDrawable must have run first. It keeps the drawable's aspect ratio with
         * integer division: width 160 with an intrinsic size of 200x100 gives 160*100/200 = 80.
         */
        public int getBasedHeight() {
            int intrinsicWidth = d.getIntrinsicWidth();
            int intrinsicHeight = d.getIntrinsicHeight();
            return basedWidth * intrinsicHeight / intrinsicWidth;
        }

        /**
         * Matches the name exactly, including case. A null or unknown name matches no constant and
         * throws IllegalArgumentException.
         */
        public static SightType parse(String name) {
            SightType[] values = values();
            for (SightType type : values) {
                if (type.name.equals(name))
                    return type;
            }

            throw new IllegalArgumentException("unknown SightType " + name);
        }

    }

    /**
     * Posted by notifyDeleted with the title of the removed effect.
     */
    public static class VFXDeletedEvent {
        public final String title;

        private VFXDeletedEvent(String title) {
            this.title = title;
        }
    }

    public static class VFXDownloadStartEvent {
        public final String title;

        public VFXDownloadStartEvent(String title) {
            this.title = title;
        }
    }

    /**
     * Callback that download adds to the loader. It posts a start event when loading begins and
     * posts itself when loading finishes, so subscribers receive the downloaded record.
     */
    public static class VFXDownloadedEvent extends FileLoader.SimpleLoaderCallback {
        public final AVVisualFX vfx;

        private VFXDownloadedEvent(AVVisualFX vfx) {
            this.vfx = vfx;
        }

        @Override
        public void onStart() {
            super.onStart();
            BaseApplication.postEventOnMainThread(new VFXDownloadStartEvent(vfx.getTitle()));
        }

        @Override
        public void onFinish() {
            BaseApplication.postEventOnMainThread(this);
        }

        /**
         * Two events are equal when their records are equal, which means their titles match; this
         * agrees with hashCode, which hashes the title.
         */
        @Override
        public boolean equals(Object o) {
            if (o instanceof VFXDownloadedEvent) {
                return vfx.equals(((VFXDownloadedEvent) o).vfx);
            }

            return super.equals(o);
        }

        @Override
        public int hashCode() {
            return vfx.title.hashCode();
        }
    }

    public static class BundleNotAvailableException extends Exception {
        public BundleNotAvailableException(String title) {
            super("bundle " + title + " is not available");
        }
    }

    /**
     * Column names of the cloud class, used by the field annotations and by the getString,
     * getAVObject and increment calls below.
     */
    public static final String COL_ACL = "ACL";
    public static final String COL_AD_IN_BLEND_PROGRESS = "adInBlendProgress";
    public static final String COL_AD_IN_BLEND_PROGRESS_URL = "adInBlendProgressURL";
    public static final String COL_VFX_DIMENSION = "vfxDimension";
    public static final String COL_COLA = "cola";
    public static final String COL_CLIENT_VER = "clientVer";
    public static final String COL_DEBUG = "debug";
    public static final String COL_SHOT_COUNT = "shotCount";
    public static final String COL_VERSION = "version";
    public static final String COL_BYTESIZE = "bytesize";
    public static final String COL_FILTERS_CONFIG = "filtersConfig";
    public static final String COL_FILTER_NAMES = "filterNames";
    public static final String COL_PREVIEW_MOVIE = "previewMovie";
    public static final String COL_PREVIEW_MOVIE_URL = "previewMovieURL";
    public static final String COL_SOUND_FILENAME = "soundFilename";
    public static final String COL_LONG_DESCRIPTION = "longDescription";
    public static final String COL_RELATED_FXS = "relatedFxs";
    @BaseAVObject.Indexed
    public static final String COL_TITLE = "title";
    public static final String COL_RECOMMENDED = "recommended";
    public static final String COL_TIPS = "tips";
    public static final String COL_TITLE_CHS = "titleChs";
    public static final String COL_CATEGORY = "category";
    public static final String COL_BUNDLE_FILE = "bundleFile";
    public static final String COL_OVERRIDE_POST_URL = "overridePostUrl";
    public static final String COL_POST = "post";
    public static final String COL_POST_V1 = "postV1";
    public static final String COL_KEYWORDS = "keywords";
    public static final String COL_ESTIMATION_ENABLED = "estimationEnabled";
    public static final String COL_POSITION = "position";
    public static final String COL_BUNDLE_URL = "bundleURL";
    public static final String COL_UPDATED_AT = "updatedAt";
    public static final String COL_CREATE_AT = "createAt";
    public static final String COL_ENDING_TYPE = "endingType";
    public static final String COL_RELATED = "related";
    public static final String COL_OBJECT_ID = "objectId";
    public static final String COL_SIGHT = "sight";
    public static final String COL_SIGHT_OFFSET = "sightOffset";
    public static final String COL_CUT_TIME = "cutTime";
    public static final String COL_PHANTOM = "phantom";

    private static final int THUMBNAIL_WIDTH = 100;
    private static final int THUMBNAIL_HEIGHT = 100;

    /**
     * How an effect ends. getEndingType returns RECORD when no value is stored.
     */
    public static enum EdType {
        RECORD("record"),
        FX("fx"),
        REPEAT("repeat");

        private String name;

        private EdType(String name) {
            this.name = name;
        }

        private static EdType parse(String name) {
            EdType[] values = values();
            for (EdType ed : values) {
                if (ed.name.equals(name))
                    return ed;
            }

            throw new IllegalArgumentException("unknown EdType " + name);
        }
    }

    /**
     * -1 means not yet measured. getFXDurationMs measures again whenever the value is zero or
     * below, so a zero result is not cached.
     */
    private int mFxDurationMS = -1;

    @BaseAVObject.Cacheable(COL_ENDING_TYPE)
    private String endingType;

    @BaseAVObject.Cacheable(COL_SIGHT)
    private String sight;

    @BaseAVObject.Cacheable(COL_SIGHT_OFFSET)
    private String sightOffset;

    @BaseAVObject.Cacheable(COL_POSITION)
    private String position;

    @BaseAVObject.Cacheable(COL_DEBUG)
    private String debug;

    @BaseAVObject.Cacheable(COL_SHOT_COUNT)
    private String shotCount;

    @BaseAVObject.Cacheable(COL_VERSION)
    private String version;

    @BaseAVObject.Cacheable(COL_BYTESIZE)
    private String byteSize;

    @BaseAVObject.Cacheable(COL_FILTERS_CONFIG)
    @BaseAVObject.CachedConfig(COL_FILTERS_CONFIG)
    private String filtersConfig;

    @BaseAVObject.Cacheable(COL_BUNDLE_URL)
    private String bundleUrl;

    /**
     * Filled in onPrepareCache from the stream URL of the linked preview movie.
     */
    @BaseAVObject.Cacheable(direct = false)
    private String previewMovieUrl;

    @BaseAVObject.Cacheable(COL_SOUND_FILENAME)
    @BaseAVObject.CachedConfig(COL_SOUND_FILENAME)
    private String soundFilename;

    @BaseAVObject.Cacheable(COL_OVERRIDE_POST_URL)
    private String overridePostUrl;

    @BaseAVObject.Cacheable(COL_AD_IN_BLEND_PROGRESS_URL)
    private String adBlendInProgress;

    @BaseAVObject.Cacheable(COL_TITLE)
    private String title;

    @BaseAVObject.Cacheable(COL_VFX_DIMENSION)
    private String vfxDimension;

    /**
     * Parsed form of vfxDimension, built on the first getVFXDimension call and never reset, so
     * later changes to vfxDimension are not reflected.
     */
    private int[] vfxDimensionCache;

    @BaseAVObject.Cacheable(COL_CLIENT_VER)
    private String clientVer;

    /**
     * Object id of the linked category, filled in onPrepareCache.
     */
    @BaseAVObject.Cacheable(value = COL_CATEGORY, direct = false)
    private String categoryId;

    @BaseAVObject.Cacheable(COL_COLA)
    private String cola;

    /**
     * Poster URL of the linked preview movie, filled in onPrepareCache.
     */
    @BaseAVObject.Cacheable(direct = false)
    private String previewMoviePostUrl;

    @BaseAVObject.Cacheable(direct = false)
    private String categoryTitle;

    @BaseAVObject.Cacheable(COL_TITLE_CHS)
    private String titleChs;

    @BaseAVObject.Cacheable
    private String volume;

    /**
     * URL of the postV1 file, or of the post file when postV1 is absent, set in onPrepareCache.
     */
    @BaseAVObject.Cacheable(direct = false)
    private String thumbnailUrl;

    @BaseAVObject.Cacheable(COL_LONG_DESCRIPTION)
    private String longDescription;

    @BaseAVObject.Cacheable(COL_KEYWORDS)
    private String keywords;

    @BaseAVObject.Cacheable(COL_PHANTOM)
    private String phantom;

    @BaseAVObject.Cacheable(COL_RECOMMENDED)
    private String recommended;

    @BaseAVObject.Cacheable(COL_TIPS)
    private String tips;

    /**
     * this field is local only field
     */
    @BaseAVObject.Cacheable(direct = false)
    @BaseAVObject.Retained
    private String lastShot;

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getAdBlendInProgressUrl() {
        return adBlendInProgress;
    }

    public String getOverridePostUrl() {
        return overridePostUrl;
    }

    public String getBundleUrl() {
        return bundleUrl;
    }

    /**
     * Returns -1 when the size is empty or not all digits. The catch handles all-digit values
     * beyond int range, such as "3000000000", which also give -1.
     */
    public int getBundleSize() {
        if (!StringUtils.isEmpty(byteSize) && TextUtils.isDigitsOnly(byteSize)) {
            try {
                return Integer.parseInt(byteSize);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return -1;
    }

    /**
     * Before preparation, this reads the raw column value instead of the cached field.
     */
    public String getTitle() {
        return isPrepared() ? title : getString(COL_TITLE);
    }

    /**
     * Only records that need client version 2 or lower are usable. A missing or unparsable
     * clientVer becomes MAX_VALUE and so marks the effect unavailable.
     */
    public boolean isAvailableInCurrentClient() {
        return getClientVer() <= 2;
    }

    private int getClientVer() {
        int parseInt;
        try {
            parseInt = Integer.parseInt(clientVer);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            parseInt = Integer.MAX_VALUE;
        }

        return parseInt;
    }

    public String getTips() {
        return tips;
    }

    public String[] getFilterConfigs() {
        return StringUtils.extractArray(filtersConfig);
    }

    /**
     * Each config entry is either "name" or "name-type"; only the first two dash-separated parts
     * are used. Every entry gets name.mp4 in the bundle directory. The normal, colorBlock and
     * partialSobel types also get a name_alpha.mp4 mask; for example, "fire-normal" yields
     * fire.mp4 and fire_alpha.mp4. Other types get a null alpha path. All pairs share the same
     * dimension.
     */
    public List<EffectPair> constructEffectPairs() {
        String[] filters = getFilterConfigs();
        String prefix = getFilePath() + File.separator;
        List<EffectPair> pairs = new ArrayList<EffectPair>(filters.length);

        int[] size = getVFXDimension();

        for (String s : filters) {
            String fxType = null;
            String[] parts = s.split("-");
            String name = parts[0];
            if (parts.length != 1)
                fxType = parts[1];

            OverlayType type = OverlayType.parse(fxType);
            String effectPath = prefix + name + ".mp4";
            String alphaPath;
            if (type == OverlayType.normal || type == OverlayType.colorBlock || type == OverlayType.partialSobel) {
                alphaPath = prefix + name + "_alpha.mp4";
            } else alphaPath = null;

            pairs.add(new EffectPair(effectPath, alphaPath, type, size[0], size[1]));
        }

        return pairs;
    }

    /**
     * Parses the first two extracted values as width and height. It throws if either one is
     * missing or not an integer, and the result is kept in vfxDimensionCache.
     */
    public int[] getVFXDimension() {
        if (vfxDimensionCache == null) {
            String[] dim = StringUtils.extractArray(vfxDimension);
            vfxDimensionCache = new int[] {
                    Integer.parseInt(dim[0]),
                    Integer.parseInt(dim[1])
            };
        }

        return vfxDimensionCache;
    }

    /**
     * @return the file path for this vfx
     */
    public String getFilePath() {
        return getFilePathInternal();
    }

    /**
     * The bundle directory is VFX_PATH plus the title, so the title must already be set. The
     * downloaded zip sits beside it as the title plus ".zip".
     */
    private String getFilePathInternal() {
        return DalvorioUtils.VFX_PATH + title;
    }

    public String getSoundFilePath() {
        return getFilePathInternal() + File.separator + soundFilename;
    }

    /**
     * Counts the bundle as downloaded as soon as the directory exists; its contents are not
     * checked.
     */
    public boolean isFileDownloaded() {
        File f = new File(getFilePathInternal());
        return f.exists() && f.isDirectory();
    }

    /**
     * A download is treated as in progress while a loader is registered for this bundle URL and
     * zip path.
     */
    public boolean isDownloading() {
        FileLoader peekInstance = peekFileLoaderInternal();
        return peekInstance != null;
    }

    public FileLoader peekFileLoader() {
        return peekFileLoaderInternal();
    }

    /**
     * Reuses a loader that is already registered for the same URL and zip path instead of creating
     * a second one. Each call still adds another VFXDownloadedEvent callback before the static
     * start call runs the loaders.
     */
    public void download(FileLoader.LoaderCallback cb) {
        FileLoader loader = peekFileLoaderInternal();

        if (loader == null) {
            loader = FileLoader.newInstance(FXBundleLoader.class, bundleUrl, getFilePathInternal() + ".zip");
        }

        if (cb != null) {
            loader.addCallbackWeak(cb);
        }

        loader.addCallbackStrong(new VFXDownloadedEvent(this));
        FileLoader.start();
    }

    /**
     * Measures the video of the first filter entry, using the part before the first dash, so the
     * bundle must already be on disk. A positive result is cached in mFxDurationMS.
     */
    public int getFXDurationMs() {
        if (mFxDurationMS <= 0) {
            String fxFilePath = getFilePathInternal() + File.separator + getFilterConfigs()[0].split("\\-")[0] + ".mp4";
            mFxDurationMS = VideoUtils.getVideoDuration(fxFilePath);
        }

        return mFxDurationMS;
    }

    public int getFXPositionMS() {
        return getFXDurationMs();
    }

    /**
     * A missing or unparsable volume falls back to 1.0, meaning full volume.
     */
    public float getVolume() {
        float parseFloat;
        try {
            parseFloat = Float.parseFloat(volume);
        } catch (Exception e) {
            e.printStackTrace();
            parseFloat = 1.f;
        }

        return parseFloat;
    }

    /**
     * Throws NumberFormatException if version is null or not an integer.
     */
    public int getVersion() {
        return Integer.parseInt(version);
    }

    public void deleteLocalFile() {
        FileUtils.deleteFiles(getFilePathInternal());
    }

    /**
     * The literal text "null" is treated like an empty value, and the plain title is shown
     * instead.
     */
    public String getDisplayTitle() {
        return !TextUtils.isEmpty(titleChs) && !"null".equals(titleChs) ? titleChs : title;
    }

    public String getDisplayDescription() {
        return "null".equals(longDescription) ? null : longDescription;
    }

    public Spannable getSpannedDisplayDescription(Context context) {
        String desc = getDisplayDescription();
        return desc == null ? null : new SpannableString(desc);
    }

    public boolean isCola() {
        return "true".equals(cola);
    }

    /**
     * Computes milliseconds times frames per second divided by 1000, multiplying first to keep
     * precision; 4000 ms at 30 fps gives 120 frames.
     */
    public int getFXFrameCount() {
        return getFXDurationMs() * DalvorioUtils.getFrameRate() / 1000;
    }

    /**
     * Caches a merged preview PNG in the bundle directory. On the first call it decodes
     * preview.jpg and preview_alpha.jpg, merges them, writes preview_merged.png and recycles the
     * two sources. Later calls decode the saved PNG directly.
     */
    public Bitmap getFXThumbnailBitmap() {

        String mergedFileName = "preview_merged.png";
        Bitmap merged = BitmapFactory.decodeFile(getFilePath() + File.separator + mergedFileName);
        if (merged == null) {
            Bitmap bmFx = BitmapFactory.decodeFile(getFilePath() + File.separator + "preview.jpg");
            Bitmap bmAlpha = BitmapFactory.decodeFile(getFilePath() + File.separator + "preview_alpha.jpg");
            merged = ImageUtils.mergeBitmap(bmFx, bmAlpha);

            try (FileOutputStream fos = new FileOutputStream(getFilePath() + File.separator + mergedFileName)) {
                merged.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } catch (IOException e) {
                e.printStackTrace();
            }

            bmFx.recycle();
            bmAlpha.recycle();
        }

        return merged;
    }

    public boolean isRepeat() {
        return getEndingType() == EdType.REPEAT;
    }

    /**
     * An empty value means RECORD; any other value must match an EdType name exactly, or parse
     * throws.
     */
    public EdType getEndingType() {
        return TextUtils.isEmpty(endingType) ?
                EdType.RECORD :
                EdType.parse(endingType);
    }

    /**
     * Returns the path only when ending.mp4 exists as a regular file, and null otherwise.
     */
    public String getEndingFrame() {
        String path = getFilePathInternal() + "/ending.mp4";
        File f = new File(path);
        if (!(f.exists() && f.isFile()))
            path = null;

        return path;
    }

    @Override
    public boolean isDisplayable() {
        // Debug effects are hidden unless DEBUG_AVAILABLE is set.
        return DEBUG_AVAILABLE || !isDebug();
    }

    /**
     * Boolean.valueOf is true only for the text "true", in any case; null or any other text gives
     * false.
     */
    public boolean isDebug() {
        boolean booleanValue;
        try {
            booleanValue = Boolean.valueOf(debug);
        } catch (Exception e) {
            e.printStackTrace();
            booleanValue = true;
        }
        return booleanValue;
    }

    /**
     * A soft reference lets the built Sight be reclaimed under memory pressure; getSight rebuilds
     * it when get returns null.
     */
    private Reference<Sight> sightRef;
    /**
     * Returns null when sight or sightOffset is empty, or when the sight type is unknown.
     */
    public Sight getSight() {
        Sight s = null;
        if (sightRef != null) {
            s = sightRef.get();
        }

        if (s == null) {
            if (TextUtils.isEmpty(sight) || TextUtils.isEmpty(sightOffset))
                return null;

            SightType st;
            try {
                st = SightType.parse(sight);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            Drawable d = st.loadDrawable(BaseApplication.getInstance().getResources());
            int basedWidth = st.getBasedWidth();
            int basedHeight = st.getBasedHeight();

            // The offsets are horizontal and vertical distances from the centre. Adding 320 places
            // them on a 0 to 640 scale.
            String[] offsets = StringUtils.extractArray(sightOffset);
            // Unlike the type lookup above, a missing or non-numeric offset is not caught and
            // propagates to the caller.
            double h = Double.parseDouble(offsets[0]) + SIGHT_OFFSET_BASE;
            double v = Double.parseDouble(offsets[1]) + SIGHT_OFFSET_BASE;

            // Each edge is (centre ± half size) / 640. For SIGHT1 with offsets 0,0: h = 320, so
            // left = (320-80)/640 = 0.375 and right = 400/640 = 0.625.
            float left = (float) ((h - basedWidth / 2.f) / 2.f / (double) SIGHT_OFFSET_BASE);
            float top = (float) ((v - basedHeight / 2.f) / 2.f / (double) SIGHT_OFFSET_BASE);
            float right = (float) ((h + basedWidth / 2.f) / 2.f / (double) SIGHT_OFFSET_BASE);
            float bottom = (float) ((v + basedHeight / 2.f) / 2.f / (double) SIGHT_OFFSET_BASE);

            s = new Sight(d, left, top, right, bottom);
            sightRef = new SoftReference<Sight>(s);
        }

        return s;
    }

    /**
     * A sight.png in the bundle directory takes precedence and is stretched over the full bounds.
     * Otherwise the built-in sight is placed by its relative bounds. The result is null when
     * neither source is available.
     */
    public Drawable getSightDrawable(int boundWidth, int boundHeight) {
        String overriddenPath = getFilePathInternal() + "/sight.png";

        Bitmap overriddenBM = null;
        if (new File(overriddenPath).exists()) {
            try {
                // If decoding fails, overriddenBM stays null and the code falls back to the
                // built-in sight.
                overriddenBM = BitmapFactory.decodeFile(overriddenPath);
            } catch (Exception e) {
            }
        }


        Drawable sightDrawable;

        if (overriddenBM == null) {
            Sight s = getSight();
            if (s == null)
                sightDrawable = null;
            else {
                sightDrawable = s.getBoundedDrawable(boundWidth, boundHeight);
            }
        } else {
            sightDrawable = new BitmapDrawable(BaseApplication.getInstance().getResources(), overriddenBM);
            sightDrawable.setBounds(0, 0, boundWidth, boundHeight);
        }

        return sightDrawable;
    }

    /**
     * Uses the same URL and zip-path pair that download uses to create the loader, so the two
     * always find the same instance.
     */
    private FileLoader peekFileLoaderInternal() {
        return FileLoader.peekInstance(bundleUrl, getFilePathInternal() + ".zip");
    }

    /**
     * The literal text "null" counts as no preview.
     */
    public String getPreviewUrl() {
        return !TextUtils.isEmpty(previewMovieUrl) && !"null".equals(previewMovieUrl) ? previewMovieUrl : null;
    }

    /**
     * Any value that is not all digits, including a signed one, counts as 0.
     */
    public int getShotCount() {
        return shotCount.matches("\\d+") ? Integer.parseInt(shotCount) : 0;
    }

    public String getPreviewPosterUrl() {
        return previewMoviePostUrl;
    }

    /**
     * Copies the preview movie's stream and poster URLs and the category's id and title into plain
     * fields. It also picks the thumbnail URL, preferring postV1 over post. Failed movie or
     * category lookups are printed and leave the affected fields as they were.
     */
    @Override
    protected void onPrepareCache() {
        AVFXMovie movie = null;
        try {
            movie = getAVObject(COL_PREVIEW_MOVIE, AVFXMovie.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (movie != null) {
            previewMovieUrl = movie.getStreamUrl();
            previewMoviePostUrl = movie.getPostUrl();
        }

        AVFile postFile = getAVFile("postV1");
        if (postFile == null)
            postFile = getAVFile(COL_POST);
        if (postFile != null)
            thumbnailUrl = postFile.getUrl();

        try {
            AVFXCategory cat = getAVObject(COL_CATEGORY, AVFXCategory.class);
            if (cat != null) {
                categoryId = cat.getObjectId();
                categoryTitle = cat.getString(AVFXCategory.COL_TITLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getCategoryTitle() {
        return categoryTitle;
    }

    /**
     * Queues an increment of the shotCount column and asks the save to fetch the stored values
     * back, so the saved object carries the server's count.
     */
    public void incrementShotCount() {
        increment(COL_SHOT_COUNT);
        setFetchWhenSave(true);
        saveInBackground();
    }

    /**
     * lastShot is kept only in the local store. This writes the whole object to LevelDB and then
     * recycles the helper.
     */
    public void updateLastShot() {
        lastShot = String.valueOf(System.currentTimeMillis());
        LevelDBHelper instance = LevelDBHelper.getInstance();
        instance.updateOrInsertAVObj(this);
        instance.recycle();
    }

    public String getLastShot() {
        return lastShot;
    }

    /**
     * Sorts ascending by position, and a missing or non-numeric position counts as 0. Both
     * operands are then non-negative ints, so the subtraction cannot overflow.
     */
    @Override
    public int compareTo(AVVisualFX another) {
        int posThis;
        if (position != null && position.matches("\\d+"))
            posThis = Integer.parseInt(position);
        else posThis = 0;

        int posAnother;
        if (another.position != null && another.position.matches("\\d+")) {
            posAnother = Integer.parseInt(another.position);
        } else posAnother = 0;

        return posThis - posAnother;
    }

    /**
     * The cached config lives in a "conf" file inside the bundle directory.
     */
    @Override
    protected String loadCachedConfigStr() {
        return FileUtils.readStringFromFile(getFilePathInternal() + "/conf");
    }

    @Override
    protected boolean onWriteCachedConfig(String content) {
        // Writes only when the bundle directory exists and returns false otherwise, so no config
        // is written before the download.
        return isFileDownloaded() && FileUtils.writeToFile(getFilePathInternal() + "/conf", content);
    }

    public void notifyDeleted() {
        BaseApplication.postEventOnMainThread(new VFXDeletedEvent(getTitle()));
    }

    public boolean isPhantom() {
        return "true".equals(phantom);
    }

    /**
     * Records with the same title are equal whatever their other fields hold; hashCode hashes the
     * same title, and a null title hashes to 0.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof AVVisualFX) {
            return title.equals(((AVVisualFX) obj).title);
        } else return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return title == null ? 0 : title.hashCode();
    }

}
