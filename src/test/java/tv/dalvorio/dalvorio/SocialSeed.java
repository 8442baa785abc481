package tv.dalvorio.dalvorio;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.avos.avoscloud.AVBackend;
import com.avos.avoscloud.AVUser;

import butterknife.internal.DebouncingOnClickListener;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

import tv.dalvorio.dalvorio.activity.MainActivity;
import tv.dalvorio.dalvorio.avos.AVConst;
import tv.dalvorio.dalvorio.avos.AVOSSyncTask;
import tv.dalvorio.dalvorio.avos.Backend;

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

    /** A later start in a new process: the splash syncs and leads to the main screen. */
    public static MainActivity start() throws Exception {
        AVOSSyncTask.clearInitStatus();
        enableClicks();
        return Backend.laterStart();
    }

    public static MainActivity start(Intent intent) throws Exception {
        enableClicks();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AppStart.settle();
        return main;
    }

    /** ButterKnife's clicks wait for a post that a test ending before it ran has dropped. */
    private static void enableClicks() {
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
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
