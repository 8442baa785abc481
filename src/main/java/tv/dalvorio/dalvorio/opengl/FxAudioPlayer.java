/*
 * Plays a source track and an effect track on two MediaPlayers, starting the effect once the
 * source position reaches the effect delay. setAndPrepare sets both data sources and prepares them
 * asynchronously. A start call made before both are prepared is remembered and replayed from
 * whichever onPrepared callback completes the pair. A Timer runs the delayed effect start, and
 * release cancels it for good.
 */
package tv.dalvorio.dalvorio.opengl;

import android.media.MediaPlayer;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class FxAudioPlayer {

    private MediaPlayer mPlayerSource;
    private MediaPlayer mPlayerEffect;
    private boolean mSourcePrepared = false;
    private boolean mEffectPrepared = false;
    /**
     * Set when start arrives before both players are prepared.
     */
    private boolean mPendingStart = false;
    private int mSourceDurationMS;
    private int mEffectDurationMS;
    /**
     * Source position, in milliseconds, at which the effect should begin.
     */
    private int mEffectDelayMS = 0;
    private Timer mDelayTimer;
    private volatile boolean mStarted = false;
    private boolean mEffectRepeat;

    public FxAudioPlayer() {
        mPlayerSource = new MediaPlayer();
        mPlayerEffect = new MediaPlayer();
        mDelayTimer = new Timer();
    }

    public void setAndPrepare(String sourcePath, String effectPath, boolean repeat) throws IOException {
        mEffectRepeat = repeat;
        mPlayerSource.setDataSource(sourcePath);
        mPlayerEffect.setDataSource(effectPath);
        mPlayerEffect.setLooping(repeat);
        mPlayerSource.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                mSourcePrepared = true;
                mSourceDurationMS = mp.getDuration();
                if (mPendingStart) {
                    start();
                }
            }
        });

        mPlayerEffect.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                mEffectPrepared = true;
                mEffectDurationMS = mp.getDuration();
                if (mPendingStart) {
                    start();
                }
            }
        });

        mPlayerSource.prepareAsync();
        mPlayerEffect.prepareAsync();
    }

    public void stop() {
        mStarted = false;
        mPlayerEffect.stop();
        mPlayerSource.stop();
    }

    public void rewind() {
        if (mPlayerSource.isPlaying())
            mPlayerSource.pause();
        mPlayerSource.seekTo(0);
        if (mPlayerEffect.isPlaying())
            mPlayerEffect.pause();
        mPlayerEffect.seekTo(0);
    }

    public void start() {
        if (mSourcePrepared && mEffectPrepared) {
            mPendingStart = false;
            mPlayerSource.start();
            mStarted = true;
            // Example: a 500 ms delay with the source at 200 ms schedules the effect 300 ms later;
            // a source already past 500 ms starts it at once.
            int remainDelay = mEffectDelayMS - mPlayerSource.getCurrentPosition();
            if (remainDelay <= 0) {
                mPlayerEffect.start();
            } else {
                mDelayTimer.schedule(new EffectStarter(), remainDelay);
            }
        } else {
            mPendingStart = true;
        }
    }

    public void pause() {
        mPlayerSource.pause();
        mPlayerEffect.pause();
    }

    public void addDelay(int ms) {
        mEffectDelayMS += ms;
        // While playing, the source is moved forward by the same amount the delay grows.
        if (mStarted) {
            mPlayerSource.seekTo(mPlayerSource.getCurrentPosition() + ms);
        }
    }

    public void release() {
        mDelayTimer.cancel();
        mDelayTimer.purge();
        mPlayerSource.release();
        mPlayerEffect.release();
    }

    private class EffectStarter extends TimerTask {

        @Override
        public void run() {
            // Skipped if stop ran in the meantime, since stop clears mStarted.
            if (mStarted)
                mPlayerEffect.start();
        }
    }
}
