/*
 * Previews a rendered video with two separately mixable audio tracks, a source track and an effect
 * track, then exports them to one file or hands off to an upload screen. surfaceChanged builds
 * three MediaPlayers that share one prepared listener, and once all three report ready the balance
 * bar and play area are enabled. The balance bar turns one progress value into the two track
 * volumes, which both the live players and the Muxer export use. startPlayers, pausePlayers and
 * surfaceDestroyed touch the player fields under the activity's monitor. Export results arrive
 * through the two Otto @Subscribe methods.
 */
package tv.dalvorio.dalvorio.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.OnClick;

import com.f2prateek.dart.InjectExtra;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.avos.AVVisualFX;
import tv.dalvorio.dalvorio.ccmisc.ColaConsentDialogs;
import tv.dalvorio.dalvorio.codec.MP4Writer;
import tv.dalvorio.dalvorio.utils.DalvorioUtils;
import tv.dalvorio.dalvorio.utils.Muxer;
import tv.dalvorio.dalvorio.utils.RenderParameters;
import tv.dalvorio.dalvorio.utils.TM;
import tv.dalvorio.dalvorio.utils.VideoUtils;
import tv.dalvorio.dalvorio.widgets.TwoWayPB1;

@BaseActivity.NoTitle
public class SoundActivity extends RenderActivity implements SurfaceHolder.Callback {

    /**
     * mVidRenderMuxed feeds both the preview video player and the export's third audio input.
     */
    @InjectExtra("vidRenderMuxed")
    @NonNullFile
    String mVidRenderMuxed;

    @InjectExtra("vidRenderRaw")
    @NonNullFile
    String mVidRenderRaw;

    @InjectExtra("audSource")
    @NonNullFile
    String mAudSource;

    @InjectExtra("audEffect")
    @NonNullFile
    String mAudEffect;

    /**
     * The effect delay is in microseconds; startPlayers and onSave divide it by 1000 to get
     * milliseconds, so 1,500,000 becomes 1500.
     */
    @InjectExtra("overlayDelayUs")
    long mOverlayDelayUs;

    /**
     * Passed to Muxer.go as the export length, together with mBuildPath as the output.
     */
    @InjectExtra("durationMs")
    int mDurationMs;

    @InjectExtra("buildPath")
    String mBuildPath;

    @RenderParameters.RenderParameter("buildUrl")
    private String extraSourceUrl() {
        return Uri.fromFile(new File(mBuildPath)).toString();
    }

    @Bind(R.id.surface_view)
    SurfaceView mSurfaceView;

    /**
     * Both volumes start at full level, and the balance bar listener keeps them between 0 and 1.
     */
    @RenderParameters.RenderParameter(value = "volumeSource")
    private float mVolumeSource = 1.0f;

    @RenderParameters.RenderParameter(value = "volumeEffect")
    private float mVolumeEffect = 1.0f;

    @Bind(R.id.sound_bar)
    TwoWayPB1 mProgress;

    @Bind(R.id.tv_sound_left)
    TextView mTvVolLeft;

    @Bind(R.id.tv_sound_right)
    TextView mTvVolRight;

    @Bind(R.id.bt_save_local)
    TextView mBtSaveLocal;

    @Bind(R.id.list_movie_play_bt)
    View mIvPlay;

    @Bind(R.id.surface_container)
    View mSurfaceContainer;

    @Inject SharedPreferences mSharedPreferences;

