/*
 * Records the overlay render of the source video while showing progress over a poster, then turns
 * the raw output into a muxed MP4 and moves on to SoundActivity. onCreate reads the current
 * effect, sizes the poster and progress area, and estimates the frame total. onGlOnline receives
 * the GL view and wires the FxPlayer callbacks, and the player gets its inputs through the
 * FxPlayerLiaison getters, mostly from injected intent extras. When playback stops, a background
 * thread may mix ending audio, muxes with MP4Writer and returns to the UI thread. Back or an
 * illegal-status event sends the user to EditActivity instead.
 */
package tv.dalvorio.dalvorio.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.Bind;

import com.f2prateek.dart.InjectExtra;
import com.f2prateek.dart.Optional;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import javax.inject.Inject;

import dalvorio.tv.libffmpeg.SWDecoder;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.audio.AudioMerger;
import tv.dalvorio.dalvorio.avos.AVAnalyticsLabel;
import tv.dalvorio.dalvorio.avos.AVVisualFX;
import tv.dalvorio.dalvorio.ccmisc.ColaConsentDialogs;
import tv.dalvorio.dalvorio.codec.MP4Writer;
import tv.dalvorio.dalvorio.opengl.FxPlayer;
import tv.dalvorio.dalvorio.opengl.FxPlayerLiaison;
import tv.dalvorio.dalvorio.opengl.FxStatusMonitor;
import tv.dalvorio.dalvorio.opengl.GlAliveListener;
import tv.dalvorio.dalvorio.utils.ImageLoader;
import tv.dalvorio.dalvorio.utils.ImageUtils;
import tv.dalvorio.dalvorio.utils.DalvorioUtils;
import tv.dalvorio.dalvorio.utils.RenderParameters;
import tv.dalvorio.dalvorio.utils.StringUtils;
import tv.dalvorio.dalvorio.utils.TM;
import tv.dalvorio.dalvorio.utils.WindowUtils;
import tv.dalvorio.dalvorio.widgets.ProgressBar;

@AVAnalyticsLabel("render")
@BaseActivity.NoTitle
public class MergeActivity extends RenderActivity implements GlAliveListener, FxPlayerLiaison {
    /**
     * Set in onGlOnline and nulled by onBackConfirmed, so it stays null until the GL surface is
     * online.
     */
    FxPlayer mPlayer;
    @InjectExtra("vidSource")
    @RenderActivity.NonNullFile
    String mSourcePath;
    @InjectExtra("sourceWidth")
    int mSourceWidth;
    @InjectExtra("sourceHeight")
    int mSourceHeight;
    @InjectExtra("sourceCrop")
    float mSourceCrop;
    @InjectExtra("overlayDelayUs")
    long mOverlayDelayUs;
    @InjectExtra("overlayTranslateRelX")
    float mOverlayTranslateRelX;
    @InjectExtra("overlayTranslateRelY")
    float mOverlayTranslateRelY;
    @InjectExtra("overlayRotation")
    float mOverlayRotation;
    @InjectExtra("overlayScale")
    float mOverlayScale;
    @InjectExtra("enableMotionEst")
    @Optional
    boolean isMotionEstEnabled;
    @InjectExtra("sourceFlipRGB")
    @Optional
    boolean mSourceFlipRGB;

    /**
     * The expected frame total, used as the progress denominator and for the duration parameter;
     * -1 means it is not yet known and gets resolved on the first onProgress call.
     */
    int mTotalFrameCount;

    @Inject
    SharedPreferences mSharedPreference;

    @RenderParameters.RenderParameter("durationMs")
    final int extraDurationMs() {
        return (mTotalFrameCount * 1000) / DalvorioUtils.getFrameRate();
    }

    @RenderParameters.RenderParameter("vidRenderRaw")
    final String mVidRawPath = DalvorioUtils.getRenderVidRawFilePath();

    @RenderParameters.RenderParameter("vidRenderMuxed")
    final String mVidMuxedPath = DalvorioUtils.getRenderVidMuxedFilePath();

    @RenderParameters.RenderParameter("buildPath")
    private String extraBuildPath() {
        return DalvorioUtils.createBuildFilePath(BaseApplication.getInstance().getCurrentDownloadedVFX());
    }

    @Bind(R.id.merge_progress)
    ProgressBar mProgress;
    @Bind(R.id.iv_poster)
    ImageView mIvPoster;
    @Bind(R.id.progress_container)
    View mProgressContainer;


