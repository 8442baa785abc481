/*
 * Binds a list of movies to rows that show the uploader's avatar, name, date and view count, a
 * poster and an inline video player. setupView resets each recycled row, wires the media listeners
 * and builds a tap handler that starts, pauses and resumes playback, using one-element boolean
 * arrays shared by those listeners and a PauseChecker. Only one PauseChecker is kept at a time, so
 * starting or resuming a row pauses or stops the video of the row that played before, and the host
 * can call checkPause and doPause to pause the current video. Rows bound past the furthest
 * position seen are counted and reported through the weakly held fragment when flushUnloggedCount
 * is called. The effect title is fetched asynchronously and appended only while the row still
 * shows the same movie.
 */
package tv.dalvorio.dalvorio.listadapter;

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
import android.view.Gravity;
import android.view.LayoutInflater;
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
import com.google.common.eventbus.Subscribe;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.Callable;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.activity.FXDescActivity;
import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.avos.AVConst;
import tv.dalvorio.dalvorio.avos.AVFXMovie;
import tv.dalvorio.dalvorio.avos.AVOSSyncFinishEvent;
import tv.dalvorio.dalvorio.avos.AVVisualFX;
import tv.dalvorio.dalvorio.fragment.BaseFragment;
import tv.dalvorio.dalvorio.utils.AsyncUtils;
import tv.dalvorio.dalvorio.utils.ImageLoader;
import tv.dalvorio.dalvorio.utils.SimpleBaseAdapter;
import tv.dalvorio.dalvorio.utils.SimpleFutureCallback;
import tv.dalvorio.dalvorio.utils.TM;

public class MovieAdapter extends SimpleBaseAdapter<AVFXMovie> {
    /**
     * Callbacks for the share and extra icons; the click handlers call them only when a listener
     * has been set.
     */
    public interface MovieActionListener {
        public void share(AVFXMovie movie);

        public void extra(View v, AVFXMovie movie);
    }

    private ImageLoader mLoader = new ImageLoader(BaseApplication.getInstance(), R.color.list_pref_avatar_default);
    private MovieActionListener mActionListener;
    /**
     * Held weakly so the adapter does not keep the fragment alive; the logEvent overloads drop
     * events when no fragment was attached or it has been collected.
     */
    private WeakReference<BaseFragment> mBaseFragmentRef;

    private void logEvent(String eventName) {
        BaseFragment f = null;
        if (mBaseFragmentRef != null) {
            f = mBaseFragmentRef.get();
        }
        if (f != null) {
            f.logEvent(eventName);
        }
    }

    private void logEvent(String eventName, String key) {
        BaseFragment f = null;
        if (mBaseFragmentRef != null) {
            f = mBaseFragmentRef.get();
        }
        if (f != null) {
            f.logEvent(eventName, key);
        }
    }

    private void logEvent(String eventName, int value) {
        BaseFragment f = null;
        if (mBaseFragmentRef != null) {
            f = mBaseFragmentRef.get();

        }
        if (f != null) {
            f.logEvent(eventName, value);
        }
    }

    public MovieAdapter() {
        // The adapter hands itself to the application when it is built; recordAVOSSynced below is
        // a Guava @Subscribe handler.
        BaseApplication.registerRecorder(this);
    }

    public void attachBaseFragment(BaseFragment f) {
        mBaseFragmentRef = new WeakReference<BaseFragment>(f);
    }

    public void setActionListener(MovieActionListener l) {
        mActionListener = l;
    }

    /**
     * Adds the new items to the current list and passes it to the base class setList, bypassing
     * the override below, so the furthest counted position is kept. setList resets it to -1, so a
     * fresh list is counted again from its first row.
     */
    public void appendList(List<AVFXMovie> l) {
        List<AVFXMovie> aa = getList();
        aa.addAll(l);
        super.setList(aa);
    }

    @Override
    public void setList(List<AVFXMovie> l) {
        mLastLoggedPosition = -1;
        super.setList(l);
    }

