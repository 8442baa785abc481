/*
 * Base for pages listing visual FX items that a subclass loads locally. Attaching hands the host
 * activity to the adapter; view creation sets up the list, runs onLoadLocal on an IO thread, shows
 * its result on the main thread and computes whether pull-to-refresh may be used. A second Otto
 * subscriber, registered beside the base one, redraws rows on download start, deletion and
 * download completion, and reloads the whole list when a cached version finishes downloading.
 */
package tv.dalvorio.dalvorio.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import butterknife.Bind;

import com.squareup.otto.Subscribe;

import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.lifecycle.LifecycleObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.activity.BaseActivity;
import tv.dalvorio.dalvorio.adapter.FxManAdapter;
import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.avos.AVVisualFX;
import tv.dalvorio.dalvorio.picasso.PicassoPauser;
import tv.dalvorio.dalvorio.utils.FxManUtils;

public abstract class FxListFragment extends FxManFragment {

    @Bind(android.R.id.list)
    ListView mLv;

    private final FxManAdapter mAdapter = new FxManAdapter();

    private boolean mRefreshEnabled = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BaseActivity; any other activity makes this cast throw
        // ClassCastException.
        mAdapter.attachActivity((BaseActivity) activity);
    }

    @Override
    protected View onCreateRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns this view and the container adds it
        // itself.
        return inflater.inflate(R.layout.fragment_fx_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mLv.setAdapter(mAdapter);
        mLv.setOnScrollListener(new PicassoPauser(getActivity()) {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                super.onScrollStateChanged(view, scrollState);
                // Unlike the category page, the state is rechecked only once scrolling stops, not
                // during drags or flings.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    checkRefreshState();
                }
            }
        });

        // Reloads on every view creation: a tab that was replaced missed the syncs and downloads
        // made meanwhile.
        // 重新加载本地的数据
        onAVOSSyncedFromServer();

        checkRefreshState();
    }

    /**
     * Same top-of-list rule as the category page: refresh is allowed only at first position 0 with
     * top 0. With no bound mLv or no first child, nothing is posted and the stored value stays.
     */
    private void checkRefreshState() {
        final ListView lv = mLv;
        if (null != lv) {
            final View topView = lv.getChildAt(0);
            if (null != topView) {
                final int firstVisiblePosition = lv.getFirstVisiblePosition();
                final int top = topView.getTop();
                final boolean enabled = (firstVisiblePosition == 0 && top == 0);
                mRefreshEnabled = enabled;
                setRefresherEnabled(mRefreshEnabled);
            }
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
    protected void registerRecorders() {
        super.registerRecorders();
        // Added beside the base class's subscriber, which stays private there and handles sync and
        // selection events.
        BaseApplication.registerRecorderOnMainThread(mSubscriber);
    }

    @Override
    protected void unregisterRecorders() {
        super.unregisterRecorders();
        BaseApplication.unregisterRecorderOnMainThread(mSubscriber);
    }

    private final Object mSubscriber = new Object() {
        @Subscribe
        public void recordVFXDownloadedEvent(AVVisualFX.VFXDownloadedEvent e) {
            FxListFragment.this.onVFXDownloaded(e.vfx);
        }

        @Subscribe
        public void recordVFXDeletedEvent(AVVisualFX.VFXDeletedEvent e) {
            FxListFragment.this.onVFXDeleted();
        }

        @Subscribe
        public void recordVFXDownloadStartEvent(AVVisualFX.VFXDownloadStartEvent e) {
            FxListFragment.this.onVFXDownloadStart();
        }
    };

    protected void onVFXDownloadStart() {
        mAdapter.notifyDataSetChanged();
    }

    protected void onVFXDeleted() {
        mAdapter.notifyDataSetChanged();
    }

    protected void onVFXDownloaded(AVVisualFX vfx) {
        // A cached version triggers a full reload through onLoadLocal; any other download only
        // redraws the list already held.
        if (vfx.isCachedVersion()) {
            // 重新更新磁盘缓存里面的数据
            onAVOSSyncedFromServer();
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onAVOSSyncedFromServer() {
        LifecycleObservable.bindFragmentLifecycle(lifecycle(), Observable.create(new Observable.OnSubscribe<List<AVVisualFX>>() {
                    @Override
                    public void call(Subscriber<? super List<AVVisualFX>> subscriber) {
                        FxManUtils.incrementCount();
                        // onLoadLocal runs on the IO scheduler, so it must not touch views; the
                        // increment is matched by one decrement in either handler.
                        subscriber.onNext(onLoadLocal());
                    }
                })).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        new Action1<List<AVVisualFX>>() {
                            @Override
                            public void call(List<AVVisualFX> avVisualFXes) {
                                mAdapter.setList(avVisualFXes);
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

    /**
     * Called off the main thread; its result goes unchanged to the adapter's setList.
     */
    protected abstract List<AVVisualFX> onLoadLocal();
}
