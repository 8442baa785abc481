/*
 * Tests the settings tab of the main screen: the update check against online config, the rows for
 * rating, feedback, welcome and privacy, and the debug switch on the privacy page. It also covers
 * signing up through the footer into NicknameActivity. setUp resets AVBackend, starts the main
 * screen and opens settings. tearDown clears BaseAVObject.DEBUG_AVAILABLE, which one test turns
 * on. click is shared with GalleryTest, which uses it for the footer.
 */
package tv.dalvorio.dalvorio.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.avos.avoscloud.AVBackend;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.feedback.ThreadActivity;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import tv.dalvorio.dalvorio.AppStart;
import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.SocialSeed;
import tv.dalvorio.dalvorio.activity.MainActivity;
import tv.dalvorio.dalvorio.activity.NicknameActivity;
import tv.dalvorio.dalvorio.activity.PrivacyActivity;
import tv.dalvorio.dalvorio.activity.WelcomeActivity;
import tv.dalvorio.dalvorio.avos.AVConst;
import tv.dalvorio.dalvorio.avos.Backend;
import tv.dalvorio.dalvorio.avos.BaseAVObject;
import tv.dalvorio.dalvorio.utils.ImageLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.dalvorio.dalvorio.SocialSeed.start;

@RunWith(RobolectricTestRunner.class)
public class PrefFragmentTest {

    private MainActivity main;
    private ListView lv;

    @Before
    public void setUp() throws Exception {
        AVBackend.reset();
        main = start();
        main.findViewById(R.id.main_nav_setting).performClick();
        AppStart.settle();
        lv = main.findViewById(android.R.id.list);
    }

    @After
    public void tearDown() {
        // The debug flag is a static field turned on by the privacy test. Turning it off here
        // stops it carrying into later tests.
        BaseAVObject.DEBUG_AVAILABLE = false;
    }

    /** Rows: the user header, the five settings, the log in/out footer. */
    static void click(ListView lv, int position) throws Exception {
        // A ListView has children only for visible rows, so the row is scrolled into view and its
        // child index is the position minus the first visible position.
        lv.setSelection(position);
        AppStart.settle();
        View row = lv.getChildAt(position - lv.getFirstVisiblePosition());
        View button = row.findViewById(R.id.list_pref_log_button);
        (button != null ? button : row).performClick();
        AppStart.settle();
    }

    private String checkUpdate(String version) throws Exception {
        AVBackend.setOnlineConfig("version", version);
        AVBackend.setOnlineConfig("changeLog", "faster");
        AVBackend.setOnlineConfig("apkUrl", "http://apk.example/dalvorio.apk");
        ShadowToast.reset();
        ShadowAlertDialog.reset();
        click(lv, 1);
        assertNull(main.getProgressDialog());
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // If the latest dialog is still the ProgressDialog, no update prompt followed, so the
        // answer is the toast text. Otherwise it is the prompt's title.
        return prompt instanceof ProgressDialog ? ShadowToast.getTextOfLatestToast() : shadowOf(prompt).getTitle().toString();
    }

    @Test
    public void updateCheckComparesTheOnlineVersionWithTheApps() throws Exception {
        // the app is 1.0.0
        assertEquals("发现新版本 1.0.1", checkUpdate("1.0.1"));
        assertEquals("发现新版本 1.1", checkUpdate("1.1"));
        assertEquals("您已经安装了最新版的开拍", checkUpdate("1.0.0"));
        assertEquals("您已经安装了最新版的开拍", checkUpdate("0.10.0"));
        assertEquals("您已经安装了最新版的开拍", checkUpdate("1.0.0.1"));
    }

