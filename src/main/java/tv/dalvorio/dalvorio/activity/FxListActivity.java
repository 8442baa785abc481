/*
 * Shows the visual effects of one category, chosen by the catTitle extra, and keeps the list
 * current as syncs finish and downloads change. onCreate binds the adapter, loads once, and starts
 * a sync if none is initialised. Pulling to refresh restarts the sync. recordAVOSSynced selects
 * the effects on a computation thread and hands them to the adapter on the main thread.
 */
package tv.dalvorio.dalvorio.activity;

import android.app.ActivityManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.OnClick;

import com.f2prateek.dart.InjectExtra;
import com.squareup.otto.Subscribe;

import java.util.List;

import javax.inject.Inject;

import rx.Observable;
import rx.android.lifecycle.LifecycleObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.adapter.FxManAdapter;
import tv.dalvorio.dalvorio.avos.AVFXCategory;
import tv.dalvorio.dalvorio.avos.AVOSSyncFinishEvent;
import tv.dalvorio.dalvorio.avos.AVOSSyncTask;
import tv.dalvorio.dalvorio.avos.AVVisualFX;
import tv.dalvorio.dalvorio.avos.BaseAVObject;
import tv.dalvorio.dalvorio.picasso.PicassoPauser;
import tv.dalvorio.dalvorio.utils.FxManUtils;
import tv.dalvorio.dalvorio.utils.VFXChosenEvent;

@BaseActivity.NoTitle
public class FxListActivity extends BaseActivity {
	public static final String EXTRA_CAT_TITLE = "catTitle";

	@Inject
	SharedPreferences mSharedPreference;
	@Inject
	ActivityManager mActivityManager;

	private final FxManAdapter mAdapter = new FxManAdapter();
	@Bind(android.R.id.list)
	ListView mLv;

	@InjectExtra(EXTRA_CAT_TITLE)
	String mCatTitle;

	@Bind(android.R.id.title)
	TextView mTvTitle;

	@Bind(R.id.swipe_refresh)
	SwipeRefreshLayout mRefresher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fx_list);
		mLv.setAdapter(mAdapter);
		mLv.setOnScrollListener(new PicassoPauser(FxListActivity.this));
		// Loads right away with a null event, so stored effects appear before any sync finishes.
		if (mAdapter.getCount() == 0) {
			recordAVOSSynced(null);
		}

		// Pulling to refresh clears the init status and then attaches to or creates a sync task.
		// The spinner stops only when recordAVOSSynced delivers a list.
		mRefresher.setOnRefreshListener(() -> {
            AVOSSyncTask.clearInitStatus();
            AVOSSyncTask.attachToOrCreateNewTaskWeak(null);
        });

		mRefresher.setColorSchemeResources(R.color.red);

		if (!AVOSSyncTask.isInited()) {
			// Posting delays setRefreshing until the layout has been laid out, so the spinner is
			// visible while the first sync runs.
			mRefresher.post(() -> {
                mRefresher.setRefreshing(true);
                AVOSSyncTask.clearInitStatus();
                AVOSSyncTask.attachToOrCreateNewTaskWeak(null);
            });
		}
	}

	@Subscribe
	public void recordVFXDownloadedEvent(final AVVisualFX.VFXDownloadedEvent avEvent) {
		recordAVOSSynced(null);
	}
	@Subscribe
	public void recordVFXDeletedEvent(final AVVisualFX.VFXDeletedEvent avEvent) {
		mAdapter.notifyDataSetChanged();
	}

	@Subscribe
	// update the progressdata view, which has changed
	public void recordVFXDownloadStartEvent(final AVVisualFX.VFXDownloadStartEvent vfxDdse) {
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * @see tv.dalvorio.dalvorio.utils.VFXChosenEvent
	 */
	@Subscribe
	public void recordVFXChosenEvent(VFXChosenEvent unfcEvent) {
		// An instance that is not resumed ignores the event and leaves the transition unchanged.
		if (!isActivityResumed()) {
			return;
		}
		boolean isCameraAlive = mSharedPreference.getBoolean(
				"isCameraAlive", false);
		// The isCameraAlive preference, false when unset, picks the animation pair. When it is
		// true the pair is fade in with slide down out; otherwise it is slide up in with fade out.
		if (isCameraAlive) {
			overridePendingTransition(android.R.anim.fade_in, R.anim.slide_down_out);
		} else {
			overridePendingTransition(R.anim.slide_up_in, android.R.anim.fade_out);
		}
	}

	@Override
	@OnClick(R.id.title_bt_back)
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Subscribe
	public void recordAVOSSynced(AVOSSyncFinishEvent aoEvent) {
		LifecycleObservable.bindFragmentLifecycle(lifecycle(),
                Observable.create((Observable.OnSubscribe<List<AVVisualFX>>) subscriber -> {
                    // Each load increments a shared counter, and both the success and the error
                    // handlers decrement it, so it stays balanced.
                    FxManUtils.incrementCount();
                    // With a title, the category is looked up by title. A category that contains
                    // all effects yields every effect; otherwise only effects whose category title
                    // equals mCatTitle are kept. Without a title, the full list is emitted.
                    if (mCatTitle != null) {
                        AVFXCategory cat = BaseAVObject.getObjectByIndex(AVFXCategory.class, "title", mCatTitle);
                        if (cat != null) {
                            // This block runs on a computation thread, so the title is set on the
                            // UI thread. The null check covers views that were already unbound.
                            runOnUiThread(() -> {
                                if (mTvTitle != null) {
                                    mTvTitle.setText(cat.getTitlebarStr());
                                }
                            });
                            if (cat.containsAll())
                                subscriber.onNext(BaseAVObject.getFilteredList(AVVisualFX.class, null));
                            else
                                subscriber.onNext(BaseAVObject.getPredicatedList(AVVisualFX.class, visualFX -> visualFX.getCategoryTitle().equals(mCatTitle)));
                        } else {
                            // An unknown category becomes an error, and the error handler finishes
                            // the activity.
                            subscriber.onError(new Throwable());
                        }
                    } else {
                        subscriber.onNext(BaseAVObject.getPredicatedList(AVVisualFX.class, null));
                    }
                })).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.computation()).subscribe(avVisualFXes -> {
            if(mRefresher != null)
                mRefresher.setRefreshing(false);
            mAdapter.setList(avVisualFXes);
            FxManUtils.decrementCount();
        },throwable -> {
            FxManUtils.decrementCount();
            finish();
        });
	}
}
