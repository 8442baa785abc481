/*
 * Pairs a decode thread that feeds an effect video into a SurfaceTexture with an optional second
 * one that feeds a separate alpha video, and tells a GLDecoderCallbacks listener when both have a
 * frame ready or when decoding ends. claim() must run first: it takes one or two
 * SurfaceTextureHolders from the caller's array, builds and starts the DecodeThreads, and installs
 * their stop listeners. Callers then request frames through strictPoll, pollFrameAt or seekFrame.
 * The frame-available listeners clear the polling flags and notify onFrameAvailable once neither
 * side is pending, after which updateNewFrame latches the textures. Every flag is guarded by the
 * static UPDATE_LOCK.
 */
package tv.dalvorio.dalvorio.opengl;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.Matrix;
import android.text.TextUtils;

import tv.dalvorio.dalvorio.codec.VideoMetaData;
import tv.dalvorio.dalvorio.utils.ListenerManager;

public class GLDecoderHolder implements AbsDecoderHolder {

    /**
     * Static, so flag updates in every holder instance serialize against one another, not just
     * within one holder.
     */
    public static final Object UPDATE_LOCK = new Object();

    private final String basePath;
    private final String alphaPath;

    /**
     * Default sizes are applied to the SurfaceTexture in claim only when both width and height are
     * positive, but they are always passed on to the DecodeThread.
     */
    private final int defaultEffectWidth;

    private final int defaultEffectHeight;

    private final int defaultAlphaWidth;

    private final int defaultAlphaHeight;

    private DecodeThread dtEffect;
    private DecodeThread dtAlpha;

    private GLDecoderCallbacks callbacks;

    protected SurfaceTextureHolder stEffect;
    private SurfaceTextureHolder stAlpha;

    /**
     * Cached override transform. Null means it is rebuilt on the next getTransformMatrix call;
     * setVideoCrop and release reset it.
     */
    private float[] mat = null;
    private float crop = 0f;

    private boolean overrideTransformMat = false;
    private float overrideTransformScale = 1f;

    /**
     * EffectTexture frames available.
     */
    private boolean effectUpdated = false;

    /**
     * AlphaTexture frames available.
     */
    private boolean alphaUpdated = false;

    /**
     * Decode stopped, no more new frames.
     */
    private boolean effectStopped = false;
    /**
     * Set to true in claim when there is no alpha path, so the stopped checks then depend on the
     * effect decoder alone.
     */
    private boolean alphaStopped = false;

    /**
     * Last frame timestamp, updated by EffectDecoder only.
     */
    private long lastFrameTimeUs = -1L;

    /**
     * Delay Time when start this holder.
     */
    private long delayTimeUs = 0L;

    /**
     * Handed to the effect decoder only when claim creates it, so changing it after claim does not
     * reach the running thread.
     */
    private boolean motionEstEnabled = false;

    /**
     * Set to <code>true</code> to ignore decode-stop notifications.
     */
    private boolean discardStop = false;

    /**
     * Polling next effect frame.
     */
    private boolean pollingEffect = false;

    /**
     * Polling next alpha frame.
     */
    private boolean pollingAlpha = false;

    private SurfaceTexture.OnFrameAvailableListener effectListener;
    private SurfaceTexture.OnFrameAvailableListener alphaListener;

    public GLDecoderHolder(String basePath, String alphaPath,
                           int effectWidth, int effectHeight,
                           int alphaWidth, int alphaHeight) {
        this.basePath = basePath;
        this.alphaPath = alphaPath;
        this.defaultEffectWidth = effectWidth;
        this.defaultEffectHeight = effectHeight;
        this.defaultAlphaWidth = alphaWidth;
        this.defaultAlphaHeight = alphaHeight;

        // Routed through the overridable onEffectUpdated so subclasses can hook effect frames.
        effectListener = surfaceTexture -> onEffectUpdated();

        alphaListener = surfaceTexture -> {
            synchronized (UPDATE_LOCK) {
                // Frames arriving after a stop, or before claim created the alpha decoder, are
                // ignored.
                if (alphaStopped || dtAlpha == null) {
                    return;
                }

                pollingAlpha = false;
                alphaUpdated = true;
                checkUpdate();
            }
        };
    }

