package tv.dalvorio.dalvorio.activity;

import android.content.Intent;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.widgets.FxProgressBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    /**
     * On the first run the preview plays and stops at the balloon hint; the effect's handle is
     * dragged to the end of the clip, stabilising is ticked, and render hands all of it to Merge.
     */
    @Test
    public void renderOpensMergeWithTheChosenOverlay() throws Exception {
        EditActivity edit = Shoot.edit();
        Shoot.until(() -> edit.getSupportFragmentManager().findFragmentByTag("balloon") != null);
        FxProgressBar bar = edit.mFxProgressBar;
        Shoot.drag(bar, 1, bar.getWidth());
        ((CheckBox) edit.findViewById(R.id.cb_edit_motion_est)).setChecked(true);
        Shoot.tap(edit, R.id.bt_edit_render);

        Intent extras = Shoot.next(MergeActivity.class).getIntent();
        assertTrue(bar.getCurrentHandlePosition() > 0);
        assertEquals(bar.getCurrentHandlePosition(), extras.getLongExtra("overlayDelayUs", 0));
        assertTrue(extras.getBooleanExtra("enableMotionEst", false));
        assertEquals(1f, extras.getFloatExtra("overlayScale", 0), 0);
    }
}

