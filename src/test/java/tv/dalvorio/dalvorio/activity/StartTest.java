/*
 * Runs the app's start paths under Robolectric against the Backend rule's fresh catalogue and file
 * server. A first start syncs the seeded effects and shows the welcome pager before Main, and a
 * later start goes straight to Main. A pushed splash config holds the splash open with a countdown
 * and skip, and a forced clear turns it off again. An upgrade push is stored only for the matching
 * market channel and is offered on Main. After each launch or push, AppStart.settle lets pending
 * work finish, and Backend.follow starts and checks the next activity.
 */
package tv.dalvorio.dalvorio.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.avos.avoscloud.AVBackend;
import com.viewpagerindicator.CirclePageIndicator;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import tv.dalvorio.dalvorio.AppStart;
import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.avos.Backend;
import tv.dalvorio.dalvorio.broadcastreceiver.UpgradeReceiver;
import tv.dalvorio.dalvorio.leveldb.LevelDBHelper;
import tv.dalvorio.dalvorio.widgets.DrawableView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The program's start: splash (with a pushed splash config), welcome pages, main; pushes. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Before each test the rule resets the backend rows and the local effect folder and starts the
     * file server; url() gives addresses on that server.
     */
    @Rule
    public final Backend backend = new Backend();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Uses the package's launcher intent, as a tap on the home screen would, then settles so the
     * caller sees the splash's finished state and any activity it started.
     */
    private SplashActivity launch() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        AppStart.settle();
        return splash;
    }

    @Test
    public void firstStartSyncsAndShowsTheWelcomePagesThenMain() throws Exception {
        backend.seed();
        // No welcome flag is set, so the splash must hand over at once, and the next activity must
        // be Welcome.
        assertTrue(launch().isFinishing());
        WelcomeActivity welcome = Backend.follow(WelcomeActivity.class);
        ViewPager pager = (ViewPager) welcome.findViewById(R.id.pager);
        assertTrue(welcome.findViewById(R.id.indicator) instanceof CirclePageIndicator);
        assertEquals(5, pager.getAdapter().getCount());
        // the splash started the sync: the backend's effects are in the local store
        assertEquals("闪电", LevelDBHelper.getVFXByTitle("lightning").getDisplayTitle());

        // Tapping the first page must start nothing; only the last page leads on.
        page(welcome, 0).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        // Jumps without smooth scrolling, then settles so the fifth page's fragment exists before
        // page() searches for it.
        pager.setCurrentItem(4, false);
        AppStart.settle();
        page(welcome, 4).performClick();
        assertTrue(welcome.isFinishing());
        Backend.follow(MainActivity.class);
    }

    /** The tappable background of the welcome page at a position. */
    private static View page(WelcomeActivity welcome, int position) {
        // Every attached fragment is cast to WelcomeFragment, so any other fragment type in the
        // manager would make this throw.
        for (Fragment f : welcome.getSupportFragmentManager().getFragments()) {
            if (((WelcomeActivity.WelcomeAdapter.WelcomeFragment) f).position == position) {
                return f.getView().findViewById(R.id.dv_welcome);
            }
        }
        throw new AssertionError("no page " + position);
    }

    @Test
    public void laterStartGoesToMain() throws Exception {
        // laterStart asserts by itself that Main follows the splash.
        Backend.laterStart();
    }

    @Test
    public void pushedSplashShowsBackgroundCountDownAndSkip() throws Exception {
        Backend.welcomed();
        // The push must be accepted. Its config enables the splash with the file server's poster.
        assertTrue(AVBackend.push("public", "tv.dalvorio.splash", new JSONObject()
                .put("enabled", true).put("background_url", backend.url("/poster.png"))
                .put("start_date", "2015-01-01")));
        AppStart.settle();

        SplashActivity splash = launch();
        // With an enabled config the splash stays open instead of finishing.
        assertFalse(splash.isFinishing());
        assertEquals("5", ((TextView) splash.findViewById(R.id.splash_count_down)).getText().toString());
        // The loaded background must be set as a TransitionDrawable.
        assertTrue(((DrawableView) splash.findViewById(R.id.dv_background)).getDrawable() instanceof TransitionDrawable);
        splash.findViewById(R.id.splash_skip).performClick();
        Backend.follow(MainActivity.class);

        // a forced clear turns the splash off again
        AVBackend.push("public", "tv.dalvorio.splash", new JSONObject().put("force_clear", true));
        AppStart.settle();
        // After the forced clear, the splash finishes at once again.
        assertTrue(launch().isFinishing());
    }

    @Test
    public void upgradePushIsStoredForThisChannelOnlyAndOfferedOnTheMainScreen() throws Exception {
        SharedPreferences sp = app.getSharedPreferences(UpgradeReceiver.SP_NAME, Context.MODE_PRIVATE);
        // A push for another market channel must leave the upgrade preferences empty.
        AVBackend.push("public", "tv.dalvorio.upgrade", new JSONObject().put("version", "2.0.0")
                .put("url", "u2").put("change_log", "log").put("market_channel", "other"));
        AppStart.settle();
        assertNull(sp.getString(UpgradeReceiver.KEY_VERSION, null));

        // The same push marked "official" is stored, with version, url and change log each under
        // its own key.
        AVBackend.push("public", "tv.dalvorio.upgrade", new JSONObject().put("version", "2.0.0")
                .put("url", "u2").put("change_log", "log").put("market_channel", "official"));
        AppStart.settle();
        assertEquals("2.0.0", sp.getString(UpgradeReceiver.KEY_VERSION, null));
        assertEquals("u2", sp.getString(UpgradeReceiver.KEY_URL, null));
        assertEquals("log", sp.getString(UpgradeReceiver.KEY_CHANGELOG, null));

        // On the next start, Main shows a prompt whose title embeds the stored version and whose
        // message is the change log.
        Backend.laterStart();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 2.0.0", shadowOf(prompt).getTitle().toString());
        assertEquals("log", shadowOf(prompt).getMessage().toString());
    }
}
