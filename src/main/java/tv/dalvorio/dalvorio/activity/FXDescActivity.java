/*
 * Shows the detail screen for one visual effect, found by the title passed in the "fxTitle" extra.
 * The screen has a looping preview video over a poster image, a description with clickable links,
 * and a flipper that offers a download button, a progress bar or a shoot button depending on the
 * effect's file state. The effect record is looked up again from LevelDBHelper on each getVFX call
 * rather than kept. Download, delete, shoot and the shared DownloadCallback all end by calling
 * updateButtonPanel, which picks the flipper child, the delete button's visibility and the size
 * label.
 */
package tv.dalvorio.dalvorio.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import butterknife.Bind;
import butterknife.OnClick;

import com.f2prateek.dart.InjectExtra;

import javax.inject.Inject;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.avos.AVAnalyticsLabel;
import tv.dalvorio.dalvorio.avos.AVVisualFX;
import tv.dalvorio.dalvorio.ccmisc.ColaLegalDialogEvent;
import tv.dalvorio.dalvorio.leveldb.LevelDBHelper;
import tv.dalvorio.dalvorio.publish.UpgradeInfoCheckTask;
import tv.dalvorio.dalvorio.utils.ConnUtils;
import tv.dalvorio.dalvorio.utils.FileLoader;
import tv.dalvorio.dalvorio.utils.FileUtils;
import tv.dalvorio.dalvorio.utils.ImageLoader;
import tv.dalvorio.dalvorio.widgets.ProgressBar;

@BaseActivity.NoTitle
@AVAnalyticsLabel("fxDetail")
public class FXDescActivity extends BaseActivity {

    public static final String EXTRA_FX_TITLE = "fxTitle";

    @Inject
    SharedPreferences mSharedPreference;

    @InjectExtra(EXTRA_FX_TITLE)
    String mFxTitle;

    /**
     * These are child indexes inside fx_desc_flipper and are handed straight to setDisplayedChild,
     * so they must follow the order of the flipper's children in the layout.
     */
    private static final int VIEW_BT_DOWNLOAD = 0;
    private static final int VIEW_BT_SHOOT = 1;
    private static final int VIEW_PROGRESS = 2;

    @Bind(R.id.fx_desc_flipper)
    ViewFlipper mFlipper;
    @Bind(R.id.fx_desc_progress)
    ProgressBar mProgress;
    @Bind(R.id.tv_desc)
    TextView mTvDesc;

