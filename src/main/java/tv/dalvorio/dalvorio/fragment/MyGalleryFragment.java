/*
 * Shows the logged-in user's uploaded movies as a gallery tab, wrapping the inherited gallery with
 * a login hint and a login button. FXMovieLoadTask fetches pages of up to ten movies off the main
 * thread, highest weight first. A first page replaces the list and later pages are appended, and
 * each list change re-evaluates the hint. A login change clears data or reloads and toggles the
 * hint and the refresh lock. A static flag forces the next data load until a list is set.
 */
package tv.dalvorio.dalvorio.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.OnClick;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.squareup.otto.Subscribe;

import java.util.List;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.avos.AVAnalyticsLabel;
import tv.dalvorio.dalvorio.avos.AVFXMovie;
import tv.dalvorio.dalvorio.utils.RefTask;

@AVAnalyticsLabel("mine")
public class MyGalleryFragment extends SubGalleryFragment {

    /**
     * The flag is static, so forceRefresh() can be called without an instance and affects
     * whichever instance next decides whether to load. Only setList clears it.
     */
    private static boolean sForceRefresh;

    @Bind(R.id.bt_my_login)
    View mBtMyLogin;

    private View mHintView;

    /**
     * This object is registered and unregistered along with the other recorders, so it receives
     * OnClickShareEvent only between those calls.
     */
    private final Object mSubscriber = new Object() {

        @Subscribe
        public void recordClickShareEvent(OnClickShareEvent event) {

            // The work is posted to the list view and re-checks isViewCreated and the count,
            // because the view or the data may be gone by the time it runs.
            mLv.post(() -> {

                if (isViewCreated() && getCount() > 0) {
                    pausePlayingVideo();
                    // The event's path is always attached to the first movie in the list before
                    // sharing.
                    AVFXMovie movie = getItem(0);
                    if (movie != null) {
                        movie.setLocalPath(event.path);
                        share(movie);
                    }
                }
            });
        }
    };

    @Override
    public String getTitle() {
        return BaseApplication.getInstance().getString(R.string.gallery_title_my);
    }

    @Override
    public View onCreateRootView(LayoutInflater inflater, @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
        // 先添加基类,添加hint的时候 index=0
        FrameLayout parent = new FrameLayout(container.getContext());
        // The gallery is inflated against the frame but added after the hint, so it draws over the
        // hint.
        View galleryView = super.onCreateRootView(inflater, parent, savedInstanceState);
        mHintView = inflater.inflate(R.layout.fragment_sub_gallery_my_hint, parent, false);
        parent.addView(mHintView);
        parent.addView(galleryView);

        // The frame is appended as the last child of the fragment_my_gallery layout, above the
        // views that layout already holds.
        ViewGroup vg = (ViewGroup) inflater.inflate(R.layout.fragment_my_gallery, container, false);
        vg.addView(parent, vg.getChildCount());

        return vg;
    }

    @OnClick(R.id.bt_my_login)
    public void onLogin() {
        getLoginStatusController().tryLogin();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateHint();
        updateRefresh();
    }

    @Override
    protected boolean shouldInitData() {
        // A forced refresh always loads; otherwise data loads whenever logged in, as the user may
        // have changed while the tab was replaced.
        return sForceRefresh
                || getLoginStatusController().checkLoginState();
    }

    @Override
    protected void registerRecorders() {
        super.registerRecorders();
        BaseApplication.registerRecorderOnMainThread(mSubscriber);
    }

    @Override
    protected void unregisterRecorders() {
        super.unregisterRecorders();
        BaseApplication.unregisterRecorderOnMainThread(mSubscriber);
    }

    public static void forceRefresh() {
        sForceRefresh = true;
    }

