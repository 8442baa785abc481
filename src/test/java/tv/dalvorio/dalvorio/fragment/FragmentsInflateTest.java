package tv.dalvorio.dalvorio.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.Collection;
import java.util.function.Function;

import tv.dalvorio.dalvorio.AppStart;
import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.activity.BaseActivity;
import tv.dalvorio.dalvorio.activity.ScreensInflateTest;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each fragment the app creates inflates and binds in a BaseActivity (CoverChooserFragment and
 * WelcomeFragment do in ScreensInflateTest); a list fills from the seeded data and its adapter makes
 * a view for every row (headers, footers and the history's clear row included); a movie row's extra
 * button opens its popup.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class FragmentsInflateTest {

    public static class Host extends BaseActivity {
    }

    @Parameters(name = "{0}")
    public static Collection<Object[]> fragments() {
        return Arrays.asList(new Object[][]{
                {RecGalleryFragment.class, -1, (Function<RecGalleryFragment, View>) f -> f.mLv},
                {MyGalleryFragment.class, -1, (Function<MyGalleryFragment, View>) f -> f.mLv},
                {PrefFragment.class, -1, (Function<PrefFragment, View>) f -> f.mLv},
                {FxManHolderFragment.class, -1, (Function<FxManHolderFragment, View>) f -> f.mIndicator},
                {RecFxFragment.class, 0, (Function<RecFxFragment, View>) f -> f.mLv},
                {HotFxFragment.class, 1, (Function<HotFxFragment, View>) f -> f.mLv},
                {FxCatFragment.class, 2, (Function<FxCatFragment, View>) f -> f.mLv},
                {MyFxFragment.class, 3, (Function<MyFxFragment, View>) f -> f.mLv},
                {SearchFragment.class, -1, (Function<SearchFragment, View>) f -> f.mLv},
                {EditHintFragment.class, -1, (Function<EditHintFragment, View>) Fragment::getView},
        });
    }

    private final Class<? extends Fragment> fragmentClass;
    private final int position;
    private final Function<Fragment, View> boundView;

    @SuppressWarnings("unchecked")
    public FragmentsInflateTest(Class<? extends Fragment> fragmentClass, int position, Function<?, View> boundView) {
        this.fragmentClass = fragmentClass;
        this.position = position;
        this.boundView = (Function<Fragment, View>) boundView;
    }

    @Before
    public void setUp() throws Exception {
        ScreensInflateTest.seed();
    }

    @Test
    public void inflatesAndBinds() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        Fragment fragment = fragmentClass.newInstance();
        if (position >= 0) {
            Bundle args = new Bundle();
            args.putInt(FxManFragment.ARG_POSITION, position);
            fragment.setArguments(args);
        }
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        AppStart.settle();

        View view = boundView.apply(fragment);
        assertNotNull(view);
        if (view instanceof ListView) {
            ListAdapter rows = ((ListView) view).getAdapter();
            assertTrue(rows.getCount() > 0);
            for (int i = 0; i < rows.getCount(); i++) {
                assertNotNull(rows.getView(i, null, (ListView) view));
            }
            // a movie row's extra button opens the fragment's popup
            View extra = ((ListView) view).getChildAt(0).findViewById(R.id.ic_extra);
            if (extra != null) {
                extra.performClick();
                assertTrue(shadowOf(host.getApplication()).getLatestPopupWindow().isShowing());
            }
        }
    }
}