    @Test
    public void settingsOpenVoteFeedbackWelcomeAndPrivacy() throws Exception {
        click(lv, 2);
        // The rating row opens the store's details URI for the app's package.
        assertEquals("market://details?id=tv.dalvorio.dalvorio", shadowOf(main).getNextStartedActivity().getDataString());
        String user = SocialSeed.user("小明");
        AVUser.logIn("sina.小明", AVConst.getDefaultPassword());
        click(lv, 3);
        ThreadActivity feedback = Backend.follow(ThreadActivity.class);
        ViewGroup form = (ViewGroup) ((ViewGroup) feedback.findViewById(android.R.id.content)).getChildAt(0);
        // The feedback form's first child is the text field and its second is the send button.
        form.getChildAt(1).performClick();
        // Sending empty content only shows a toast and keeps the screen open. With text, one
        // UserFeedback row is stored with the content and the logged-in user's id, and the screen
        // finishes.
        assertEquals("请填写反馈内容", ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());
        ((EditText) form.getChildAt(0)).setText("more effects");
        form.getChildAt(1).performClick();
        List<Map<String, Object>> rows = AVBackend.rows("UserFeedback");
        assertEquals(1, rows.size());
        assertEquals("more effects", rows.get(0).get("content"));
        assertEquals(user, rows.get(0).get("user"));
        assertTrue(feedback.isFinishing());
        click(lv, 4);
        assertEquals(WelcomeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        click(lv, 5);
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());

        PrivacyActivity page = Robolectric.buildActivity(PrivacyActivity.class, privacy).setup().get();
        View web = page.findViewById(R.id.webView);
        assertEquals("file:///android_res/raw/dalvorio_privacy.html", shadowOf((android.webkit.WebView) web).getLastLoadedUrl());
        // Taps come one second apart, each a down and an up 50 ms later at the same point. The
        // flag is still off before each of the seven taps and on only after the seventh.
        for (int tap = 1; tap <= 7; tap++) {
            assertFalse(BaseAVObject.DEBUG_AVAILABLE);
            long t = SystemClock.uptimeMillis() + tap * 1000;
            web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            web.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        assertTrue(BaseAVObject.DEBUG_AVAILABLE);
    }

    /** Logs in from the footer with Weibo, whose account is new: the sign-up screen opens. */
    private NicknameActivity signUp() throws Exception {
        // Logged out, the footer opens the login dialog. The sign-up screen it starts for a result
        // is built from that intent.
        click(lv, 6);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppStart.settle();
        NicknameActivity nickname = Robolectric.buildActivity(NicknameActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        AppStart.settle();
        return nickname;
    }

    @Test
    public void aTakenNicknameShowsThePromptAndOneCharacterIsNotSent() throws Exception {
        SocialSeed.user("小明");
        UMSocialService.setAccount(SHARE_MEDIA.SINA, new UMSocialService.Account("43", "小明", null, 1));
        NicknameActivity nickname = signUp();
        // The seeded user already holds the nickname, so the flipper shows child 1, the prompt.
        assertEquals(1, ((ViewFlipper) nickname.findViewById(R.id.sign_prompt_flipper)).getDisplayedChild());

        ((EditText) nickname.findViewById(R.id.sign_up_et)).setText("小");
        nickname.findViewById(R.id.title_bar_bt_confirm).performClick();
        AppStart.settle();
        // A single character is not sent: there is still only the seeded user, the screen stays
        // open and no progress dialog is left.
        assertEquals(1, AVBackend.rows("_User").size());
        assertFalse(nickname.isFinishing());
        assertNull(nickname.getProgressDialog());
    }

    @Test
    public void footerSignsUpANewUserShowsItInTheHeaderAndLogsOut() throws Exception {
        File avatar = File.createTempFile("avatar", ".png");
        try (FileOutputStream out = new FileOutputStream(avatar)) {
            // A real 4x4 PNG is written so the image loader can decode the avatar from its file
            // URL.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String avatarUrl = avatar.toURI().toString();
        UMSocialService.setAccount(SHARE_MEDIA.SINA, new UMSocialService.Account("42", "小明", avatarUrl, 1));

        NicknameActivity nickname = signUp();
        assertEquals("小明", ((EditText) nickname.findViewById(R.id.sign_up_et)).getText().toString());
        nickname.findViewById(R.id.title_bar_bt_confirm).performClick();
        AppStart.settle();
        assertTrue(nickname.isFinishing());
        // The nickname screen's result is handed back to main, as the for-result start would on a
        // device.
        shadowOf(main).receiveResult(nickname.getIntent(), shadowOf(nickname).getResultCode(), null);
        AppStart.settle();

        Map<String, Object> row = AVBackend.rows("_User").get(0);
        // The stored username is the account id 42 with a prefix, and avatarURL is the file URI
        // given to the account.
        assertEquals("sina.42", row.get("username"));
        assertEquals(avatarUrl, row.get("avatarURL"));
        lv.setSelection(0);
        AppStart.settle();
        assertEquals("小明", ((TextView) lv.getChildAt(0).findViewById(R.id.list_pref_user_name)).getText().toString());
        Bitmap shown = ((BitmapDrawable) ((ImageView) lv.getChildAt(0).findViewById(R.id.list_pref_avatar)).getDrawable()).getBitmap();
        // The header's bitmap was decoded from the local path that ImageLoader derives from the
        // avatar URL.
        assertEquals(ImageLoader.getFilePathFromUrl(avatarUrl), shadowOf(shown).getCreatedFromPath());

        click(lv, 6);
        // Logged in, the footer logs out directly without a dialog, and the header goes back to
        // its login text.
        assertNull(AVUser.getCurrentUser());
        lv.setSelection(0);
        AppStart.settle();
        assertEquals("点击登录", ((TextView) lv.getChildAt(0).findViewById(R.id.list_pref_user_name)).getText().toString());
    }
}
