/*
 * Tests the effect detail screen against a seeded backend, which the Backend rule provides. open
 * reaches the screen as a user would: the catalogue's effects tab, then the first row of the
 * recommended list, then the activity that click started. The download is driven step by step: on
 * mobile data a warning dialog appears, the download task is held in a list so the progress page
 * can be checked, and the task then runs on AsyncTask's pool. The ViewFlipper's child index tells
 * which button page shows.
 */
package tv.dalvorio.dalvorio.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tv.dalvorio.dalvorio.AppStart;
import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.avos.Backend;
import tv.dalvorio.dalvorio.avos.SyncTest;
import tv.dalvorio.dalvorio.fragment.CatalogTest;
import tv.dalvorio.dalvorio.utils.DalvorioUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** FXDescActivity, opened from the recommended effects' row: preview, download, delete, shoot. */
@RunWith(RobolectricTestRunner.class)
public class FXDescActivityTest {

    /**
     * Indices of the ViewFlipper's pages: the download button, the shoot button, and the progress
     * view.
     */
    private static final int DOWNLOAD = 0, SHOOT = 1, PROGRESS = 2;

    @Rule
    public final Backend backend = new Backend();

    /**
     * Relies on the seeded fireball effect being the first row of the recommended list.
     */
    private FXDescActivity open() throws Exception {
        ListView recommended = CatalogTest.tab(CatalogTest.openEffects(), 0);
        recommended.getChildAt(0).performClick();
        return Backend.follow(FXDescActivity.class);
    }

    @Test
    public void detailShowsThePreviewDownloadsDeletesAndShoots() throws Exception {
        backend.seed();
        FXDescActivity desc = open();
        ViewFlipper buttons = (ViewFlipper) desc.findViewById(R.id.fx_desc_flipper);
        assertEquals("火球", ((TextView) desc.findViewById(R.id.fx_desc_title)).getText().toString());
        assertTrue(((ImageView) desc.findViewById(R.id.preview_poster)).getDrawable() instanceof BitmapDrawable);
        assertEquals(backend.url("/fireball.mp4"),
                shadowOf((VideoView) desc.findViewById(R.id.video_preview)).getVideoURIString());

        // on mobile data the download waits for a yes
        desc.findViewById(R.id.fx_desc_bt_download).performClick();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(warning).getTitle().toString().startsWith("当前使用移动网络"));
        List<Runnable> download = new ArrayList<>();
        // Tasks are queued rather than run, so the progress page can be seen before any download
        // work happens.
        ShadowPausedAsyncTask.overrideExecutor(download::add);
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PROGRESS, buttons.getDisplayedChild());
        // Resetting restores the normal executor; the queued tasks then go to AsyncTask's thread
        // pool, and settle waits for them to finish.
        ShadowPausedAsyncTask.reset();
        download.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        AppStart.settle();
        assertEquals(SHOOT, buttons.getDisplayedChild());
        assertTrue(new File(DalvorioUtils.VFX_PATH + "fireball/fireball.mp4").isFile());
        // The size is shown in MB to two places; the delete toast below reports the same 0.01MB.
        assertEquals("大小 0.01MB", ((TextView) desc.findViewById(R.id.fx_desc_size)).getText().toString());

        desc.findViewById(R.id.fx_desc_bt_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("腾出了 0.01MB 的空间", ShadowToast.getTextOfLatestToast());
        // Delete removes the whole effect folder, not only the clip, and the flipper goes back to
        // the download page.
        assertFalse(new File(DalvorioUtils.VFX_PATH + "fireball").exists());
        assertEquals(DOWNLOAD, buttons.getDisplayedChild());

        // On Wi-Fi the download starts without the warning dialog and runs to the end within
        // settle.
        Backend.onWifi();
        desc.findViewById(R.id.fx_desc_bt_download).performClick();
        AppStart.settle();
        desc.findViewById(R.id.fx_desc_bt_shoot).performClick();
        // Shoot makes the downloaded effect current before starting the camera.
        assertEquals("fireball", BaseApplication.getInstance().getCurrentDownloadedVFX().getTitle());
        assertEquals(CameraActivity.class.getName(),
                shadowOf(desc).getNextStartedActivity().getComponent().getClassName());

        // a sync deletes the effect: its detail no longer opens
        Backend.update("VisualFx", "fireball", "title", "gone");
        SyncTest.sync();
        // Built again from the same intent after the effect's title changed to gone, the detail
        // finishes during setup.
        assertTrue(Robolectric.buildActivity(FXDescActivity.class, desc.getIntent()).setup().get().isFinishing());
    }

    @Test
    public void anEffectThisClientCannotShowAsksForAnUpgrade() throws Exception {
        backend.seed();
        // Raising the effect's clientVer to 3 makes it one this client cannot show.
        Backend.update("VisualFx", "fireball", "clientVer", 3);
        FXDescActivity desc = open();
        // the upgrade check's request to its server is not made here
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        desc.findViewById(R.id.fx_desc_bt_download).performClick();
        // The upgrade prompt is the progress dialog's title, and the dialog stays open because the
        // upgrade check's task is dropped.
        assertTrue(desc.getProgressDialog().isShowing());
        assertEquals(desc.getString(R.string.fx_man_update_prompt), shadowOf(desc.getProgressDialog()).getTitle());
        // No download started, so the flipper stays on the download page.
        assertEquals(DOWNLOAD, ((ViewFlipper) desc.findViewById(R.id.fx_desc_flipper)).getDisplayedChild());
    }
}
