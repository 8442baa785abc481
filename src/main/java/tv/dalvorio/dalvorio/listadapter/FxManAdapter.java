/*
 * Backs a list of visual effects, each row showing a thumbnail, title and description plus a
 * flipper that switches between download, update and shoot buttons and a progress bar. Downloads
 * report through FXLoaderCallback objects kept in a position-keyed map under mLock. Row holders
 * attach to and detach from those callbacks as list views are recycled, so progress only reaches
 * the row currently showing that effect. Taps go to the optional selection listener; without one,
 * the adapter itself opens the camera or the description screen. Analytics go to an attached
 * activity, if one is still alive.
 */
package tv.dalvorio.dalvorio.listadapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.lang.ref.WeakReference;
import java.util.List;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.activity.BaseActivity;
import tv.dalvorio.dalvorio.activity.CameraActivity;
import tv.dalvorio.dalvorio.activity.FXDescActivity;
import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.avos.AVVisualFX;
import tv.dalvorio.dalvorio.ccmisc.ColaLegalDialogEvent;
import tv.dalvorio.dalvorio.publish.UpgradeInfoCheckTask;
import tv.dalvorio.dalvorio.utils.ConnUtils;
import tv.dalvorio.dalvorio.utils.FileLoader;
import tv.dalvorio.dalvorio.utils.ImageLoader;
import tv.dalvorio.dalvorio.utils.ImageUtils;
import tv.dalvorio.dalvorio.utils.SimpleBaseAdapter;
import tv.dalvorio.dalvorio.widgets.ProgressBar;

public class FxManAdapter extends SimpleBaseAdapter<AVVisualFX> {
    public enum SelectionType {
        CLICK_TITLE, CLICK_DOWNLOAD, CLICK_SHOOT;
    }

    public interface OnFXSelectedListener {
        public void onFxSelected(AVVisualFX item, SelectionType type);
    }

    /**
     * Held weakly so the adapter does not keep the activity alive; logEvent drops events when no
     * activity was attached or it has been collected.
     */
    private WeakReference<BaseActivity> mAnalyticsActivityRef;
    public void attachActivity(BaseActivity activity) {
        mAnalyticsActivityRef = new WeakReference<BaseActivity>(activity);
    }
    private void logEvent(String event, String tag) {
        BaseActivity activity = null;
        if (mAnalyticsActivityRef != null) {
            activity = mAnalyticsActivityRef.get();
        }
        if (activity != null) {
            activity.logEvent(event, tag);
        }
    }

    private OnFXSelectedListener mListener;
    /**
     * One callback per row with a running download, keyed by list position rather than by item.
     */
    private final SparseArray<FXLoaderCallback> mLoaderCallbacks = new SparseArray<FXLoaderCallback>();
    private final ImageLoader mLoader;
    private final Object mLock = new Object();

    public void setOnFXSelectedListener(OnFXSelectedListener l) {
        this.mListener = l;
    }

    public FxManAdapter() {
        mLoader = new ImageLoader(BaseApplication.getInstance(), android.R.color.black);
    }



    @Override
    protected View onCreateView(int position, ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(
                R.layout.list_fx_man_row, parent, false);
    }

    @Override
    public void setList(List<AVVisualFX> l) {
        // Keys are positions, so callbacks from the old list would point at the wrong rows of the
        // new one.
        mLoaderCallbacks.clear();
        super.setList(l);
    }