    /**
     * mCancelIntended records a first back press so that a second one leaves; mSaved lets back
     * leave at once after a successful export.
     */
    private boolean mCancelIntended = false;
    private boolean mSaved = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sound);
        // Registering the callback is what leads to surfaceChanged, where the players are built.
        mSurfaceView.getHolder().addCallback(this);

        // A touch outside the back button clears the pending cancel, so the next back press warns
        // again instead of leaving.
        addTouchOutsideWatcherFor(findViewById(R.id.title_bt_back),
                view -> {
                    mCancelIntended = false;
                    return false;
                });

        // Both stay disabled until the shared prepared listener in surfaceChanged has counted all
        // three players.
        mProgress.setEnabled(false);
        mSurfaceContainer.setEnabled(false);

        // At result 0 the effect volume becomes 0 and the left label is struck through; at 100 the
        // source volume becomes 0 and the right label is struck through.
        mProgress.setProgressListener(result -> {
            Paint pt = mTvVolLeft.getPaint();
            pt.setFlags(pt.getFlags() | Paint.ANTI_ALIAS_FLAG);
            pt.setFlags(result == 0 ? pt.getFlags() | Paint.STRIKE_THRU_TEXT_FLAG
                    : pt.getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            pt = mTvVolRight.getPaint();
            pt.setFlags(pt.getFlags() | Paint.ANTI_ALIAS_FLAG);
            pt.setFlags(result == 100 ? pt.getFlags()
                    | Paint.STRIKE_THRU_TEXT_FLAG : pt.getFlags()
                    & ~Paint.STRIKE_THRU_TEXT_FLAG);
            mTvVolLeft.invalidate();
            mTvVolRight.invalidate();

            // Above the midpoint the effect stays full and the source fades linearly. For example,
            // result 75 gives source (100-75)/50 = 0.5, result 25 gives effect 0.5, and 50 leaves
            // both at 1.0.
            if (result > 50) {
                mVolumeEffect = 1.0f;
                mVolumeSource = (100 - result) / 50.0f;
            } else {
                mVolumeEffect = result / 50.0f;
                mVolumeSource = 1.0f;
            }

            // Holding the activity lock keeps surfaceDestroyed, which nulls the players under the
            // same lock, from running while a volume is set.
            synchronized (SoundActivity.this) {
                if (mPlayerAudSource != null) {
                    mPlayerAudSource.setVolume(mVolumeSource, mVolumeSource);
                }

                if (mPlayerAudEffect != null) {
                    mPlayerAudEffect.setVolume(mVolumeEffect, mVolumeEffect);
                }
            }
        });
    }

    @OnClick(R.id.title_bt_back)
    @Override
    public void onBackPressed() {
        // The first press only sets mCancelIntended and shows a centered toast; a second press, or
        // any press after a save, goes on to the normal back handling.
        if (mSaved || mCancelIntended) {
            super.onBackPressed();
        } else {
            mCancelIntended = true;
            Toast t = Toast.makeText(this, "真的要放弃吗？", Toast.LENGTH_SHORT);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
        }
    }

    @Override
    protected void onBackConfirmed() {
        // CLEAR_TOP returns to an existing EditActivity instead of stacking a new one, and finish
        // removes this screen as well.
        startActivity(injectIntent(new Intent(this, EditActivity.class).setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP)));
        finish();
    }

    @OnClick(R.id.bt_save_local)
    public void onSave() {
        // Preview playback is paused and the play icon shown, so the preview is silent while
        // exporting.
        pausePlayers();
        mIvPlay.setVisibility(View.VISIBLE);
        final AVVisualFX vfx = BaseApplication.getInstance().getCurrentDownloadedVFX();

        // Without a downloaded effect there is nothing to export, so the screen closes.
        if (vfx == null) {
            TM.makeText(SoundActivity.this, "无法读取特效文件", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        final boolean isRepeat = vfx.isRepeat();

        this.showProgress("正在导出视频", null);

        // The anonymous Muxer adds its inputs in an instance initializer: the source track from
        // the start at its set volume, the effect track offset by the overlay delay and looped if
        // the effect repeats, the preview's own audio at 1.0, and the raw H.264 stream as video.
        new Muxer() {
            {
                addAudioInput(mAudSource, 0, mVolumeSource, false);
                // The offset is in milliseconds, so an overlay of 2,500,000 us is passed as 2500.
                addAudioInput(mAudEffect, (int) (mOverlayDelayUs / 1000L),
                        mVolumeEffect, isRepeat);
                addAudioInput(mVidRenderMuxed, 0, 1.0f, false);
                setVideoInput(new MP4Writer.H264FileDescriptor(mVidRenderRaw,
                        "eng", DalvorioUtils.getFrameRate(), 1));
            }
        }.go(mDurationMs, mBuildPath);
    }

    @OnClick(R.id.bt_save_cloud)
    public void onShare() {
        // When not logged in, tryLogin runs, and onSignUpOrSignInFinished calls onShare again
        // after login.
        if (!this.checkLoginState()) {
            this.tryLogin();
        } else {
            pausePlayers();
            AVVisualFX vfx =BaseApplication.getInstance().getCurrentDownloadedVFX();

            if (vfx == null) {
                TM.makeText(SoundActivity.this, "无法读取特效文件", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            // The effect's sound file must exist on disk before upload; otherwise the screen
            // closes.
            String soundFileName = vfx.getSoundFilePath();
            if (!new File(soundFileName).exists()) {
                TM.makeText(SoundActivity.this, "无法读取特效文件", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            startActivity(injectIntent(new Intent(this, UploadActivity.class)));
        }
    }

    @OnClick(R.id.tv_sound_left)
    public void onVolumeToLeft() {
        mProgress.minimize();
    }

    @OnClick(R.id.tv_sound_right)
    public void onVolumeToRight() {
        mProgress.maximize();
    }

    @OnClick(R.id.surface_container)
    public void onPlay() {
        // The play icon's visibility doubles as the playback state: visible means paused.
        if (mIvPlay.getVisibility() == View.VISIBLE) {
            this.startPlayers();
            mIvPlay.setVisibility(View.INVISIBLE);
        } else {
            this.pausePlayers();
            mIvPlay.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe
    public void recordMuxSucceed(Muxer.OnMuxSucceedEvent event) {
        // Events that arrive while this activity is not resumed are kept and handled on resume
        // while its own export dialog shows, and dropped otherwise.
        if (!isActivityResumed()) {
            if (getProgressDialog() != null) runOnNextResume(() -> recordMuxSucceed(event));
            return;
        }

        // The effect is read again because the event can come back later, after a resume.
        final AVVisualFX vfx = BaseApplication.getInstance().getCurrentDownloadedVFX();

        if (vfx == null) {
            this.hideProgress();
            TM.makeText(SoundActivity.this, "无法读取特效文件，请重试", Toast.LENGTH_SHORT).show();
            return;
        }

        // Before KitKat the file is added to the gallery through VideoUtils under a title of a
        // fixed prefix, the effect title and the current date. Time.month counts from 0, hence +1,
        // and %2d pads single digits with a space, not a zero.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            StringBuilder sb = new StringBuilder("开拍-");
            sb.append(vfx.getDisplayTitle()).append('-');
            Time t = new Time();
            t.setToNow();
            sb.append(String.format("%4d-%2d-%2d", t.year, t.month + 1, t.monthDay));
            VideoUtils.insertVideoBelowKitkat(
                    SoundActivity.this, sb.toString(), event.filePath);
        }

        this.hideProgress();

        // Cola effects go through ColaConsentDialogs with onShare as the action to run; other
        // effects show a plain notice dialog.
        if (vfx.isCola()) {
            ColaConsentDialogs.showYoukuDialogIfNecessary(
                    ()-> this.onShare(), null, this, mSharedPreferences);
        } else {
            new AlertDialog.Builder(SoundActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                    .setTitle("提示")
                    .setMessage("视频已保存到手机相册中，你可以使用「微信」直接发送给好友。")
                    .setPositiveButton("确定", null)
                    .create().show();
        }

        // Recording the save lets back leave at once and turns off a second local save.
        mSaved = true;
        mBtSaveLocal.setText("已保存");
        mBtSaveLocal.setEnabled(false);
    }

    @Subscribe
    public void recordOnMuxFailEvent(Muxer.OnMuxFailEvent event) {
        // Same deferral as recordMuxSucceed: kept for the next resume while the export dialog
        // exists, dropped otherwise.
        if (!isActivityResumed()) {
            if (getProgressDialog() != null) runOnNextResume(() -> recordOnMuxFailEvent(event));
            return;
        }

        this.hideProgress();
        TM.makeText(SoundActivity.this, "无法导出文件，请重新合成或者尝试再次拍摄",
                Toast.LENGTH_SHORT).show();
    }

    private static class ScanListener implements MediaScannerConnection.OnScanCompletedListener {
        @Override
        public void onScanCompleted(String path, Uri uri) {}
    }

    /**
     * Posted by startPlayers for the remaining overlay delay; the null check under the lock covers
     * players released before the post runs.
     */
    private final Runnable mEffectStarter = new Runnable() {
        @Override
        public void run() {
            synchronized (SoundActivity.this) {
                if (mPlayerAudEffect != null) {
                    mPlayerAudEffect.start();
                }
            }
        }
    };

    /**
     * Video and source audio start at once, and the effect start is posted for the overlay time
     * minus the video's position. For example, a 3000 ms overlay with the video at 1200 ms waits
     * 1800 ms; a negative delay makes the Handler run it as soon as possible.
     */
    public void startPlayers() {
        synchronized (this) {
            if (mPlayerVid != null) {
                mPlayerVid.start();
                mHandler.postDelayed(mEffectStarter,
                        mOverlayDelayUs / 1000L - mPlayerVid.getCurrentPosition());
            }

            if (mPlayerAudSource != null) {
                mPlayerAudSource.start();
            }
        }
    }

    /**
     * Removing the pending mEffectStarter keeps the effect from starting after a pause.
     */
    public void pausePlayers() {
        synchronized (this) {
            if (mPlayerVid != null) {
                mPlayerVid.pause();
            }

            if (mPlayerAudSource != null) {
                mPlayerAudSource.pause();
            }

            if (mPlayerAudEffect != null) {
                mPlayerAudEffect.pause();
            }

            mHandler.removeCallbacks(mEffectStarter);
        }
    }

    /**
     * Assigned in surfaceChanged and cleared in surfaceDestroyed; startPlayers, pausePlayers and
     * the volume listener read them under the activity lock.
     */
    private MediaPlayer mPlayerVid;

    MediaPlayer mPlayerAudSource;

    MediaPlayer mPlayerAudEffect;

    /**
     * Schedules mEffectStarter; pausePlayers removes it from this same Handler.
     */
    @Inject Handler mHandler;

    @Override
    protected void onPause() {
        // Showing the play icon marks the state as paused, so the next tap on the surface resumes.
        super.onPause();
        pausePlayers();
        mIvPlay.setVisibility(View.VISIBLE);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, int format, int width, int height) {
        // A surface change rebuilds all three players, so any earlier ones are released first and
        // their fields replaced below.
        if (mPlayerVid != null) {
            try {
                mPlayerVid.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mPlayerAudSource != null) {
            try {
                mPlayerAudSource.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mPlayerAudEffect != null) {
            try {
                mPlayerAudEffect.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            final AVVisualFX vfx = BaseApplication.getInstance().getCurrentDownloadedVFX();

            if (vfx == null) {
                TM.makeText(SoundActivity.this, "无法读取特效文件", Toast.LENGTH_SHORT).show();
                surfaceDestroyed(holder);
                finish();
                return;
            }

            // Enables controls once all three players are prepared
            final MediaPlayer.OnPreparedListener l = new MediaPlayer.OnPreparedListener() {
                AtomicInteger preparedCount = new AtomicInteger(0);

                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Each player's onPrepared raises the counter shared by all three. When it
                    // reaches 3, the controls are enabled, and playback resumes if the hidden play
                    // icon shows the user was playing.
                    if (preparedCount.incrementAndGet() >= 3) {
                        mProgress.setEnabled(true);
                        mSurfaceContainer.setEnabled(true);
                        if (mIvPlay.getVisibility() != View.VISIBLE) {
                            SoundActivity.this.startPlayers();
                        }
                    }
                }
            };

            // The anonymous subclasses configure themselves in instance initializers, so an
            // IOException from setDataSource reaches the catch at the end.
            mPlayerVid = new MediaPlayer() {
                {
                    setDataSource(mVidRenderMuxed);
                    setDisplay(holder);
                    setOnPreparedListener(l);
                    // When the video ends, both audio tracks rewind and pause, and startPlayers
                    // restarts the video with the effect rescheduled, so the preview loops.
                    setOnCompletionListener((player) -> {
                        try {
                            if (mPlayerAudSource != null) {
                                mPlayerAudSource.seekTo(0);
                                mPlayerAudSource.pause();
                            }
                            if (mPlayerAudEffect != null) {
                                mPlayerAudEffect.seekTo(0);
                                mPlayerAudEffect.pause();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        SoundActivity.this.startPlayers();
                    });
                }
            };

            mPlayerAudSource = new MediaPlayer() {
                {
                    setDataSource(mAudSource);
                    setOnPreparedListener(l);
                }
            };

            mPlayerAudEffect = new MediaPlayer() {
                {
                    setDataSource(mAudEffect);
                    setOnPreparedListener(l);
                    // Repeating effects loop by rewinding on completion, matching the repeat flag
                    // passed to the export.
                    if (vfx.isRepeat()) {
                        setOnCompletionListener((player) -> {
                            try {
                                player.seekTo(0);
                                player.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                    }
                }
            };

            // prepareAsync returns at once, and each player reports to the shared listener when
            // ready.
            mPlayerVid.prepareAsync();
            mPlayerAudSource.prepareAsync();
            mPlayerAudEffect.prepareAsync();
        } catch (IOException e) {
            // If any data source fails, surfaceDestroyed releases whatever players were built and
            // nulls their fields.
            e.printStackTrace();
            surfaceDestroyed(holder);
        }
    }

    @Override
    protected void onSignUpOrSignInFinished() {
        // Retries the share that sent the user to login.
        super.onSignUpOrSignInFinished();
        this.onShare();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Each field is nulled after release so that startPlayers, pausePlayers, mEffectStarter
        // and the volume listener see no player.
        synchronized (this) {
            if (mPlayerVid != null) {
                try {
                    mPlayerVid.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mPlayerVid = null;
            }
            if (mPlayerAudSource != null) {
                try {
                    mPlayerAudSource.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mPlayerAudSource = null;
            }
            if (mPlayerAudEffect != null) {
                try {
                    mPlayerAudEffect.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mPlayerAudEffect = null;
            }
        }
    }
}
