package tv.dalvorio.dalvorio.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads a bitmap for a url: from the memory cache, else from its cache file, else from the
 * network into that file. A url may be only a key (e.g. "dummy.post.&lt;id&gt;") for a file that
 * was written directly at {@link #getFilePathFromUrl(String)}.
 */
public class ImageLoader {
    private static final String DEFAULT_DIR = DalvorioUtils.BASE_EXT_PATH.concat(".img/");

    /**
     * Shared by all loaders, measured in bytes: an eighth of the heap.
     */
    private static final LruCache<String, Bitmap> sMemCache =
            new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private final int mPlaceholderRes;
    private ThreadPoolExecutor mExecutor;

    public ImageLoader(Context context) {
        this(context, 0);
    }

    /**
     * @param placeholderRes a drawable or colour shown while loading, 0 for none
     */
    public ImageLoader(Context context, int placeholderRes) {
        mPlaceholderRes = placeholderRes;
        setMaxThreadCount(2);
        makeDefaultDir();
    }

    /**
     * Idle threads end, so a loader left behind keeps none.
     */
    protected void setMaxThreadCount(int count) {
        mExecutor = new ThreadPoolExecutor(count, count, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        mExecutor.allowCoreThreadTimeOut(true);
    }

    public Executor getExecutor() {
        return mExecutor;
    }

    /**
     * Fetches into the caches only.
     */
    public void load(String url) {
        load(url, (OnImageLoadedListener) null);
    }

    /**
     * Shows the placeholder until the bitmap arrives; a null url leaves the placeholder. A view
     * reused for another url meanwhile does not get this one's bitmap.
     */
    public void load(String url, ImageView iv) {
        iv.setTag(url);
        iv.setImageResource(mPlaceholderRes);
        if (url == null) return;
        load(url, bm -> {
            if (url.equals(iv.getTag())) {
                iv.setImageBitmap(bm);
            }
        });
    }

    public void load(String url, OnImageLoadedListener listener) {
        load(url, listener, null, mExecutor);
    }

    /**
     * The bitmap is read and passed through func (if any) on the executor, cached as it comes out,
     * and handed to the listener on the main thread. Nothing is handed on when it cannot be had.
     */
    public void load(String url, OnImageLoadedListener listener, Function<Bitmap, Bitmap> func, Executor executor) {
        if (url == null) return;
        final Bitmap cached = sMemCache.get(url);
        if (cached != null) {
            if (listener != null) listener.onImageLoaded(cached);
            return;
        }
        executor.execute(() -> {
            Bitmap bm = getLocalBitmap(url);
            if (bm == null && download(url)) {
                bm = getLocalBitmap(url);
            }
            if (bm == null) return;
            if (func != null) bm = func.apply(bm);
            sMemCache.put(url, bm);
            if (listener != null) {
                final Bitmap result = bm;
                sMainHandler.post(() -> listener.onImageLoaded(result));
            }
        });
    }

    private static boolean download(String url) {
        final File file = new File(getFilePathFromUrl(url));
        final File temp = new File(file.getPath() + ".tmp");
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream is = connection.getInputStream(); OutputStream os = new FileOutputStream(temp)) {
                final byte[] buffer = new byte[8192];
                for (int n; (n = is.read(buffer)) != -1; ) {
                    os.write(buffer, 0, n);
                }
            }
        } catch (Exception e) {
            temp.delete();
            return false;
        }
        return temp.renameTo(file);
    }

    public boolean isLocalCacheExist(String url) {
        return isDefaultLocalCacheExist(url);
    }

    public void removeBitmapFromCache(String url) {
        sMemCache.remove(url);
    }

    public static void makeDefaultDir() {
        FileUtils.makeDir(DEFAULT_DIR);
        FileUtils.makeNoMedia(DEFAULT_DIR);
    }

    public static String getFilePathFromUrl(String url) {
        return DEFAULT_DIR.concat(DalvorioUtils.md5(url));
    }

    /**
     * The bitmap in the url's cache file, or null.
     */
    public static Bitmap getLocalBitmap(String url) {
        return BitmapFactory.decodeFile(getFilePathFromUrl(url));
    }

    public static boolean isDefaultLocalCacheExist(String url) {
        return new File(getFilePathFromUrl(url)).exists();
    }

    /**
     * Stores bm as the url's bitmap, in memory and in its cache file.
     */
    public static void cacheLocalBitmap(Bitmap bm, String url) {
        makeDefaultDir();
        try (OutputStream os = new FileOutputStream(getFilePathFromUrl(url))) {
            bm.compress(Bitmap.CompressFormat.JPEG, 90, os);
            sMemCache.put(url, bm);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the memory cache; files stay.
     */
    public static void clearCache() {
        sMemCache.evictAll();
    }

    public interface OnImageLoadedListener {
        void onImageLoaded(Bitmap bm);
    }
}