    /**
     * Clearing the cached matrix forces the next getTransformMatrix call to rebuild it with the
     * new crop.
     */
    public void setVideoCrop(float crop) {
        this.crop = crop;
        mat = null;
    }

    public void setOverrideTransformMat(boolean override) {
        overrideTransformMat = override;
    }

    public void setOverrideTransformScale(float scale) {
        overrideTransformScale = scale;
    }

    public int getTotalFrameCount() {
        return dtEffect.getTotalFrameCount();
    }

    protected void onEffectUpdated() {
        synchronized (UPDATE_LOCK) {
            if (effectStopped || dtEffect == null) {
                return;
            }

            pollingEffect = false;
            effectUpdated = true;
            // Records the effect decoder's latest timestamp, which pollFrameAt and
            // isAvailableOrStoppedAt compare against to tell whether the current frame already
            // covers a requested time.
            this.lastFrameTimeUs = dtEffect.getCurrentDecodedTimeUs();
            checkUpdate();
        }
    }

    public void setMotionEstEnabled(boolean enabled) {
        if ((this.motionEstEnabled ^ enabled) != false) {
            this.motionEstEnabled = enabled;
        }
    }

    @Override
    public int getEffectId() {
        return stEffect.getId();
    }

    @Override
    public int getAlphaId() {
        // Returns -1 when no alpha video is attached.
        return stAlpha == null ? -1 : stAlpha.getId();
    }

    /**
     * Clears the pending-frame flags and marks each reconfigured decoder as running again.
     * lastFrameTimeUs is left untouched.
     */
    public void reconfigureDecoders() {
        effectUpdated = false;
        alphaUpdated = false;
        if (dtEffect != null) {
            dtEffect.reconfigureDecoder();
            effectStopped = false;
        }

        if (dtAlpha != null) {
            dtAlpha.reconfigureDecoder();
            alphaStopped = false;
        }
    }

    /**
     * Force stop decoders, GLDecoderCallbacks may not be invoked.
     * Only request stop, may not take effects immediately.
     */
    public void forceStop() {
        // Detaching the listeners keeps frames already in flight from reaching the update
        // handlers. Setting discardStop suppresses onDecodeStopped.
        stEffect.setOnFrameAvailableListener(null);
        if (stAlpha != null) {
            stAlpha.setOnFrameAvailableListener(null);
        }

        discardStop = true;
        effectStopped = true;
        alphaStopped = true;

        effectUpdated = false;
        alphaUpdated = false;
    }

    public boolean isAlive() {
        return dtEffect.isDecoderAlive();
    }

    public boolean isAliveStrict() {
        // An alpha decoder, when present, must also be alive.
        return dtEffect.isDecoderAlive()
                && (dtAlpha == null || dtAlpha.isDecoderAlive());
    }

    @Override
    public String toString() {
        return "GLDecoderHolder " + basePath;
    }

