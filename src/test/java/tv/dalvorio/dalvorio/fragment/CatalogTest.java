/*
 * Tests the effect catalog against the fake Backend. It covers the holder fragment's four tabs
 * opened from the main screen (recommended, hot, categories, mine), a category's list, each row's
 * download, update and shoot buttons, and search with its history in the camera's effect pages.
 * openEffects and tab are public so other tests can reach the same screens. titles turns a list
 * adapter's items into strings for comparison, and each tap is followed by AppStart.settle before
 * anything is asserted.
 */
package tv.dalvorio.dalvorio.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.avos.avoscloud.AVUser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tv.dalvorio.dalvorio.AppStart;
import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.activity.CameraActivity;
import tv.dalvorio.dalvorio.activity.FXDescActivity;
import tv.dalvorio.dalvorio.activity.FxListActivity;
import tv.dalvorio.dalvorio.activity.FxManHolderActivity;
import tv.dalvorio.dalvorio.activity.MainActivity;
import tv.dalvorio.dalvorio.adapter.FxSearchHistoryAdapter;
import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.avos.AVFXCategory;
import tv.dalvorio.dalvorio.avos.AVVisualFX;
import tv.dalvorio.dalvorio.avos.Backend;
import tv.dalvorio.dalvorio.avos.SyncTest;
import tv.dalvorio.dalvorio.utils.DalvorioUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The effect tabs (MainActivity's and the camera's), a category's list, the rows' buttons, search. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    @Rule
    public final Backend backend = new Backend();

    /** A later start, then the main screen's effects button. */
    public static FxManHolderFragment openEffects() throws Exception {
        MainActivity main = Backend.laterStart();
        main.findViewById(R.id.main_nav_fx).performClick();
        AppStart.settle();
        // The effects button puts the holder into fragment_container. The cast fails if some other
        // fragment is found there.
        return (FxManHolderFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Taps a tab and returns the list it shows. */
    public static ListView tab(FxManHolderFragment holder, int index) throws InterruptedException {
        ((ViewGroup) holder.getView().findViewById(R.id.indicator)).getChildAt(index).performClick();
        AppStart.settle();
        // A tab's fragment lives in the holder's child fragment manager, not the activity's, and
        // its list uses the platform list id.
        return (ListView) holder.getChildFragmentManager().findFragmentById(R.id.fx_man_fragment_container)
                .getView().findViewById(android.R.id.list);
    }

    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Category rows hold an AVFXCategory array rather than one effect. Such a row prints
            // as the first category's title, a comma and the array length, so "action,2" is an
            // array of two whose first title is action.
            titles.add(item instanceof AVVisualFX ? ((AVVisualFX) item).getTitle()
                    : ((AVFXCategory[]) item)[0].getTitle() + "," + ((AVFXCategory[]) item).length);
        }
        return titles;
    }

    @Test
    public void effectTabsShowRecommendedHotCategoriesAndMine() throws Exception {
        backend.seed();
        FxManHolderFragment holder = openEffects();
        assertEquals(List.of("fireball"), titles(tab(holder, 0)));
        assertEquals(List.of("magic,1", "action,2"), titles(tab(holder, 2)));
        tab(holder, 3);
        // With no user logged in, the mine tab shows the login button instead of a list.
        assertTrue(holder.getView().findViewById(R.id.bt_my_login).isShown());
        ListView hot = tab(holder, 1);
        assertEquals(List.of("lightning", "fireball"), titles(hot));

        // a pull to refresh brings the backend's new effect to the list shown, and the backend's
        // changes to the tabs shown later
        backend.effect("portal", "传送门", backend.action, 50, true);
        Backend.update("FxCategory", "magic", "title", "space");
        SwipeRefreshLayout refresher = (SwipeRefreshLayout) holder.getView().findViewById(R.id.fx_swipe_refresh);
        // The refresh listener is a private field of SwipeRefreshLayout. Reflection reads
        // mListener and calls onRefresh directly, as a pull gesture would.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresher)).onRefresh();
        AppStart.settle();
        // hot is the ListView object read before the refresh, so the refresh changed its adapter
        // in place and portal now heads it.
        assertEquals(List.of("portal", "lightning", "fireball"), titles(hot));
        assertEquals(List.of("fireball", "portal"), titles(tab(holder, 0)));
        // The server's rename of magic to space reaches the categories tab when that tab is opened
        // again.
        assertEquals(List.of("space,1", "action,2"), titles(tab(holder, 2)));
    }

    @Test
    public void aCategoryOpensItsEffects() throws Exception {
        backend.seed();
        ListView categories = tab(openEffects(), 2);
        categories.getChildAt(1).findViewById(R.id.cell0).performClick();
        FxListActivity list = Backend.follow(FxListActivity.class);
        assertEquals("action effects", ((TextView) list.findViewById(android.R.id.title)).getText().toString());
        assertEquals(List.of("fireball"), titles((ListView) list.findViewById(android.R.id.list)));
    }

    /**
     * These are the child indexes of the ViewFlipper in a row's button area. shown() returns the
     * one displayed.
     */
    private static final int DOWNLOAD = 0, SHOOT = 1, UPDATE = 2;

    private static int shown(View row) {
        return ((ViewFlipper) row.findViewById(R.id.list_fx_man_row_bt_flipper)).getDisplayedChild();
    }

    @Test
    public void rowButtonsDownloadUpdateShootAndOpenTheDetail() throws Exception {
        Backend.onWifi();
        backend.seed();
        FxManHolderFragment holder = openEffects();
        ListView hot = tab(holder, 1);
        // Removing lightning's zip makes the download of row 0 fail, which gives the failure toast
        // and leaves that row on DOWNLOAD. Row 1, fireball, downloads, switches to SHOOT and
        // leaves its video under VFX_PATH.
        backend.files.remove("/lightning.zip");
        hot.getChildAt(0).findViewById(R.id.list_fx_man_row_bt_download).performClick();
        hot.getChildAt(1).findViewById(R.id.list_fx_man_row_bt_download).performClick();
        AppStart.settle();
        assertEquals("下载失败，请检查一下网络环境", ShadowToast.getTextOfLatestToast());
        assertEquals(DOWNLOAD, shown(hot.getChildAt(0)));
        assertEquals(SHOOT, shown(hot.getChildAt(1)));
        assertTrue(new File(DalvorioUtils.VFX_PATH + "fireball/fireball_alpha.mp4").isFile());

        // a newer version on the backend: the row offers the update, which downloads it again
        Backend.update("VisualFx", "fireball", "version", 2);
        // After the server's version goes to 2, the sync marks the downloaded copy as stale and
        // the row flips to UPDATE. Clicking update downloads it again and brings the row back to
        // SHOOT.
        SyncTest.sync();
        assertEquals(UPDATE, shown(hot.getChildAt(1)));
        hot.getChildAt(1).findViewById(R.id.list_fx_man_row_bt_update).performClick();
        AppStart.settle();
        assertEquals(SHOOT, shown(hot.getChildAt(1)));

        hot.getChildAt(1).findViewById(R.id.list_fx_man_row_bt_shoot).performClick();
        // Shoot stores fireball as the application's current downloaded effect before
        // CameraActivity is started.
        assertEquals("fireball", BaseApplication.getInstance().getCurrentDownloadedVFX().getTitle());
        Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // Clicking the row itself, not one of its buttons, opens the detail screen with the
        // effect's title as the fxTitle extra.
        hot.getChildAt(1).performClick();
        assertEquals("fireball", Backend.follow(FXDescActivity.class).getIntent().getStringExtra("fxTitle"));

        // logged in, mine lists the downloaded effect
        AVUser user = new AVUser();
        user.setUsername("u");
        user.setPassword("p");
        user.signUp();
        // Once the new user is logged in, tab 3 shows a list instead of the login button. The list
        // holds only the effect downloaded above.
        assertEquals(List.of("fireball"), titles(tab(holder, 3)));
    }

    /**
     * The adapter returns null for its last item, the clear-history row, which is recorded here as
     * "clear".
     */
    private static List<String> history(ListView list) {
        List<String> contents = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            FxSearchHistoryAdapter.FxSearchHistoryItem item = (FxSearchHistoryAdapter.FxSearchHistoryItem) list.getAdapter().getItem(i);
            contents.add(item == null ? "clear" : item.content);
        }
        return contents;
    }

    private static void search(EditText et, String text, boolean enter) throws InterruptedException {
        et.setText(text);
        // Only when enter is true is an ENTER key-down sent to submit the query. Empty text
        // without enter shows the history instead of results.
        if (enter) et.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        AppStart.settle();
    }

    @Test
    public void theCameraOpensTheEffectPagesWhereSearchFindsAndKeepsHistory() throws Exception {
        backend.seed();
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        camera.findViewById(R.id.bt_camera_choose_fx).performClick();
        FxManHolderActivity more = Backend.follow(FxManHolderActivity.class);
        ViewGroup tabs = (ViewGroup) more.findViewById(R.id.indicator);
        tabs.getChildAt(1).performClick();
        AppStart.settle();
        // Tapping indicator child 1 moves the pager to page 1 and selects that indicator.
        assertEquals(1, ((ViewPager) more.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(tabs.getChildAt(1).isSelected());
        View hot = null;
        // The pager's pages are fragments of the activity. The hot one is found by its type and
        // the last match is kept.
        for (Fragment f : more.getSupportFragmentManager().getFragments()) {
            if (f instanceof HotFxFragment) hot = f.getView();
        }
        assertEquals(List.of("lightning", "fireball"), titles((ListView) hot.findViewById(android.R.id.list)));

        more.findViewById(R.id.bt_search).performClick();
        AppStart.settle();
        View search = more.getSupportFragmentManager().findFragmentByTag("search").getView();
        EditText et = (EditText) search.findViewById(R.id.fx_search_et);
        ListView results = (ListView) search.findViewById(R.id.search_list);
        search(et, "火", true);
        assertEquals(List.of("fireball"), titles(results));
        search(et, "闪", true);
        assertEquals(List.of("lightning"), titles(results));
        search(et, "", false);
        // Each submitted query goes to the front of the history, so after the two searches the
        // latest comes first and the clear row comes last.
        assertEquals(List.of("闪", "火", "clear"), history(results));
        // A fresh adapter also counts 3, which shows the history is stored outside the adapter
        // instance: two queries plus the clear row.
        assertEquals(3, new FxSearchHistoryAdapter().getCount());

        // Tapping a history row puts its query into the field and runs the search again. That
        // query then moves to the front, as the next history check shows.
        results.getChildAt(1).performClick();
        AppStart.settle();
        assertEquals("火", et.getText().toString());
        assertEquals(List.of("fireball"), titles(results));
        search(et, "", false);
        assertEquals(List.of("火", "闪", "clear"), history(results));
        results.getChildAt(2).performClick();
        // Tapping the clear row, at index 2, empties the stored history. A new adapter then counts
        // 0, with no clear row either.
        assertEquals(0, new FxSearchHistoryAdapter().getCount());

        search.findViewById(R.id.search_cancel).performClick();
        AppStart.settle();
        // Cancel removes the fragment tagged search from the activity's fragment manager.
        assertNull(more.getSupportFragmentManager().findFragmentByTag("search"));
    }
}
