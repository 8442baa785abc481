/*
 * Binds rows of a movie list and plays each row's clip inline in a VideoView. Every bind fills the
 * uploader, poster, counts and title, and loads the effect tag off the main thread. It also
 * creates four fresh one-element boolean flags (started, prepared, paused, lockThumbnail) that the
 * row's listeners and a PauseChecker share. Taps on the movie container move a row through idle,
 * loading, playing and paused. mCurrentPauseChecker remembers the row started or resumed last, so
 * starting another row pauses or stops it, and the host can pause it through checkPause or
 * doPause. The adapter registers itself through BaseApplication, and its Otto @Subscribe method
 * refreshes the list when a sync-finish event arrives.
 */
package tv.dalvorio.dalvorio.adapter;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.SaveCallback;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import rx.Observable;
import rx.Subscriber;
import rx.android.app.support.RxFragmentActivity;
import rx.android.lifecycle.LifecycleObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.activity.FXDescActivity;
import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.avos.AVConst;
import tv.dalvorio.dalvorio.avos.AVFXMovie;
import tv.dalvorio.dalvorio.avos.AVOSSyncFinishEvent;
import tv.dalvorio.dalvorio.avos.AVVisualFX;
import tv.dalvorio.dalvorio.fragment.BaseFragment;
import tv.dalvorio.dalvorio.picasso.TransitionTarget;
import tv.dalvorio.dalvorio.utils.SetView;
import tv.dalvorio.dalvorio.utils.SimpleBaseAdapter;
import tv.dalvorio.dalvorio.utils.StringUtils;
import tv.dalvorio.dalvorio.utils.TM;

public class MovieAdapter extends SimpleBaseAdapter<AVFXMovie> {

    /**
     * Callbacks fired from a row's share and extra buttons; extra also receives the tapped view,
     * and neither fires while no listener is set.
     */
    public interface MovieActionListener {
        void share(AVFXMovie item);
        void extra(View v, AVFXMovie item);
    }

    /**
     * Playback controller for the row started or resumed most recently; it stays null until the
     * first tap.
     */
    private PauseChecker mCurrentPauseChecker = null;

    private MovieActionListener mActionListener;
    /**
     * Held weakly so the adapter does not keep the fragment reachable; analytics events are
     * dropped when no fragment is attached or it has been collected.
     */
    private WeakReference<BaseFragment> mBaseFragmentRef;
    private boolean isAnalyticsEnabled = false;

    public MovieAdapter() {
        BaseApplication.registerRecorderOnMainThread(this);
    }

    public void attachBaseFragment(BaseFragment baseFragment) {
        mBaseFragmentRef = new WeakReference<>(baseFragment);
    }

    /**
     * Each logEvent overload forwards only when the fragment is attached and still reachable.
     */
    private void logEvent(String eventId) {
        BaseFragment frgt = mBaseFragmentRef != null ? mBaseFragmentRef.get() : null;
        if (frgt != null) {
            frgt.logEvent(eventId);
        }
    }

    private void logEvent(String eventId, String extra) {
        BaseFragment frgt = mBaseFragmentRef != null ? mBaseFragmentRef.get() : null;
        if (frgt != null) {
            frgt.logEvent(eventId, extra);
        }
    }

    private void logEvent(String eventId, int count) {
        BaseFragment frgt = mBaseFragmentRef != null ? mBaseFragmentRef.get() : null;
        if (frgt != null) {
            frgt.logEvent(eventId, count);
        }
    }

    public void setActionListener(MovieActionListener l) {
        mActionListener = l;
    }

    /**
     * Extends the current list in place and re-sets it through super.setList, so unlike setList
     * the scroll-logging position is kept.
     */
    public void appendList(List<AVFXMovie> l) {
        List<AVFXMovie> list = getList();
        list.addAll(l);
        super.setList(list);
    }

    @Override
    public void setList(List<AVFXMovie> l) {
        // Reset so that position 0 of the new list counts as newly seen.
        mLastLoggedPosition = -1;
        super.setList(l);
    }

    public void setAnalyticsEnabled(boolean b) {
        isAnalyticsEnabled = b;
    }

    /**
     * Highest position bound since the last reset, and the number of new positions not yet
     * flushed; binding 0, 1, 2 and then 1 again leaves 2 and 3.
     */
    private int mLastLoggedPosition = -1;
    private int mUnloggedCount = 0;

