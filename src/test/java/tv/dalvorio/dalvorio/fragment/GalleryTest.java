/*
 * Tests the movie galleries on the main screen against AVBackend, seeded through SocialSeed
 * helpers. It covers the recommended feed's paging and refresh, and a row's playback, view count,
 * effect tag and report popup. It also covers the message button that glows for a prize, the
 * user's own gallery with its login, listing and delete, and the path after an upload, which opens
 * My tab and shares. setUp resets AVBackend before each test so rows do not carry over. logInOrOut
 * drives the settings footer through PrefFragmentTest.click.
 */
package tv.dalvorio.dalvorio.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import com.avos.avoscloud.AVBackend;
import com.avos.avoscloud.AVUser;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.dalvorio.dalvorio.AppStart;
import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.activity.ColaAwardActivity;
import tv.dalvorio.dalvorio.activity.FXDescActivity;
import tv.dalvorio.dalvorio.activity.MainActivity;
import tv.dalvorio.dalvorio.avos.AVConst;
import tv.dalvorio.dalvorio.avos.AVFXMovie;
import tv.dalvorio.dalvorio.wxapi.WXEntryActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.dalvorio.dalvorio.SocialSeed.movie;
import static tv.dalvorio.dalvorio.SocialSeed.scrollToEnd;
import static tv.dalvorio.dalvorio.SocialSeed.shown;
import static tv.dalvorio.dalvorio.SocialSeed.start;
import static tv.dalvorio.dalvorio.SocialSeed.user;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @Before
    public void setUp() {
        AVBackend.reset();
    }

    /**
     * Items are read by adapter position, so rows not laid out on screen are counted too.
     */
    private static List<String> titles(ListView lv) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++) {
            titles.add(((AVFXMovie) lv.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    /** Taps the settings' log in/out footer, once an earlier click has let clicks through again. */
    private static void logInOrOut(MainActivity main) throws Exception {
        AppStart.settle();
        main.findViewById(R.id.main_nav_setting).performClick();
        AppStart.settle();
        // Position 6 is the settings list's footer, after the user header and five settings rows.
        PrefFragmentTest.click(main.findViewById(android.R.id.list), 6);
    }

    @Test
    public void recommendedPagesByWeightAndRefreshes() throws Exception {
        String ann = user("ann");
        for (int w = 1; w <= 12; w++) {
            movie(ann, w);
        }
        // These two movies never appear in the feed: after scrolling to the end the list holds
        // only the twelve weighted ones.
        movie(ann, 100, "recommended", false);
        movie(ann, 99, "markAsDelete", true);

        MainActivity main = start();
        ListView lv = main.findViewById(android.R.id.list);
        // The first page holds 10 movies, highest weight first, so weight 12 heads it.
        assertEquals(10, lv.getCount());
        assertEquals("movie 12", titles(lv).get(0));

        // Scrolling to the end loads the next page of the remaining two, so the list reaches 12
        // and ends with weight 1.
        scrollToEnd(lv);
        assertEquals(12, lv.getCount());
        assertEquals("movie 1", titles(lv).get(11));

        movie(ann, 50);
        lv.setSelection(0); // a pull starts at the top
        // The refresh replaces the list with a new first page of 10 headed by the weight-50 movie.
        // It does not append the new movie to the 12 already shown.
        shown(main, RecGalleryFragment.class).onRefresh();
        AppStart.settle();
        assertEquals(10, lv.getCount());
        assertEquals("movie 50", titles(lv).get(0));
    }

    @Test
    public void recommendedRowPlaysTagsReportsAndColaPrizeGlows() throws Exception {
        Map<String, Object> fx = new HashMap<>();
        fx.put("title", "snow");
        fx.put("titleChs", "雪");
        // Inserting the effect lets the movie's fxName of snow resolve to a tag showing the
        // effect's titleChs.
        AVBackend.insert("VisualFx", fx);
        String ann = user("ann");
        String id = movie(ann, 2, "fxName", "snow");
        movie(ann, 1);
        Map<String, Object> prize = new HashMap<>();
        // A ColaWinner row pointing at ann with prize 2 makes the message button glow once ann is
        // logged in. The award screen then receives that prize.
        prize.put("user", AVBackend.pointer("_User", ann));
        prize.put("prize", 2);
        AVBackend.insert("ColaWinner", prize);
        AVUser.logIn("sina.ann", AVConst.getDefaultPassword());

        MainActivity main = start();
        ListView lv = main.findViewById(android.R.id.list);
        View row = lv.getChildAt(0);
        row.findViewById(R.id.list_movie_container).performClick();
        AppStart.settle();
        // Tapping the row starts the video and adds one view, both in the backend row and in the
        // row's count label.
        assertEquals(ShadowVideoView.START, shadowOf((VideoView) row.findViewById(R.id.video_view)).getCurrentVideoState());
        assertEquals(1, AVBackend.rows("FxMovie").get(0).get("viewCount"));
        assertEquals("1", ((TextView) row.findViewById(R.id.list_movie_info_view_count)).getText().toString());
        VideoView video = row.findViewById(R.id.video_view); // after a playback error, one tap plays again
        // An error is raised on the video's listener so the next tap can be checked to start
        // playback again.
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        row.findViewById(R.id.list_movie_container).performClick();
        AppStart.settle();
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        lv.setSelection(1); // scrolled away and back, the row shows its uploader again
        AppStart.settle();
        lv.setSelection(0);
        AppStart.settle();
        row = lv.getChildAt(0);
        assertEquals("ann", ((TextView) row.findViewById(R.id.list_movie_user_name)).getText().toString());

        TextView tag = row.findViewById(R.id.list_movie_tag);
        // The tag shows the effect's titleChs after a space. Clicking its span opens the detail
        // screen with the effect's title, snow, as fxTitle.
        assertEquals(" 雪", tag.getText().toString());
        ((Spanned) tag.getText()).getSpans(0, tag.length(), ClickableSpan.class)[0].onClick(tag);
        Intent desc = shadowOf(main).getNextStartedActivity();
        assertEquals(FXDescActivity.class.getName(), desc.getComponent().getClassName());
        assertEquals("snow", desc.getStringExtra("fxTitle"));

        row.findViewById(R.id.ic_extra).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.gallery_extra_report).performClick();
        AppStart.settle();
        // The report writes an AbuseContent row naming the movie and the logged-in reporter, ann.
        Map<String, Object> report = AVBackend.rows("AbuseContent").get(0);
        assertEquals(id, report.get("movie"));
        assertEquals(ann, report.get("reporter"));

        ImageView message = main.findViewById(R.id.bt_main_message);
        assertTrue(message.getDrawable() instanceof TransitionDrawable);
        message.performClick();
        Intent award = shadowOf(main).getNextStartedActivity();
        assertEquals(ColaAwardActivity.class.getName(), award.getComponent().getClassName());
        assertEquals(2, award.getIntExtra(ColaAwardActivity.EXTRA_PRIZE, 0));

        // logged out, the gallery shown again keeps its list and the button stops glowing
        logInOrOut(main);
        main.findViewById(R.id.main_nav_rec).performClick();
        AppStart.settle();
        assertEquals(2, ((ListView) main.findViewById(android.R.id.list)).getCount());
        message = main.findViewById(R.id.bt_main_message);
        assertFalse(message.getDrawable() instanceof TransitionDrawable);
        message.performClick();
        // Logged out, the button no longer holds a TransitionDrawable and clicking it starts no
        // activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void myGalleryLogsInFromItsHintListsAndDeletes() throws Exception {
        String bob = user("bob");
        String gone = movie(bob, 2);
        movie(bob, 1);
        movie(user("ann"), 3);
        user("carl");
        // This is the account that item 0 of the login dialog signs in with, making bob the
        // current user.
        UMSocialService.setAccount(SHARE_MEDIA.SINA, new UMSocialService.Account("bob", "bob", null, 1));

        MainActivity main = start();
        main.findViewById(R.id.main_nav_mine).performClick();
        AppStart.settle();
        View login = main.findViewById(R.id.bt_my_login);
        assertEquals(View.VISIBLE, login.getVisibility());
        login.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppStart.settle();
        ListView lv = main.findViewById(android.R.id.list);
        // Only bob's two movies are listed, ordered by weight, and the login hint turns INVISIBLE.
        assertEquals(Arrays.asList("movie 2", "movie 1"), titles(lv));
        assertEquals(View.INVISIBLE, login.getVisibility());

        lv.getChildAt(0).findViewById(R.id.ic_extra).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.gallery_extra_delete).performClick();
        // Confirming the delete drops the movie from the list. The backend row stays, with
        // markAsDelete set to true.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.settle();
        assertEquals(Arrays.asList("movie 1"), titles(lv));
        assertEquals(true, AVBackend.rows("FxMovie").stream().filter(r -> gone.equals(r.get("objectId"))).findFirst().get().get("markAsDelete"));

        // logged out and in again in settings as carl, who has no movies: My lists none of bob's
        logInOrOut(main);
        UMSocialService.setAccount(SHARE_MEDIA.SINA, new UMSocialService.Account("carl", "carl", null, 1));
        logInOrOut(main);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AppStart.settle();
        main.findViewById(R.id.main_nav_mine).performClick();
        AppStart.settle();
        // Carl has no movies, so My shows none of bob's rows from before.
        assertEquals(0, ((ListView) main.findViewById(android.R.id.list)).getCount());
    }

    @Test
    public void uploadOpensMyTabAndSharesTheMovie() throws Exception {
        String bob = user("bob");
        movie(bob, 1, "title", "uploaded");
        AVUser.logIn("sina.bob", AVConst.getDefaultPassword());
        UMSocialService.Account wechat = new UMSocialService.Account("wx-bob", "bob", null, 1);
        UMSocialService.setAccount(SHARE_MEDIA.WEIXIN, wechat);
        File built = File.createTempFile("built", ".mp4");

        // as UploadActivity goes back to the main screen
        MyGalleryFragment.forceRefresh();
        // The two extras make MainActivity open My tab and offer to share the built file, which
        // shows the share dialog.
        MainActivity main = start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_SWITCH_TO_MY_FRAG, true)
                .putExtra(MainActivity.EXTRA_UPLOADED_MOVIE_PATH, built.getPath()));
        assertNotNull(shown(main, MyGalleryFragment.class));
        // Item 2 of the share dialog posts with the WEIXIN account set above. Building
        // WXEntryActivity from the started intent completes the share.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AppStart.settle();
        Intent resp = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WXEntryActivity.class.getName(), resp.getComponent().getClassName());
        Robolectric.buildActivity(WXEntryActivity.class, resp).setup();
        AppStart.settle();

        // The posted text is the movie's title. An ok share result is logged as an event and a
        // toast is shown.
        assertEquals("uploaded", wechat.posts.get(0).text);
        assertTrue(AVBackend.events().contains("home.shareResult:ok"));
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }
}