    @Override
    public void getTransformMatrix(float[] transformMatrix, int viewPortWidth, int viewPortHeight) {
        // The override path derives the matrix from video metadata instead of the SurfaceTexture,
        // and computes it once until the cache is reset.
        if (overrideTransformMat) {
            if (mat == null) {
                VideoMetaData metaData = dtEffect.getMetaData();
                int rotation = metaData.getRotation();
                int videoWidth = metaData.getWidth();
                int videoHeight = metaData.getHeight();

                // Short side over long side. For example, 1920x1080 gives 1080/1920 = 0.5625,
                // which scales x when the video is landscape and y otherwise.
                float scale = (float) Math.min(videoWidth,videoHeight) / Math.max(videoHeight, videoWidth);

                mat = new float[16];
                Matrix.setIdentityM(mat, 0);

                Matrix.scaleM(mat, 0, (videoHeight < videoWidth) ? scale : 1, (videoHeight < videoWidth) ? 1 : scale, 1);
                // The rotation value counts quarter turns, applied about the z axis.
                Matrix.rotateM(mat, 0, rotation * 90, 0, 0, 1);

                // Flip every fourth element, starting at column chosen by rotation parity
                int start = (rotation + 1) % 2;
                // start is 1 for even rotations and 0 for odd ones. In column-major order, indices
                // 1,5,9,13 are the y row and 0,4,8,12 the x row, so rotation 0 flips y and
                // rotation 1 flips x.
                for (int i = start; i < 16; i+=4) {
                    mat[i] = -mat[i];
                }

                // Cancel error
                for (int i = 0; i < mat.length; i++) {
                    // rotateM leaves tiny float residues where cos or sin should be zero. Zeroing
                    // them keeps the sign tests on x and y below reliable.
                    if(Math.abs(mat[i]) < 0.01f) {
                        mat[i] = 0f;
                    }
                }

                // x and y show where the first two axes end up. When one is negative, that axis is
                // mirrored, so a translation of 1 (or 1 - crop) shifts coordinates back into
                // range. Trace for rotation 0, landscape: mat[0]=0.5625 and mat[5]=-1, so x=0.5625
                // gives mat[12]=0, and y=-1 gives mat[13]=1-crop.
                float x = mat[0] + mat[4];
                float y = mat[1] + mat[5];
                if (rotation % 2 == 0) {
                    mat[12] = x < 0 ? 1 : 0;
                    mat[13] = y < 0 ? 1 - crop : crop;
                } else {
                    mat[12] = x < 0 ? 1 - crop : crop;
                    mat[13] = y < 0 ? 1 : 0;
                }
            }
            System.arraycopy(mat, 0, transformMatrix, 0, 16);
        } else {
            // The SurfaceTexture's own matrix reflects the frame latched by the last
            // updateTexImage.
            stEffect.getTexture().getTransformMatrix(transformMatrix);
        }
    }

    public void startDecodeThread() {
        dtEffect.start();
        if (dtAlpha != null) {
            dtAlpha.start();
        }
    }

    public void postEffectFrame(Bitmap bm) {
        dtEffect.postFrame(bm);
    }

    @Override
    public int claim(SurfaceTextureHolder[] holders, int offset) {
        // Runs its setup only once. A second call consumes nothing and returns offset unchanged.
        // Otherwise it consumes one holder, or two when an alpha path is given, so offset 2 with
        // alpha returns 4.
        if (dtEffect == null) {
            stEffect = holders[offset++];
            if (defaultEffectWidth > 0 && defaultEffectHeight > 0) {
                stEffect.setDefaultBufferSize(defaultEffectWidth, defaultEffectHeight);
            }

            dtEffect = new DecodeThread(basePath, stEffect.getSurface());
            dtEffect.setDefaultBufferSize(defaultEffectWidth, defaultEffectHeight);
            dtEffect.setMotionEstEnabled(motionEstEnabled);
            // A stop from either decoder marks both sides stopped and reports once. discardStop
            // blocks repeat reports until strictPoll or pollFrameAt re-arms it.
            dtEffect.setOnDecodeStopListener(() -> {
                synchronized (UPDATE_LOCK) {
                    if (!discardStop) {
                        effectStopped = true;
                        alphaStopped = true;
                        discardStop = true;
                        if (callbacks != null) {
                            callbacks.onDecodeStopped(GLDecoderHolder.this);
                        }
                    }
                }
            });
            dtEffect.start();

            // A null or empty alpha path means no alpha decoder.
            if (TextUtils.isEmpty(alphaPath)) {
                synchronized (UPDATE_LOCK) {
                    dtAlpha = null;
                    stAlpha = null;
                    alphaStopped = true;
                }
            } else {
                stAlpha = holders[offset++];
                if (defaultAlphaWidth > 0 && defaultAlphaHeight > 0) {
                    stAlpha.setDefaultBufferSize(defaultAlphaWidth, defaultAlphaHeight);
                }
                dtAlpha = new DecodeThread(alphaPath, stAlpha.getSurface());
                dtAlpha.setDefaultBufferSize(defaultAlphaWidth, defaultAlphaHeight);
                dtAlpha.setOnDecodeStopListener(() -> {
                    synchronized (UPDATE_LOCK) {
                        if (!discardStop) {
                            effectStopped = true;
                            alphaStopped = true;
                            discardStop = true;
                            if (callbacks != null) {
                                callbacks.onDecodeStopped(GLDecoderHolder.this);
                            }
                        }
                    }
                });
                dtAlpha.start();
            }
        }

        return offset;
    }

