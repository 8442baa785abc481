package tv.dalvorio.dalvorio.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.avos.avoscloud.AVBackend;
import com.avos.avoscloud.AVUser;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.function.Function;

import tv.dalvorio.dalvorio.AppStart;
import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.adapter.FxSearchHistoryAdapter;
import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.avos.AVConst;
import tv.dalvorio.dalvorio.avos.AVOSSyncTask;
import tv.dalvorio.dalvorio.broadcastreceiver.SplashReceiver;
import tv.dalvorio.dalvorio.codec.MediaFixtures;
import tv.dalvorio.dalvorio.utils.DalvorioUtils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/**
 * Each activity of the manifest opens with the extras its caller gives, its layout inflates and
 * its views bind.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensInflateTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {SplashActivity.class, "", (Function<Activity, Object>) a -> a.findViewById(R.id.dv_background)},
                {WelcomeActivity.class, "", (Function<WelcomeActivity, Object>) a ->
                        ((WelcomeActivity.WelcomeAdapter.WelcomeFragment) a.getSupportFragmentManager().getFragments().get(0)).dvBg},
                {MainActivity.class, "switchToMyFrag=true", (Function<MainActivity, Object>) a -> a.mTvNewVFXPrompt},
                {PrivacyActivity.class, "", (Function<PrivacyActivity, Object>) a -> a.mWebView},
                {NicknameActivity.class, "extraUserName=sina.7", (Function<NicknameActivity, Object>) a -> a.mPromptFlipper},
                {ColaAwardActivity.class, "prize=1", (Function<ColaAwardActivity, Object>) a -> a.mIvBanner},
                {CameraActivity.class, "", (Function<CameraActivity, Object>) a -> a.mContainerShootButton},
                {TrimActivity.class, "extraVideo=@", (Function<TrimActivity, Object>) a -> a.mTrimmer},
                {EditActivity.class, "vidSource=@ sourceWidth=640 sourceHeight=480 sourceFlipRGB=true",
                        (Function<EditActivity, Object>) a -> a.mFxProgressBar},
                {MergeActivity.class, "vidSource=@ sourceWidth=640 sourceHeight=480 sourceCrop=-1f "
                        + "overlayDelayUs=0L overlayTranslateRelX=0f overlayTranslateRelY=0f overlayRotation=0f "
                        + "overlayScale=1f enableMotionEst=false sourceFlipRGB=true",
                        (Function<MergeActivity, Object>) a -> a.mProgress},
                {SoundActivity.class, "vidRenderMuxed=@ vidRenderRaw=@ audSource=@ audEffect=@ "
                        + "overlayDelayUs=0L durationMs=3000 buildPath=build.mp4",
                        (Function<SoundActivity, Object>) a -> a.mProgress},
                {UploadActivity.class, "vidRenderMuxed=@ buildUrl=file:///b.mp4 vidRenderRaw=@ audSource=@ "
                        + "audEffect=@ volumeSource=1f volumeEffect=0.5f overlayDelayUs=0L durationMs=3000 buildPath=build.mp4",
                        (Function<UploadActivity, Object>) a -> a.mTvCounter},
                {FXDescActivity.class, "fxTitle=fx", (Function<FXDescActivity, Object>) a -> a.mFlipper},
                {FxListActivity.class, "catTitle=cat", (Function<FxListActivity, Object>) a -> a.mLv},
                {FxManHolderActivity.class, "", (Function<FxManHolderActivity, Object>) a -> a.mIndicator},
        });
    }

    private final Class<? extends Activity> screen;
    private final String extras;
    private final Function<Activity, Object> boundView;

    @SuppressWarnings("unchecked")
    public ScreensInflateTest(Class<? extends Activity> screen, String extras, Function<?, Object> boundView) {
        this.screen = screen;
        this.extras = extras;
        this.boundView = (Function<Activity, Object>) boundView;
    }

    @Before
    public void setUp() throws Exception {
        seed();
        // the host's media player plays any file as a 3 s clip
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        UMSocialService.setAccount(SHARE_MEDIA.SINA, new UMSocialService.Account("7", "n", null, 1));
        // a pushed splash page: the splash shows instead of going straight on
        new SplashReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent().putExtra(
                "com.avos.avoscloud.Data", "{\"enabled\":true,\"background_url\":\"file:///bg.png\",\"start_date\":\"-\"}"));
    }

    /**
     * The backend holds category "cat" with the recommended effect "fx", and a recommended movie
     * of the signed-in user shot with it; the app has synced, downloaded "fx" (its folder), chosen
     * it, and searched for it once.
     */
    public static void seed() throws Exception {
        AVBackend.reset();
        AVUser user = new AVUser();
        user.setUsername("sina.7");
        user.setPassword(AVConst.getDefaultPassword());
        user.put(AVConst.getPropUserNickname(), "n");
        user.signUp();
        String cat = AVBackend.insert("FxCategory", Collections.singletonMap("title", "cat"));
        AVBackend.insert("VisualFx", new HashMap<String, Object>() {{
            put("title", "fx");
            put("clientVer", "2");
            put("recommended", true);
            put("filtersConfig", "[fx]");
            put("soundFilename", "fx.aac");
            put("endingType", "record");
            put("sight", "sight1");
            put("sightOffset", "[0, 0]");
            put("category", AVBackend.pointer("FxCategory", cat));
        }});
        AVBackend.insert("FxMovie", new HashMap<String, Object>() {{
            put("recommended", true);
            put("markAsDelete", false);
            put("weight", 1);
            put("fxName", "fx");
            put("title", "t");
            put("uploader", user);
        }});
        AVOSSyncTask.attachToOrCreateNewTask(null);
        AppStart.settle();
        new File(DalvorioUtils.VFX_PATH + "fx").mkdirs();
        BaseApplication.getInstance().setCurrentVFX("fx");
        new FxSearchHistoryAdapter().addItem("fx");
    }

    @Test
    public void inflatesAndBinds() throws Exception {
        Activity activity = Robolectric.buildActivity(screen, new Intent().putExtras(extras()))
                .setup().get();
        AppStart.settle();
        assertNotNull(boundView.apply(activity));
        assertFalse(activity.isFinishing());
    }

    /** "key=value" pairs: 1f a float, 1L a long, true/false a boolean, digits an int, @ a short video. */
    private Bundle extras() throws Exception {
        File video = extras.contains("@") ? MediaFixtures.ffmpeg(File.createTempFile("video", ".mp4"), 1) : null;
        Bundle b = new Bundle();
        for (String pair : extras.split(" ")) {
            if (pair.isEmpty()) {
                continue;
            }
            String key = pair.substring(0, pair.indexOf('=')), v = pair.substring(pair.indexOf('=') + 1);
            if (v.equals("@")) {
                b.putString(key, video.getPath());
            } else if (v.endsWith("f")) {
                b.putFloat(key, Float.parseFloat(v));
            } else if (v.endsWith("L")) {
                b.putLong(key, Long.parseLong(v.substring(0, v.length() - 1)));
            } else if (v.equals("true") || v.equals("false")) {
                b.putBoolean(key, Boolean.parseBoolean(v));
            } else if (v.matches("\\d+")) {
                b.putInt(key, Integer.parseInt(v));
            } else {
                b.putString(key, v);
            }
        }
        return b;
    }
}