    private Drawable mDefaultBg;
    AVVisualFX mCurrentFx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a downloaded effect nothing can render, so the activity shows a toast and
        // finishes before any layout is set.
        mCurrentFx = BaseApplication.getInstance().getCurrentDownloadedVFX();
        if (mCurrentFx == null) {
            TM.makeText(this, "无法读取特效文件,请尝试重新下载", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.activity_merge);
        mDefaultBg = getResources().getDrawable(R.drawable.bg_merge);
        mCurrentFx.incrementShotCount();

        // Only an FX ending with no ending frame can be estimated up front: a 2,000,000 us overlay
        // delay plus a 3000 ms effect at 25 fps gives (2000 + 3000) * 25 / 1000 = 125 frames.
        // Every other case waits for the player's figures.
        mTotalFrameCount = (mCurrentFx.getEndingFrame() == null && mCurrentFx.getEndingType() == AVVisualFX.EdType.FX)
                ? (int) (((mOverlayDelayUs / 1000 + mCurrentFx.getFXDurationMs()) * DalvorioUtils.getFrameRate()) / 1000)
                : -1;

        DalvorioUtils.readyRenderPath();

        // With an in-progress ad URL, the poster loads through Picasso with the default background
        // as placeholder; otherwise the default background is shown directly.
        if (!StringUtils.isEmpty(mCurrentFx.getAdBlendInProgressUrl())) {
            Picasso.with(this)
                    .load(mCurrentFx.getAdBlendInProgressUrl())
                    .placeholder(mDefaultBg)
                    .into(mIvPoster);
        } else {
            mIvPoster.setImageDrawable(mDefaultBg);
            Log.e("MergeActivityTest", "load poster with picasso");
        }

        int screenWidth = getResources().getDisplayMetrics().widthPixels;

        ViewGroup.LayoutParams lp = mIvPoster.getLayoutParams();
        // The poster spans the screen width and keeps the default background's aspect ratio, e.g.
        // a 1080 px screen and a 720 x 480 drawable give 1080 * 480 / 720 = 720 px.
        lp.width = screenWidth;
        lp.height = lp.width * mDefaultBg.getIntrinsicHeight() / mDefaultBg.getIntrinsicWidth();

        lp = mProgressContainer.getLayoutParams();
        // The progress area takes the height left below the status bar and the poster, but never
        // less than merge_progress_size.
        lp.height = Math.max(getResources().getDisplayMetrics().heightPixels - WindowUtils.getStatusBarHeight(this) - mIvPoster.getLayoutParams().height, getResources().getDimensionPixelSize(R.dimen.merge_progress_size));

        logEvent("render_start");

        // Stored consent stats and the uploadThumbnailFinished flag are cleared at the start of
        // each render.
        ColaConsentDialogs.clearStats(mSharedPreference);
        mSharedPreference.edit().remove("uploadThumbnailFinished").apply();
    }

    /**
     * Gates onBackConfirmed, so back requests are ignored until the player has started.
     */
    boolean isPlayerPrepared = false;