    /**
     * Notify {@link GLDecoderCallbacks#onFrameAvailable(GLDecoderHolder)}
     * when both effect and alpha textures available.
     */
    private void checkUpdate() {
        synchronized (UPDATE_LOCK) {
            // Fires only when both polling flags are clear, so with alpha it fires on whichever of
            // the two frames arrives last.
            if (!pollingEffect && !pollingAlpha) {
                if (callbacks != null) {
                    callbacks.onFrameAvailable(this);
                }
            }
        }
    }

    /**
     * Send poll next frame to decoder. callbacks.onFrameAvailable(this) will be called
     * when both effect and alpha textures available.
     *
     * @param skipFrame skip specified unused frames.
     *
     */
    protected void pollNextFrame(int skipFrame) {
        // Listeners are re-attached on every poll because forceStop and rewindAndReset detach
        // them.
        stEffect.setOnFrameAvailableListener(effectListener);
        if (dtAlpha != null) {
            stAlpha.setOnFrameAvailableListener(alphaListener);
            // Frames are polled only while neither side is stopped. strictPoll and pollFrameAt
            // hold UPDATE_LOCK around this, so an early alpha frame blocks in its listener until
            // pollingEffect is also set.
            if (!effectStopped && !alphaStopped) {
                pollingAlpha = true;
                dtAlpha.sendPollNextFrame(skipFrame);
                pollEffect(skipFrame);
            }
        } else {
            if (!effectStopped) {
                pollEffect(skipFrame);
            }
        }
    }

    /**
     * Request the next effect frame from the effect decoder.
     */
    protected void pollEffect(int skipFrame) {
        // The flag is set before sending so that the effect listener is the one that clears it.
        pollingEffect = true;
        dtEffect.sendPollNextFrame(skipFrame);
    }

    /**
     * Attached with alpha, alpha channel will be seeked as well.
     *
     * @param timeUs  the timestamp to seek.
     * @param forward seek direction passed to the decoders.
     * @param render  send new picture to SurfaceTexture
     *
     */
    public void seekFrame(long timeUs, boolean forward, boolean render) {
        // With render false, listeners are not re-attached here. If forceStop or rewindAndReset
        // detached them, the seek produces no onFrameAvailable.
        if (render) {
            stEffect.setOnFrameAvailableListener(effectListener);
        }
        dtEffect.sendSeekToTimeUs(timeUs, forward);
        if (dtAlpha != null) {
            if (render) {
                stAlpha.setOnFrameAvailableListener(alphaListener);
            }
            dtAlpha.sendSeekToTimeUs(timeUs, forward);
        }
    }

    /**
     * Re-enable stop notifications and request the next frame.
     * This operation is asynchronous, call {@link #updateNewFrame()} to update frame.
     */
    public void strictPoll() {
        synchronized (UPDATE_LOCK) {
            // Re-arms stop reporting, so a decoder reaching its end is reported again.
            discardStop = false;
            pollNextFrame(0);
        }
    }

    /**
     * Make decoder skip motion estimation to optimise decode speed.
     */
    public void setMotionEstIgnored(boolean ignored) {
        if (dtEffect != null) {
            dtEffect.setMotionEstIgnored(ignored);
        }

        if (dtAlpha != null) {
            dtAlpha.setMotionEstIgnored(ignored);
        }
    }

    /**
    * Poll next frame if decoder not decode to this timestamp. Poll next frame asynchronous.
    * Otherwise the current frame is reported as available right away.
    *
    * @param timeUs target timestamp
    */
    public void pollFrameAt(long timeUs, boolean render) {
        synchronized (UPDATE_LOCK) {
            discardStop = false;
            // lastFrameTimeUs starts at -1 and becomes -10 after a rewind, so any non-negative
            // time polls. With lastFrameTimeUs 40000 and timeUs 33000, the current frame is
            // reported at once without decoding.
            if (timeUs > lastFrameTimeUs) {
                pollNextFrame(0);
            } else {
                effectUpdated = true;
                alphaUpdated = true;
                if (callbacks != null) {
                    callbacks.onFrameAvailable(this);
                }
            }
        }
    }

