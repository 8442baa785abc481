/*
 * Hosts a four-tab screen of effect lists with pull-to-refresh and a search overlay. Tapping a tab
 * in the indicator row calls showFragment, which swaps a cached child fragment into the content
 * container and posts an OnFxManSelectedEvent. The background indicator then animates and marks
 * the tapped tab selected. A pull resets the sync task's init status and starts a sync, and bus
 * events later stop the spinner, toggle the refresher or remove the search overlay. The switchTo
 * extra picks the tab that is clicked automatically once the view is built.
 */
package tv.dalvorio.dalvorio.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import tv.dalvorio.dalvorio.avos.AVOSConfigUtils;
import tv.dalvorio.dalvorio.avos.AVOSSyncTask;
import tv.dalvorio.dalvorio.utils.FragmentCache;
import tv.dalvorio.dalvorio.utils.FxManLocalQueueEmptyEvent;
import tv.dalvorio.dalvorio.utils.RefreshEnableEvent;
import tv.dalvorio.dalvorio.utils.SetView;
import tv.dalvorio.dalvorio.widgets.BackgroundIndicator;

@AVAnalyticsLabel("home.fxMan")
@SetView(R.layout.fragment_fx_man_holder)
public class FxManHolderFragment extends BaseFragment {
    public static final String ARG_SWITCH_TO = "switchTo";

    private static final String TAG_SEARCH = "search";
    /**
     * The list order maps tab index to fragment class: child i of the indicator row shows
     * FRAGS.get(i), so the row must not have more children than this list.
     */
    private static final List<Class<? extends FxManFragment>> FRAGS = Arrays.asList(
            RecFxFragment.class,
            HotFxFragment.class,
            FxCatFragment.class,
            MyFxFragment.class);

    /**
     * Keeps one fragment per class; peekFragment lets showFragment tell a reused instance from a
     * newly created one.
     */
    private FragmentCache<BaseFragment> mFragmentCache = new FragmentCache<>();
    @Bind(R.id.indicator) ViewGroup mIndicator;
    @Bind(R.id.backgroundIndicator) BackgroundIndicator mBackgroundIndicator;
    @Bind(R.id.fx_swipe_refresh) SwipeRefreshLayout mRefresher;
    @Bind(R.id.fx_man_title) TextView mTvTitle;
    /**
     * Reset to 0 after its first use, so a view rebuilt later opens on the first tab.
     */
    @InjectExtra(ARG_SWITCH_TO) @Optional int switchTo = 0;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // set up title
        mTvTitle.setText(AVOSConfigUtils.getFxManTitle());

        mRefresher.setColorSchemeResources(R.color.red);
        // Each pull clears the sync task's init status, then attaches to or starts a task with a
        // null argument.
        mRefresher.setOnRefreshListener(() -> {
            AVOSSyncTask.clearInitStatus();
            AVOSSyncTask.attachToOrCreateNewTaskWeak(null);
        });

        for (int i = 0; i < mIndicator.getChildCount(); i++) {
            // The loop index is copied so that each tab's listener keeps its own tab number.
            final int id = i;
            mIndicator.getChildAt(i).setOnClickListener(v -> {
                showFragment(id);

                // Tabs are marked selected only when the highlight callback runs. mIndicator is
                // read into a local and null-checked because unbind may have cleared it in the
                // meantime.
                mBackgroundIndicator.highlightView(((ViewGroup) v).getChildAt(0), () -> {
                    ViewGroup indicator = mIndicator;
                    if (indicator != null)
                        for (int j = 0; j < indicator.getChildCount(); j++) {
                            indicator.getChildAt(j).setSelected(j == id);
                        }
                });

                // Logs one analytics event per tab index; any index above 3 logs nothing.
                switch (id) {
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
            });
        }

        // Until the first sync has finished, the spinner is shown and a sync is started. The
        // spinner is turned on through post, and the view is checked again at that point because
        // it may be gone by then. FxManLocalQueueEmptyEvent turns the spinner off.
        if (!AVOSSyncTask.isInited()) {
            mRefresher.post(() -> {
                if (isViewCreated()) {
                    mRefresher.setRefreshing(true);
                }
            });
            AVOSSyncTask.attachToOrCreateNewTaskWeak(null);
        }

        // The initial tab is opened by a posted performClick, so it goes through the same listener
        // as a user tap: fragment swap, highlight and analytics. For example, switchTo 2 opens
        // FxCatFragment.
        mIndicator.post(() -> {
            ViewGroup indicator = mIndicator;
            if (indicator != null) {
                indicator.getChildAt(switchTo).performClick();
            }
            switchTo = 0;
        });

    }


