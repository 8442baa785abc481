package tv.dalvorio.dalvorio.avos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.avos.avoscloud.AVBackend;
import com.avos.avoscloud.AVFile;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import tv.dalvorio.dalvorio.AppStart;
import tv.dalvorio.dalvorio.activity.MainActivity;
import tv.dalvorio.dalvorio.activity.SplashActivity;
import tv.dalvorio.dalvorio.utils.DalvorioUtils;
import tv.dalvorio.dalvorio.utils.FileUtils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The catalogue's backend for a test: an empty LeanCloud stand-in and device storage, a file
 * server on 127.0.0.1 (effect bundles, posters), and the rows the screens show.
 */
public class Backend extends ExternalResource {

    /** A 1x1 PNG. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private HttpServer mServer;
    public String action, magic, fireball, lightning;

    @Override
    protected void before() throws IOException {
        AVBackend.reset();
        AVOSSyncTask.clearInitStatus();
        FileUtils.deleteFiles(DalvorioUtils.VFX_PATH);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        mServer.start();
        files.put("/poster.png", PNG);
    }

    @Override
    protected void after() {
        // what the screens posted runs, e.g. ButterKnife's re-enabling of clicks after a click
        shadowOf(Looper.getMainLooper()).idle();
        mServer.stop(0);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    /** Two categories (one wide) and two effects, each with its bundle on the file server. */
    public Backend seed() throws Exception {
        action = category("action", false);
        magic = category("magic", true);
        fireball = effect("fireball", "火球", action, 5, true);
        lightning = effect("lightning", "闪电", magic, 20, false);
        return this;
    }

    public String category(String title, boolean wide) throws Exception {
        Map<String, Object> row = new HashMap<>();
        row.put("title", title);
        row.put("titleChs", title + " cat");
        row.put("titlebarStr", title + " effects");
        row.put("posterURL", url("/poster.png"));
        row.put("position", String.valueOf(AVBackend.rows("FxCategory").size()));
        row.put("isWide", wide);
        row.put("containsAll", false);
        return AVBackend.insert("FxCategory", row);
    }

    public String effect(String title, String titleChs, String categoryId, int shotCount,
                         boolean recommended) throws Exception {
        Map<String, Object> preview = new HashMap<>();
        preview.put("movieURL", url("/" + title + ".mp4"));
        preview.put("postURL", url("/poster.png"));
        Map<String, Object> row = new HashMap<>();
        row.put("title", title);
        row.put("titleChs", titleChs);
        row.put("longDescription", titleChs + " effect");
        row.put("keywords", titleChs);
        row.put("category", AVBackend.pointer("FxCategory", categoryId));
        row.put("previewMovie", AVBackend.pointer("FxMovie", AVBackend.insert("FxMovie", preview)));
        row.put("post", new AVFile(url("/poster.png")));
        row.put("version", 1);
        row.put("clientVer", 1);
        row.put("shotCount", shotCount);
        row.put("recommended", recommended);
        row.put("filtersConfig", "[" + title + "-normal]");
        row.put("vfxDimension", "[480, 480]");
        row.put("bundleURL", url("/" + title + ".zip"));
        files.put("/" + title + ".zip", bundle(title));
        row.put("bytesize", files.get("/" + title + ".zip").length);
        return AVBackend.insert("VisualFx", row);
    }

    /**
     * An effect bundle: the effect's video and alpha video in its folder, with no entry of its own
     * for the folder, as many zip tools write it.
     */
    private static byte[] bundle(String title) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : new String[]{title + ".mp4", title + "_alpha.mp4"}) {
                zip.putNextEntry(new ZipEntry(title + "/" + name));
                zip.write(new byte[4096]);
            }
        }
        return bytes.toByteArray();
    }

    /** Changes a column of the row with that title, as the backend's console would. */
    public static void update(String className, String title, String key, Object value) throws Exception {
        AVObject row = AVQuery.getQuery(className).whereEqualTo("title", title).find().get(0);
        row.put(key, value);
        row.saveInBackground();
    }

    /** The device is on Wi-Fi, not on mobile data. */
    public static void onWifi() {
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                        NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
                        NetworkInfo.State.DISCONNECTED));
    }

    /** The welcome pages were seen on an earlier start. */
    public static void welcomed() {
        RuntimeEnvironment.getApplication().getSharedPreferences(SplashActivity.SP_WELCOME, Context.MODE_PRIVATE)
                .edit().putBoolean(SplashActivity.SP_KEY_DISPLAYED, true).commit();
    }

    /** A later start: the splash, then the main screen. */
    public static MainActivity laterStart() throws InterruptedException {
        welcomed();
        Robolectric.buildActivity(SplashActivity.class).setup();
        AppStart.settle();
        return follow(MainActivity.class);
    }

    /** Starts the activity the app started last, as Android would, once it is expected. */
    public static <T extends Activity> T follow(Class<T> expected) throws InterruptedException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        AppStart.settle();
        return activity;
    }
}