    @Override
    public void onGlOnline(final GLSurfaceView gl) {
        // The GL view passed in must be an FxPlayer, or the cast throws; the overlay delay is set
        // before the callbacks are attached.
        mPlayer = (FxPlayer) gl;
        mPlayer.setOverlayDelayUs(mOverlayDelayUs);
        mPlayer.setFxPlayerCallbacks(new FxPlayer.FxPlayerCallbacks() {
            @Override
            public void onPrepared(FxPlayer player) {
                // The flip flag goes in before start, and the prepared flag is set only after
                // start returns.
                mPlayer.setFlipRGB(mSourceFlipRGB);
                player.start();
                isPlayerPrepared = true;
            }

            @Override
            public void onProgress(int currentFrameCount, int totalFrameCount) {
                // A total of 1 or less is replaced on a progress call. FX endings add the player's
                // ending-frame duration to the up-front formula, and other endings take the
                // player's own total, floored at 1.
                if (mTotalFrameCount <= 1) {
                    if (mCurrentFx.getEndingType() == AVVisualFX.EdType.FX) {
                        mTotalFrameCount = (int) (((mOverlayDelayUs / 1000 + mPlayer.getEndingFrameDurationUs() / 1000 + mCurrentFx
                                .getFXDurationMs()) * DalvorioUtils.getFrameRate()) / 1000);
                    } else {
                        mTotalFrameCount = Math.max(1, totalFrameCount);
                    }

                }
                runOnUiThread(() -> {
                    // The square root makes early progress move faster: 25 of 100 frames shows
                    // sqrt(0.25) * 100 = 50, and the cap at 100 covers frames past the estimate.
                    int progress = (int) (100 * Math.sqrt((float) currentFrameCount / mTotalFrameCount));
                    progress = Math.min(100, progress);
                    mProgress.setProgress(progress, false);
                });
            }

            @Override
            public void onStopped(FxPlayer player) {
                // Decoding, audio mixing and muxing all happen here on a background thread. Any
                // exception ends the activity with a toast instead of starting SoundActivity.
                new Thread(() -> {
                    try {
                        // With an ending frame, an audio track of the full render length is mixed
                        // to the fixed ending-sound path before muxing; without one, the MP4 gets
                        // video only.
                        final String endingFrame = mCurrentFx.getEndingFrame();
                        final String endingSound = Environment.getExternalStorageDirectory() + "/dalvorio/am";
                        if (endingFrame != null) {
                            long extendOffsetUs = player.getEndingFrameDurationUs();
                            // A zero duration from the player sends the file through SWDecoder
                            // just to read its length, and the decoder is released in finally even
                            // if prepare throws.
                            if (0 == extendOffsetUs) {
                                synchronized (MergeActivity.this) {
                                    SWDecoder dec = new SWDecoder();
                                    try {
                                        dec.setData(endingFrame);
                                        dec.prepare(false, false);
                                        extendOffsetUs = dec.getDurationUS();
                                    } finally {
                                        dec.release();
                                    }
                                }
                            }
                            final int audioDuration = extraDurationMs();
                            AudioMerger am = new AudioMerger();
                            // The second argument is 97% of the render length minus the ending
                            // duration, e.g. 5000 ms and 1,000,000 us give 5000 * 0.97 - 1000 =
                            // 3850.
                            am.addSource(endingFrame,
                                         (int) (audioDuration * 0.97 - extendOffsetUs / 1000f),
                                         1.0f,
                                         false);
                            am.prepare(endingSound, audioDuration);
                            am.merge();
                        }
                        // Tracks are added in the anonymous subclass's initializer, audio first
                        // when present and then the raw H.264 at the app frame rate;
                        // writeToMovieFile writes them into mVidMuxedPath.
                        MP4Writer writer = new MP4Writer() {
                            {
                                if (endingFrame != null) {
                                    addAACFile(new AACFileDescriptor(endingSound));
                                }
                                addH264File(new H264FileDescriptor(mVidRawPath, "eng",
                                                                   DalvorioUtils.getFrameRate(), 1));
                            }
                        };
                        writer.writeToMovieFile(mVidMuxedPath);

                        runOnUiThread(() -> {
                            // Back during the work has already left for EditActivity.
                            if (isFinishing()) return;
                            // The player is released after SoundActivity starts and before this
                            // activity finishes.
                            startActivity(injectIntent(new Intent(MergeActivity.this,
                                                                  SoundActivity.class)));
                            player.release();
                            finish();
                            logEvent("render_succeed");
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        runOnUiThread(() -> {
                            if (isFinishing()) return;
                            Toast.makeText(BaseApplication.getInstance(),
                                           "内存不足，请尝试关闭其他占用资源较高的软件后重试",
                                           Toast.LENGTH_SHORT)
                                 .show();
                            finish();
                        });
                    }
                }).start();
            }
        });
    }

    @Override
    protected void onBackConfirmed() {
        // Before preparation back does nothing here, and mPlayer is nulled after release so later
        // calls skip it.
        if (isPlayerPrepared) {
            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
            }
            startActivity(injectIntent(new Intent(this, EditActivity.class)));
            finish();
        }
    }

    @Override
    public void finish() {
        // Cache clearing and poster recycling run on every finish path, including the early exit
        // in onCreate before the layout is set, hence the null check.
        ImageLoader.clearCache();
        if (mIvPoster != null) {
            ImageUtils.recycleImageView(mIvPoster);
        }
        super.finish();
    }

    @Override
    protected int getImmersiveStatusBarMargin() {
        return 0;
    }

    @Override
    public FxPlayerLiaison getLiaison() {
        return this;
    }

    @Override
    public AVVisualFX getFx() {
        return mCurrentFx;
    }

    @Override
    public String getSourcePath() {
        return mSourcePath;
    }

    @Override
    public boolean isMotionEstEnabled() {
        return isMotionEstEnabled;
    }

    @Override
    public void getSourceDimen(int[] size, float[] crop) {
        size[0] = mSourceWidth;
        size[1] = mSourceHeight;
        crop[0] = mSourceCrop;
    }

    @Override
    public FxPlayer.OverlayArgs getOverlayArgs() {
        // Returns a fresh object over the injected overlay fields, and each getter reads its field
        // at call time.
        return new FxPlayer.OverlayArgs() {
            @Override
            public float getOverlayRotation() {
                return mOverlayRotation;
            }

            @Override
            public float getOverlayScale() {
                return mOverlayScale;
            }

            @Override
            public float getTransX() {
                return mOverlayTranslateRelX;
            }

            @Override
            public float getTransY() {
                return mOverlayTranslateRelY;
            }
        };
    }

    @Override
    public boolean isRecording() {
        // This screen always reports that it is recording.
        return true;
    }

    @Override
    public String getOutputFilePath() {
        return mVidRawPath;
    }

    @Override
    public float getOutputFrameRate() {
        return DalvorioUtils.getFrameRate();
    }

    @Subscribe
    public void recordOnIllegalStatusEvent(final FxStatusMonitor.OnIllegalStatusEvent event) {
        TM.makeText(this, "内存不足，请关闭其他在后台悄悄运行的app", Toast.LENGTH_SHORT).show();
        onBackConfirmed();
    }
}
