package tv.dalvorio.dalvorio.fragment;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import tv.dalvorio.dalvorio.AppStart;
import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.activity.FxListActivity;
import tv.dalvorio.dalvorio.activity.MainActivity;
import tv.dalvorio.dalvorio.activity.SplashActivity;
import tv.dalvorio.dalvorio.avos.AVFXCategory;
import tv.dalvorio.dalvorio.avos.AVVisualFX;
import tv.dalvorio.dalvorio.avos.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The effect tabs in MainActivity, a category's list, and the rows' buttons. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    @Rule
    public final Backend backend = new Backend();

    /** A later start, then the main screen's effects button. */
    static FxManHolderFragment openEffects(Backend backend) throws Exception {
        backend.seed();
        RuntimeEnvironment.getApplication().getSharedPreferences(SplashActivity.SP_WELCOME, Context.MODE_PRIVATE)
                .edit().putBoolean(SplashActivity.SP_KEY_DISPLAYED, true).commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        AppStart.settle();
        MainActivity main = Backend.follow(MainActivity.class);
        main.findViewById(R.id.main_nav_fx).performClick();
        AppStart.settle();
        return (FxManHolderFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Taps a tab and returns the list it shows. */
    static ListView tab(FxManHolderFragment holder, int index) throws InterruptedException {
        ((ViewGroup) holder.getView().findViewById(R.id.indicator)).getChildAt(index).performClick();
        AppStart.settle();
        return (ListView) holder.getChildFragmentManager().findFragmentById(R.id.fx_man_fragment_container)
                .getView().findViewById(android.R.id.list);
    }

    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            titles.add(item instanceof AVVisualFX ? ((AVVisualFX) item).getTitle()
                    : ((AVFXCategory[]) item)[0].getTitle() + "," + ((AVFXCategory[]) item).length);
        }
        return titles;
    }

    @Test
    public void effectTabsShowRecommendedHotCategoriesAndMine() throws Exception {
        FxManHolderFragment holder = openEffects(backend);
        assertEquals(List.of("fireball"), titles(tab(holder, 0)));
        assertEquals(List.of("magic,1", "action,2"), titles(tab(holder, 2)));
        tab(holder, 3);
        assertTrue(holder.getView().findViewById(R.id.bt_my_login).isShown());
        ListView hot = tab(holder, 1);
        assertEquals(List.of("lightning", "fireball"), titles(hot));

        // a pull to refresh brings the backend's new effect to the list shown
        backend.effect("portal", "传送门", backend.action, 50, false);
        SwipeRefreshLayout refresher = (SwipeRefreshLayout) holder.getView().findViewById(R.id.fx_swipe_refresh);
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresher)).onRefresh();
        AppStart.settle();
        assertEquals(List.of("portal", "lightning", "fireball"), titles(hot));
    }

    @Test
    public void aCategoryOpensItsEffects() throws Exception {
        ListView categories = tab(openEffects(backend), 2);
        categories.getChildAt(1).findViewById(R.id.cell0).performClick();
        FxListActivity list = Backend.follow(FxListActivity.class);
        assertEquals("action effects", ((TextView) list.findViewById(android.R.id.title)).getText().toString());
        assertEquals(List.of("fireball"), titles((ListView) list.findViewById(android.R.id.list)));
    }
}
