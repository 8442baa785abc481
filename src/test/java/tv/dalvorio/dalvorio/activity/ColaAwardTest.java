/*
 * Tests the prize form that a Cola winner fills in. Setup signs up a user, inserts a ColaWinner
 * row pointing at them, logs them in and starts the app. It then builds ColaAwardActivity from the
 * intent that the main screen's message button starts. fill types the three fields, confirms, and
 * lets the app settle. The tests then check the ColaWinnerInfo rows, the phone prompt, whether the
 * form finished and whether the message button still glows.
 */
package tv.dalvorio.dalvorio.activity;

import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.avos.avoscloud.AVBackend;
import com.avos.avoscloud.AVUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import tv.dalvorio.dalvorio.AppStart;
import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.avos.AVConst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.dalvorio.dalvorio.SocialSeed.start;
import static tv.dalvorio.dalvorio.SocialSeed.user;

@RunWith(RobolectricTestRunner.class)
public class ColaAwardTest {

    private String winner;
    private MainActivity main;
    private ColaAwardActivity award;

    /** The winner opens the form from the glowing message button. */
    @Before
    public void setUp() throws Exception {
        // The backend is emptied first, so the rows read by get(0) and isEmpty below are only this
        // test's.
        AVBackend.reset();
        winner = user("ann");
        Map<String, Object> prize = new HashMap<>();
        prize.put("user", AVBackend.pointer("_User", winner));
        prize.put("prize", 1);
        AVBackend.insert("ColaWinner", prize);
        // SocialSeed.user signs the new user out again, so the login here makes the app start with
        // the winner signed in.
        AVUser.logIn("sina.ann", AVConst.getDefaultPassword());
        main = start();
        main.findViewById(R.id.bt_main_message).performClick();
        award = Robolectric.buildActivity(ColaAwardActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private void fill(String name, String telephone, String address) throws Exception {
        ((EditText) award.findViewById(R.id.et_name)).setText(name);
        ((EditText) award.findViewById(R.id.et_telephone)).setText(telephone);
        ((EditText) award.findViewById(R.id.et_address)).setText(address);
        // AppStart.settle lets the save and its callbacks run before the caller asserts.
        award.findViewById(R.id.tv_confirm).performClick();
        AppStart.settle();
    }

    @Test
    public void theFormSavesTheWinnerInfoAndTheButtonStopsGlowing() throws Exception {
        fill("张三", "13800138000", "北京市");

        Map<String, Object> info = AVBackend.rows("ColaWinnerInfo").get(0);
        // The user column holds the winner's object id.
        assertEquals(winner, info.get("user"));
        assertEquals("张三", info.get("nameChs"));
        assertEquals("13800138000", info.get("telephone"));
        assertEquals("北京市", info.get("address"));
        assertTrue(award.isFinishing());
        // Without a TransitionDrawable, the message button no longer glows.
        assertFalse(((ImageView) main.findViewById(R.id.bt_main_message)).getDrawable() instanceof TransitionDrawable);
    }

    @Test
    public void nameTakesTwoToFourChineseCharactersAndPhoneElevenDigits() throws Exception {
        View wrongPhone = award.findViewById(R.id.prompt_wrong_telephone);
        // The name field keeps only Chinese characters, at most four: a张1三四五六 becomes 张三四五. The
        // 10-digit phone number shows the prompt.
        fill("a张1三四五六", "1380013800", "北京市");
        assertEquals("张三四五", ((EditText) award.findViewById(R.id.et_name)).getText().toString());
        assertEquals(View.VISIBLE, wrongPhone.getVisibility());

        // With 11 digits the phone prompt hides again, even though 张 alone is shorter than two
        // characters.
        fill("张", "13800138000", "北京市");
        assertEquals(View.INVISIBLE, wrongPhone.getVisibility());

        // The empty address saves no row and keeps the form open; since the table is still empty,
        // none of the three fills saved anything.
        fill("张三", "13800138000", "");
        assertTrue(AVBackend.rows("ColaWinnerInfo").isEmpty());
        assertFalse(award.isFinishing());
    }
}
