/*
 * Screen that plays a visual effect over a recorded source clip and lets the user place where the
 * overlay starts, then hands off to MergeActivity. Intent extras and injected objects fill the
 * fields, and onCreate sets up the progress bar, the frame-rate ticker and the background load of
 * the effect duration. The FxPlayer arrives later through onGlOnline. Its prepare, progress and
 * stop callbacks then move the screen between playing and editing. Render and back both release
 * the player and set mPlayer to null, so each handler first copies mPlayer into a local and checks
 * it. Touches are ignored until the first prepare has finished.
 */
package tv.dalvorio.dalvorio.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.OnClick;

import com.f2prateek.dart.InjectExtra;
import com.f2prateek.dart.Optional;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import rx.Observable;
import rx.Subscriber;
import rx.android.lifecycle.LifecycleObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.avos.AVAnalyticsLabel;
import tv.dalvorio.dalvorio.avos.AVVisualFX;
import tv.dalvorio.dalvorio.fragment.EditHintFragment;
import tv.dalvorio.dalvorio.opengl.FxPlayer;
import tv.dalvorio.dalvorio.opengl.FxPlayerLiaison;
import tv.dalvorio.dalvorio.opengl.GlAliveListener;
import tv.dalvorio.dalvorio.utils.FragmentCache;
import tv.dalvorio.dalvorio.utils.DalvorioUtils;
import tv.dalvorio.dalvorio.utils.OnDownUpListener;
import tv.dalvorio.dalvorio.utils.RenderParameters;
import tv.dalvorio.dalvorio.utils.ResultListener;
import tv.dalvorio.dalvorio.utils.TM;
import tv.dalvorio.dalvorio.utils.Ticker;
import tv.dalvorio.dalvorio.widgets.FxProgressBar;
import tv.dalvorio.dalvorio.widgets.SpinImageView;

@AVAnalyticsLabel("shotedit")
@BaseActivity.NoTitle
public class EditActivity extends RenderActivity implements FxPlayerLiaison, GlAliveListener {

    /**
     * Stores whether the progress bar was finished when the user last rendered; onCreate reads it
     * back to force the bar into the finished state.
     */
    public static final String PREF_EDIT_THUMBNAIL_FINISHED = "editThumbnailFinished";

    @Inject Handler mHandler;

    /**
     * Used both as plain path data for the progress bar and as a file Uri string.
     */
    @InjectExtra("vidSource") @NonNullFile
    String mSourcePath; // path for source

    // crop ratio of the source frame.
    // value < 0 -> set default crop ratio
    @InjectExtra("sourceCrop") @RenderParameters.RenderParameter("sourceCrop") @Optional
    float mCrop = 0f;

    /**
     * Width and height feed the default crop in onCreate and are reported unchanged through
     * getSourceDimen.
     */
    @InjectExtra("sourceWidth") int mSourceWidth;
    @InjectExtra("sourceHeight") int mSourceHeight;
    @InjectExtra("sourceFlipRGB") @RenderParameters.RenderParameter("sourceFlipRGB") @Optional boolean mSourceFlipRGB;

    @Bind(R.id.fx_progress) FxProgressBar mFxProgressBar;
    @Bind(R.id.edit_hint) TextView mTvHint;
    @Bind(R.id.cb_edit_motion_est) CheckBox mCbMotionEst;
    @Bind(R.id.bt_edit_preview) TextView mTvPreview;

    Ticker mTicker; // render tick

    FxPlayer mPlayer; // render player

    @Inject SharedPreferences mSharedPreference;

    private FragmentCache<Fragment> mFragmentCache = new FragmentCache<>();

    /**
     * Counts onPrepared calls so the start sequence runs only when the count first reaches 1;
     * later prepares reapply settings but do not restart.
     */
    final AtomicInteger mPrepareCounter = new AtomicInteger(0);

    /**
     * Gates dispatchTouchEvent and is set only after the first prepare completes.
     */
    boolean isPlayerPrepared = false;

    /**
     * Reports 0 when the player is absent, for example after render or back has released it.
     */
    @RenderParameters.RenderParameter("overlayDelayUs")
    long extraOverlayDelayUs() {
        FxPlayer player = mPlayer;
        return player == null ? 0 : player.getOverlayDelayUs();
    }

    @RenderParameters.RenderParameter("enableMotionEst")
    private boolean extraEnableMotionEst() {
        // Read at call time, so it reflects the checkbox state at the moment render parameters are
        // collected.
        return mCbMotionEst.isChecked();
    }

    @RenderParameters.RenderParameter("audEffect")
    private String extraAudEffect() {
        return BaseApplication.getInstance().getCurrentDownloadedVFX().getSoundFilePath();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);