    /**
     * Furthest position counted so far; setupView counts a row only when its position is beyond
     * this, so scrolling back does not count rows twice. Binding positions 0, 1, 2 and then 1
     * again leaves mUnloggedCount at 3.
     */
    private int mLastLoggedPosition = -1;
    private int mUnloggedCount = 0;

    private boolean isAnalyticsEnabled = false;

    public void setAnalyticsEnabled(boolean b) {
        isAnalyticsEnabled = b;
    }

    /**
     * Moves the mark so rows at or before position are not counted when they are bound.
     */
    public void clearLogPosition(int position) {
        mLastLoggedPosition = position;
    }

    /**
     * Sends the count as "scrollmovie" and resets it to zero; the reset happens even when no
     * fragment is attached and the event is dropped.
     */
    public void flushUnloggedCount() {
        logEvent("scrollmovie", mUnloggedCount);
        mUnloggedCount = 0;
    }

    @Override
    protected View onCreateView(final int position, final ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(
                R.layout.list_movie_row, parent, false);
    }

    /**
     * Checker for the row whose video was last started or resumed; it is shared across rows so
     * that another row taking over can pause this one first.
     */
    private PauseChecker mCurrentPauseChecker = null;

    protected static class ViewHolder extends tv.dalvorio.dalvorio.utils.ViewHolder {
        private AVFXMovie currentMovie;

        protected ViewHolder(View v) {
            super(v);
        }
        private int position;

        @Inject(R.id.list_movie_avatar)
        private ImageView ivAvatar;
        @Inject(R.id.poster_view)
        private ImageView ivPoster;

        @Inject(R.id.list_movie_title)
        private TextView tvTitle;

        @Inject(R.id.list_movie_user_name)
        private TextView tvUsername;
        @Inject(R.id.list_movie_info_created_at)
        private TextView tvCreatedAt;
        @Inject(R.id.list_movie_info_view_count)
        private TextView tvViewCount;
        @Inject(R.id.video_view)
        private VideoView vv;
        @Inject(R.id.list_movie_play_bt)
        private View vPlay;
        @Inject(R.id.list_movie_container)
        private View vMovieContainer;
        @Inject(R.id.ic_share)
        private View vShare;
        @Inject(R.id.ic_extra)
        private View vExtra;
        @Inject(R.id.list_movie_progress)
        private View progress;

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