    @Override
    protected void onAVOSConfigurationChanged() {
        super.onAVOSConfigurationChanged();

        // Updates the title only while the view exists. The title view is looked up by id again
        // and null-checked before use.
        if (isViewCreated()) {
            TextView tvTitle = (TextView) findViewById(R.id.fx_man_title);
            if (tvTitle != null) {
                tvTitle.setText(AVOSConfigUtils.getFxManTitle());
            }
        }
    }

    /**
     * Does nothing unless the fragment is resumed, so no transaction is committed while it is
     * paused or after its state has been saved.
     */
    private void showFragment(final int id) {
        if (!isFragmentResumed()) {
            return;
        }

        // The cache is peeked before getFragment, so `cached` reflects the state before any
        // instance is created. Only a new instance receives its arguments. For example, the first
        // tap on tab 1 gives HotFxFragment position 1, and later taps reuse it unchanged.
        boolean cached = mFragmentCache.peekFragment(FRAGS.get(id)) != null;
        BaseFragment f = mFragmentCache.getFragment(FRAGS.get(id));

        if (!cached) {
            Bundle b = new Bundle();
            b.putInt("position", id);
            f.setArguments(b);
        }

        getChildFragmentManager().
                beginTransaction().
                replace(R.id.fx_man_fragment_container, f).
                commit();

        // commit only schedules the transaction, so subscribers may receive this event before the
        // new child fragment is attached.
        BaseApplication.postEventOnMainThread(new FxManFragment.OnFxManSelectedEvent(id));
    }


    @OnClick(R.id.bt_search)
    public void showSearchFragment() {
        if (!isFragmentResumed()) {
            return;
        }

        // The search fragment comes from the same cache, so the same instance is reused. It is
        // added under TAG_SEARCH so that hideSearchFragment can find it.
        SearchFragment fragment = mFragmentCache.getFragment(SearchFragment.class);

        getChildFragmentManager().
                beginTransaction().
                setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out).
                replace(R.id.search_fragment_container, fragment, TAG_SEARCH).
                commit();
    }

    /**
     * Returns true only when the fragment is resumed and a fragment tagged TAG_SEARCH was found
     * and its removal committed. The keyboard is hidden whenever the fragment is resumed, even if
     * there is nothing to remove.
     */
    private boolean hideSearchFragment() {
        boolean removed = false;
        if (isFragmentResumed()) {
            hideKeyboard();
            FragmentManager fm = getChildFragmentManager();
            Fragment f = fm.findFragmentByTag(TAG_SEARCH);
            if (f != null) {
                fm.beginTransaction().
                        remove(f).
                        commit();
                removed = true;
            }
        }
        return removed;
    }


    @Override
    public void onLoginStatusChanged(boolean loggedIn) {
        super.onLoginStatusChanged(loggedIn);

        // enable refresher
        if (loggedIn) {
            if (isViewCreated()) {
                mRefresher.setEnabled(true);
            }
        }
    }


    /**
     * Stops the spinner that was started on view creation or by a pull.
     */
    @Subscribe
    public void recordFxManLocalQueueEmpty(FxManLocalQueueEmptyEvent e) {
        if (isViewCreated()) {
            mRefresher.setRefreshing(false);
        }
    }


    @Subscribe
    public void recordRefresherEnabledEvent(RefreshEnableEvent e) {
        if (isViewCreated()) {
            mRefresher.setEnabled(e.enabled);
        }
    }


    /**
     * The result of hideSearchFragment is ignored; if the fragment is not resumed the overlay
     * simply stays.
     */
    @Subscribe
    public void recordSearchCancelledEvent(SearchFragment.SearchCancelledEvent e) {
        hideSearchFragment();
    }
}
