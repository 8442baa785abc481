/*
 * Hosts a pager of effect fragments under a row of tabs, a pull-to-refresh that restarts the AVOS
 * sync, and a search overlay fragment. Page changes go from the pager to mBackgroundIndicator,
 * which passes them on to a listener that updates the tabs, posts an OnFxManSelectedEvent and logs
 * a tap event. onResume starts the refresh spinner while the sync is not inited, and a
 * FxManLocalQueueEmptyEvent from the Otto bus stops it. RefreshEnableEvent and sign-in control
 * whether the refresher can be pulled. A SearchCancelledEvent removes the search fragment that the
 * search button added.
 */
package tv.dalvorio.dalvorio.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.OnClick;

import com.squareup.otto.Subscribe;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.avos.AVAnalyticsLabel;
import tv.dalvorio.dalvorio.avos.AVOSConfigUtils;
import tv.dalvorio.dalvorio.avos.AVOSSyncTask;
import tv.dalvorio.dalvorio.fragment.BaseFragment;
import tv.dalvorio.dalvorio.fragment.FxManFragAdapter;
import tv.dalvorio.dalvorio.fragment.FxManFragment;
import tv.dalvorio.dalvorio.fragment.SearchFragment;
import tv.dalvorio.dalvorio.utils.FragmentCache;
import tv.dalvorio.dalvorio.utils.FxManLocalQueueEmptyEvent;
import tv.dalvorio.dalvorio.utils.RefreshEnableEvent;
import tv.dalvorio.dalvorio.utils.VFXChosenEvent;
import tv.dalvorio.dalvorio.widgets.BackgroundIndicator;

@BaseActivity.NoTitle
@AVAnalyticsLabel("camera.fxMan")
public class FxManHolderActivity extends BaseActivity {

    /**
     * showSearchFragment adds the fragment under this tag and hideSearchFragment looks it up by
     * the same tag, so both must use this value.
     */
    private static final String TAG_SEARCH = "search";

    @Bind(R.id.indicator)
    ViewGroup mIndicator;

    @Bind(R.id.backgroundIndicator)
    BackgroundIndicator mBackgroundIndicator;

    @Bind(R.id.swipe_refresh)
    android.support.v4.widget.SwipeRefreshLayout mRefresher;

    @Bind(R.id.pager)
    ViewPager mPager;

    /**
     * Supplies the SearchFragment instance by class for showSearchFragment.
     */
    private FragmentCache<BaseFragment> mFragmentCache = new FragmentCache<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fx_man_holder);

        // Pull-to-refresh forces a fresh sync
        mRefresher.setOnRefreshListener(() -> {
            // The spinner this pull starts is cleared by recordFxManLocalQueueEmpty.
            AVOSSyncTask.clearInitStatus();
            AVOSSyncTask.attachToOrCreateNewTaskWeak(null);
        });

        mRefresher.setColorSchemeResources(R.color.red);

        // Marks the first tab selected to match the pager's starting page 0, before any
        // page-change callback has run.
        mIndicator.getChildAt(0).setSelected(true);

        // Selection handling reaches the tabs only because mBackgroundIndicator receives the
        // pager's callbacks and is given its own listener below.
        mPager.setOnPageChangeListener(mBackgroundIndicator);

        // Maps a page index to the first child of that tab. An index past the last tab gets null
        // from getChildAt, and that null is returned.
        mBackgroundIndicator.setIndicatorViewProvider(input -> {
            View indicator = mIndicator.getChildAt(input);
            if (indicator == null)
                return null;

            // Assumes each tab is a ViewGroup whose first child is the view to highlight.
            return ((ViewGroup) indicator).getChildAt(0);
        });

        mBackgroundIndicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Exactly one tab ends up selected. For example, position 2 selects the third tab
                // and clears all the others.
                for (int i = 0; i < mIndicator.getChildCount(); i++)
                {
                    mIndicator.getChildAt(i).setSelected(i == position);
                }

                BaseApplication.postEventOnMainThread(new FxManFragment.OnFxManSelectedEvent(position));

                // Positions 0 to 3 log their own event name; any other position logs nothing.
                switch (position)
                {
                    case 0:
                        logEvent("tap_recommendation");
                        break;
                    case 1:
                        logEvent("tap_hot");
                        break;
                    case 2:
                        logEvent("tap_category");
                        break;
                    case 3:
                        logEvent("tap_mine");
                        break;
                }
            }
        });

        mPager.setAdapter(new FxManFragAdapter(getSupportFragmentManager()));

        for (int i = 0; i < mIndicator.getChildCount(); i++)
        {
            // Each tab click jumps the pager to that tab's index. The index is copied into a final
            // local because the lambda must capture a value that does not change.
            final int id = i;
            mIndicator.getChildAt(i).setOnClickListener(v -> mPager.setCurrentItem(id));
        }

    }

    @OnClick(R.id.bt_search)
    public void showSearchFragment()
    {
        SearchFragment fragment = mFragmentCache.getFragment(SearchFragment.class);

        // replace swaps out whatever is in the search container, so repeated taps leave one
        // fragment under TAG_SEARCH.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(R.id.search_fragment_container, fragment, TAG_SEARCH)
                .commit();
    }

    /**
     * Returns true only when a tagged search fragment was found and removed. The keyboard is
     * hidden in either case.
     */
    private boolean hideSearchFragment()
    {
        hideKeyboard();

        boolean result = false;

        Fragment f = getSupportFragmentManager().findFragmentByTag(TAG_SEARCH);
        if (f != null)
        {
            getSupportFragmentManager().beginTransaction().remove(f).commit();

            result = true;
        }

        return result;
    }

    @OnClick(R.id.bt_back)
    @Override
    public void onBackPressed() {
        // Overridden only so that the bt_back click binding can call the normal back handling.
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();

        // Set after super.finish so that closing this screen uses a fade-in and slide-down
        // transition.
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_down_out);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume until the sync reports inited. setRefreshing is posted so it runs
        // after the refresher is attached and laid out.
        if (!AVOSSyncTask.isInited()) {
            mRefresher.post(() -> mRefresher.setRefreshing(true));
            AVOSSyncTask.attachToOrCreateNewTaskWeak(null);
        }
    }

    @Override
    protected void onAVOSConfigurationChanged() {
        // Refreshes the title text from the AVOS configuration whenever that configuration
        // changes.
        super.onAVOSConfigurationChanged();

        ((TextView) findViewById(R.id.fx_man_title)).setText(AVOSConfigUtils.getFxManTitle());
    }

    @Override
    protected void onSignUpOrSignInFinished() {
        super.onSignUpOrSignInFinished();

        // Pulling to refresh is turned back on once sign-up or sign-in completes.
        mRefresher.setEnabled(true);
    }

    @Subscribe
    public void recordFxManLocalQueueEmpty(FxManLocalQueueEmptyEvent event)
    {
        mRefresher.setRefreshing(false);
    }

    @Subscribe
    public void recordRefresherEnabledEvent(RefreshEnableEvent event)
    {
        mRefresher.setEnabled(event.enabled);
    }

    @Subscribe
    public void recordSearchCancelledEvent(SearchFragment.SearchCancelledEvent event)
    {
        hideSearchFragment();
    }

    @Subscribe
    public void recordVFXChosenEvent(VFXChosenEvent event)
    {
        // The pending transition is set only while this activity is resumed.
        if (isActivityResumed())
            overridePendingTransition(android.R.anim.fade_in, R.anim.slide_down_out);
    }
}
