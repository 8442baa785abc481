/*
 * Binds list rows of visual effects, each showing a thumbnail, title, description and a flipper
 * that switches between download, shoot, update and progress controls according to the item's
 * download state. Download callbacks live in mLoaderCallbacks, keyed by row position, so progress
 * outlives row recycling: setupView first unlinks the holder from its old callback, then relinks
 * the callback for its position if the item is still downloading. Clicks defer to an optional
 * OnFXSelectedListener or start activities themselves, and analytics go through a weakly held
 * activity.
 */
package tv.dalvorio.dalvorio.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.List;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.activity.BaseActivity;
import tv.dalvorio.dalvorio.activity.CameraActivity;
import tv.dalvorio.dalvorio.activity.FXDescActivity;
import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.avos.AVVisualFX;
import tv.dalvorio.dalvorio.ccmisc.ColaLegalDialogEvent;
import tv.dalvorio.dalvorio.picasso.TransitionTarget;
import tv.dalvorio.dalvorio.publish.UpgradeInfoCheckTask;
import tv.dalvorio.dalvorio.utils.ColorUtils;
import tv.dalvorio.dalvorio.utils.ConnUtils;
import tv.dalvorio.dalvorio.utils.FileLoader;
import tv.dalvorio.dalvorio.utils.ImageUtils;
import tv.dalvorio.dalvorio.utils.SetView;
import tv.dalvorio.dalvorio.utils.SimpleBaseAdapter;
import tv.dalvorio.dalvorio.utils.StringUtils;
import tv.dalvorio.dalvorio.utils.VFXChosenEvent;
import tv.dalvorio.dalvorio.widgets.ProgressBar;

public class FxManAdapter extends SimpleBaseAdapter<AVVisualFX> {
    public static enum SelectionType {
        CLICK_TITLE, CLICK_DOWNLOAD, CLICK_SHOOT;
    }

    /**
     * When null, the shoot and row clicks open CameraActivity or FXDescActivity themselves instead
     * of notifying a listener.
     */
    OnFXSelectedListener mListener;

    public static interface OnFXSelectedListener {
        public void onFxSelected(AVVisualFX item, SelectionType type);
    }
    
    /**
     * Held weakly so the adapter does not keep the activity alive; until attachActivity is called,
     * logEvent does nothing.
     */
    private WeakReference<BaseActivity> mAnalyticsActivityRef;

    public void attachActivity(BaseActivity activity){
        this.mAnalyticsActivityRef = new WeakReference<BaseActivity>(activity);
    }
    
    final void logEvent(String event, String tag) {
        BaseActivity activity = null;
        if (this.mAnalyticsActivityRef != null) {
            activity = this.mAnalyticsActivityRef.get();
        }
        if (activity != null) {
            activity.logEvent(event, tag);
        }
    }

    public void setOnFXSelectedListener(OnFXSelectedListener l) {
        mListener = l;
    }

    /**
     * Callbacks are keyed by adapter position, not by item; an entry leaves the map on onFinish
     * (through recyle) or when setList clears it.
     */
    final SparseArray<FXLoaderCallback> mLoaderCallbacks = new SparseArray<FXLoaderCallback>();

    @Override
    public void setList(List<AVVisualFX> l) {
        // Positions of a new list no longer match the old entries, so the whole map is dropped
        // before rebinding.
        mLoaderCallbacks.clear();
        super.setList(l);
    }

    /**
     * Links one running download to whichever row currently shows its position, keeping the last
     * percent so a row attached later can show it at once.
     */
    class FXLoaderCallback implements FileLoader.LoaderCallback {
        private final int position;
        private int progress = 0;
        private ViewHolder attatchedHolder;

        FXLoaderCallback(int position) {
            this.position = position;
        }

        @Override
        public void onStart() {}

        @Override
        public void onFinish() {
            // Flips the attached row to the shoot button with animation, then removes the entry so
            // later binds fall through to the downloaded-state branches.
            if (attatchedHolder != null) {
                attatchedHolder.showView(ViewHolder.VIEW_BT_SHOOT, false);
            }
            recyle();
        }

        @Override
        public void onFail(int message) {
            Toast.makeText(BaseApplication.getInstance(), "下载失败，请检查一下网络环境", Toast.LENGTH_SHORT).show();
            // Rebinds every visible row through setupView; this callback is not removed from the
            // map here.
            notifyDataSetChanged();
        }

