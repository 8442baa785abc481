package tv.dalvorio.dalvorio;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.avos.avoscloud.AVBackend;
import com.avos.avoscloud.AVUser;

import butterknife.internal.DebouncingOnClickListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import tv.dalvorio.dalvorio.activity.MainActivity;
import tv.dalvorio.dalvorio.activity.SplashActivity;
import tv.dalvorio.dalvorio.avos.AVConst;
import tv.dalvorio.dalvorio.avos.AVOSSyncTask;

import static org.robolectric.Shadows.shadowOf;

/** Users and movies on the backend stand-in, and the app started on them. */
public final class SocialSeed {

    /** A user "sina.&lt;uid&gt;" with nickname uid, signed out again. */
    public static String user(String uid) throws Exception {
        AVUser u = new AVUser();
        u.setUsername("sina." + uid);
        u.put(AVConst.getPropUserNickname(), uid);
        u.setPassword(AVConst.getDefaultPassword());
        u.signUp();
        AVUser.logOut();
        return u.getObjectId();
    }

    /** A recommended, not deleted movie; pairs of more columns may follow. */
    public static String movie(String uploader, int weight, Object... more) throws Exception {
        Map<String, Object> m = new HashMap<>();
        m.put("uploader", AVBackend.pointer("_User", uploader));
        m.put("title", "movie " + weight);
        m.put("weight", weight);
        m.put("recommended", true);
        m.put("markAsDelete", false);
        m.put("movieURL", "http://movies.example/" + weight + ".mp4");
        for (int i = 0; i < more.length; i += 2) {
            m.put((String) more[i], more[i + 1]);
        }
        return AVBackend.insert("FxMovie", m);
    }

    /** A later start from the launcher, in a new process: the splash syncs and leads to the main screen. */
    public static MainActivity start() throws Exception {
        AVOSSyncTask.clearInitStatus();
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences(SplashActivity.SP_WELCOME, 0).edit().putBoolean(SplashActivity.SP_KEY_DISPLAYED, true).commit();
        Robolectric.buildActivity(SplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        AppStart.settle();
        return start(shadowOf(app).getNextStartedActivity());
    }

    public static MainActivity start(Intent intent) throws Exception {
        // ButterKnife's clicks wait for a post that a test ending before it ran has dropped
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AppStart.settle();
        return main;
    }

    public static <T extends Fragment> T shown(MainActivity main, Class<T> type) {
        return type.cast(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    /** Scrolls the list to its end, as a user's swipe leaves it: the last row's bottom on the list's. */
    public static void scrollToEnd(ListView lv) throws Exception {
        lv.setSelection(lv.getCount() - 1);
        AppStart.settle();
        View last = lv.getChildAt(lv.getChildCount() - 1);
        lv.setSelectionFromTop(lv.getCount() - 1, lv.getHeight() - last.getHeight());
        AppStart.settle();
    }
}
