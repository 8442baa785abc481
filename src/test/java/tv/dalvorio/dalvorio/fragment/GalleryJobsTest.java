package tv.dalvorio.dalvorio.fragment;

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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupWindow;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.dalvorio.dalvorio.AppStart;
import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.activity.ColaAwardActivity;
import tv.dalvorio.dalvorio.activity.FXDescActivity;
import tv.dalvorio.dalvorio.activity.MainActivity;
import tv.dalvorio.dalvorio.avos.AVConst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.dalvorio.dalvorio.SocialSeed.movie;
import static tv.dalvorio.dalvorio.SocialSeed.scrollToEnd;
import static tv.dalvorio.dalvorio.SocialSeed.shown;
import static tv.dalvorio.dalvorio.SocialSeed.start;
import static tv.dalvorio.dalvorio.SocialSeed.user;

@RunWith(RobolectricTestRunner.class)
public class GalleryJobsTest {

    @Before
    public void setUp() {
        AVBackend.reset();
    }

    private static List<String> titles(ListView lv) {
        List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++) {
            titles.add(((tv.dalvorio.dalvorio.avos.AVFXMovie) lv.getItemAtPosition(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void recommendedPagesByWeightAndRefreshes() throws Exception {
        String ann = user("ann");
        for (int w = 1; w <= 12; w++) {
            movie(ann, w);
        }
        movie(ann, 100, "recommended", false);
        movie(ann, 99, "markAsDelete", true);

        MainActivity main = start();
        ListView lv = main.findViewById(android.R.id.list);
        assertEquals(10, lv.getCount());
        assertEquals("movie 12", titles(lv).get(0));

        scrollToEnd(lv);
        assertEquals(12, lv.getCount());
        assertEquals("movie 1", titles(lv).get(11));

        movie(ann, 50);
        lv.setSelection(0); // a pull starts at the top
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
        AVBackend.insert("VisualFx", fx);
        String ann = user("ann");
        String id = movie(ann, 1, "fxName", "snow");
        Map<String, Object> prize = new HashMap<>();
        prize.put("user", AVBackend.pointer("_User", ann));
        prize.put("prize", 2);
        AVBackend.insert("ColaWinner", prize);
        AVUser.logIn("sina.ann", AVConst.getDefaultPassword());

        MainActivity main = start();
        View row = ((ListView) main.findViewById(android.R.id.list)).getChildAt(0);
        row.findViewById(R.id.list_movie_container).performClick();
        AppStart.settle();
        assertTrue(shadowOf((VideoView) row.findViewById(R.id.video_view)).getCurrentVideoState() == org.robolectric.shadows.ShadowVideoView.START);
        assertEquals(1, AVBackend.rows("FxMovie").get(0).get("viewCount"));
        assertEquals("1", ((TextView) row.findViewById(R.id.list_movie_info_view_count)).getText().toString());

        TextView tag = row.findViewById(R.id.list_movie_tag);
        assertEquals(" 雪", tag.getText().toString());
        ((Spanned) tag.getText()).getSpans(0, tag.length(), ClickableSpan.class)[0].onClick(tag);
        Intent desc = shadowOf(main).getNextStartedActivity();
        assertEquals(FXDescActivity.class.getName(), desc.getComponent().getClassName());
        assertEquals("snow", desc.getStringExtra("fxTitle"));

        row.findViewById(R.id.ic_extra).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.gallery_extra_report).performClick();
        AppStart.settle();
        Map<String, Object> report = AVBackend.rows("AbuseContent").get(0);
        assertEquals(id, report.get("movie"));
        assertEquals(ann, report.get("reporter"));

        ImageView message = main.findViewById(R.id.bt_main_message);
        assertTrue(message.getDrawable() instanceof TransitionDrawable);
        message.performClick();
        Intent award = shadowOf(main).getNextStartedActivity();
        assertEquals(ColaAwardActivity.class.getName(), award.getComponent().getClassName());
        assertEquals(2, award.getIntExtra(ColaAwardActivity.EXTRA_PRIZE, 0));
    }
}
