/*
 * Represents an uploaded effect movie and derives the stream, share, thumbnail and title strings
 * from its columns. A downloaded copy's path is stored in LevelDB as a LocalFxMovie keyed by
 * objectId. getLocalUrl reuses that file, falls back to a file at a path derived from the remote
 * URL, or downloads to that path while driving the activity's progress dialog. Deleting only sets
 * a flag column and saves.
 */
package tv.dalvorio.dalvorio.avos;

import android.text.TextUtils;
import android.text.format.Time;

import com.avos.avoscloud.AVClassName;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;

import java.io.File;
import java.util.Date;

import tv.dalvorio.dalvorio.activity.BaseActivity;
import tv.dalvorio.dalvorio.leveldb.LevelDBHelper;
import tv.dalvorio.dalvorio.utils.FileLoader;
import tv.dalvorio.dalvorio.utils.FileUtils;
import tv.dalvorio.dalvorio.utils.ImageLoader;
import tv.dalvorio.dalvorio.utils.ResultListener;
import tv.dalvorio.dalvorio.utils.StringUtils;

@AVClassName("FxMovie")
public class AVFXMovie extends BaseAVObject<AVFXMovie> {

    /**
     * Filled once by onPrepareCache and kept so later cache preparations skip the fetch.
     */
    private AVUser uploader;
    public final static String COL_DEVICE_TOKEN = "deviceToken";
    public final static String COL_MOVIE = "movie";
    public final static String COL_FX_NAME = "fxName";
    public final static String COL_TITLE = "title";
    public final static String COL_PERSISTENT_STATUS = "persistentStatus";
    public final static String COL_PERSISTENT_KEY = "persistentKey";
    public final static String COL_PERSISTENT_ID = "persistentId";
    public final static String COL_MOVIE_URL = "movieURL";
    public final static String COL_MOVIE_URL_KEY = "movieURLKey";
    public final static String COL_POST_URL = "postURL";
    public final static String COL_POST_URL_KEY = "postURLKey";
    public final static String COL_UPLOAD_URL = "uploadURL";
    public final static String COL_FILE_URL = "fileURL";
    public final static String COL_VFRAME_OFFSET = "vframeOffset";
    public final static String COL_UPLOADER = "uploader";
    public final static String COL_POST = "post";
    public final static String COL_M3U8URL = "m3u8URL";
    public final static String COL_LIKE_COUNT = "likeCount";
    public final static String COL_RETWEET_COUNT = "retweetCount";
    public final static String COL_COMMENT_COUNT = "commentCount";
    public final static String COL_VIEW_COUNT = "viewCount";
    public final static String COL_YOUKU_URL = "youkuURL";
    public final static String COL_RECOMMENDED = "recommended";
    public final static String COL_M3U8URL_KEY = "m3u8URLKey";
    public final static String COL_WEIGHT = "weight";
    public final static String COL_WEIGHT_ADJUST = "weightAdjust";
    public final static String COL_MARK_AS_DELETE = "markAsDelete";

    public final static String COL_ACL = "ACL";
    public final static String COL_CREATED_AT = "createdAt";
    public final static String COL_UPDATED_AT = "updatedAt";
    public final static String COL_OBJECT_ID = "objectId";

    /**
     * Writes the objectId-to-path mapping through a fresh helper and recycles the helper straight
     * away.
     */
    public void setLocalPath(String path) {
        LocalFxMovie lfm = new LocalFxMovie(this, path);
        LevelDBHelper helper = LevelDBHelper.getInstance();
        helper.updateOrInsertAVObj(lfm);
        helper.recycle();
    }

    /**
     * Looks up the LocalFxMovie whose indexed "key" equals this objectId. Returns its stored path,
     * or null when none was recorded.
     */
    private String getLocalPath() {
        LocalFxMovie r = getObjectByIndex(LocalFxMovie.class, "key", getObjectId());
        return r != null ? r.value : null;
    }

    public AVUser getUploader() {
        return getAVUser(COL_UPLOADER);
    }

    /**
     * Uses the device's current timezone. android.text.format.Time months are 0-based, hence the
     * +1, so month index 0 prints as "01"; the year is padded to four digits and the other fields
     * to two.
     */
    public String getUpdatedAtString() {
        Date date = getUpdatedAt();
        Time t = new Time(Time.getCurrentTimezone());
        t.set(date.getTime());
        return String
                .format("%04d-%02d-%02d %02d:%02d", t.year, t.month + 1, t.monthDay,
                        t.hour, t.minute);
    }

    /**
     * Returns null without touching LevelDB when fxName is null or empty. Otherwise it looks up
     * the effect by that name as its title.
     */
    public AVVisualFX getFx() {
        String fxName = getString(COL_FX_NAME);
        return StringUtils.isEmpty(fxName)
                ? null
                : LevelDBHelper.getVFXByTitle(getString(COL_FX_NAME));
    }

    public String getViewCount() {
        return  String.valueOf(getInt(COL_VIEW_COUNT));
    }

    /**
     * Prefers the HLS (m3u8) URL and falls back to movieURL when it is null or empty.
     */
    public String getStreamUrl() {
        String url = getString(COL_M3U8URL);
        if (TextUtils.isEmpty(url)) {
            url = getString(COL_MOVIE_URL);
        }
        return url;
    }