        if (mCrop < 0) {
            // The default crop equals (long - short) / (2 * long), the fraction to trim from each
            // end of the long side to leave a square. For 1920x1080, (1920 - 1080) / 3840 =
            // 0.21875.
            final float ratio = ((float)Math.max(mSourceWidth, mSourceHeight)) / Math.min(mSourceWidth, mSourceHeight);
            mCrop = (ratio - 1) / 2 / ratio;
        }

        // Converts 50 dp to pixels; at density 3 the height is 150 px.
        mFxProgressBar.setOverrideHeight((int)(getResources().getDisplayMetrics().density * 50));
        mFxProgressBar.setFlipRGB(mSourceFlipRGB);
        // Holding a finger on the bar makes the overlay translucent so the source shows through;
        // lifting the finger makes it opaque again.
        mFxProgressBar.setOnTouchListener(new OnDownUpListener() {
            @Override
            public boolean onDown(View v) {
                FxPlayer player = mPlayer;
                if (player != null)
                    player.translucentOverlay();
                return true;
            }

            @Override
            public void onUp(View v) {
                FxPlayer player = mPlayer;
                if (player != null)
                    player.opaqueOverlay();
            }
        });

        mTicker = new Ticker(15, new ResultListener<Long>() {
            @Override
            public void onResult(Long duration) {
                FxPlayer player = mPlayer;
                if (player == null || player.isReleased())
                    return;
                long millis = duration;
                // The duration is treated as milliseconds per frame; 50 ms gives 1000 / 50 = 20
                // fps.
                int fps = (int) (1000 / millis);
                // The slow-preview hint, with the measured fps, shows only while playing below the
                // output frame rate; otherwise the hint is cleared.
                if (fps < DalvorioUtils.getFrameRate() && !player.isPaused()) {
                    mTvHint.setText(String.format("低速预览中,帧率%dFPS", fps));
                } else
                    mTvHint.setText(null);
            }
        });

        //////////////////////////
        // player init
        final AVVisualFX vfx = getFx();
        // Without an effect there is nothing to preview, so the code shows a toast and finishes;
        // the return skips the rest of setup.
        if (vfx == null) {
            TM.makeText(EditActivity.this, "无法读取特效文件，请重试", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Repeating effects fill the bar completely. Otherwise, moving the pointer seeks the
        // source.
        if (vfx.isRepeat())
            runOnUiThread(mFxProgressBar::fill);
        else
            mFxProgressBar.setPointerListener(new ResultListener() {
                @Override
                public void onResult(Object result) {
                    long durationUs = (long) result;

                    try {
                        FxPlayer player = mPlayer;
                        if (player != null) {
                            // The overlay delay follows the handle position only when the seek
                            // reports success, so a failed seek leaves the delay unchanged.
                            if (player.sourceSeekTo(durationUs))
                                player.setOverlayDelayUs(mFxProgressBar.getCurrentHandlePosition());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        // The effect duration is computed on the computation scheduler and delivered on the main
        // thread. Lifecycle binding stops delivery once the activity ends.
        LifecycleObservable.bindActivityLifecycle(lifecycle(), Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                subscriber.onNext(vfx.getFXDurationMs());
            }
        })).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.computation()).subscribe(new Action1() {
            @Override
            public void call(Object o) {
                Integer durationMs = (Integer) o;
                // Milliseconds become microseconds; 3000 ms is passed as 3,000,000.
                mFxProgressBar.setData(durationMs * 1000, mSourcePath,
                        Uri.fromFile(new File(mSourcePath)).toString());
            }
        });

        // The label matches onPrepared, which starts playback at once in the isFirst case.
        mTvPreview.setText(isFirst() ? "停止预览" : "预览");

        mCbMotionEst.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                logEvent(isChecked ? "tap_stabilize" : "tap_destabilize");
                FxPlayer player = mPlayer;
                if (player != null && !player.isReleased()) {
                    // The checkbox means stabilize, so the player's ignore flag is its inverse.
                    player.setSourceMotionEstIgnored(!isChecked);
                }
                mCbMotionEst.setText(isChecked ? "防抖打开" : "防抖关闭");
            }
        });