        @Override
        public void onProgress(int finished, int total) {
            // first is true until a nonzero percent has been stored and becomes setProgress's
            // second argument, which attatchHolder always passes as true.
            boolean first = progress == 0;
            // Integer percent, e.g. 512 of 2048 gives 25, computed as a long. Progress is stored
            // even while no holder is attached.
            progress = (int) ((long) finished * 100 / total);
            if (attatchedHolder != null) {
                attatchedHolder.progress.setProgress(progress, first);
            }
        }

        /**
         * Pushes the stored percent at once, so a recycled row never shows the bar value of its
         * previous item.
         */
        public void attatchHolder(ViewHolder holder) {
            attatchedHolder = holder;
            attatchedHolder.progress.setProgress(progress, true);
        }

        public void detatchHolder() {
            attatchedHolder = null;
        }
        
        private void recyle() {
            mLoaderCallbacks.remove(position);
        }
    }

    @SetView(R.layout.list_fx_man_row)
    static class ViewHolder extends tv.dalvorio.dalvorio.utils.ViewHolder {
        /**
         * Child indexes of the flipper, passed to showView.
         */
        public static final int VIEW_BT_DOWNLOAD = 0x00;
        public static final int VIEW_BT_SHOOT = 0x01;
        public static final int VIEW_BT_UPDATE = 0x02;
        public static final int VIEW_PROGRESS = 0x03;

        @Inject(R.id.list_fx_man_row_portrait)
        private ImageView ivPortrait;
        @Inject(R.id.list_fx_man_row_title)
        private TextView tvTitle;
        @Inject(R.id.list_fx_man_row_desc)
        private TextView tvDesc;
        @Inject(R.id.list_fx_man_row_bt_flipper)
        private ViewFlipper flipper;
        @Inject(R.id.list_fx_man_row_bt_download)
        private View btDownload;
        @Inject(R.id.list_fx_man_row_bt_shoot)
        private TextView btShoot;
        @Inject(R.id.list_fx_man_row_bt_update)
        TextView btUpdate;
        @Inject(R.id.list_fx_man_row_progress)
        ProgressBar progress;

        protected ViewHolder(View v) {
            super(v);
        }

        /**
         * Binding passes skipAnim true so recycled rows switch instantly; clicks and download
         * completion pass false to fade between buttons.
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
         * One half of a two-way link with FXLoaderCallback.attatchedHolder; detachCallback clears
         * both halves together.
         */
        private FXLoaderCallback attatchedCallback;

        /**
         * Returns true only if a callback was linked and has now been unlinked.
         */
        public boolean detachCallback() {
            if (attatchedCallback != null) {
                attatchedCallback.detatchHolder();
                attatchedCallback = null;
                return true;
            }
            return false;
        }

        /**
         * Sets both sides of the link without unlinking an earlier callback, which is why
         * setupView calls detachCallback first.
         */
        public void attachCallback(FXLoaderCallback cb) {
            cb.attatchHolder(this);
            attatchedCallback = cb;
        }
    }

