package tv.dalvorio.dalvorio.activity;

import android.app.Activity;

import com.avos.avoscloud.AVBackend;
import com.avos.avoscloud.AVUser;
import com.squareup.otto.Subscribe;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.fragment.BaseFragment;
import tv.dalvorio.dalvorio.utils.LoginStatusChangedEvent;
import tv.dalvorio.dalvorio.utils.OnUserInfoUpdatedEvent;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * Counts each call of the hook, so a test can assert that a cancelled login never reached it.
     */
    public static class Host extends BaseActivity {
        int finished;

        @Override
        protected void onSignUpOrSignInFinished() {
            finished++;
        }
    }

    /**
     * Added below by tag only, with no container, so it has no view; interceptBack simply returns
     * the current value of intercept.
     */
    public static class BackFragment extends BaseFragment {
        boolean intercept;

        @Override
        protected boolean interceptBack() {
            return intercept;
        }
    }

    /**
     * JUnit makes a new instance for each test, so this list starts empty; only the recorder below
     * adds to it.
     */
    private final List<Object> events = new ArrayList<>();

    private final Object recorder = new Object() {
        @Subscribe
        public void record(LoginStatusChangedEvent e) {
            events.add(e);
        }

        @Subscribe
        public void record(OnUserInfoUpdatedEvent e) {
            events.add(e);
        }
    };

    @Before
    public void setUp() {
        // Any AsyncTask's background work now runs on the calling thread as soon as the task is
        // executed.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AVBackend.reset();
        BaseApplication.registerRecorderOnMainThread(recorder);
    }

    /** Picks Weibo in the login dialog; a null uid cancels the authorisation. */
    private Host loginAs(String uid) {
        UMSocialService.setAccount(SHARE_MEDIA.SINA, uid == null ? null : new UMSocialService.Account(uid, "n", null, 1));
        Host host = Robolectric.setupActivity(Host.class);
        host.tryLogin();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Runs whatever the dialog click posted to the main looper before the caller asserts.
        shadowOf(getMainLooper()).idle();
        return host;
    }

    @Test
    public void cancelledLoginChangesNothing() {
        Host host = loginAs("9");
        // The first login got as far as starting an activity for a result; answering it with
        // RESULT_CANCELED abandons that step.
        shadowOf(host).receiveResult(shadowOf(host).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        Host cancelled = loginAs(null);

        // After both attempts, no activity may be waiting to start, no event may have been posted,
        // the hook may not have run, and no user may be signed in.
        assertNull(shadowOf(cancelled).getNextStartedActivityForResult());
        assertTrue(events.isEmpty());
        assertEquals(0, host.finished + cancelled.finished);
        assertNull(AVUser.getCurrentUser());
    }

    @Test
    public void backGoesOnlyWhenNoSubscriberIntercepts() {
        Host host = Robolectric.setupActivity(Host.class);
        BackFragment fragment = new BackFragment();
        fragment.intercept = true;
        host.getSupportFragmentManager().beginTransaction().add(fragment, "back").commit();
        host.getSupportFragmentManager().executePendingTransactions();

        // While the fragment intercepts, back leaves the activity open; once intercept is false,
        // the same press finishes it.
        host.onBackPressed();
        assertFalse(host.isFinishing());

        fragment.intercept = false;
        host.onBackPressed();
        assertTrue(host.isFinishing());
    }
}
