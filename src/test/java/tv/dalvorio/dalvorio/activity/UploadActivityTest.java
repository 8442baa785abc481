package tv.dalvorio.dalvorio.activity;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.avos.avoscloud.AVBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.function.BooleanSupplier;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.avos.AVFXMovie;
import tv.dalvorio.dalvorio.utils.ImageLoader;
import tv.dalvorio.dalvorio.widgets.CoverBar;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadActivityTest {

    /**
     * The title loses its spaces and stops at 20 characters; the cover is carried to the end of
     * the strip; the movie muxed while the screen is in the background is uploaded once it is back;
     * a cancelled upload leaves no movie; the next confirm creates it with that cover and title,
     * caches the cover and opens Main on the My tab.
     */
    @Test
    public void confirmUploadsTheMovieWithTitleAndCover() throws Exception {
        UploadActivity upload = Shoot.upload();
        EditText title = (EditText) upload.findViewById(R.id.upload_et);
        title.setText("my movie title that is far too long");
        assertEquals("mymovietitlethat", title.getText().toString());
        assertEquals("16/20", Shoot.text(upload, R.id.upload_et_counter));
        View strip = upload.findViewById(R.id.cover_bar);
        touch((View) strip.getParent(), strip.getWidth());
        long coverUs = ((CoverBar) strip).getDurationUs();

        Shoot.tap(upload, R.id.bt_upload_confirm);
        getInstrumentation().callActivityOnPause(upload);
        // the mux ends while the screen is in the background, which keeps its event for resume
        Shoot.until(() -> ReflectionHelpers.getField(upload, "mOnNextResume") != null);
        getInstrumentation().callActivityOnResume(upload);
        step(() -> upload.getProgressDialog() != null && shadowOf(upload.getProgressDialog()).isCancelable());
        upload.getProgressDialog().cancel();
        Shoot.until(() -> "取消上传".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(AVBackend.rows("FxMovie").isEmpty());

        Shoot.tap(upload, R.id.bt_upload_confirm);
        Intent main = Shoot.next(MainActivity.class).getIntent();
        assertTrue(main.getBooleanExtra("switchToMyFrag", false));
        Map<String, Object> movie = AVBackend.rows("FxMovie").get(0);
        assertEquals("mymovietitlethat", movie.get("title"));
        assertEquals(coverUs / 1e6f, (Float) movie.get("vframeOffset"), 1e-4f);
        assertTrue(ImageLoader.isDefaultLocalCacheExist(AVFXMovie.getDummyPostUrl((String) movie.get("objectId"))));
    }

    private static void touch(View view, float x) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 1, 0));
    }

    /** Runs the main looper's messages one at a time until the condition holds. */
    private static void step(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(50);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