    @Override
    protected void setupView(final int position, tv.dalvorio.dalvorio.utils.ViewHolder h, View v) {
        final ViewHolder holder = (ViewHolder) h;
        // the row may be recycled, so drop the callback of its previous item
        holder.detachCallback();
        final AVVisualFX item = getItem(position);

        String portraitUrl = item.getThumbnailUrl();
        // An empty thumbnail URL gives a plain black image instead of a Picasso request.
        if (StringUtils.isEmpty(portraitUrl)) {
            holder.ivPortrait.setImageResource(android.R.color.black);
        } else {
            // All row image requests share the tag "picassoList", so they can be handled as one
            // group in Picasso.
            Picasso.with(v.getContext()).load(portraitUrl).tag("picassoList").placeholder(android.R.color.black)
                    .into(TransitionTarget.getInstanceFor(holder.ivPortrait));
        }

        holder.tvTitle.setText(item.getDisplayTitle());
        holder.tvDesc.setText(item.getDisplayDescription());

        // Without a listener, records the effect as current, opens CameraActivity with
        // FLAG_ACTIVITY_CLEAR_TOP and posts a VFXChosenEvent with the title.
        holder.btShoot.setOnClickListener(btShoot -> {
            logEvent("tap_dalvorio", item.getTitle());
            if (mListener == null) {
                BaseApplication.getInstance().setCurrentVFX(item.getTitle());
                btShoot.getContext()
                       .startActivity(new Intent(btShoot.getContext(), CameraActivity.class).setFlags(
                               Intent.FLAG_ACTIVITY_CLEAR_TOP));
                BaseApplication.postEventOnMainThread(new VFXChosenEvent(item.getTitle()));
            } else {
                mListener.onFxSelected(item, SelectionType.CLICK_SHOOT);
            }
        });

        // One listener serves both the download and update buttons; the logged event name shows
        // which button was tapped.
        View.OnClickListener downloadListener = new View.OnClickListener() {
            @Override
            public void onClick(final View tvDownload) {
                logEvent(tvDownload.equals(holder.btUpdate)?"tap_update":"tap_download", item.getTitle());
                // Unlike the shoot and row clicks, notifying the listener does not replace the
                // default action; the download flow below still runs.
                if (mListener != null) {
                    mListener.onFxSelected(item, SelectionType.CLICK_DOWNLOAD);
                }
                // Items not available in this client start an upgrade check instead of a download.
                if (item.isAvailableInCurrentClient()) {
                    Runnable dr = () -> {
                        // On a mobile connection the user must confirm first; the size shown is in
                        // megabytes, e.g. 5,242,880 bytes gives 5.0.
                        if (ConnUtils.isOnMobileConn()) {
                            DialogInterface.OnClickListener l = (dialog, which) -> {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        doDownload();
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        break;
                                }
                            };
                            float size = item.getBundleSize() / 1024f / 1024f;
                            new AlertDialog.Builder(tvDownload.getContext(),
                                                    AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                    .setTitle(String.format(tvDownload.getContext()
                                                                      .getString(R.string.fx_download_bandwidth_alert),
                                                            size))
                                    .setPositiveButton("yes", l)
                                    .setNegativeButton("no", l)
                                    .create()
                                    .show();
                        } else {

                            doDownload();
                        }
                    };

                    // For cola items the download runnable goes out inside a ColaLegalDialogEvent
                    // instead of running here.
                    if (item.isCola()) {
                        BaseApplication.postEventOnMainThread(new ColaLegalDialogEvent(dr));
                    } else {
                        dr.run();
                    }
                } else {
                    // The button's context must be a BaseActivity, or this cast throws.
                    BaseActivity ba = (BaseActivity) tvDownload.getContext();
                    ba.showProgress(ba.getString(R.string.fx_man_update_prompt), null);
                    ba.getProgressDialog().setCancelable(true);
                    ba.getProgressDialog().setCanceledOnTouchOutside(true);
                    new UpgradeInfoCheckTask(ba).go();
                }
            }

            // Deletes any local file, resets the bar, registers the callback under this position
            // and links it to the row before starting, so the first progress report reaches the
            // row; then fades to the progress view.
            private void doDownload() {
                item.deleteLocalFile();
                holder.progress.setProgress(0, true);
                FXLoaderCallback cb = new FXLoaderCallback(position);
                mLoaderCallbacks.put(position, cb);
                holder.attachCallback(cb);
                item.download(cb);
                holder.showView(ViewHolder.VIEW_PROGRESS, false);
            }
        };
        holder.btUpdate.setOnClickListener(downloadListener);
        holder.btDownload.setOnClickListener(downloadListener);

        // Flashes the row red at alpha 40 for 250, then opens FXDescActivity with the title or
        // notifies the listener.
        holder.getRootView().setOnClickListener(rootView -> {
            logEvent("tap_detail", item.getTitle());
            ImageUtils.flashView(
                    rootView,
                    new ColorDrawable(ColorUtils.applyAlpha(40,
                                                            rootView.getResources()
                                                                    .getColor(R.color.red))),
                    250);
            if (mListener == null) {
                Intent intent = new Intent(rootView.getContext(), FXDescActivity.class);
                intent.putExtra("fxTitle", item.getTitle());
                rootView.getContext().startActivity(intent);
            } else {
                mListener.onFxSelected(item, SelectionType.CLICK_TITLE);
            }
        });

        // 根据状态显示相应的按钮
        if (item.isDownloading()) {
            holder.showView(ViewHolder.VIEW_PROGRESS, true);
            // Reuses the existing callback for this position; if none exists, for example after
            // setList cleared the map, a new one is created and added to the item's running
            // loader.
            FXLoaderCallback cb = mLoaderCallbacks.get(position);
            if (cb == null) {
                cb = new FXLoaderCallback(position);
                mLoaderCallbacks.put(position, cb);
                item.peekFileLoader().addCallbackWeak(cb);
            }
            holder.attachCallback(cb);
        } else if (item.isFileDownloaded()) {
            // A downloaded item that is only a cached version offers the update button; otherwise
            // it offers shoot.
            if (item.isCachedVersion()) {
                holder.showView(ViewHolder.VIEW_BT_UPDATE, true);
            } else {
                holder.showView(ViewHolder.VIEW_BT_SHOOT, true);
            }

        } else {
            holder.showView(ViewHolder.VIEW_BT_DOWNLOAD, true);
        }
    }
}