    /**
     * Not a network URL: it is the key under which a locally produced poster image is cached.
     */
    public static String getDummyPostUrl(String objId) {
        return "dummy.post."+objId;
    }

    private String getDummyPostUrl() {
        return getDummyPostUrl(this.getObjectId());
    }

    /**
     * Returns the dummy key when the image cache holds an entry for it, otherwise the remote
     * postURL.
     */
    public String getPostUrl() {
        String url = getDummyPostUrl();
        if (!ImageLoader.isDefaultLocalCacheExist(url)) {
            url = getString(COL_POST_URL);
        }
        return url;
    }

    /**
     * The effect's override poster wins when the movie has an effect and that override is
     * non-empty. Otherwise the movie's own poster is used.
     */
    public String getShareThumbnailUrl() {
        AVVisualFX fx = getFx();
        String postUrl;
        if (fx == null) {
            postUrl = getPostUrl();
        } else {
            postUrl = fx.getOverridePostUrl();
            if (StringUtils.isEmpty(postUrl)) {
                postUrl = getPostUrl();
            }
        }
        return postUrl;
    }

    /**
     * Titles of movies made with a cola effect get a fixed hashtag prefix.
     */
    public String getTitle() {
        String title = getString(COL_TITLE);
        AVVisualFX fx = getFx();
        if (fx != null && fx.isCola()) {
            title = "#让分享更有戏#".concat(title);
        }
        return title;
    }

    public int getWeight() {
        return getInt(COL_WEIGHT);
    }

    public int getWeightAdjust() {
        return getInt(COL_WEIGHT_ADJUST);
    }

    /**
     * Uses the opposite preference to getStreamUrl: movieURL first, with m3u8 only when movieURL
     * is null (an empty string is kept).
     */
    private String getShareRemoteUrl() {
        String movieUrl = this.getString(COL_MOVIE_URL);
        if (movieUrl == null) {
            movieUrl = this.getString(COL_M3U8URL);
        }
        return movieUrl;
    }

    /**
     * The listener is called with a path from the stored mapping, from the derived file, or after
     * a finished download. On failure or cancel it is never called.
     */
    public void getLocalUrl(final BaseActivity activity, final ResultListener<String> listener) {
        String localPath = getLocalPath();
        if (localPath != null && new File(localPath).exists()) {
            listener.onResult(localPath);
        } else {
            final String remoteUrl = getShareRemoteUrl();
            // The derived path is the image loader's file path for the remote URL plus ".mp4", so
            // a second request for the same URL finds the finished file here.
            final String calculatedLocalPath = ImageLoader.getFilePathFromUrl(remoteUrl) + ".mp4";
            if (new File(calculatedLocalPath).exists()) {
                listener.onResult(calculatedLocalPath);
            } else {
                final FileLoader loader = FileLoader.newInstance(FileLoader.class, remoteUrl, calculatedLocalPath);
                loader.setRetry(false);
                // A one-element array lets the lambda and the callback share a mutable flag. Once
                // set, later progress events stop updating the dialog.
                final boolean[] canceled = {false};
                loader.addCallbackStrong(new FileLoader.LoaderCallback() {
                    @Override
                    public void onStart() {
                        // Hides any open dialog first so the download dialog replaces it and does
                        // not stack on top.
                        activity.hideProgress();
                        activity.showProgress("下载中", null, 0);
                        activity.getProgressDialog().setCancelable(true);
                        activity.getProgressDialog().setOnCancelListener((dialog) -> {
                            canceled[0] = true;
                            loader.cancel();
                        });
                    }

                    @Override
                    public void onFinish() {
                        activity.hideProgress();
                        listener.onResult(calculatedLocalPath);
                    }

                    @Override
                    public void onFail(int code) {
                        activity.hideProgress();
                        // Removes the partial file so the existence check above does not later
                        // treat it as a complete download.
                        FileUtils.deleteFiles(calculatedLocalPath);
                    }

                    @Override
                    public void onProgress(int progress, int total) {
                        if (canceled[0]) return;
                        // Multiplies as long before dividing so large byte counts cannot overflow
                        // int. For example, 30,000,000 × 100 exceeds Integer.MAX_VALUE, but as a
                        // long it divides down to a percentage.
                        activity.updateProgress("正在缓冲视频", null, (int) (progress * 100L / total));
                    }
                });
                FileLoader.start();
            }
        }
    }

    /**
     * Fetches the uploader with a blocking network call. A fetch error is only printed, and the
     * unfetched user stays cached.
     */
    @Override
    protected void onPrepareCache() {
        if (this.uploader == null) {
            uploader = this.getAVUser(COL_UPLOADER);
            try {
                uploader.fetch();
            } catch (AVException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A soft delete: the row stays on the server with markAsDelete set to true.
     */
    public void delete(SaveCallback cb) {
        put(COL_MARK_AS_DELETE, true);
        saveInBackground(cb);
    }

    /**
     * Falls back to the app's own share page when no non-empty youkuURL is set.
     */
    public String getShareUrl() {
        String url = getString(COL_YOUKU_URL);
        if (TextUtils.isEmpty(url)) {
            url = getDalvorioShareUrl();
        }
        return url;
    }

    public String getYoukuUrl() {
        return getString(COL_YOUKU_URL);
    }

    public String getDalvorioShareUrl() {
        return String.format("http://www.video-share.example/videos/%s/share?from=message&isappinstalled=1", this.getObjectId());
    }
}
