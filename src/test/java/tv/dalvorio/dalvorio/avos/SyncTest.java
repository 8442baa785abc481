/*
 * Checks that a sync copies the fake backend's categories and effects into the local store and
 * that a new effect is then announced on the main screen. The Backend rule holds the server state,
 * and Backend.update changes it between syncs. sync() repeats what a pull to refresh does.
 * titles() reads the store back so the two can be compared. The first test also checks that a last
 * shot recorded locally survives a later sync that takes other fields from the server.
 */
package tv.dalvorio.dalvorio.avos;

import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import tv.dalvorio.dalvorio.AppStart;
import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.activity.FXDescActivity;
import tv.dalvorio.dalvorio.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** AVOSSyncTask: the backend's categories and effects mirrored into the local store. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Rule
    public final Backend backend = new Backend();

    /** What a pull to refresh does. */
    public static void sync() throws InterruptedException {
        // Each call clears the init status before attaching, as a pull to refresh does.
        // AppStart.settle then lets the queued work finish, so the asserts that follow read the
        // store after the sync.
        AVOSSyncTask.clearInitStatus();
        AVOSSyncTask.attachToOrCreateNewTaskWeak(null);
        AppStart.settle();
    }

    /**
     * Reads every stored object of the class with no predicate and keeps the store's order. Only
     * AVVisualFX and AVFXCategory are handled: any other class fails the cast to AVFXCategory.
     */
    private static <T extends BaseAVObject> List<String> titles(Class<T> clazz) {
        List<String> titles = new ArrayList<>();
        for (T t : BaseAVObject.getPredicatedList(clazz, null)) {
            titles.add(t instanceof AVVisualFX ? ((AVVisualFX) t).getTitle() : ((AVFXCategory) t).getTitle());
        }
        return titles;
    }

    @Test
    public void syncInsertsUpdatesAndDeletesKeepingTheLastShot() throws Exception {
        backend.seed();
        sync();
        assertEquals(List.of("action", "magic"), titles(AVFXCategory.class));
        assertEquals(List.of("fireball", "lightning"), titles(AVVisualFX.class));
        AVVisualFX fireball = BaseAVObject.getObjectByIndex(AVVisualFX.class, "title", "fireball");
        assertEquals(backend.fireball, fireball.getObjectId());
        assertEquals("action", fireball.getCategoryTitle());
        // The last shot is recorded locally before the second sync, so the assert below it can
        // check that the sync does not overwrite it.
        fireball.updateLastShot();

        // the server: fireball is shot more; lightning and magic go, bolt and magic2 come
        Backend.update("VisualFx", "fireball", "shotCount", 9);
        Backend.update("VisualFx", "lightning", "title", "bolt");
        Backend.update("FxCategory", "magic", "title", "magic2");
        sync();

        // The category renamed on the server shows up as magic2 in the second place, and action is
        // unchanged.
        assertEquals(List.of("action", "magic2"), titles(AVFXCategory.class));
        assertEquals(List.of("fireball", "bolt"), titles(AVVisualFX.class));
        AVVisualFX synced = BaseAVObject.getObjectByIndex(AVVisualFX.class, "title", "fireball");
        assertEquals(9, synced.getShotCount());
        // shotCount takes the server's new value of 9, while lastShot keeps the value recorded
        // before the sync.
        assertEquals(fireball.getLastShot(), synced.getLastShot());
    }

    @Test
    public void aNewEffectIsAnnouncedInMainAndItsPromptOpensItsDetail() throws Exception {
        backend.seed();
        MainActivity main = Backend.laterStart();
        TextView prompt = (TextView) main.findViewById(R.id.main_new_vfx_prompt);
        // the first sync fills a new store: nothing is announced
        assertFalse(prompt.isShown());

        // The effect is added only after the first sync, so the second sync finds it and the
        // prompt shows its localized title.
        backend.effect("portal", "传送门", backend.magic, 0, false);
        sync();
        assertTrue(prompt.isShown());
        assertTrue(prompt.getText().toString().contains("传送门"));
        prompt.performClick();
        // Clicking the prompt starts FXDescActivity, and follow builds it. The activity must still
        // be open afterwards.
        assertFalse(Backend.follow(FXDescActivity.class).isFinishing());
    }
}
