/*
 * Lets the user choose a range of a local video file, loop-plays that range, trims it into a fixed
 * output file and opens EditActivity with the result. onCreate takes the trimmer strip's minimum
 * length from the current effect's duration and opens a MediaPlayer on the file. It also probes
 * the file with SWDecoder on a background thread to scale and rotate a ScrollableGLPlayer, whose
 * surface the MediaPlayer draws into. The strip reports the range through onTrimmed and onTrimEnd
 * into mCurrentStartMS and mCurrentEndMS, and mPauser, posted on the main-thread handler, seeks
 * back to the start once the range length has elapsed. onConfirm runs TrimmerTask off the main
 * thread, and onTrimResult builds a RenderParamsHolder before starting EditActivity. mPlayer is
 * shared by the handler callbacks and releasePlayer, which take the activity's monitor around it.
 */
package tv.dalvorio.dalvorio.activity;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.OnClick;

import com.f2prateek.dart.InjectExtra;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import dalvorio.tv.libffmpeg.SWDecoder;

import rx.Observable;
import rx.Subscriber;
import rx.android.lifecycle.LifecycleObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.avos.AVVisualFX;
import tv.dalvorio.dalvorio.opengl.ScrollableGLPlayer;
import tv.dalvorio.dalvorio.utils.DalvorioUtils;
import tv.dalvorio.dalvorio.utils.RefTask;
import tv.dalvorio.dalvorio.utils.RenderParameters.RenderParameter;
import tv.dalvorio.dalvorio.utils.TM;
import tv.dalvorio.dalvorio.utils.VideoTrimmer;
import tv.dalvorio.dalvorio.widgets.TrimmerStrip;

@BaseActivity.NoTitle
public class TrimActivity extends RenderActivity implements TrimmerStrip.TrimmerListener {
    /**
     * Intent key that must carry the source video path; the injector throws if it is absent.
     */
    public static final String EXTRA_VIDEO = "extraVideo";
    @InjectExtra(EXTRA_VIDEO)
    String mVideoPath;

    private ScrollableGLPlayer mGlPlayer;
    private MediaPlayer mPlayer;
    /**
     * Bound to the main looper, so mPauser and every delayed seek run on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    @Bind(R.id.surface_container) FrameLayout mSurfaceContainer;
    @Bind(R.id.trimmer_start_time) TextView mTvStart;
    @Bind(R.id.trimmer_clip_duration) TextView mTvDuration;
    @Bind(R.id.trimmer_end_time) TextView mTvEnd;
    @Bind(R.id.trimmer) TrimmerStrip mTrimmer;
    private int mCurrentStartMS = 0;
    /**
     * -1 means no range has been reported yet. While it stays there, onConfirm does nothing and
     * onPrepared schedules no pauser.
     */
    private int mCurrentEndMS = -1;