        if (mSharedPreference.getBoolean(PREF_EDIT_THUMBNAIL_FINISHED, false))
            mFxProgressBar.forceFinished(true);
    }

    //////////////////
    // button callbacks

    @OnClick(R.id.bt_edit_render)
    public void onRender() {

        FxPlayer player = mPlayer;
        if (player == null) {
            return;
        }

        // Saves the bar's finished state so the next edit session can restore it in onCreate.
        mSharedPreference.edit().putBoolean(PREF_EDIT_THUMBNAIL_FINISHED, mFxProgressBar.isFinished()).apply();

        Intent intent = new Intent(EditActivity.this, MergeActivity.class);
        intent = injectIntent(intent);

        // The intent is filled in two passes: first from this activity, then with the player's
        // overlay arguments.
        intent = injectIntent(intent, player.getOverlayArgs());

        startActivity(intent);
        // The player is released only after its overlay args were read into the intent. Nulling
        // mPlayer turns later callbacks and handlers into no-ops.
        player.release();
        mPlayer = null;

        finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false drops every touch, including those meant for child views, until the
        // player is prepared.
        if (!isPlayerPrepared)
            return false;

        // The mask strips the pointer-index bits, so only the action kind is compared.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                FragmentManager fm = getSupportFragmentManager();

                // When the hint is showing, a down event only dismisses it and is not passed on. A
                // balloon is also removed, but that touch still reaches the views.
                Fragment fragment = fm.findFragmentByTag("hint");
                if (fragment != null) {
                    fm.beginTransaction().remove(fragment).commit();
                    return false;
                }

                fragment = fm.findFragmentByTag("balloon");
                if (fragment != null)
                    fm.beginTransaction().remove(fragment).commit();
                break;
        }

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void finish() {
        if (mFxProgressBar != null)
            mFxProgressBar.clearCache();
        super.finish();
    }

    @OnClick(R.id.title_bt_help)
    public void onHelp() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The tag "hint" is what dispatchTouchEvent and the balloon popper look up to detect this
        // fragment.
        ft.replace(R.id.root, mFragmentCache.getFragment(EditHintFragment.class), "hint").commit();
    }

    @OnClick(R.id.bt_edit_preview)
    public void onPreview(TextView textView) {
        FxPlayer player = mPlayer;
        if (player == null || player.isReleased())
            return;

        logEvent("tap_preview");
        // A paused player resumes in preview mode with dragging locked; a playing player stops.
        if (player.isPaused()) {
            textView.setSelected(true);
            player.setEditSource(false);
            mFxProgressBar.setDragEnabled(false);
            player.resume();
            textView.setText("停止预览");

        } else {
            textView.setText("预览");
            // Clearing the ticker keeps a stale frame interval from being reported after playback
            // stops.
            mTicker.clear();
            // While the overlay is still running, the player pauses in place. Once the overlay has
            // ended, the player and the pointer reset to the start.
            if (player.isOverlayAlive()) {
                textView.setSelected(false);
                mFxProgressBar.setDragEnabled(true);
                player.setEditSource(true);
                player.pause();

            } else {
                player.reset();
                mFxProgressBar.resetPointer();
                mFxProgressBar.setDragEnabled(true);
                player.setEditSource(true);
            }
        }
    }

    @OnClick(R.id.bt_edit_reset)
    public void onReset() {
        ((SpinImageView) findViewById(R.id.spin_iv_reset)).doSpin();

        FxPlayer player = mPlayer;
        if (player == null)
            return;

        // The spin animation runs even when no player exists; only the overlay reset needs one.
        player.resetOverlayArgs();
    }

    //////////////////
    // back pressed control

    @Override
    @OnClick(R.id.title_bt_back)
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onBackConfirmed() {
        FxPlayer player = mPlayer;
        if (player != null) {
            // Release the player before leaving so its resources are not held.
            player.release();
            mPlayer = null;
        }
        // CLEAR_TOP returns to an existing CameraActivity and removes the activities above it.
        startActivity(new Intent(this, CameraActivity.class).setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP));

        super.onBackConfirmed();
    }

    @Override
    public AVVisualFX getFx() {
        return BaseApplication.getInstance().getCurrentDownloadedVFX();
    }

    @Override
    public String getSourcePath() {
        return mSourcePath;
    }

    @Override
    public boolean isMotionEstEnabled() {
        // Always true here; whether the player actually uses motion estimation is switched through
        // setSourceMotionEstIgnored from the checkbox.
        return true;
    }

    @Override
    public boolean isRecording() {
        return false;
    }

    @Override
    public String getOutputFilePath() {
        // This screen only previews and never records, so there is no output file.
        return null;
    }

    @Override
    public float getOutputFrameRate() {
        return DalvorioUtils.getFrameRate();
    }

    @Override
    public void onGlOnline(GLSurfaceView gl) {
        // The surface handed in must be an FxPlayer, otherwise the cast throws.
        mPlayer = (FxPlayer) gl;
        mPlayer.setFxPlayerCallbacks(new FxPlayer.FxPlayerCallbacks() {
            @Override
            public void onProgress(int currentFrameCount, int totalFrameCount) {
                // Each progress step moves the bar's pointer to the player's clock and ticks the
                // ticker, which measures the frame interval.
                mFxProgressBar.setPointerUs(mPlayer.getChoreographerTimeUs());
                mTicker.tick();
            }

            @Override
            public void onPrepared(FxPlayer player) {
                // The checkbox and flip settings are reapplied on every prepare, even when the
                // start sequence is skipped.
                player.setSourceMotionEstIgnored(!mCbMotionEst.isChecked());
                player.setFlipRGB(mSourceFlipRGB);

                if (mPrepareCounter.incrementAndGet() == 1) {
                    if (isFirst()) {
                        // In the isFirst case playback starts at once and the balloon is
                        // scheduled. Otherwise the player starts then pauses at once, leaving it
                        // in edit mode with dragging enabled.
                        player.start();
                        popBalloon();

                    } else {
                        mFxProgressBar.setDragEnabled(true);
                        player.start();
                        player.pause();
                        player.setEditSource(true);
                    }
                    // The bar's duration is replaced by the real source duration reported by the
                    // prepared player.
                    mFxProgressBar.overrideDurationUs(player.getSourceDurationUs());

                    isPlayerPrepared = true;
                }
            }

            @Override
            public void onStopped(FxPlayer player) {

                // Posting to the view runs this UI work on the main thread.
                mFxProgressBar.post(new Runnable() {
                    @Override
                    public void run() {
                        mTicker.clear();
                        mTvHint.setText(null);

                        final AVVisualFX vfx = getFx();
                        if (vfx == null) {
                            TM.makeText(EditActivity.this, "无法读取特效文件，请重试", Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        // Effects with the FX ending type adjust the handle end; all others adjust
                        // the progress end.
                        if (vfx.getEndingType() == AVVisualFX.EdType.FX)
                            mFxProgressBar.adjustHandleEnd();
                        else
                            mFxProgressBar.adjustProgressEnd();
                        mFxProgressBar.resetPointer();

                        FxPlayer player = mPlayer;
                        if (player != null) {
                            player.setEditSource(true);
                        }

                        // When the handle sits at position 0, dragging is re-enabled.
                        if (mFxProgressBar.getCurrentHandlePosition() == 0) {
                            try {
                                if (player != null) {
                                    player.setEditSource(true);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            mFxProgressBar.setDragEnabled(true);
                        }

                        mTvPreview.setText("预览");
                        // Preview stays disabled for 1000 ms after a stop, so an immediate tap
                        // cannot restart playback.
                        mTvPreview.setEnabled(false);
                        mTvPreview.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mTvPreview.setEnabled(true);
                            }
                        }, 1000);
                    }
                });
            }
        });
    }

    //////////////////
    // balloon

    @Override
    protected void onPause() {
        // Removes a pending balloon so it cannot fire while the activity is paused.
        mHandler.removeCallbacks(mBalloonPopper);
        super.onPause();
    }

    final private Runnable mBalloonPopper = new Runnable() {

        @Override
        public void run() {
            final FxPlayer player = mPlayer;
            if (player == null || player.isReleased()) {
                return;
            }
            // Calling onPreview on a playing player takes its stop branch, so playback halts
            // before the balloon appears.
            if (!player.isPaused()) {
                onPreview(((TextView) findViewById(R.id.bt_edit_preview)));
            }

            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentByTag("hint");
            // The balloon is shown only when the help hint is not already on screen.
            if (fragment == null) {
                try {
                    fm.beginTransaction()
                            .replace(R.id.root, new Fragment() {
                                @Override
                                public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                                    return inflater.inflate(R.layout.fragment_edit_balloon, container, false);
                                }
                            }, "balloon").commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    protected void popBalloon() {
        // Dividing by 2000 converts microseconds to milliseconds and halves the result; a
        // 4,000,000 µs handle gives a 2000 ms delay.
        mHandler.postDelayed(mBalloonPopper, mFxProgressBar.getHandleDurationUs() / 2000);
    }

    @Override
    public FxPlayer.OverlayArgs getOverlayArgs() {
        // An identity transform: no rotation, scale 1 and no translation.
        return new FxPlayer.OverlayArgs() {
            @Override
            public float getOverlayRotation() {
                return 0;
            }

            @Override
            public float getOverlayScale() {
                return 1;
            }

            @Override
            public float getTransX() {
                return 0;
            }

            @Override
            public float getTransY() {
                return 0;
            }
        };
    }

    @Override
    public void getSourceDimen(int[] dimen, float[] crop) {
        // The caller supplies the arrays; dimen needs at least two slots and crop at least one.
        dimen[0] = mSourceWidth;
        dimen[1] = mSourceHeight;
        crop[0] = mCrop;
    }

    @Override
    public FxPlayerLiaison getLiaison() {
        return this;
    }
}
