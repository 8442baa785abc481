/*
 * Checks that EditHintFragment builds its view when added to the content area of a minimal
 * BaseActivity subclass. Host gives Robolectric a concrete activity to build. settle lets the
 * committed transaction run before the view is checked.
 */
package tv.dalvorio.dalvorio.fragment;

import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tv.dalvorio.dalvorio.AppStart;
import tv.dalvorio.dalvorio.activity.BaseActivity;

import static org.junit.Assert.assertNotNull;

/**
 * The fragment that no other test opens, Edit's help hint, inflates in a BaseActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class FragmentsInflateTest {

    public static class Host extends BaseActivity {
    }

    @Test
    public void editHintInflates() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        Fragment fragment = new EditHintFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        AppStart.settle();
        assertNotNull(fragment.getView());
    }
}
