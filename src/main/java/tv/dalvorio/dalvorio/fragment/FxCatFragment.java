/*
 * Shows the local FX categories in a list and tells the holder fragment whether pull-to-refresh
 * may be used. On view creation the list gets a PicassoPauser scroll listener and the adapter,
 * categories are loaded on an IO thread and shown on the main thread, and the refresh state is
 * computed. That state is recomputed on each scroll-state change, kept in mRefreshEnabled and
 * posted again on selection. Sync events from the base class reload the list.
 */
package tv.dalvorio.dalvorio.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import butterknife.Bind;

import com.android.internal.util.Predicate;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.lifecycle.LifecycleObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.adapter.FxCatListAdapter;
import tv.dalvorio.dalvorio.avos.AVFXCategory;
import tv.dalvorio.dalvorio.avos.BaseAVObject;
import tv.dalvorio.dalvorio.picasso.PicassoPauser;
import tv.dalvorio.dalvorio.utils.FxManUtils;
import tv.dalvorio.dalvorio.utils.SetView;

@SetView(R.layout.fragment_fx_cat)
public class FxCatFragment extends FxManFragment {
    @Bind(android.R.id.list)
    ListView mLv;

    /**
     * Created once per fragment instance, so it outlives view recreation; each reload replaces its
     * contents through setRawList.
     */
    private final FxCatListAdapter mAdapter = new FxCatListAdapter();

    private boolean mRefreshEnabled = false;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLv.setOnScrollListener(new PicassoPauser(getActivity()) {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                super.onScrollStateChanged(view, scrollState);
                // Runs after super so the pauser still sees every state, and rechecks on every
                // change, not only when scrolling stops.
                checkRefreshState();
            }
        });
        mLv.setAdapter(mAdapter);

        // Reloads on every view creation: a tab that was replaced missed the syncs made meanwhile.
        // 重新加载本地的数据
        onAVOSSyncedFromServer();
        checkRefreshState();
    }

    /**
     * Refresh is allowed only at the very top of the list: first visible position 0 and that row's
     * top at 0. Position 0 with top -12 (partly scrolled) disables it. With no child laid out,
     * such as an empty list, nothing is posted and the stored value stays.
     */
    protected void checkRefreshState() {
        if (!isViewCreated()) {
            return;
        }

        final ListView lv = mLv;
        final View topView = lv.getChildAt(0);
        if (null != topView) {
            final int firstVisiblePosition = lv.getFirstVisiblePosition();
            final int top = topView.getTop();
            final boolean enabled = (firstVisiblePosition == 0 && top == 0);
            mRefreshEnabled = enabled;
            setRefresherEnabled(mRefreshEnabled);
        }
    }

    @Override
    protected void onSelected() {
        super.onSelected();
        // Every page posts the same event type, so this page's stored state is sent again when it
        // becomes selected.
        setRefresherEnabled(mRefreshEnabled);
    }

    @Override
    protected void onAVOSSyncedFromServer() {
        LifecycleObservable.bindFragmentLifecycle(lifecycle(), Observable.create(new Observable.OnSubscribe<List<AVFXCategory>>() {
                    @Override
                    public void call(Subscriber<? super List<AVFXCategory>> subscriber) {
                        // Matched by one decrementCount in either the success or the error handler
                        // below.
                        FxManUtils.incrementCount();
                        // Runs on the IO scheduler; the predicate keeps only the categories whose
                        // containsAll() returns false.
                        subscriber.onNext((List<AVFXCategory>) BaseAVObject.getPredicatedList(AVFXCategory.class, new Predicate<AVFXCategory>() {
                            @Override
                            public boolean apply(AVFXCategory category) {
                                return !category.containsAll();
                            }
                        }));
                    }
                })).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        new Action1<List<AVFXCategory>>() {
                            @Override
                            public void call(List<AVFXCategory> avfxCategories) {
                                // Delivered on the main thread because the adapter feeds the
                                // ListView.
                                mAdapter.setRawList(avfxCategories);
                                FxManUtils.decrementCount();
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                FxManUtils.decrementCount();
                            }
                        }
                );
    }
}