    @Override
    protected void setupView(final int position, tv.dalvorio.dalvorio.utils.ViewHolder h, final View vw) {
        // Counts a row only the first time the list moves past it, feeding flushUnloggedCount.
        if (position > mLastLoggedPosition) {
            mUnloggedCount += 1;
            mLastLoggedPosition = position;
        }
        final AVFXMovie item = getItem(position);
        AVUser creator = item.getUploader();
        final ViewHolder holder = (ViewHolder) h;
        holder.setCurrentMovie(item);
        mLoader.load(creator.getString(AVConst.getPropUserAvatar()), holder.ivAvatar);
        // The nickname is parsed as HTML, so markup in it is rendered, not shown as text.
        holder.tvUsername.setText(Html.fromHtml(creator.getString(AVConst.getPropUserNickname())));
        holder.tvCreatedAt.setText(item.getUpdatedAtString());
        holder.tvViewCount.setText(item.getViewCount());


        // A recycled row may still be playing the movie it showed before; stopping and hiding the
        // VideoView returns it to the poster state before it is rebound.
        holder.vv.stopPlayback();
        holder.vv.setVisibility(View.INVISIBLE);

        // Mutable flags shared by this bind's listeners and its PauseChecker: started is set by
        // the first tap, prepared once video is ready, paused by the user or the checker, and
        // lockThumbnail when the checker pauses. Each bind creates fresh arrays and replaces the
        // row's listeners.
        final boolean[] started = {false};
        final boolean[] prepared = {false};
        final boolean[] paused = {false};
        final boolean[] lockThumbnail = {false};
        // Shows a centered toast, returns the row to its poster and clears started so the next tap
        // tries again; returning true marks the error handled, so MediaPlayer does not go on to
        // call the completion listener.
        holder.vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
                TM.makeText(BaseApplication.getInstance(), "无法播放视频，请检查网络设置", Toast.LENGTH_SHORT)
                        .setGravity(Gravity.CENTER, 0, 0)
                        .show();
                hidePlayback(holder);
                started[0] = false;
                return true;
            }
        });
        // MEDIA_INFO_VIDEO_RENDERING_START exists only from API 17, so older devices treat
        // "prepared" as the start signal and hide the poster 50 ms later, unless the checker has
        // locked it.
        if (Build.VERSION.SDK_INT < 17) {
            holder.vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    logEvent("play");
                    prepared[0] = true;
                    holder.progress.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            holder.progress.setVisibility(View.INVISIBLE);
                            if (!lockThumbnail[0]) {
                                holder.ivPoster.setVisibility(View.INVISIBLE);
                            }
                        }
                    }, 50);
                }
            });
        } else {
            // From API 17 the poster stays until the first frame is drawn; buffering start and end
            // show and hide the spinner, and other info codes are returned as not handled.
            holder.vv.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mediaPlayer, int i, int i2) {
                    boolean isConsumed = true;
                    switch (i) {
                        case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                            logEvent("play");
                            prepared[0] = true;
                            holder.progress.setVisibility(View.INVISIBLE);
                            holder.vv.post(new Runnable() {
                                @Override
                                public void run() {
                                    holder.ivPoster.setVisibility(View.INVISIBLE);
                                }
                            });
                            break;
                        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                            holder.progress.setVisibility(View.VISIBLE);
                            break;
                        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                            holder.progress.setVisibility(View.INVISIBLE);
                            break;
                        default:
                            isConsumed = false;
                            break;
                    }
                    return isConsumed;
                }
            });
        }
        // Restarting on completion makes the clip loop.
        holder.vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
            }
        });

        // Back to the poster state with the play button shown, before any tap.
        holder.ivPoster.setVisibility(View.VISIBLE);
        holder.progress.setVisibility(View.INVISIBLE);
        mLoader.load(item.getPostUrl(), holder.ivPoster);
        holder.vPlay.setVisibility(View.VISIBLE);

        // The effect is fetched through AsyncUtils; meanwhile the plain title is set below, and
        // the callback replaces it only for a non-null effect and a row still showing this movie.
        AsyncUtils.attatch(new Callable<AVVisualFX>() {
            @Override
            public AVVisualFX call() throws Exception {
                return item.getFx();
            }
        }, new SimpleFutureCallback<AVVisualFX>() {
            @Override
            public void onSuccess(final AVVisualFX result) {
                super.onSuccess(result);
                if (result == null || !item.equals(holder.getCurrentMovie())) {
                    return;
                }
                String title = item.getTitle();
                Drawable dTag = vw.getResources().getDrawable(R.drawable.ic_tag);
                // Text is the title, a space, then the effect title. The space gets the tag icon
                // and everything from the space on is a cyan, non-underlined link to
                // FXDescActivity. For title "Rain" (length 4) the icon covers [4,5) and the link
                // covers [4,end).
                Spannable spTitle = Spannable.Factory.getInstance().newSpannable(title + " " + result.getDisplayTitle());
                // Scales the icon to the title's line height and keeps its aspect ratio: a 24x32
                // drawable with line height 48 becomes 36x48.
                dTag.setBounds(0, 0, dTag.getIntrinsicWidth() * holder.tvTitle.getLineHeight() / dTag.getIntrinsicHeight(), holder.tvTitle.getLineHeight());
                spTitle.setSpan(new ImageSpan(dTag), title.length(), title.length() + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                spTitle.setSpan(new ClickableSpan() {
                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                        ds.setColor(vw.getResources().getColor(R.color.cyan));
                    }

                    @Override
                    public void onClick(View widget) {
                        widget.getContext().startActivity(new Intent(widget.getContext(), FXDescActivity.class).putExtra("fxTitle", result.getTitle()));
                    }
                }, title.length(), spTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.tvTitle.setText(spTitle);
                holder.tvTitle.setMovementMethod(LinkMovementMethod.getInstance());
            }
        });
        // Set at once so a recycled row never shows the last movie's title while the effect fetch
        // is pending.
        holder.tvTitle.setText(item.getTitle());
        holder.tvTitle.setMovementMethod(null);
        holder.vShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mActionListener != null) {
                    logEvent("tapShare", item.getObjectId());
                    mActionListener.share(item);
                }
            }
        });
        holder.vExtra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mActionListener != null) {
                    mActionListener.extra(view, item);
                }
            }
        });

        String movieUrl = item.getStreamUrl();
        // With no stream URL, taps on the container do nothing.
        if (TextUtils.isEmpty(movieUrl)) {
            holder.vMovieContainer.setOnClickListener(null);
        } else {
            // Only sets the source; playback begins when showPlayback calls start on the first
            // tap.
            holder.vv.setVideoURI(Uri.parse(movieUrl));

            // First tap starts loading and takes over the current checker. Once prepared, taps
            // alternate between pause and resume, and resuming also takes over the checker and
            // hides a locked poster. A tap before prepared cancels loading.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!started[0]) {
                        showPlayback(holder);
                        started[0] = true;
                        // Another row's video is stopped or paused first; re-tapping the same
                        // holder leaves it alone.
                        if (mCurrentPauseChecker != null && mCurrentPauseChecker.isValid() && !mCurrentPauseChecker.holderEquals(holder)) {
                            mCurrentPauseChecker.stopOrPause();
                        }
                        mCurrentPauseChecker = new PauseChecker(holder, started, prepared, paused, lockThumbnail, position);
                    } else {
                        if (prepared[0]) {
                            if (paused[0]) {
                                if (mCurrentPauseChecker != null && mCurrentPauseChecker.isValid() && !mCurrentPauseChecker.holderEquals(holder)) {
                                    mCurrentPauseChecker.stopOrPause();
                                }
                                mCurrentPauseChecker = new PauseChecker(holder, started, prepared, paused, lockThumbnail, position);
                                holder.vv.start();
                                holder.vPlay.setVisibility(View.INVISIBLE);
                                // Posted so the poster is hidden after the resume starts; it is
                                // hidden here only if the checker had paused the video and locked
                                // it.
                                v.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (lockThumbnail[0]) {
                                            lockThumbnail[0] = false;
                                            holder.ivPoster.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                });
                            } else {
                                holder.vv.pause();
                                holder.vPlay.setVisibility(View.VISIBLE);
                            }
                            // Flipped after both branches, so the next prepared tap does the
                            // opposite.
                            paused[0] = !paused[0];
                        } else {
                            hidePlayback(holder);
                            started[0] = false;
                        }
                    }
                }
            };
            holder.vMovieContainer.setOnClickListener(listener);
        }
    }

    /**
     * Acts on one bind's shared flags and reaches its row through a weak reference, so it does not
     * keep the row's views alive.
     */
    private class PauseChecker {
        private final int position;
        private final boolean[] started;
        private final boolean[] prepared;
        private final WeakReference<ViewHolder> holderRef;
        private final boolean[] paused;
        private final boolean[] lockThumbnail;

        private PauseChecker(ViewHolder holder, boolean[] started, boolean[] prepared, boolean[] paused, boolean[] lockThumbnail, int position) {
            this.position = position;
            this.started = started;
            this.prepared = prepared;
            this.holderRef = new WeakReference<ViewHolder>(holder);
            this.paused = paused;
            this.lockThumbnail = lockThumbnail;
        }

        // Pauses playback once the video container has scrolled out of the parent's visible area.
        private void checkPause() {
            ViewHolder holder = holderRef.get();
            if (holder == null) {
                return;
            }
            View root = holder.getRootView();
            View movieContainer = holder.vMovieContainer;
            // Above the parent when root top plus container bottom is at or below 0: root top -300
            // and container bottom 250 give -50, so it pauses. Below when root top plus container
            // top reaches the parent's measured height.
            if (root.getTop() + movieContainer.getBottom() <= 0) {
                _doPause(holder);
            } else {
                ViewParent pp = root.getParent();
                if (pp != null && pp instanceof ViewGroup &&
                        root.getTop() +movieContainer.getTop() >= ((ViewGroup) pp).getMeasuredHeight()) {
                    _doPause(holder);
                }
            }
        }

        private boolean isValid() {
            return true;
        }

        /**
         * Before the video is prepared there is nothing to pause, so loading is cancelled and
         * started cleared, letting the next tap start again.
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
            ViewHolder holder = holderRef.get();
            if (holder != null) {
                _doPause(holder);
            }
        }

        /**
         * Does nothing if already paused. Setting lockThumbnail stops the pre-17 delayed poster
         * hide, and the resume tap later clears it.
         */
        private void _doPause(ViewHolder holder) {
            if (!paused[0]) {
                lockThumbnail[0] = true;
                paused[0] = true;
                holder.vv.pause();
                holder.vPlay.setVisibility(View.VISIBLE);
                holder.progress.setVisibility(View.INVISIBLE);
            }
        }


        private void unlockThumbnail() {
            lockThumbnail[0] = false;
        }

        /**
         * False once the holder has been collected, so a stale checker never matches a live row.
         */
        private boolean holderEquals(ViewHolder another) {
            ViewHolder holder = holderRef.get();
            return holder != null && holder.equals(another);
        }
    }

    /**
     * Clears the lock only when the current checker belongs to this row, so a later start on it
     * can hide the poster again.
     */
    private void hidePlayback(ViewHolder holder) {
        if (mCurrentPauseChecker != null && mCurrentPauseChecker.holderEquals(holder)) {
            mCurrentPauseChecker.unlockThumbnail();
        }
        holder.vv.stopPlayback();
        holder.ivPoster.setVisibility(View.VISIBLE);
        holder.vPlay.setVisibility(View.VISIBLE);
        holder.vv.setVisibility(View.INVISIBLE);
        holder.progress.setVisibility(View.INVISIBLE);
    }

    /**
     * Increments viewCount locally and saves in the background with fetch-on-save. On success the
     * label updates only if the row still shows this movie. A cleared weak reference surfaces as a
     * NullPointerException, which is caught and printed.
     */
    private void showPlayback(final ViewHolder holder) {
        final AVFXMovie movie = holder.getCurrentMovie();
        movie.setFetchWhenSave(true);
        movie.increment("viewCount");
        final Reference<AVFXMovie> movieRef = new WeakReference<AVFXMovie>(movie);
        final Reference<ViewHolder> holderRef = new WeakReference<ViewHolder>(holder);
        movie.saveInBackground(new SaveCallback() {
            @Override
            public void done(AVException e) {
                try {
                    if (e == null) {
                        ViewHolder holder = holderRef.get();
                        AVFXMovie movie = movieRef.get();
                        if (movie.equals(holder.getCurrentMovie())) {
                            holder.tvViewCount.setText(movie.getViewCount());
                        }
                    } else {
                        e.printStackTrace();
                    }
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                }
            }
        });
        // The spinner shown here is hidden later by the info or prepared listener.
        holder.vPlay.setVisibility(View.INVISIBLE);
        holder.vv.setVisibility(View.VISIBLE);
        holder.progress.setVisibility(View.VISIBLE);
        holder.vv.start();
    }

    /**
     * The view's tag must be this adapter's ViewHolder; it acts as if the share icon were tapped.
     */
    public static void clickShare(View vw) {
        ViewHolder holder = (ViewHolder) vw.getTag();
        holder.vShare.performClick();
    }

    /**
     * Notifies only when the movie was in the list.
     */
    public void removeItem(AVFXMovie movie) {
        if (getList().remove(movie)) {
            notifyDataSetChanged();
        }
    }

    /**
     * Rebinds every visible row when a sync-finished event is posted.
     */
    @Subscribe
    public void recordAVOSSynced(AVOSSyncFinishEvent evt) {
        notifyDataSetChanged();
    }

    /**
     * Host calls this to pause the current video once its row scrolls off; it does nothing until a
     * video has been started.
     */
    public void checkPause() {
        if (mCurrentPauseChecker != null) {
            mCurrentPauseChecker.checkPause();
        }
    }

    public void doPause() {
        if (mCurrentPauseChecker != null) {
            mCurrentPauseChecker.doPause();
        }
    }
}