    @Override
    protected void setupView(final int position, tv.dalvorio.dalvorio.utils.ViewHolder h, View v) {
        final ViewHolder holder = (ViewHolder) h;
        // Views are recycled, so the holder must let go of any earlier row's callback first;
        // otherwise that download would keep drawing progress into a row that now shows a
        // different effect.
        holder.detatchCallback();

        final AVVisualFX item = getItem(position);
        String portraitUrl = item.getThumbnailUrl();
        mLoader.load(portraitUrl, holder.ivPortrait);
        holder.tvTitle.setText(item.getDisplayTitle());
        holder.tvDesc.setText(item.getDisplayDescription());

        holder.btShoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View btShoot) {
                logEvent("tap_dalvorio", item.getTitle());
                // With no listener the adapter handles the tap itself: it records the chosen
                // effect on the application and opens the camera with CLEAR_TOP, which closes any
                // activities above an existing camera instance in the task.
                if (mListener == null) {
                    BaseApplication.getInstance().setCurrentVFX(item.getTitle());
                    btShoot.getContext().startActivity(
                            new Intent(btShoot.getContext(), CameraActivity.class)
                                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } else {
                    mListener.onFxSelected(item, SelectionType.CLICK_SHOOT);
                }
            }
        });

        View.OnClickListener downloadListener = new View.OnClickListener() {
            @Override
            public void onClick(final View tvDownload) {
                // One listener serves both the update and download buttons, and the clicked view
                // decides which event is logged.
                logEvent((tvDownload.equals(holder.btUpdate) ? "tap_update" : "tap_download"),
                        item.getTitle());

                // Unlike the shoot and title taps, notifying the listener does not replace the
                // default action here; the download still proceeds.
                if (mListener != null) {
                    mListener.onFxSelected(item, SelectionType.CLICK_DOWNLOAD);
                }
                // Effects the installed client cannot use lead to an upgrade check instead of a
                // download.
                if (item.isAvailableInCurrentClient()) {
                    // Wraps the mobile-data check and the download so they can run now or be
                    // handed to the event below.
                    Runnable dr = new Runnable() {

                        @Override
                        public void run() {
                            if (ConnUtils.isOnMobileConn()) {
                                DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only the positive button starts the download; any other
                                        // button just closes the dialog.
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                doDownload();
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                };
                                // Bytes to megabytes for the alert title, e.g. 5242880 bytes gives
                                // 5.0.
                                float size = (item.getBundleSize() / 1024f / 1024f);
                                new AlertDialog.Builder(tvDownload.getContext())
                                        .setTitle(
                                                String.format(tvDownload.getContext().getString(
                                                        R.string.fx_download_bandwidth_alert), size))
                                        .setPositiveButton("yes", l).setNegativeButton("no", l)
                                        .create().show();

                            } else {
                                doDownload();
                            }
                        }
                    };
                    if (item.isCola()) {
                        // The runnable is passed inside a posted event instead of being run here.
                        BaseApplication.postEvent(new ColaLegalDialogEvent(dr));
                    } else {
                        dr.run();
                    }
                } else {
                    // Assumes the button's context is a BaseActivity, which owns the progress
                    // dialog used for the prompt.
                    BaseActivity ba = (BaseActivity) tvDownload.getContext();
                    ba.showProgress(ba.getString(R.string.fx_man_update_prompt), null);
                    ba.getProgressDialog().setCancelable(true);
                    ba.getProgressDialog().setCanceledOnTouchOutside(true);
                    new UpgradeInfoCheckTask(ba).go();
                }
            }

            // Deletes any local copy so the download starts clean, resets the bar, then registers
            // and attaches a new callback before starting the download. Registration and
            // attachment happen under the lock, and the flipper then animates to the progress
            // view.
            private void doDownload() {
                item.deleteLocalFile();
                holder.progress.setProgress(0);
                synchronized (mLock) {
                    FXLoaderCallback cb = new FXLoaderCallback(position);
                    mLoaderCallbacks.put(position, cb);
                    holder.attatchCallback(cb);
                    item.download(cb);
                    holder.showView(ViewHolder.VIEW_PROGRESS, false);
                }
            }
        };
        holder.btUpdate.setOnClickListener(downloadListener);
        holder.btDownload.setOnClickListener(downloadListener);

        holder.getRootView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("tap_detail", item.getTitle());
                // Briefly flashes the row gray as touch feedback before navigating.
                ImageUtils.flashView(v, new ColorDrawable(Color.GRAY), 250);
                if (mListener == null) {
                    Intent intent = new Intent(v.getContext(), FXDescActivity.class);
                    intent.putExtra("fxTitle", item.getTitle());
                    v.getContext().startActivity(intent);
                } else {
                    mListener.onFxSelected(item, SelectionType.CLICK_TITLE);
                }
            }
        });

        // A download already running for this item, for example after scrolling back or after
        // setList cleared the map, reuses the callback for this position. If none exists, a new
        // one is added to the running loader.
        if (item.isDownloading()) {
            holder.showView(ViewHolder.VIEW_PROGRESS, true);
            FXLoaderCallback cb = mLoaderCallbacks.get(position);
            if (cb == null) {
                synchronized (mLock) {
                    cb = new FXLoaderCallback(position);
                    mLoaderCallbacks.put(position, cb);
                    item.peekFileLoader().addCallbackWeak(cb);
                }
            }
            holder.attatchCallback(cb);
        } else {
            // Idle rows show download when nothing is on disk, update when a cached version is
            // present, and shoot otherwise. Animation is skipped because this is a rebind rather
            // than a user action.
            if (!item.isFileDownloaded()) {
                holder.showView(ViewHolder.VIEW_BT_DOWNLOAD, true);
            } else if (item.isCachedVersion()) {
                holder.showView(ViewHolder.VIEW_BT_UPDATE, true);
            } else {
                holder.showView(ViewHolder.VIEW_BT_SHOOT, true);
            }
        }
    }

    /**
     * Relays loader events to whichever holder currently shows its position and remembers the last
     * percentage, so a holder attached later starts from it.
     */
    private class FXLoaderCallback implements FileLoader.LoaderCallback {
        private ViewHolder attatchedHolder;
        private int progress = 0;
        private final int position;

        private FXLoaderCallback(int position) {
            this.position = position;
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onFinish() {
            // Flips to the shoot button with animation when the row is still visible, then removes
            // the map entry so later binds go back to reading the item's state.
            if (attatchedHolder != null) {
                attatchedHolder.showView(ViewHolder.VIEW_BT_SHOOT, false);
            }
            recyle();
        }

        @Override
        public void onFail(int message) {
            Toast.makeText(BaseApplication.getInstance(), "下载失败，请检查一下网络环境", Toast.LENGTH_SHORT)
                    .show();
            // Rebinding every row lets setupView redraw this row from the item's own state.
            FxManAdapter.this.notifyDataSetChanged();
        }

        /**
         * The long cast keeps finished * 100 from overflowing int once finished exceeds 21474836.
         */
        @Override
        public void onProgress(int finished, int total) {
            // Percent done in integer math, e.g. 512 of 2048 gives 25. Progress is stored even
            // while no holder is attached.
            progress = 0 + (int) ((long) finished * 100 / total);
            if (attatchedHolder != null) {
                attatchedHolder.progress.setProgress(progress);
            }
        }

        /**
         * Called from ViewHolder.attatchCallback; the stored percentage is pushed at once so a
         * rebound row does not show an empty bar.
         */
        public void attatchHolder(ViewHolder holder) {
            attatchedHolder = holder;
            attatchedHolder.progress.setProgress(progress);
        }

        public void detatchHolder() {
            attatchedHolder = null;
        }

        /**
         * Runs under the same lock as the puts in setupView and doDownload.
         */
        private void recyle() {
            synchronized (mLock) {
                mLoaderCallbacks.remove(position);
            }
        }

    };

    private static class ViewHolder extends tv.dalvorio.dalvorio.utils.ViewHolder {
        protected ViewHolder(View v) {
            super(v);
        }

        /**
         * These values are passed to setDisplayedChild, so they must match the order of the
         * flipper's children in the row layout.
         */
        public static final int VIEW_BT_SHOOT = 1;
        public static final int VIEW_BT_DOWNLOAD = 0;
        public static final int VIEW_PROGRESS = 3;
        public static final int VIEW_BT_UPDATE = 2;

        @Inject(R.id.list_fx_man_row_portrait)
        private ImageView ivPortrait;

        @Inject(R.id.list_fx_man_row_desc)
        private TextView tvDesc;

        @Inject(R.id.list_fx_man_row_bt_download)
        private View btDownload;
        @Inject(R.id.list_fx_man_row_bt_update)
        private TextView btUpdate;
        @Inject(R.id.list_fx_man_row_bt_shoot)
        private TextView btShoot;
        @Inject(R.id.list_fx_man_row_title)
        private TextView tvTitle;
        @Inject(R.id.list_fx_man_row_progress)
        private ProgressBar progress;

        @Inject(R.id.list_fx_man_row_bt_flipper)
        private ViewFlipper flipper;
        private FXLoaderCallback attatchedCallback;

        /**
         * skipAnim clears both animations so the flipper jumps straight to the child; otherwise
         * fade animations are set before switching.
         */
        public void showView(int view, boolean skipAnim) {
            if (skipAnim) {
                flipper.setInAnimation(null);
                flipper.setOutAnimation(null);
            } else {
                flipper.setInAnimation(flipper.getContext(), R.anim.list_fx_man_bt_fade_in);
                flipper.setOutAnimation(flipper.getContext(), R.anim.list_fx_man_bt_fade_out);
            }
            flipper.setDisplayedChild(view);
        }

        /**
         * Clears both sides of the link and reports whether a callback had been attached.
         */
        public boolean detatchCallback() {
            if (attatchedCallback != null) {
                attatchedCallback.detatchHolder();
                attatchedCallback = null;
                return true;
            }
            return false;
        }

        /**
         * Links both directions: the callback gets this holder and refreshes its bar, and the
         * holder remembers the callback for detatchCallback.
         */
        public void attatchCallback(FXLoaderCallback cb) {
            cb.attatchHolder(this);
            attatchedCallback = cb;
        }
    }

}