    public void setDelayUs(long delayTimeUs) {
        this.delayTimeUs = delayTimeUs;
    }

    public long getDelayUs() {
        return delayTimeUs;
    }

    /**
     * Check if this holder has a frame available at currentTimeUs or has stopped.
     */
    public boolean isAvailableOrStoppedAt(long currentTimeUs) {
        synchronized (UPDATE_LOCK) {
            boolean available = isAvailableOrStopped();
            // Only without alpha, a frame already at or past currentTimeUs with nothing pending
            // counts as available. For example, last 50000, current 40000 and no poll gives true.
            if (dtAlpha == null) {
                if (!available) {
                    if (currentTimeUs <= lastFrameTimeUs) {
                        available = !pollingEffect && !pollingAlpha;
                    }
                }
            }

            return available;
        }
    }

    public boolean isAvailableOrStopped() {
        synchronized (UPDATE_LOCK) {
            // True when the effect (and alpha, if present) have new frames, or when both sides are
            // stopped.
            return (effectUpdated && (alphaUpdated || dtAlpha == null)) ||
                    (effectStopped && alphaStopped);
        }
    }

    public boolean isStopped() {
        synchronized (UPDATE_LOCK) {
            return effectStopped && alphaStopped;
        }
    }

    /**
     * Fetch new frame for GL use.
     */
    public void updateNewFrame() {
        // updateTexImage must be called on the thread owning the textures' GL context. Flags are
        // cleared first, so isAvailableOrStopped stays false until the next polled frame arrives.
        effectUpdated = false;
        alphaUpdated = false;
        stEffect.getTexture().updateTexImage();
        if (stAlpha != null) {
            stAlpha.getTexture().updateTexImage();
        }
    }

    public long getCurrentTimeUs() {
        return lastFrameTimeUs;
    }

    /**
     * No new frames available in {@link GLDecoderCallbacks} unless re-polled.
     */
    public void rewindAndReset(final ListenerManager manager) {
        synchronized (UPDATE_LOCK) {
            // Stops during the rewind are not reported. Detached listeners keep rewind frames from
            // triggering callbacks, and -10 lies below any timestamp, so the next pollFrameAt
            // decodes.
            discardStop = true;

            stEffect.setOnFrameAvailableListener(null);
            lastFrameTimeUs = -10;
            effectUpdated = false;
            effectStopped = false;

            // Clear EOS
            dtEffect.clearEOS();
            if (dtAlpha != null) {
                stAlpha.setOnFrameAvailableListener(null);
                // Clear EOS
                dtAlpha.clearEOS();
                alphaUpdated = false;
                alphaStopped = false;
                // The alpha rewind is sent before the effect rewind, both under the lock.
                dtAlpha.sendManagedRewind(manager);
            }

            dtEffect.sendManagedRewind(manager);
        }
    }

    public void setGLDecoderCallbacks(GLDecoderCallbacks cb) {
        this.callbacks = cb;
    }

    public long getDurationUs() {
        return dtEffect.getMetaData().getDurationUs();
    }

    public void release() {
        this.mat = null;
        // Each decoder is released before the texture it renders into. The holder cannot be used
        // afterwards.
        dtEffect.release();
        stEffect.release();

        if (dtAlpha != null) {
            dtAlpha.release();
            stAlpha.release();
        }
    }

    /**
     * Both callbacks are invoked while UPDATE_LOCK is held, either from frame or stop listeners or
     * from the thread calling pollFrameAt.
     */
    public interface GLDecoderCallbacks {
        /**
         * Notify this holder stopped. Update is no need any more.
         */
        void onDecodeStopped(GLDecoderHolder holder);

        /**
         * Notify a new frame is available to call updateNewFrame().
         */
        void onFrameAvailable(GLDecoderHolder holder);
    }
}
