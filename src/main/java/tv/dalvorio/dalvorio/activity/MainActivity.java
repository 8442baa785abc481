/*
 * Main screen that swaps four fragments into one container from a row of navigation buttons, and
 * opens the camera from the home button. BT_ID[i] and FRAGS.get(i) share the index i, so the two
 * lists must stay in the same order. Injected extras choose the starting tab and carry a movie
 * path that is shared once the gallery's movie list has loaded. Otto bus events show a new-effect
 * prompt, open the effects tab with an argument, and set the transition when an effect is chosen.
 * On creation it also offers an upgrade stored in shared preferences.
 */
package tv.dalvorio.dalvorio.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.OnClick;

import com.f2prateek.dart.InjectExtra;
import com.f2prateek.dart.Optional;
import com.squareup.otto.Subscribe;

import java.util.Arrays;
import java.util.List;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.avos.AVAnalyticsLabel;
import tv.dalvorio.dalvorio.avos.AVOSSyncTask;
import tv.dalvorio.dalvorio.broadcastreceiver.UpgradeReceiver;
import tv.dalvorio.dalvorio.fragment.BaseFragment;
import tv.dalvorio.dalvorio.fragment.FxManHolderFragment;
import tv.dalvorio.dalvorio.fragment.MyGalleryFragment;
import tv.dalvorio.dalvorio.fragment.PrefFragment;
import tv.dalvorio.dalvorio.fragment.RecGalleryFragment;
import tv.dalvorio.dalvorio.fragment.SubGalleryFragment;
import tv.dalvorio.dalvorio.publish.UpgradeUtils;
import tv.dalvorio.dalvorio.utils.FragmentCache;
import tv.dalvorio.dalvorio.utils.ShowMainActivityFxCatEvent;
import tv.dalvorio.dalvorio.utils.TM;
import tv.dalvorio.dalvorio.utils.VFXChosenEvent;

@BaseActivity.NoTitle
@AVAnalyticsLabel("home")
public class MainActivity extends BaseActivity {

    public static final String EXTRA_SWITCH_TO_MY_FRAG = "switchToMyFrag";
    public static final String EXTRA_UPLOADED_MOVIE_PATH = "uploadedMoviePath";

    /**
     * Index i here pairs with BT_ID[i]. For example, index 2 is main_nav_mine and shows
     * MyGalleryFragment.
     */
    private final List<Class<? extends BaseFragment>> FRAGS = Arrays.asList(
            RecGalleryFragment.class, FxManHolderFragment.class, MyGalleryFragment.class, PrefFragment.class
    );

    public static final int[] BT_ID = {
            R.id.main_nav_rec, R.id.main_nav_fx, R.id.main_nav_mine, R.id.main_nav_setting,
    };

    private final FragmentCache<BaseFragment> mFragmentCache = new FragmentCache<>();

    /**
     * Without the extra the field stays false, so the screen opens on tab 0.
     */
    @InjectExtra(EXTRA_SWITCH_TO_MY_FRAG)
    @Optional
    boolean mSwitchToMyFrag;

    @InjectExtra(EXTRA_UPLOADED_MOVIE_PATH)
    @Optional
    String mUploadedMoviePath;

    @Bind(R.id.main_new_vfx_prompt)
    TextView mTvNewVFXPrompt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        addTouchOutsideWatcherFor(mTvNewVFXPrompt, result -> {
            mTvNewVFXPrompt.setVisibility(View.GONE);
            return true;
        });

        // A true extra opens index 2, the MyGalleryFragment tab.
        showFragment(mSwitchToMyFrag ? 2 : 0);

        // An upgrade that UpgradeReceiver stored is offered while it is newer than this build.
        SharedPreferences sp = getSharedPreferences(UpgradeReceiver.SP_NAME, MODE_PRIVATE);
        String version = sp.getString(UpgradeReceiver.KEY_VERSION, null);
        if (version != null && UpgradeUtils.checkVersionCode(version, Integer.MAX_VALUE)) {
            // The changelog and URL fall back to null when they are not stored.
            promptUpgrade(version, sp.getString(UpgradeReceiver.KEY_CHANGELOG, null),
                    sp.getString(UpgradeReceiver.KEY_URL, null));
        }
    }

    /**
     * Selects only the button at id, replaces the container with that class's fragment from the
     * cache, and returns it so callers can attach arguments. id must be 0 to 3.
     */
    private BaseFragment showFragment(int id) {
        for (int i = 0; i < BT_ID.length; i++) {
            findViewById(BT_ID[i]).setSelected(id == i);
        }
        BaseFragment f = mFragmentCache.getFragment(FRAGS.get(id));
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, f).commit();
        return f;
    }

    @OnClick({R.id.main_nav_rec, R.id.main_nav_fx, R.id.main_nav_mine, R.id.main_nav_setting})
    public void onNavButton(View v) {
        // The loop does not break, but button ids are distinct, so at most one index matches.
        int index = -1;
        for (int i = 0; i < BT_ID.length; i++) {
            if (v.getId() == BT_ID[i]) {
                index = i;
            }
        }
        if (-1 == index) {
            TM.makeText(this, "this button does not exist", Toast.LENGTH_SHORT).show();
        }
        showFragment(index);
    }

    @OnClick({R.id.main_nav_home})
    public void onMainButtonClicked() {
        // After starting the camera, the VFXChosenEvent handler is called directly with null to
        // set the transition, since it never reads the event.
        logEvent("shot");

        startActivity(new Intent(this, CameraActivity.class));

        recordVFXChosenEvent(null);
    }

    @Subscribe
    public void recordMovieListLoadedEvent(SubGalleryFragment.OnMovieListLoadedEvent event)
    {
        // The share is posted for the first loaded list only. The path is then cleared so that
        // later loads do not share it again, and position 0 is passed with it.
        if (mUploadedMoviePath != null)
        {
            BaseApplication.postEventOnMainThread(
                    new SubGalleryFragment.OnClickShareEvent(0, mUploadedMoviePath));

            mUploadedMoviePath = null;
        }
    }

    @Subscribe
    public void recordNewVFXEvent(final AVOSSyncTask.NewVFXEvent event)
    {
        // Shows the effect's display title. Tapping opens FXDescActivity with event.title as
        // "fxTitle" and hides the prompt.
        mTvNewVFXPrompt.setText(String.format("新特效\n《%s》\n上架啦！", event.displayTitle));
        mTvNewVFXPrompt.setVisibility(View.VISIBLE);
        mTvNewVFXPrompt.setOnClickListener(v -> {
            startActivity(new Intent(v.getContext(), FXDescActivity.class).putExtra("fxTitle", event.title));
            mTvNewVFXPrompt.setVisibility(View.GONE);
        });
    }

    @Subscribe
    public void onShowMainActivityFxCatEvent(ShowMainActivityFxCatEvent event)
    {
        // Switches to index 1, the FxManHolderFragment, and hands it a "switchTo" value of 2
        // through attachArguments.
        BaseFragment f = showFragment(1);
        Bundle b = new Bundle();
        b.putInt("switchTo", 2);
        f.attachArguments(b);
    }

    @Subscribe
    public void recordVFXChosenEvent(VFXChosenEvent event)
    {
        // Applies slide-up-in for the screen being opened, only while this activity is resumed.
        if (isActivityResumed())
            overridePendingTransition(R.anim.slide_up_in, android.R.anim.fade_out);
    }
}