    /**
     * Positions at or below the given value will no longer be counted when bound.
     */
    public void clearLogPosition(int position) {
        mLastLoggedPosition = position;
    }

    /**
     * Sends the count even when it is zero, then starts counting again from zero.
     */
    public void flushUnloggedCount() {
        logEvent("scrollmovie", mUnloggedCount);
        mUnloggedCount = 0;
    }

    /**
     * Pauses the tracked row only when its movie container lies wholly above or below the parent's
     * visible height.
     */
    public void checkPause() {
        if (mCurrentPauseChecker != null)
            mCurrentPauseChecker.checkPause();
    }

    /**
     * Pauses the tracked row regardless of where it sits on screen.
     */
    public void doPause() {
        if (mCurrentPauseChecker != null)
            mCurrentPauseChecker.doPause();
    }

    @Override
    protected void setupView(int position, tv.dalvorio.dalvorio.utils.ViewHolder h, View v) {
        // Only positions past the highest one seen so far are counted, so scrolling back does not
        // inflate the count.
        if (position > mLastLoggedPosition) {
            mUnloggedCount++;
            mLastLoggedPosition = position;
        }

        final AVFXMovie item = getItem(position);
        // Every movie needs an uploader here, since it is dereferenced directly.
        final AVUser uploader = item.getUploader();

        final ViewHolder holder = (ViewHolder) h;
        // Async callbacks compare against this value to tell whether the recycled row still shows
        // the same movie.
        holder.setCurrentMovie(item);
        final String avatarUrl = uploader.getString(AVConst.getPropUserAvatar());
        if (!StringUtils.isEmpty(avatarUrl)) {
            Picasso.with(v.getContext()).load(avatarUrl)
                   .tag("picassoList")
                   .placeholder(R.drawable.ic_home_avatar_default)
                   .into(TransitionTarget.getInstanceFor(holder.ivAvatar));
        }
        // The nickname is parsed as HTML, so entities and markup in it are rendered.
        holder.tvUsername.setText(Html.fromHtml(uploader.getString(AVConst.getPropUserNickname())));
        holder.tvCreatedAt.setText(item.getUpdatedAtString());
        holder.tvViewCount.setText(item.getViewCount());
        // Stops whatever the recycled row was playing for its previous item before the new item is
        // set up.
        holder.vv.stopPlayback();
        holder.vv.setVisibility(View.INVISIBLE);

        // One-element arrays let the lambdas below mutate per-bind state; PauseChecker receives
        // the same arrays, so both sides see each change.
        final boolean started[] = new boolean[]{false};
        final boolean prepared[] = new boolean[]{false};
        final boolean paused[] = new boolean[]{false};
        final boolean lockThumbnail[] = new boolean[]{false};

        // Resets the row to idle; returning true marks the error as handled by this listener.
        holder.vv.setOnErrorListener((mp, what, extra) -> {
            TM.makeText(BaseApplication.getInstance(), "无法播放视频，请检查网络设置", Toast.LENGTH_SHORT).show();
            hidePlayback(holder);
            started[0] = false;
            return true;
        });

        // The first-frame info event is not used below API 17, so the poster hides 50 ms after
        // preparation unless _doPause has locked it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            holder.vv.setOnPreparedListener(mp -> {
                logEvent("play");
                prepared[0] = true;
                holder.progress.postDelayed(() -> {
                    holder.progress.setVisibility(View.INVISIBLE);
                    if (!lockThumbnail[0]) {
                        holder.ivPoster.setVisibility(View.INVISIBLE);
                    }
                }, 50);
            });
        } else {
            // From API 17 the poster hides only once the first frame renders, and the spinner
            // follows buffering; other info codes return false as unhandled.
            holder.vv.setOnInfoListener((mp, what, extra) -> {
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                        logEvent("play");
                        prepared[0] = true;
                        holder.progress.setVisibility(View.INVISIBLE);
                        holder.vv.post(() -> holder.ivPoster.setVisibility(View.INVISIBLE));
                        return true;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        holder.progress.setVisibility(View.VISIBLE);
                        return true;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        holder.progress.setVisibility(View.INVISIBLE);
                        return true;
                }
                return false;
            });
        }

        // Restarts the clip on completion, so playback loops until paused or stopped.
        holder.vv.setOnCompletionListener(mp -> mp.start());

        // Returns the row to its idle look: poster and play button shown, spinner hidden.
        holder.ivPoster.setVisibility(View.VISIBLE);
        holder.progress.setVisibility(View.INVISIBLE);
        Picasso.with(v.getContext()).load(item.getPostUrl())
               .tag("picassoList")
               .placeholder(R.color.list_pref_avatar_default)
               .into(TransitionTarget.getInstanceFor(holder.ivPoster));
        holder.vPlay.setVisibility(View.VISIBLE);
        // Clears any tag left from the previous item while the new effect loads.
        holder.tvTag.setText(null);

        // getFx runs on a computation thread and its result arrives on the main thread, bound to
        // the activity lifecycle; the row's context must be an RxFragmentActivity.
        LifecycleObservable.bindActivityLifecycle(((RxFragmentActivity) v.getContext()).lifecycle(),
                           Observable.create(new Observable.OnSubscribe<AVVisualFX> () {
                               @Override
                               public void call(Subscriber<? super AVVisualFX> avVisualFXSubscriber) {
                                   avVisualFXSubscriber.onNext(item.getFx());
                                   avVisualFXSubscriber.onCompleted();
                               }
                           }))
           .subscribeOn(Schedulers.computation())
           .observeOn(AndroidSchedulers.mainThread())
           .subscribe(new Action1<AVVisualFX>() {
               @Override
               public void call(final AVVisualFX avVisualFX) {
                   if (avVisualFX != null) {
                       // Skips the update when the holder was recycled to another movie before the
                       // effect arrived.
                       if (item.equals(holder.getCurrentMovie())) {
                           final Drawable dTag = v.getResources().getDrawable(R.drawable.ic_tag);
                           // The leading space is the slot that the tag icon ImageSpan replaces.
                           final Spannable span = Spannable.Factory.getInstance().newSpannable(" " + avVisualFX.getDisplayTitle());
                           // Scales the icon to the title's line height while keeping its aspect
                           // ratio; for example, a 32x48 icon with line height 60 becomes 40x60.
                           dTag.setBounds(0, 0, dTag.getIntrinsicWidth() * holder.tvTitle.getLineHeight() / dTag.getIntrinsicHeight(), holder.tvTitle.getLineHeight());
                           span.setSpan(new ImageSpan(dTag), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                           // The whole span, icon included, is clickable, drawn red without
                           // underline, and opens FXDescActivity with the effect title.
                           span.setSpan(new ClickableSpan() {
                               @Override
                               public void updateDrawState(@NotNull TextPaint ds) {
                                   super.updateDrawState(ds);
                                   ds.setUnderlineText(false);
                                   ds.setColor(v.getResources().getColor(R.color.red));
                               }

                               @Override
                               public void onClick(@NotNull View widget) {
                                   widget.getContext().startActivity(new Intent(widget.getContext(), FXDescActivity.class).putExtra("fxTitle", avVisualFX.getTitle()));
                               }
                           }, 0, span.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                           holder.tvTag.setText(span);
                           // ClickableSpan only receives taps when the TextView uses
                           // LinkMovementMethod.
                           holder.tvTag.setMovementMethod(LinkMovementMethod.getInstance());
                       }
                   }
               }
           });

        // Strips leading whitespace from the title; the movement method is reset because this
        // TextView may be recycled.
        holder.tvTitle.setText(item.getTitle().replaceAll("^\\s+", ""));
        holder.tvTitle.setMovementMethod(null);

        // The tap is logged with the movie id only when a listener is set.
        holder.vShare.setOnClickListener(view -> {
            if (mActionListener != null) {
                logEvent("tapShare", item.getObjectId());
                mActionListener.share(item);
            }
        });

        holder.vExtra.setOnClickListener(view -> {
            if (mActionListener != null) {
                mActionListener.extra(view, item);
            }
        });

        final String movieUrl = item.getStreamUrl();
        // Without a stream URL the container ignores taps, so the row stays idle.
        if (TextUtils.isEmpty(movieUrl)) {
            holder.vMovieContainer.setOnClickListener(null);
        } else {
            holder.vv.setVideoURI(Uri.parse(movieUrl));

            // Tap state machine: from idle it starts loading; when playing or paused it toggles
            // pause; while still loading it cancels back to idle.
            final View.OnClickListener l = view -> {
                if (!started[0]) {
                    showPlayback(holder);

                    started[0] = true;
                    // isValid always returns true, so this reduces to pausing or stopping a
                    // different row that was active before.
                    if ((mCurrentPauseChecker != null) && mCurrentPauseChecker.isValid()) {
                        if (!mCurrentPauseChecker.holderEquals(holder)) {
                            mCurrentPauseChecker.stopOrPause();
                        }
                    }
                    // Each start replaces the tracked controller with one bound to this bind's
                    // flags and holder.
                    mCurrentPauseChecker = new PauseChecker(holder, started, prepared, paused, lockThumbnail, position);
                } else {
                    if (prepared[0]) {
                        if (paused[0]) {
                            if ((mCurrentPauseChecker != null) && mCurrentPauseChecker.isValid()) {
                                if (!mCurrentPauseChecker.holderEquals(holder)) {
                                    mCurrentPauseChecker.stopOrPause();
                                }
                            }
                            // A resumed row becomes the tracked one again, so scrolling or another
                            // row's start can pause it.
                            mCurrentPauseChecker = new PauseChecker(holder, started, prepared, paused, lockThumbnail, position);
                            holder.vv.start();
                            holder.vPlay.setVisibility(View.INVISIBLE);
                            view.post(() -> {
                                // the poster was kept visible by _doPause()
                                if (lockThumbnail[0]) {
                                    lockThumbnail[0] = false;
                                    holder.ivPoster.setVisibility(View.INVISIBLE);
                                }
                            });
                        } else {
                            holder.vv.pause();
                            holder.vPlay.setVisibility(View.VISIBLE);
                        }
                        // Flips after either branch, so the next tap does the opposite.
                        paused[0] = !paused[0];
                    } else {
                        // Tapped before the first frame: the load is abandoned and the row returns
                        // to idle.
                        hidePlayback(holder);
                        started[0] = false;
                    }
                }
            };

            holder.vMovieContainer.setOnClickListener(l);
        }
    }

    /**
     * Clears the thumbnail lock only if the tracked controller belongs to this row, then shows the
     * idle look.
     */
    private void hidePlayback(ViewHolder holder) {
        if ((mCurrentPauseChecker != null) && mCurrentPauseChecker.holderEquals(holder)) {
            mCurrentPauseChecker.unlockThumbnail();
        }
        holder.vv.stopPlayback();
        holder.ivPoster.setVisibility(View.VISIBLE);
        holder.vPlay.setVisibility(View.VISIBLE);
        holder.vv.setVisibility(View.INVISIBLE);
        holder.progress.setVisibility(View.INVISIBLE);
    }

    /**
     * Increments viewCount and saves in the background; fetchWhenSave makes the saved object
     * return the server's count, which is shown only if the holder still shows the same movie.
     */
    private void showPlayback(ViewHolder holder) {
        final AVFXMovie item = holder.getCurrentMovie();
        item.setFetchWhenSave(true);
        item.increment("viewCount");
        final Reference<AVFXMovie> movieRef = new WeakReference<>(item);
        final Reference<ViewHolder> holderRef = new WeakReference<>(holder);

        item.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                // Either weak reference may have been cleared by the time the save finishes; the
                // catch covers the resulting null dereference.
                try {
                    if (e == null) {
                        ViewHolder holder1 = holderRef.get();
                        AVFXMovie item1 = movieRef.get();
                        if (item1.equals(holder1.getCurrentMovie())) {
                            holder1.tvViewCount.setText(item1.getViewCount());
                        }
                    } else {
                        e.printStackTrace();
                    }
                } catch (NullPointerException ex) {
                    ex.printStackTrace();
                }
            }
        });

        holder.vPlay.setVisibility(View.INVISIBLE);
        holder.vv.setVisibility(View.VISIBLE);
        holder.progress.setVisibility(View.VISIBLE);
        holder.vv.start();
    }

    /**
     * The cell's tag must be this adapter's ViewHolder; clicking share through it runs the same
     * listener and logging as a real tap.
     */
    public static void clickShare(View cell) {
        ViewHolder holder = (ViewHolder) cell.getTag();
        holder.vShare.performClick();
    }

    @SetView(R.layout.list_movie_row)
    protected static class ViewHolder extends tv.dalvorio.dalvorio.utils.ViewHolder {
        @Inject(R.id.poster_view)
        private ImageView ivPoster;
        @Inject(R.id.list_movie_progress)
        private View progress;
        @Inject(R.id.list_movie_avatar)
        private ImageView ivAvatar;
        @Inject(R.id.list_movie_user_name)
        private TextView tvUsername;
        @Inject(R.id.list_movie_container)
        private View vMovieContainer;
        @Inject(R.id.list_movie_info_view_count)
        private TextView tvViewCount;
        @Inject(R.id.list_movie_info_created_at)
        private TextView tvCreatedAt;
        @Inject(R.id.list_movie_title)
        private TextView tvTitle;
        @Inject(R.id.list_movie_tag)
        private TextView tvTag;
        @Inject(R.id.list_movie_play_bt)
        private View vPlay;
        @Inject(R.id.ic_share)
        private View vShare;
        @Inject(R.id.ic_extra)
        private View vExtra;
        @Inject(R.id.video_view)
        private VideoView vv;
        private int position;

        /**
         * Compared by async callbacks to detect that the row was rebound to another movie.
         */
        private AVFXMovie currentMovie;

        protected ViewHolder(View rootView) {
            super(rootView);
        }

        private void setPosition(int position) {
            this.position = position;
        }

        public AVFXMovie getCurrentMovie() {
            return currentMovie;
        }

        public void setCurrentMovie(AVFXMovie currentMovie) {
            this.currentMovie = currentMovie;
        }
    }

    /**
     * Holds one bind's flags and a weak reference to its holder, so that row can still be paused
     * or stopped after another row is tapped.
     */
    private class PauseChecker {
        private final int position;
        private final boolean started[];
        private final boolean prepared[];
        private final WeakReference<ViewHolder> holderRef;
        private final boolean paused[];
        private final boolean lockThumbnail[];

        private PauseChecker(ViewHolder vh, boolean[] started, boolean[] prepared, boolean[] paused, boolean[] lockThumbnail, int position) {
            this.position = position;
            this.started = started;
            this.prepared = prepared;
            holderRef = new WeakReference<>(vh);
            this.paused = paused;
            this.lockThumbnail = lockThumbnail;
        }

        /**
         * Pauses when the container is fully off screen; for example, root top -500 plus container
         * bottom 480 gives -20, which is above the top, and root top 900 plus container top 120
         * gives 1020, which is at or past a parent 1000 tall.
         */
        private void checkPause() {
            ViewHolder vh = holderRef.get();
            if (vh != null) {
                View root = vh.getRootView();
                View movieContainer = vh.vMovieContainer;
                boolean v1 = root.getTop() + movieContainer.getBottom() <= 0;
                if (v1) {
                    _doPause(vh);
                } else {
                    final ViewParent parent = root.getParent();
                    if ( (parent != null) && (parent instanceof ViewGroup) ) {
                        boolean v2 = root.getTop() + movieContainer.getTop() >= ((ViewGroup) parent).getMeasuredHeight();
                        if (v2) {
                            _doPause(vh);
                        }
                    }
                }
            }
        }

        private boolean isValid() {
            return true;
        }

        /**
         * A row that is already playing is only paused; one still loading is reset to idle
         * instead.
         */
        private void stopOrPause() {
            if (prepared[0]) {
                doPause();
            } else {
                ViewHolder holder = holderRef.get();
                if (holder != null) {
                    hidePlayback(holder);
                }
                started[0] = false;
            }
        }

        private void doPause() {
            ViewHolder vh = holderRef.get();
            if (vh != null) {
                _doPause(vh);
            }
        }

        /**
         * The paused flag makes repeated calls harmless, so scrolling can call this many times.
         */
        private void _doPause(ViewHolder vh) {
            if (!paused[0]) {
                // Lock the thumbnail so the poster stays visible until playback is resumed.
                lockThumbnail[0] = true;
                paused[0] = true;
                vh.vv.pause();
                vh.vPlay.setVisibility(View.VISIBLE);
                vh.progress.setVisibility(View.INVISIBLE);
            }
        }

        private void unlockThumbnail() {
            lockThumbnail[0] = false;
        }

        /**
         * Returns false once the weakly held holder has been collected.
         */
        private boolean holderEquals(ViewHolder holder) {
            ViewHolder vh = holderRef.get();
            return vh != null ? vh.equals(holder) : false;
        }
    }

    /**
     * Notifies only when the item was actually in the list.
     */
    public void removeItem(AVFXMovie avfxMovie) {
        if (getList().remove(avfxMovie)) {
            notifyDataSetChanged();
        }
    }

    /**
     * Redraws every row when a sync finishes, so rebinding picks up the refreshed data.
     */
    @Subscribe
    public void recordAVOSSynced(AVOSSyncFinishEvent e) {
        notifyDataSetChanged();
    }
}
