package tv.dalvorio.dalvorio;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host (the README's start command): Robolectric creates BaseApplication from
 * the manifest; this starts the launcher activity as a phone's launcher would, then each activity the
 * app starts in turn, and prints the screen that shows. It starts the app twice: the first start and
 * a later one.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        launch("first start");
        launch("later start");
    }

    private static void launch(String label) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            settle();
            StringBuilder screen = new StringBuilder(activity.getClass().getSimpleName());
            if (activity instanceof FragmentActivity
                    && ((FragmentActivity) activity).getSupportFragmentManager().getFragments() != null) {
                for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                    if (f != null && f.isVisible()) {
                        screen.append(" / ").append(f.getClass().getSimpleName());
                    }
                }
            }
            System.out.println(label + ": " + screen + (activity.isFinishing() ? " (finished)" : ""));
            intent = shadowOf(app).getNextStartedActivity();
        }
    }

    /** Lets the app's background work (the sync, image loads) finish and its results reach the screen. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