    /**
     * Fixed output path of the trimmed file, also tagged as both the vidSource and audSource
     * render parameter.
     */
    @RenderParameter({"vidSource", "audSource"})
    private String mTrimmedPath = DalvorioUtils.getRecTrimmedMuxedFilePath();
    /**
     * Set when playback first starts; onTrimmed ignores the strip until then.
     */
    private boolean mStarted = false;
    /**
     * Records that onPause, not the user, paused playback, so onResume restarts only in that case.
     */
    private boolean mPausedInBackground = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trim);
        clearRenderParameters();
        DalvorioUtils.readyRecPaths();

        AVVisualFX vfx = BaseApplication.getInstance().getCurrentDownloadedVFX();

        // Without a downloaded effect there is no minimum clip length, so the screen shows a toast
        // and closes.
        if (vfx == null) {
            TM.makeText(this, "无法读取特效文件", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // The strip does not allow a range shorter than the effect's duration.
            mTrimmer.setMinDurationMS(vfx.getFXDurationMs());


            mTrimmer.setVideo(mVideoPath);
            mTrimmer.setTrimmerListener(this);

            mPlayer = new MediaPlayer();
            File file = new File(mVideoPath);
            // The stream is closed in finally whether or not setDataSource succeeds. MediaPlayer
            // allows the descriptor to be closed once setDataSource returns.
            try {
                FileInputStream fis = new FileInputStream(file);
                try {
                    mPlayer.setDataSource(fis.getFD());
                } finally {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                TM.makeText(this, "文件格式错误", Toast.LENGTH_SHORT).show();
                finish();
            }

            // On prepare, this drops any pending pauser, starts playback and enables onTrimmed,
            // then jumps to a range already chosen. The pauser waits for the range length: start
            // 2000 and end 7000 post it 5000 ms later.
            mPlayer.setOnPreparedListener(mp -> {
                mHandler.removeCallbacks(mPauser);
                mp.start();
                mStarted = true;
                if (mCurrentStartMS > 0) {
                    mp.seekTo(mCurrentStartMS);
                }
                if (mCurrentEndMS > mCurrentStartMS) {
                    mHandler.postDelayed(mPauser, mCurrentEndMS - mCurrentStartMS);
                }
            });
            // When the file plays to its end, playback restarts from the range start and the loop
            // timer is scheduled again.
            mPlayer.setOnCompletionListener(mp -> {
                mp.seekTo(mCurrentStartMS);
                mp.start();
                mHandler.removeCallbacks(mPauser);
                mHandler.postDelayed(mPauser, mCurrentEndMS - mCurrentStartMS);
            });

            try {
                // Preparation finishes asynchronously and then fires the prepared listener above.
                mPlayer.prepareAsync();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                TM.makeText(this, "文件格式错误", Toast.LENGTH_SHORT).show();
                finish();
            }

            mGlPlayer = new ScrollableGLPlayer(this);

            // When the GL view's texture is ready, the player renders its frames into a Surface
            // wrapped around that SurfaceTexture.
            mGlPlayer.setOnPreparedListener(result -> mPlayer.setSurface(new Surface((SurfaceTexture) result)));

            // Opening the decoder reads the file, so it runs on a computation thread. The decoder
            // is delivered on the main thread so the view can be configured and added, and the
            // stream is bound to the activity lifecycle.
            LifecycleObservable.bindActivityLifecycle(lifecycle(), Observable.create(new Observable.OnSubscribe<SWDecoder>() {
                @Override
                public void call(Subscriber<? super SWDecoder> subscriber) {
                    SWDecoder dec = new SWDecoder();
                    dec.setData(mVideoPath);
                    dec.prepare(false, false);
                    subscriber.onNext(dec);
                }
            }))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.computation())
                    .subscribe(swDecoder -> {
                        int width = swDecoder.getWidth();
                        int height = swDecoder.getHeight();
                        // rotation in quarter turns, normalized to 0..3
                        int rotationHint = (int)Math.round(swDecoder.getRotation() / 90.0);
                        // Adding 6 before the final modulo keeps negative values in range and
                        // shifts the result by two quarter turns. For example, 0° gives 0 then 2,
                        // 90° gives 1 then 3, and -90° gives -1 then 1.
                        rotationHint = ((rotationHint % 4) + 6) % 4;
                        // The decoder was only needed for its metadata.
                        swDecoder.release();

                        {
                            float scaleX, scaleY;
                            // The axis of the longer side is shrunk by the aspect ratio: 1920x1080
                            // gives scaleX 1080/1920 = 0.5625 and scaleY 1.
                            if (width > height) {
                                scaleX = height / (float) width;
                                scaleY = 1.0f;
                            } else {
                                scaleX = 1.0f;
                                scaleY = width / (float) height;
                            }

                            // An odd number of quarter turns swaps width and height on screen, so
                            // the two factors are swapped as well.
                            if ((rotationHint & 1) == 1) {
                                float temp = scaleX;
                                scaleX = scaleY;
                                scaleY = temp;
                            }

                            mGlPlayer.setScaleFactorX(scaleX);
                            mGlPlayer.setScaleFactorY(scaleY);
                            mGlPlayer.setRotationHint(rotationHint);
                            // Index 0 places the GL view beneath the container's other children.
                            mSurfaceContainer.addView(mGlPlayer, 0);
                        }


                    });

        }
    }

    @OnClick(R.id.bt_trim_confirm)
    public void onConfirm() {
        // Acts only once a range has been reported. Any existing output file is deleted first, so
        // the trim writes a fresh file.
        if (mCurrentEndMS >= 0) {
            showProgress("正在裁剪视频", "请稍候");
            File output = new File(mTrimmedPath);
            if(output.exists()) {
                output.delete();
            }
            new TrimmerTask(this, mVideoPath, mTrimmedPath, mCurrentStartMS, mCurrentEndMS).go();
        }
    }

    /**
     * Holds the activity through RefTask and copies the range values, so later changes to the
     * activity's fields do not reach a running trim.
     */
    private static class TrimmerTask extends RefTask<TrimActivity, Void, Boolean> {
        private final String inputPath;
        private final String outputPath;
        private final int startMS;
        private final int endMS;
        public TrimmerTask(TrimActivity trimActivity, String inputPath, String outputPath, int startMS, int endMS) {
            super(trimActivity);
            this.inputPath = inputPath;
            this.outputPath = outputPath;
            this.startMS = startMS;
            this.endMS = endMS;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean b;
            try {
                // Milliseconds become seconds, so 1500 becomes 1.5. Any exception turns into a
                // false result instead of propagating.
                VideoTrimmer.trim(startMS / 1000.0, endMS / 1000.0, inputPath, outputPath);
                b = true;
            } catch (Exception e) {
                e.printStackTrace();
                b = false;
            }
            return b;
        }

        @Override
        protected void onResultWithValidInstance(TrimActivity instance, Boolean result) {
            super.onResultWithValidInstance(instance, result);
            instance.onTrimResult(result);
        }
    }

    private void onTrimResult(boolean success) {
        if (success) {
            // Building the holder opens a decoder, so it runs on a computation thread, and the
            // intent is sent from the main thread.
            LifecycleObservable
                    .bindActivityLifecycle(lifecycle(), Observable.create(new Observable.OnSubscribe<RenderParamsHolder>() {
                        @Override
                        public void call(Subscriber<? super RenderParamsHolder> subscriber) {
                            subscriber.onNext(new RenderParamsHolder());
                        }
                    }))
                    .subscribeOn(Schedulers.computation())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(renderParamsHolder -> {
                        // CLEAR_TOP removes activities above an existing EditActivity. The intent
                        // passes through injectIntent twice, first on its own and then with the
                        // holder's values.
                        startActivity(injectIntent(injectIntent(new Intent(this, EditActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)), renderParamsHolder));
                        hideProgress();
                        finish();
                        // Released after finish; the later onDestroy call to releasePlayer then
                        // finds mPlayer null and does nothing.
                        releasePlayer();
                    });

        } else {
            // On failure the screen stays open with the same file loaded.
            hideProgress();
            Toast.makeText(this, "请选择正确的视频文件", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onTrimmed(int startTimeMS, int endTimeMS) {
        // Until playback has started, the strip's reports are dropped and the range stays unset.
        if (mStarted) {
            mCurrentStartMS = startTimeMS;
            mCurrentEndMS = endTimeMS;
            // Formats as minutes:seconds.tenths, so 75450 ms gives 01:15.4.
            mTvStart.setText(String.format("%02d:%02d.%d", startTimeMS / 60000, startTimeMS % 60000 / 1000, startTimeMS % 1000 / 100));
            // The start parameter is reused to hold the range length for the duration label.
            startTimeMS = endTimeMS - startTimeMS;
            mTvDuration.setText(String.format("%02d:%02d.%d", startTimeMS / 60000, startTimeMS % 60000 / 1000, startTimeMS % 1000 / 100));
            mTvEnd.setText(String.format("%02d:%02d.%d", endTimeMS / 60000, endTimeMS % 60000 / 1000, endTimeMS % 1000 / 100));
        }
    }

    // jumps playback back to the clip start when the clip end is reached
    private Runnable mPauser = () -> {
        // Locks the activity so the null check and the seek cannot interleave with releasePlayer
        // clearing mPlayer.
        synchronized (TrimActivity.this) {
            if (mPlayer != null) {
                mPlayer.seekTo(mCurrentStartMS);
            }
        }
    };

    boolean handled = false;

    @Override
    public synchronized void onTrimEnd() {
        if (mPlayer == null) return;
        mPlayer.seekTo(mCurrentStartMS);
        mPlayer.start();
        mHandler.removeCallbacks(mPauser);
        handled = false;
        mHandler.postDelayed(mPauser, mCurrentEndMS - mCurrentStartMS);
    }

    /**
     * Collects the values tagged for rendering: the source size, and a crop position derived from
     * the GL view's pan and scale.
     */
    class RenderParamsHolder {
        @RenderParameter("sourceWidth") private int videoWidth;

        @RenderParameter("sourceHeight") private int videoHeight;

        @RenderParameter("sourceCrop") private float crop;

        private RenderParamsHolder() {
            float transX = mGlPlayer.getTranslateX();
            float transY = mGlPlayer.getTranslateY();
            // Only the smaller of the two scale factors is used.
            float scale = Math.min(mGlPlayer.getScaleFactorX(), mGlPlayer.getScaleFactorY());
            // When the horizontal offset is zero, the vertical one is used, so one value covers
            // whichever axis was panned.
            if (Math.abs(transX - 0.0f) < 0.00001f) {
                transX = transY;
            }

            // Maps the pan into source space around the centre. For example, scale 0.5625 and
            // offset 0.2 give 0.5 + 0.5625 * -0.3 = 0.33125, and any scale with offset 0.5 gives
            // 0.5.
            crop = 0.5f + scale * (transX - 0.5f);

            // The anonymous subclass sets the path in its initializer, and the decoder is
            // prepared, read and released within this constructor.
            SWDecoder decoder = new SWDecoder() {
                {
                    setData(mVideoPath);
                }
            };
            decoder.prepare(false, false);
            videoWidth = decoder.getWidth();
            videoHeight = decoder.getHeight();
            decoder.release();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mGlPlayer.onResume();
        // Only playback that onPause stopped is resumed.
        if (mPausedInBackground && mPlayer != null) {
            mPausedInBackground = false;
            mPlayer.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The pending loop seek is dropped so it cannot fire while the screen is paused.
        mHandler.removeCallbacks(mPauser);
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
            mPausedInBackground = true;
        }
        mGlPlayer.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }



    @OnClick(R.id.title_bt_back)
    @Override
    public void onBackPressed() {
        // The player is released here as well as in onDestroy; the null check in releasePlayer
        // makes the second call do nothing.
        super.onBackPressed();
        releasePlayer();
    }

    /**
     * stop and release each have their own try, so an exception from stop still lets release run.
     * mPlayer is then cleared under the activity lock with the pauser removed, so mPauser and
     * onTrimEnd find null and return.
     */
    private void releasePlayer() {
        if (mPlayer != null) {
            try {
                mPlayer.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                mPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            synchronized (TrimActivity.this) {
                mHandler.removeCallbacks(mPauser);
                mPlayer = null;
            }
        }
    }
}