    private ImageLoader mLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fx_desc);

        mLoader = new ImageLoader(this, android.R.color.black);

        // mFxTitle must already be injected at this point. An unknown title closes the screen
        // before any listener is set.
        final AVVisualFX fx = LevelDBHelper.getVFXByTitle(mFxTitle);
        if (fx == null) {
            finish();
            return;
        }
        ((TextView) findViewById(R.id.fx_desc_title)).setText(fx.getDisplayTitle());
        final String url = fx.getPreviewUrl();

        final View btPlay = findViewById(R.id.bt_play);

        final VideoView vv = (VideoView) findViewById(R.id.video_preview);
        final View vProgress = findViewById(R.id.movie_progress);
        final ImageView ivPoster = (ImageView) findViewById(R.id.preview_poster);

        mLoader.load(fx.getPreviewPosterUrl(), ivPoster);

        // With no preview URL the video gets no source, and tapping the preview only shows a
        // toast.
        if (url != null) {
            vv.setVideoURI(Uri.parse(url));
        }

        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener, which would restart playback. The play button and poster come back
        // and the spinner is hidden.
        vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Toast.makeText(BaseApplication.getInstance(),
                        "无法播放视频，请检查网络设置", Toast.LENGTH_SHORT).show();
                btPlay.setVisibility(View.VISIBLE);
                ivPoster.setVisibility(View.VISIBLE);
                vProgress.setVisibility(View.INVISIBLE);
                return true;
            }
        });

        if (Build.VERSION.SDK_INT < 17) {
            // VideoView.setOnInfoListener needs API 17, so older devices
            // hide the poster once the video is prepared.
            vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    vProgress.setVisibility(View.GONE);
                    // The spinner goes at once, but the poster is removed 50 ms after preparation.
                    ivPoster.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ivPoster.setVisibility(View.GONE);
                        }
                    }, 50);
                }
            });
        } else {
            vv.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    boolean ret = false;
                    // Buffering start and end toggle the spinner, and the first rendered frame
                    // logs a "play" event and hides the poster. Any other code returns false as
                    // unhandled.
                    switch (what) {
                        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                            vProgress.setVisibility(View.VISIBLE);
                            ret = true;
                            break;
                        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                            vProgress.setVisibility(View.GONE);
                            ret = true;
                            break;

                        case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                            logEvent("play");
                            vProgress.setVisibility(View.GONE);
                            vv.post(new Runnable() {
                                @Override
                                public void run() {
                                    ivPoster.setVisibility(View.INVISIBLE);
                                }
                            });
                            ret = true;
                            break;
                    }
                    return ret;
                }
            });
        }

        // Tapping the preview toggles playback, and the play button is shown only while the video
        // is paused.
        findViewById(R.id.preview_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (url == null) {
                    Toast.makeText(FXDescActivity.this, "咦？这个特效还没有推荐示例哦，赶快#开拍#！",
                            Toast.LENGTH_SHORT).show();
                } else if (vv.isPlaying()){
                    vv.pause();
                    btPlay.setVisibility(View.VISIBLE);
                } else {
                    vv.start();
                    btPlay.setVisibility(View.INVISIBLE);
                    // GONE means the spinner was already dismissed by preparation, a buffering end
                    // or the first frame, so it stays hidden. INVISIBLE, as set after an error,
                    // turns back to VISIBLE while the video starts.
                    if (View.GONE != vProgress.getVisibility())
                        vProgress.setVisibility(View.VISIBLE);
                }
            }
        });

        // Starting again on completion makes the preview loop.
        vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
               vv.start();
            }
        });

        // Skipping the animation here shows the panel in its correct state as soon as the screen
        // opens.
        updateButtonPanel(true);
        mTvDesc.setText(getVFX().getSpannedDisplayDescription(this));
        // LinkMovementMethod makes taps on the link spans in the description act as link clicks.
        mTvDesc.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @OnClick(R.id.title_bt_back)
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @OnClick(R.id.fx_desc_bt_download)
    public void onDownload() {
        // The download decision is wrapped in dr so it can run at once or be handed to a
        // ColaLegalDialogEvent when isCola() is true. In that case nothing happens here unless the
        // event's handler runs dr.
        final Runnable dr = new Runnable() {
            @Override
            public void run() {
                // When the current client cannot use the effect, it shows a cancelable progress
                // dialog and starts an UpgradeInfoCheckTask instead of downloading.
                if (getVFX().isAvailableInCurrentClient()) {
                    // On a mobile connection the user must confirm first. Only the positive button
                    // downloads, and the negative one just closes the dialog.
                    if (ConnUtils.isOnMobileConn()) {
                        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        doDownload();
                                        break;
                                }
                            }
                        };
                        // Converts bytes to binary megabytes for the alert text, so a bundle of
                        // 5,242,880 bytes gives 5.0.
                        float size = getVFX().getBundleSize() / 1024.0f / 1024.0f;
                        new AlertDialog.Builder(FXDescActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                                .setTitle(String.format(getString(R.string.fx_download_bandwidth_alert), size))
                                .setPositiveButton("yes", l)
                                .setNegativeButton("no", l)
                                .create()
                                .show();
                    } else {
                        doDownload();
                    }
                } else {
                    showProgress(getString(R.string.fx_man_update_prompt), null);
                    getProgressDialog().setCancelable(true);
                    getProgressDialog().setCanceledOnTouchOutside(true);

                    new UpgradeInfoCheckTask(FXDescActivity.this).go();
                }
            }
        };
        if (getVFX().isCola()) {
            BaseApplication.postEventOnMainThread(new ColaLegalDialogEvent(dr));
        } else {
            dr.run();
        }
    }

    /**
     * Starts the download with the shared callback, then redraws the panel with animation so it
     * flips to the progress view once isDownloading reports true.
     */
    private void doDownload() {
        getVFX().download(mLoaderCb);
        updateButtonPanel(false);
    }

    @OnClick(R.id.fx_desc_bt_delete)
    public void onDelete() {
        // The size is read before the files are deleted, while the path still exists. 5,250,000
        // bytes is shown as 5.25 through the decimal 1e6 divisor.
        String path = getVFX().getFilePath();
        long size = FileUtils.getFileSize(path);
        FileUtils.deleteFiles(path);

        Toast.makeText(this, String.format("腾出了 %.2fMB 的空间", size / 1e6f), Toast.LENGTH_SHORT).show();
        updateButtonPanel(false);
        getVFX().notifyDeleted();
    }

    @OnClick(R.id.fx_desc_bt_shoot)
    public void onShoot() {
        // The camera opens only when the effect's file is present. Otherwise the panel is
        // refreshed so the shoot button is replaced.
        if (getVFX().isFileDownloaded()) {
            // The chosen effect is stored on the application before CameraActivity starts.
            // FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing CameraActivity in
            // the task.
            BaseApplication.getInstance().setCurrentVFX(mFxTitle);
            startActivity(new Intent(this, CameraActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            // The "isCameraAlive" preference, false when unset, picks the transition. If the
            // camera is alive it fades in while this screen slides down; otherwise it slides up
            // over a fading screen.
            if (mSharedPreference.getBoolean("isCameraAlive", false)) {
                overridePendingTransition(android.R.anim.fade_in, R.anim.slide_down_out);
            } else {
                overridePendingTransition(R.anim.slide_up_in, android.R.anim.fade_out);
            }
        } else {
            Toast.makeText(this, "按钮显示错了....", Toast.LENGTH_SHORT).show();
            updateButtonPanel(false);
        }
    }

    /**
     * Picks the flipper child by checking state in this order: downloading, downloaded, neither.
     * While downloading it resets the bar and registers mLoaderCb with the running loader, so a
     * download already under way when the screen opens still reports here.
     */
    private boolean updateButtonPanel(boolean skipAnim) {
        final AVVisualFX vfx = getVFX();
        final View btDelete = findViewById(R.id.fx_desc_bt_delete);
        final int viewId;
        if (vfx.isDownloading()) {
            viewId = VIEW_PROGRESS;
            mProgress.setProgress(0, true);
            vfx.peekFileLoader().addCallbackWeak(mLoaderCb);
            btDelete.setVisibility(View.INVISIBLE);
        } else if (vfx.isFileDownloaded()) {
            viewId = VIEW_BT_SHOOT;
            btDelete.setVisibility(View.VISIBLE);
        } else {
            viewId = VIEW_BT_DOWNLOAD;
            btDelete.setVisibility(View.INVISIBLE);
        }

        // The flipper switches only when the wanted child differs from the one shown, and the
        // result reports whether it switched.
        final boolean isDiff = viewId != mFlipper.getDisplayedChild();
        if (isDiff) showView(viewId, skipAnim);

        // The label shows the stored file size and falls back to the bundle size when nothing is
        // on disk. The value is divided by 1e6, so 3,500,000 bytes passes 3.5 to the format.
        long length = FileUtils.getFileSize(getVFX().getFilePath());
        if (length == 0) length = getVFX().getBundleSize();

        ((TextView) findViewById(R.id.fx_desc_size))
                .setText(String.format(getString(R.string.fx_desc_size_info), length / 1e6f));

        return isDiff;
    }

    /**
     * Clearing both animations makes the switch instant. Otherwise the fade resources play on the
     * outgoing and incoming children.
     */
    public void showView(int view, boolean skipAnim) {
        if (skipAnim) {
            mFlipper.setInAnimation(null);
            mFlipper.setOutAnimation(null);
        } else {
            mFlipper.setInAnimation(mFlipper.getContext(), R.anim.fx_desc_bt_fade_in);
            mFlipper.setOutAnimation(mFlipper.getContext(), R.anim.fx_desc_bt_fade_out);
        }
        mFlipper.setDisplayedChild(view);
    }

    /**
     * Looks the effect up by title on every call instead of keeping the instance found in
     * onCreate.
     */
    private AVVisualFX getVFX() {
        return LevelDBHelper.getVFXByTitle(mFxTitle);
    }

    /**
     * This is the one callback used by doDownload and updateButtonPanel. Finish and failure both
     * redraw the panel with animation, and failure also shows a toast.
     */
    private class DownloadCallback extends FileLoader.SimpleLoaderCallback {
        /**
         * Holds the last percentage shown. While it is still zero, the next report passes true as
         * the second setProgress argument.
         */
        int progress;

        @Override
        public void onFinish() {
            updateButtonPanel(false);
        }

        @Override
        public void onFail(int message) {
            updateButtonPanel(false);
            Toast.makeText(FXDescActivity.this, "下载失败，请检查一下网络环境", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onProgress(int downloaded, int totalToDownload) {
            // A total of 1 resets the bar to zero instead of computing a percentage.
            if (totalToDownload == 1) {
                mProgress.setProgress(0, true);
            } else {
                boolean now = progress == 0;
                // The 100L keeps the product in long arithmetic so large byte counts do not
                // overflow int. For example, 512 of 2048 gives 25.
                progress = (int) (0 + downloaded * 100L / totalToDownload);
                mProgress.setProgress(progress, now);
            }
        }
    }

    /**
     * A single instance is kept for the activity, so every registration and download hands the
     * loader the same callback.
     */
    private FileLoader.LoaderCallback mLoaderCb = new DownloadCallback();
}