    /**
     * The hint shows unless the user is logged in and has at least one movie. For example, a
     * logged-in user with an empty list sees the hint but not the login button. The null checks
     * cover views that were never bound or inflated.
     */
    final void updateHint() {
        if (isViewCreated()) {
            final View hintView = mHintView;
            final View btLogin = mBtMyLogin;
            final boolean loggedIn = getLoginStatusController().checkLoginState();
            final int count = getCount();

            if (hintView != null) {
                if (loggedIn && count > 0) {
                    hintView.setVisibility(View.INVISIBLE);
                } else {
                    hintView.setVisibility(View.VISIBLE);
                }
            }

            if (btLogin != null) {
                btLogin.setVisibility(loggedIn ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    private void updateRefresh() {
        boolean logged = getLoginStatusController().checkLoginState();

        if (logged) {
            // Pull-to-refresh is allowed only while logged in.
            releaseRefresh();
        } else {
            lockRefresh();
        }
    }

    @Override
    protected void load(int maxWeight) {
        // A positive maxWeight asks for the page below that weight, and any other value asks for
        // the first page.
        new FXMovieLoadTask(this, maxWeight).go();
    }

    @Override
    protected void setList(List<AVFXMovie> movieList) {
        // 重置状态
        sForceRefresh = false;
        // Clearing the flag only here means a forced refresh stays pending until a first page
        // arrives, not when a page is appended.
        super.setList(movieList);
        updateHint();
    }

    @Override
    protected void appendList(List<AVFXMovie> movieList) {
        super.appendList(movieList);
        updateHint();
    }

    @Override
    public void onLoginStatusChanged(boolean loggedIn) {
        if (!loggedIn) {
            // Data is cleared on logout whether or not the view exists, so a logout while the view
            // is absent still drops the list.
            clearData();
        }
        if (isViewCreated()) {
            updateHint();
            updateRefresh();
            if (loggedIn) {
                startRefreshSync();
                // Passing -1 loads the first page, which replaces the list through setList.
                load(-1);
            }
        }
    }

    @Override
    public void extra(View anchor, AVFXMovie movie) {
        // The popup offers deletion behind a confirm dialog. On success the movie is removed and
        // the hint is re-evaluated, so it reappears after the last movie is deleted. On failure
        // the stack trace is printed and the list is left unchanged.
        PopupWindow dropDown = new PopupWindow(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT) {
            {
                View v = LayoutInflater.from(getActivity())
                        .inflate(R.layout.gallery_extra_my, null);
                View btDelete = v.findViewById(R.id.gallery_extra_delete);
                btDelete.setOnClickListener(v1 -> {
                    dismiss();
                    DialogInterface.OnClickListener l = (di, which) -> {
                        switch (which) {
                            case AlertDialog.BUTTON_POSITIVE:
                                movie.delete(new SaveCallback() {
                                    @Override
                                    public void done(AVException e) {
                                        if (e == null) {
                                            Toast.makeText(getActivity(),
                                                    R.string.gallery_hint_delete_complete,
                                                    Toast.LENGTH_SHORT).show();
                                            removeItemFromList(movie);
                                            updateHint();
                                        } else {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                break;

                            default:
                                /* do nothing */
                                break;
                        }
                    };
                    new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                            .setTitle("确认删除吗?")
                            .setMessage("删除后视频将无法恢复")
                            .setPositiveButton("确认", l)
                            .setNegativeButton("取消", l)
                            .create()
                            .show();
                });
                // On Android, a background drawable together with outside-touchable lets a touch
                // outside the popup dismiss it.
                setBackgroundDrawable(new BitmapDrawable());
                setOutsideTouchable(true);
                setContentView(v);
            }
        };
        dropDown.showAsDropDown(anchor);
    }

    @Override
    protected boolean isAnalyticsEnabled() {
        return false;
    }

    /**
     * RefTask is given the fragment in its constructor and hands it back in
     * onResultWithValidInstance, where the page is applied.
     */
    private static class FXMovieLoadTask extends RefTask<MyGalleryFragment, Void, List<AVFXMovie>> {
        private final int maxWeight;

        public FXMovieLoadTask(MyGalleryFragment galleryFragment, int maxWeight) {
            super(galleryFragment);
            this.maxWeight = maxWeight;
        }

        @Override
        protected List<AVFXMovie> doInBackground(Void... params) {
            List<AVFXMovie> result = null;
            AVUser currentUser = BaseApplication.getInstance().getCurrentUser();
            AVQuery<AVFXMovie> query = AVQuery.getQuery(AVFXMovie.class);
            // Pages hold ten movies, limited to movies of the current user that are not marked
            // deleted. The uploader is included and movies are sorted by descending weight.
            query.setLimit(10);
            query.whereEqualTo("markAsDelete", false);
            query.whereEqualTo("uploader", currentUser);
            query.include("uploader");
            query.addDescendingOrder("weight");
            if (maxWeight > 0) {
                // The bound is strict. For example, if a page ends at weight 41, a call with
                // maxWeight 41 returns only weights below 41.
                query.whereLessThan("weight", maxWeight);
            }
            try {
                // If find throws, result stays null and null is passed on to setList or
                // appendList.
                result = query.find();
                // cache videos
                for (AVFXMovie movie : result) {
                    // The cache for each fetched movie is prepared here in the background, before
                    // the result reaches the list.
                    movie.prepareCache();
                }
            } catch (AVException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onResultWithValidInstance(MyGalleryFragment instance,
                                                 List<AVFXMovie> result) {
            super.onResultWithValidInstance(instance, result);
            // The same maxWeight test as the query chooses between appending a page and replacing
            // the list.
            if (maxWeight > 0) {
                instance.appendList(result);
            } else {
                instance.setList((result));
            }
        }
    }
}
