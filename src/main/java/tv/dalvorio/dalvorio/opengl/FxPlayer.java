/*
 * A GLSurfaceView plays a source video composited with effect overlays and a watermark, lets the
 * user move, scale and rotate the overlay by touch while editing, and can encode the rendered
 * frames to a file. The outer view owns a Choreographer that drives timing, a gesture detector,
 * and a PlayerHandler that carries requests from the GL thread and the decoder threads back to the
 * handler's own thread. The private FxRenderer builds the decoders and programs on the first
 * surface change, polls decoders when the choreographer gives notice, and draws one pass per
 * overlay into two ping-pong color buffers before the watermark pass. A status monitor records the
 * lifecycle. Callers must let the surface be prepared before calling start, and decoder stop
 * events come back through the handler as an internal reset.
 */
package tv.dalvorio.dalvorio.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import tv.dalvorio.dalvorio.avos.AVVisualFX;
import tv.dalvorio.dalvorio.codec.BaseVideoEncoder;
import tv.dalvorio.dalvorio.codec.VideoEncoder;
import tv.dalvorio.dalvorio.utils.Function;
import tv.dalvorio.dalvorio.utils.FxGestureDetector;
import tv.dalvorio.dalvorio.utils.ListenerManager;
import tv.dalvorio.dalvorio.utils.RenderParameters;
import tv.dalvorio.dalvorio.utils.ResultListener;
import tv.dalvorio.dalvorio.utils.SingularTransition;

public class FxPlayer extends GLSurfaceView implements Choreographer.Dancer {

    /**
     * Rotation window in degrees: on touch release, a rotation within this distance of 0 or 360 is
     * animated back to 0.
     */
    private static final int RECTIFY_ROTATION = 10;

    private final FxRenderer mRenderer;

    private final FxGestureDetector mDetector;

    /**
     * Created in a field initializer, so with no explicit Looper it binds to the looper of the
     * thread that constructs the view, and all its messages are handled there.
     */
    private final PlayerHandler mHandler = new PlayerHandler(this);

    private FxPlayerCallbacks mCallbacks;

    private Choreographer mChoreographer = new Choreographer();

    /**
     * Each transition field holds the running animation so a new gesture or target can cancel it
     * before it keeps writing values.
     */
    private SingularTransition mCurrentRotationSingularTransition;

    private SingularTransition mCurrentTranslationSingularTransition;

    private SingularTransition mCurrentAlphaSingularTransition;

    /**
     * Last alpha applied to the overlay, kept on the 0 to 0xff scale so a new fade can start from
     * wherever the previous one stopped.
     */
    private int mCurrentOverlayAlpha = 0xff;

    private FxPlayerLiaison mLiaison;

    private final FxStatusMonitor mStatMon = new FxStatusMonitor();

    public void translucentOverlay() {
        // 0x96 maps to 150 / 255, about 0.59 opacity, once toOverlayAlpha divides by 0xff.
        toOverlayAlpha(0x96);
    }

    public void opaqueOverlay() {
        toOverlayAlpha(0xff);
    }

    public long getSourceDurationUs() {
        return mRenderer.getSourceDurationUs();
    }

    public void setOverlayDelayUs(final long delay) {
        mRenderer.setOverlayDelayUs(delay);
    }

    public long getOverlayDelayUs() {
        return mRenderer.getOverlayDelayUs();
    }

    /**
     * Cancels any running fade so two transitions never write alpha at once, then fades from the
     * current alpha to the target. Each reported value is stored and divided by 0xff into the 0 to
     * 1 range the GL program takes. In edit mode the surface is redrawn right away, because no
     * playback loop is there to request frames.
     */
    private void toOverlayAlpha(final int alpha) {
        if (mCurrentAlphaSingularTransition != null) {
            mCurrentAlphaSingularTransition.cancel();
        }
        mCurrentAlphaSingularTransition = new SingularTransition(mCurrentOverlayAlpha, alpha,
                new ResultListener<Integer>() {
            @Override
            public void onResult(Integer result) {
                mCurrentOverlayAlpha = result;
                GLProgram.setOverlayAlpha(result / (float) 0xff);
                if (mRenderer.editSource) {
                    requestRender();
                }
            }
        }).start();
    }

    public boolean isReleased() {
        return mRenderer.released;
    }

    /**
     * The renderer gets the handler so its GL thread and decoder callbacks can post work back. The
     * liaison, which prepare needs for the effect, paths and output settings, is only obtained
     * when the context implements GlAliveListener, and the status moves to ONLINE and then
     * CONFIGURED around that step.
     */
    public FxPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);

        mRenderer = new FxRenderer(mHandler);

        mChoreographer.manage(this);

        // OpenGL ES 2.0 must be selected before setRenderer, which starts the GL thread.
        setEGLContextClientVersion(2);

        if (context instanceof GlAliveListener) {
            ((GlAliveListener) context).onGlOnline(this);
            setStatus(FxStatusMonitor.STATUS_ONLINE);
            mLiaison = ((GlAliveListener) context).getLiaison();
            mRenderer.setLiaison(mLiaison);
            setStatus(FxStatusMonitor.STATUS_CONFIGURED);
        }

        mDetector = new FxGestureDetector(context);
        mDetector.setGestureListener(mRenderer);

        setEGLConfigChooser(new MultiSampleConfigChooser());
        setRenderer(mRenderer);
        // Frames are drawn only on requestRender, so every visible update must go through
        // requestRender, directly or via onAction.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        super.dispatchTouchEvent(e);

        if (!mRenderer.editSource || !mRenderer.isOverlayAlive()) {
            return true;
        }

        if (mDetector.onTouch(this, e)) {
            requestRender();
        }
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            if (mCurrentRotationSingularTransition != null) {
                mCurrentRotationSingularTransition.cancel();
                mCurrentRotationSingularTransition = null;
            }
            if (mCurrentTranslationSingularTransition != null) {
                mCurrentTranslationSingularTransition.cancel();
                mCurrentTranslationSingularTransition = null;
            }
            translucentOverlay();
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            boolean updating = rectifyRotation();
            // Edge snapping runs when a rotation snap has just started or when the rotation is
            // already about 0 modulo 360.
            if (updating || Math.abs((mRenderer.program2d.getOverlayRotation() % 360) - 0) < 0.0001) {
                rectifyEdge();
            }
            opaqueOverlay();
            break;
        default:
            requestRender();
        }

        return true;
    }

    /**
     * Returns true when a snap to 0 degrees was started. The angle is scaled by 100 into the
     * integer transition so two decimal places survive, for example 7.25 degrees becomes 725, and
     * each result is divided by 100 again. Snapping is skipped while program2d reports the
     * rotation as increasing.
     */
    private boolean rectifyRotation() {
        final float currRotation = mRenderer.program2d.getOverlayRotation() % 360;
        boolean willScan = !mRenderer.program2d.isRotationIncreasing();
        if (willScan && (Math.abs(currRotation) < RECTIFY_ROTATION || Math.abs(currRotation) > 360 - RECTIFY_ROTATION)) {
            mCurrentRotationSingularTransition = new SingularTransition((int) (currRotation * 100), 0,
                    new ResultListener<Integer>() {
                @Override
                public void onResult(Integer result) {
                    mRenderer.setRotationOverlay(result / 100f);
                    requestRender();
                }
            }).start();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Snaps the overlay to a border when it sits just inside it. distScale is half the room the
     * scaled overlay leaves. At scale 2 it is 0.5 * (1 - 0.5) = 0.25, so with transX 0.23 the left
     * distance is 0.02 and the right distance is 0.48.
     */
    private void rectifyEdge() {
        final OverlayArgs oa = getOverlayArgs();
        final float distScale = 0.5f * (1 - 1 / oa.getOverlayScale());
        final float transX = oa.getTransX();
        final float transY = oa.getTransY();
        final float distLeft = distScale - transX;
        float distTop = distScale + transY;
        float distRight = distScale + transX;
        float distBottom = distScale - transY;
        // Returns true to snap to the first side, false for the second, and null for neither. A
        // side qualifies when its distance lies strictly between 0 and the threshold and is no
        // larger than the other side's absolute distance.
        final Function<float[], Boolean> dirFunc = new Function<float[], Boolean>() {
            final float threshold = 0.03f;
            @Override
            public Boolean apply(float[] input) {
                if (0 < input[0] && input[0] < threshold && input[0] <= Math.abs(input[1])) {
                    return true;
                }
                if (0 < input[1] && input[1] < threshold && input[1] <= Math.abs(input[0])) {
                    return false;
                }
                return null;
            }
        };
        final Boolean rectifyX = dirFunc.apply(new float[] { distLeft, distRight });
        final Boolean rectifyY = dirFunc.apply(new float[] { distTop, distBottom });
        if (rectifyX != null || rectifyY != null) {
            // The translation runs as an integer from 0 to 1000. Each result gives the fraction of
            // the offset applied, added to the position at release.
            final int scale = 1000;
            mCurrentTranslationSingularTransition = new SingularTransition(0, scale, new ResultListener<Integer>() {
                @Override
                public void onResult(Integer result) {
                    if (rectifyX != null) {
                        // Continuing the example, rectifyX is true and offsetX is 0.02, so X ends
                        // at 0.23 + 0.02 = 0.25. Vertical offsets use the opposite sign because
                        // distTop adds transY.
                        final float offsetX = rectifyX ? distLeft : -distRight;
                        mRenderer.setTranslateXOverlay(offsetX * result / scale + transX);
                    }
                    if (rectifyY != null) {
                        final float offsetY = rectifyY ? -distTop : distBottom;
                        mRenderer.setTranslateYOverlay(offsetY * result / scale + transY);
                    }
                    requestRender();
                }
            }).start();
        }
    }

    /**
     * The handler is detached first so any queued status, render or stop message becomes a no-op.
     * Then the decoders and encoder are released and the GL thread is paused.
     */
    public void release() {
        mHandler.detach();
        mRenderer.release();
        onPause();
    }

    @SuppressWarnings("UnusedDeclaration")
    public void resetOverlayArgs() {
        // Restores the transform from the liaison and redraws if in edit mode.
        GLProgram.setOverlayArgs(mLiaison.getOverlayArgs());
        if (mRenderer.editSource) {
            requestRender();
        }
    }

    /**
     * programExt is a GLProgram returned as OverlayArgs. It is null until the renderer has run
     * prepare.
     */
    public OverlayArgs getOverlayArgs() {
        return mRenderer.programExt;
    }

    public void setFxPlayerCallbacks(FxPlayerCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    /**
     * Paused means the choreographer is not valid while the status monitor still reports starting
     * or started, which separates a pause from a stop or reset.
     */
    public boolean isPaused() {
        return !mChoreographer.isValid() && mStatMon.startingOrStarted();
    }

    /**
     * Starts the decode threads, which relies on prepare having created them on the first surface
     * change, then starts timing and asks for the first notice to begin the poll and draw loop.
     */
    public void start() {
        setStatus(FxStatusMonitor.STATUS_STARTING);
        mRenderer.start();
        mChoreographer.start();
        requestNotice();
        setStatus(FxStatusMonitor.STATUS_STARTED);
    }

    public void setEditSource(boolean edit) {
        mRenderer.setEditSource(edit);
    }

    public void setSourceMotionEstIgnored(boolean ignore) {
        mRenderer.setSourceMotionEstIgnored(ignore);
    }

    public void postSourceFrame(final Bitmap bitmap) {
        mRenderer.postSourceFrame(bitmap);
    }

    public long getSourceTimeUs() {
        return mRenderer.getSourceTimeUs();
    }

    /**
     * When no ending decoder exists, which is the case unless recording with an ending frame, the
     * call throws, the exception is printed and 0 is returned.
     */
    public long getEndingFrameDurationUs() {
        long duration = 0;
        try {
            duration = mRenderer.dtEnding.getDurationUs();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return duration;
    }

    public long getEffectDurationUs() {
        return mRenderer.getEffectDurationUs();
    }

    public long getChoreographerTimeUs() {
        return mChoreographer.getCurrentTimeUs();
    }

    private void requestNotice() {
        mChoreographer.requestNotice();
    }

    /**
     *
     * @param progressUs relative progress to the source
     * @return true if the seek will have result
     */
    public boolean sourceSeekTo(long progressUs) {
        // Seeking only happens on an unreleased, paused player. Otherwise it returns false and
        // nothing changes.
        if (!mRenderer.released && isPaused()) {
            mChoreographer.seekTo(progressUs);
            return true;
        } else {
            return false;
        }
    }

    public void pause() {
        pauseInternal();
    }

    @SuppressWarnings("UnusedDeclaration")
    public boolean reset() {
        // Unlike the internal stop path, this reset passes no completion callback, so there is no
        // extra seek or onStopped.
        return resetInternal(false);
    }

    public boolean isOverlayAlive() {
        return mRenderer.isOverlayAlive();
    }

    public void setFlipRGB(boolean flip) {
        mRenderer.setFlipRGB(flip);
    }

    private void pauseInternal() {
        mChoreographer.pause();
    }

    /**
     * Resuming is allowed only from the paused state defined by isPaused. It marks the renderer
     * started again, restarts timing and signals the choreographer so a frame gets cued.
     */
    public void resume() {
        if (isPaused()) {
            mRenderer.resumeStates();
            mChoreographer.start();
            cueRender();
        } else {
            Log.e("FxPlayer", "not in a paused state");
        }
    }

    private void cueRender() {
        mChoreographer.signal();
    }

    /**
     * Only the PREPARED status triggers a callback. Renderer statuses arrive here through
     * MSG_STATUS, so the callback runs on the handler's thread rather than the GL thread.
     */
    private void setStatus(int status) {
        mStatMon.setStatus(status);
        if (status == FxStatusMonitor.STATUS_PREPARED && mCallbacks != null) {
            mCallbacks.onPrepared(this);
        }
    }

    @Override
    public void onNotice(int actionCount, long argTimeUs) {
        mRenderer.pollFrame(actionCount, argTimeUs, true);
    }

    @Override
    public void onAction(int actionCount, long argTimeUs) {
        requestRender();
    }

    /**
     * active is true only for the MSG_STOP path, where after the reset completes it seeks back to
     * 0 and reports onStopped.
     */
    private boolean resetInternal(boolean active) {
        Runnable callback = null;
        if (active) {
            callback = () -> {
                mChoreographer.seekTo(0);
                if (mCallbacks != null) {
                    mCallbacks.onStopped(this);
                }
            };
        }
        return doReset(callback);
    }

    /**
     * Stops the choreographer and rewinds it, then resets source and effect decoders. The
     * ListenerManager runs its lambda to move the status through RESET to STARTED and run the
     * optional listener. An IllegalStateException from these steps is printed and reported as
     * false.
     */
    private boolean doReset(final Runnable listener) {
        try {
            setStatus(FxStatusMonitor.STATUS_RESETTING);
            mChoreographer.stop();
            mChoreographer.seekTo(0);
            mRenderer.reset(new ListenerManager(() -> {
                try {
                    setStatus(FxStatusMonitor.STATUS_RESET);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setStatus(FxStatusMonitor.STATUS_STARTED);
                if (listener != null) {
                    listener.run();
                }
            }), true);
            return true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Overlay transform read by rectifyEdge. Each getter carries the render parameter key it
     * corresponds to. Translation values are relative to the surface size.
     */
    public static abstract class OverlayArgs {
        @RenderParameters.RenderParameter("overlayScale")
        public abstract float getOverlayScale();

        @RenderParameters.RenderParameter("overlayRotation")
        public abstract float getOverlayRotation();

        @RenderParameters.RenderParameter("overlayTranslateRelX")
        public abstract float getTransX();

        @RenderParameters.RenderParameter("overlayTranslateRelY")
        public abstract float getTransY();
    }

    /**
     * onProgress gets the encoded frame count and total frames while recording, and 0, 0
     * otherwise. onStopped fires after an internal stop finishes its reset.
     */
    public interface FxPlayerCallbacks {
        void onPrepared(FxPlayer fxPlayer);

        void onProgress(int currentFrame, int totalFrame);

        void onStopped(FxPlayer fxPlayer);
    }

    /**
     * Renders on the GL thread and receives gestures from the detector. Its decoder callbacks run
     * on whatever threads the decoders use, which is why shared state is guarded by the renderer
     * monitor or GLDecoderHolder.UPDATE_LOCK.
     */
    private static class FxRenderer
            implements GLSurfaceView.Renderer, FxGestureDetector.FxGestureListener {
        private FxPlayerLiaison liaison;
        private AVVisualFX vfx;
        private AVVisualFX.EdType endType;
        private WaterMarkDecoder dtWaterMark;
        private List<EffectPair> effectList;
        private boolean recording;
        private VideoEncoder encoder;
        /**
         * Two color attachment textures, used alternately as render target and input between
         * passes.
         */
        private int[] colorBuffer;
        private GLProgram programExt;
        private GLProgram program2d;
        private int width;
        private int height;
        private int frameBuffer;
        private ARGBBuffer argbBuffer;
        private boolean released = false;
        private boolean inEndingFrame = false;
        private boolean inited = false;
        private boolean started = false;
        /**
         * Counts frames passed to recordFrame, including the first one, which is not encoded.
         */
        private int encodedFrameCount;
        private GLDecoderHolder[] dtEffect;
        private GLDecoderHolder dtEnding;
        private GLDecoderHolder dtSource;
        private int numOverlay = 0;
        private boolean repeat = false;
        private boolean editSource = false;
        private long overlayDelayUs = 0;
        /**
         * Time of the last poll. checkUpdate and updateTextureImage compare it with overlayDelayUs
         * so they use the same gating as pollFrame.
         */
        private long currentPollingTimeUs;
        private boolean flipRGB = false;
        private PlayerHandler playerHandler;

        private FxRenderer(PlayerHandler handler) {
            playerHandler = handler;
        }

        public void resumeStates() {
            started = true;
        }

        public void setSourceMotionEstIgnored(boolean newVal) {
            if (dtSource != null) {
                dtSource.setMotionEstIgnored(newVal);
            }
        }

        /**
         * Entering edit mode cues a render so the current frame is redrawn with the edit border
         * even though playback may be stopped.
         */
        public void setEditSource(boolean edit) {
            synchronized (GLDecoderHolder.UPDATE_LOCK) {
                this.editSource = edit;
                if (edit) {
                    playerHandler.sendCueRender();
                }
            }
        }

        public void setLiaison(FxPlayerLiaison l) {
            liaison = l;
        }

        public void setRotationOverlay(float degree) {
            GLProgram.setRotation(degree);
        }

        public void setTranslateXOverlay(float x) {
            GLProgram.setTranslateX(x);
        }

        public void setTranslateYOverlay(float y) {
            GLProgram.setTranslateY(y);
        }

        /**
         * Needs prepare to have run, since dtSource and dtEffect are created there.
         */
        private void start() {
            dtSource.startDecodeThread();
            for (GLDecoderHolder h : dtEffect) {
                h.startDecodeThread();
            }
            if (dtEnding != null) {
                dtEnding.startDecodeThread();
            }
            started = true;
        }

        @SuppressWarnings("UnusedDeclaration")
        public void setRepeat(boolean repeat) {
            this.repeat = repeat;
        }

        /**
         * Runs on the GL thread from the first onSurfaceChanged, so width and height are already
         * set for the framebuffer and the ARGB buffer. Texture holders are counted, created
         * together and handed out in order through claim, which returns the next free index.
         */
        private synchronized void prepare() {
            vfx = liaison.getFx();
            endType = vfx.getEndingType();
            effectList = vfx.constructEffectPairs();
            int vsId = GLProgram.loadVertexShader();
            programExt = new GLProgramExt(vsId, effectList);
            program2d = new GLProgram2D(vsId, effectList);

            GLProgram.setOverlayArgs(liaison.getOverlayArgs());

            String pathSource = liaison.getSourcePath();
            numOverlay = effectList == null ? 0 : effectList.size();
            int[] frameBuffer = new int[1];
            colorBuffer = new int[2];
            GLUtils.createFrameBuffer(frameBuffer, colorBuffer, width, height);
            this.frameBuffer = frameBuffer[0];
            int texW = 640;
            int texH = 640;
            // One texture for the source plus one per overlay, one for the watermark, one per
            // overlay with an alpha path, and one for an ending frame. For example, two overlays
            // where one has an alpha path, plus an ending frame, need 1 + 2 + 1 + 1 + 1 = 6.
            int totalTexCount = numOverlay + 1;

            totalTexCount += 1; // watermark

            for (int i = 0; i < numOverlay; i++) {
                if (!TextUtils.isEmpty(effectList.get(i).getAlphaPath())) {
                    totalTexCount += 1;
                }
            }
            // The ending frame is only used when recording, so dtEnding stays null during plain
            // playback.
            final String pathEnding = liaison.isRecording() ? vfx.getEndingFrame() : null;
            if (pathEnding != null) {
                totalTexCount++;
            }
            int[] sourceSize = new int[2];
            float[] videoCrop = new float[1];
            liaison.getSourceDimen(sourceSize, videoCrop);
            final SurfaceTextureHolder[] holders = SurfaceTextureHolder.create(totalTexCount);
            int holderIdx = 0;
            final boolean motionEstEnabled = liaison.isMotionEstEnabled();
            dtSource = new GLDecoderHolder(pathSource, null, sourceSize[0], sourceSize[1], 0, 0);
            dtSource.setMotionEstEnabled(motionEstEnabled);
            dtSource.setOverrideTransformMat(true);
            dtSource.setVideoCrop(videoCrop[0]);

            // Set when a source frame arrived but checkUpdate could not cue a render because the
            // overlays were not ready yet. An overlay frame that completes the update clears it.
            final AtomicBoolean pendingSourceUpdate = new AtomicBoolean();

            dtSource.setGLDecoderCallbacks(new GLDecoderHolder.GLDecoderCallbacks() {
                @Override
                public void onFrameAvailable(GLDecoderHolder holder) {
                    pendingSourceUpdate.set(!checkUpdate(false));
                }

                // At the end of the source, if playback is started: without an ending frame the
                // decoders are reconfigured, the encoder is released and an internal stop is
                // posted. With an ending frame, drawing switches to the ending frame.
                @Override
                public void onDecodeStopped(GLDecoderHolder holder) {
                    synchronized (FxRenderer.this) {
                        if (started) {
                            if (pathEnding == null) {
                                reconfigureDecoders();
                                if (recording) {
                                    encoder.forceRelease();
                                    encoder = null;
                                }
                                playerHandler.sendInternalStop();
                                started = false;
                            } else {
                                inEndingFrame = true;
                                playerHandler.sendCueRender();
                            }
                        }
                    }
                }
            });

            holderIdx = dtSource.claim(holders, holderIdx);

            if (pathEnding != null) {
                dtEnding = new GLDecoderHolder(pathEnding, null, texW, texH, 0, 0);
                holderIdx = dtEnding.claim(holders, holderIdx);
                dtEnding.setGLDecoderCallbacks(new GLDecoderHolder.GLDecoderCallbacks() {
                    @Override
                    public void onFrameAvailable(GLDecoderHolder holder) {
                        playerHandler.sendCueRender();
                    }

                    // The ending frame finishing ends recording: the encoder is released and an
                    // internal stop is posted.
                    @Override
                    public void onDecodeStopped(GLDecoderHolder holder) {
                        synchronized (FxRenderer.this) {
                            encoder.forceRelease();
                            encoder = null;
                            playerHandler.sendInternalStop();
                        }
                    }
                });
            }

            dtWaterMark = new WaterMarkDecoder();

            holderIdx = dtWaterMark.claim(holders, holderIdx);

            dtEffect = new GLDecoderHolder[numOverlay];
            for (int i = 0; i < numOverlay; i++) {
                GLDecoderHolder h = effectList.get(i).createGLDecoderHolder(pathSource, sourceSize[0], sourceSize[1], videoCrop[0]);
                holderIdx = h.claim(holders, holderIdx);
                dtEffect[i] = h;

                h.setGLDecoderCallbacks(new GLDecoderHolder.GLDecoderCallbacks() {
                    @Override
                    public void onFrameAvailable(GLDecoderHolder holder) {
                        if (checkUpdate(true)) {
                            pendingSourceUpdate.set(false);
                        }
                    }

                    // How an overlay ending is handled depends on the effect's ending type. REPEAT
                    // rewinds only the overlays, since complete is false, and then cues a render.
                    // FX ends playback the same way the source does. Otherwise a single overlay
                    // just cues a render, while several overlays force-stop the others once a
                    // source update is pending.
                    @Override public void onDecodeStopped(GLDecoderHolder holder) {
                        synchronized (FxRenderer.this) {
                            if (endType == AVVisualFX.EdType.REPEAT) {
                                reset(new ListenerManager(playerHandler::sendCueRender), false);
                            } else if (endType == AVVisualFX.EdType.FX) {
                                if (started) {
                                    reconfigureDecoders();
                                    if (pathEnding == null) {
                                        if (recording) {
                                            encoder.forceRelease();
                                            encoder = null;
                                        }
                                        playerHandler.sendInternalStop();
                                        started = false;
                                    } else {
                                        inEndingFrame = true;
                                        playerHandler.sendCueRender();
                                    }
                                }
                            } else if (numOverlay == 1) {
                                playerHandler.sendCueRender();
                            } else if (numOverlay > 1) {
                               if (pendingSourceUpdate.compareAndSet(true, false)) {
                                   for (GLDecoderHolder h : dtEffect) {
                                       if (!h.equals(holder)) {
                                           h.forceStop();
                                       }
                                   }
                                   playerHandler.sendCueRender();
                               }
                           }
                        }
                    }
                });
            }

            recording = liaison.isRecording();
            if (recording) {
                // Sized in pixels, one int per RGBA pixel read back by recordFrame.
                argbBuffer = new ARGBBuffer(width * height);
                try {
                    encoder = BaseVideoEncoder.create(liaison.getOutputFilePath(),
                            width,
                            height,
                            liaison.getOutputFrameRate());
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    // An OutOfMemoryError while creating the encoder is reported as STATUS_ILLEGAL
                    // through the handler, leaving encoder null.
                    playerHandler.sendStatus(FxStatusMonitor.STATUS_ILLEGAL);
                }
            }
        }

        public boolean isOverlayAlive() {
            // A REPEAT ending keeps the overlay alive permanently. Otherwise liveness follows the
            // first effect decoder, and with no effects it is false.
            return endType == AVVisualFX.EdType.REPEAT
                    || (dtEffect != null && dtEffect.length > 0 && dtEffect[0].isAlive());
        }

        public void setOverlayDelayUs(long delayUs) {
            overlayDelayUs = delayUs;
        }

        public long getOverlayDelayUs() {
            return overlayDelayUs;
        }

        public long getSourceTimeUs() {
            return dtSource.getCurrentTimeUs();
        }

        public long getEffectDurationUs() {
            return dtEffect[0].getDurationUs();
        }

        public long getOverlayTimeUs() {
            return (dtEffect != null && dtEffect.length > 0) ?  dtEffect[0].getCurrentTimeUs() : 0;
        }

        /**
         * A source frame (overlay false) is ready by itself. An overlay frame also needs the
         * source available or stopped at the last polled time. Once the overlay delay has passed
         * and the source is not being edited, every effect must be available or stopped too. For
         * example, with a delay of 500000 us and a polled time of 300000 us, the effects are not
         * checked at all. A render is cued only when everything is ready.
         */
        private boolean checkUpdate(boolean overlay) {
            boolean needUpdate = (!overlay || dtSource.isAvailableOrStoppedAt(currentPollingTimeUs));
            if (!editSource && currentPollingTimeUs >= overlayDelayUs) {
                for (int i = 0; needUpdate && i < numOverlay; i++) {
                    needUpdate = dtEffect[i].isAvailableOrStopped();
                }
            }
            if (needUpdate) {
                playerHandler.sendCueRender();
            }
            return needUpdate;
        }

        public void postSourceFrame(final Bitmap bitmap) {
            dtSource.postEffectFrame(bitmap);
        }

        /**
         * complete also rewinds the source. The manager is started only after every holder has
         * registered with it, under the same lock used for polling and texture updates.
         */
        private void reset(ListenerManager manager, boolean complete) {
            synchronized (GLDecoderHolder.UPDATE_LOCK) {
                if (complete) {
                    dtSource.reconfigureDecoders();
                    dtSource.rewindAndReset(manager);
                }
                for (GLDecoderHolder h : dtEffect) {
                    h.reconfigureDecoders();
                    h.rewindAndReset(manager);
                }
                manager.start();
            }
        }

        private void reconfigureDecoders() {
            dtSource.reconfigureDecoders();
            for (GLDecoderHolder d : dtEffect) {
                d.reconfigureDecoders();
            }
        }

        public synchronized void release() {
            released = true;
            started = false;
            if (dtSource != null) {
                dtSource.release();
            }
            if (dtEffect != null) {
                for (GLDecoderHolder dt : dtEffect) {
                    if (dt != null) {
                        dt.release();
                    }
                }
            }
            if (argbBuffer != null) {
                argbBuffer.release();
            }
            if (encoder != null) {
                encoder.forceRelease();
                encoder = null;
            }
            if (dtEnding != null) {
                dtEnding.release();
            }
        }

        /**
         * In edit mode the source seeks to the given time, and the second argument tells whether
         * it is moving forward from the last polled time. Otherwise the source plays to the time
         * and effects are polled only once the overlay delay has passed. The time is recorded
         * under the lock so checkUpdate and updateTextureImage gate on the same value.
         */
        private void pollFrame(int noticeId, long timeUs, boolean render) {
            synchronized (GLDecoderHolder.UPDATE_LOCK) {
                if (inEndingFrame) {
                    dtEnding.strictPoll();
                } else {
                    if (editSource) {
                        dtSource.seekFrame(timeUs, timeUs >= currentPollingTimeUs, render);
                    } else {
                        dtSource.pollFrameAt(timeUs, render);
                        if (timeUs >= overlayDelayUs) {
                            for (GLDecoderHolder h : dtEffect) {
                                h.strictPoll();
                            }
                        }
                    }
                }
                currentPollingTimeUs = timeUs;
            }
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {}

        /**
         * Only the first call initializes, so later size changes keep the original width, height
         * and buffers. A released renderer ignores the call. Statuses go through the handler
         * because this runs on the GL thread.
         */
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            if (released) {
                return;
            }

            if (!inited) {
                inited = true;
                this.width = width;
                this.height = height;
                GLES20.glViewport(0, 0, width, height);
                GLES20.glDepthMask(false);
                playerHandler.sendStatus(FxStatusMonitor.STATUS_PREPARING);
                prepare();
                playerHandler.sendStatus(FxStatusMonitor.STATUS_PREPARED);
            }
        }

        /**
         * Latches the newest decoded frames into their textures, using the same ending-frame, edit
         * and delay gating as pollFrame, so only polled decoders are updated.
         */
        private void updateTextureImage() {
            synchronized (GLDecoderHolder.UPDATE_LOCK) {
                if (inEndingFrame) {
                    dtEnding.updateNewFrame();
                } else {
                    dtSource.updateNewFrame();
                    if (!editSource && currentPollingTimeUs >= overlayDelayUs) {
                        for (GLDecoderHolder h : dtEffect) {
                            h.updateNewFrame();
                        }
                    }
                }
            }
        }

        /**
         * Only pass 0 samples a decoder's output. Later passes sample a color buffer, so the
         * source matrix is cleared for them.
         */
        private void updateSourceTransformMatrices(boolean clear) {
            if (clear) {
                programExt.clearSourceMatrix();
                program2d.clearSourceMatrix();
            } else {
                programExt.updateSourceMatrix(
                        inEndingFrame ? dtEnding : dtSource,
                        width, height);
                program2d.updateSourceMatrix(
                        inEndingFrame ? dtEnding : dtSource,
                        width, height);
            }
        }

        public void setFlipRGB(boolean flipRGB) {
            this.flipRGB = flipRGB;
        }

        /**
         * Draws when started or editing and not released. When not editing it immediately posts
         * the next poll request, which keeps the playback loop running. Each frame is drawn in one
         * pass per overlay plus a final watermark pass.
         */
        @Override
        public void onDrawFrame(GL10 gl) {
            if ((started || editSource) && !released) {
                updateTextureImage();

                if (!editSource) {
                    playerHandler.sendPollNextFrame();
                }

                if (recording) {
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
                    GLUtils.checkGlError("glBindFrameBuffer");
                } else if (numOverlay >= 1) {
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
                    GLUtils.checkGlError("glBindFrameBuffer");
                }

                final boolean overlayAlive = isOverlayAlive();
                GLProgram.setFlipRGB(!inEndingFrame && flipRGB);
                // While the ending frame is shown, effect passes are skipped and only the
                // watermark pass runs.
                int overlays = inEndingFrame ? 0 : numOverlay;

                for (int i = 0; i <= overlays; i++) {
                    updateSourceTransformMatrices(i > 0);
                    // ping-pong between the two color buffers: render into one, sample the previous pass from the other
                    int colorBufferTarget = colorBuffer[i % colorBuffer.length];
                    // With two buffers, pass 0 renders into buffer 0, pass 1 reads buffer 0 into
                    // buffer 1, and pass 2 reads buffer 1. With two overlays and no recording,
                    // pass 2 (the watermark) goes to the screen.
                    int colorBufferSource = colorBuffer[(i - 1 + colorBuffer.length) % colorBuffer.length];
                    // When not recording, the pass at or after the last overlay draws straight to
                    // the default framebuffer. With no overlays, that means source plus watermark
                    // in a single on-screen pass.
                    if (!recording && i >= numOverlay) {
                        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                        GLUtils.checkGlError("glBindFrameBuffer 0");
                    } else {
                        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                                GLES20.GL_TEXTURE_2D, colorBufferTarget, 0);
                        GLUtils.checkGlError("glBindFrameBuffer texture0");
                    }
                    AbsDecoderHolder dt = i == overlays ? dtWaterMark : dtEffect[i];
                    OverlayType type;
                    if (i == overlays) {
                        type = GLConst.WATERMARK_OVERLAY_TYPE;
                    } else {
                        type = effectList.get(i).getOverlayType();
                    }
                    programExt.updateEffectMatrix(dt, width, height);
                    program2d.updateEffectMatrix(dt, width, height);
                    // In edit mode the last effect pass gets a 2-pixel border so the editable
                    // overlay is visible.
                    if (i == overlays - 1 && editSource) {
                        GLProgram.setBorder(true, 2.f, width);
                    } else {
                        GLProgram.setBorder(false, 0, 0);
                    }
                    // Pass 0 uses programExt with the decoder texture as input. From pass 1 on,
                    // program2d is bound once and samples the previous color buffer. The sixth
                    // draw argument is always true for the watermark pass and true for effect
                    // passes only while the overlay is alive.
                    if (i == 0) {
                        programExt.use();
                        GLDecoderHolder dtSource = inEndingFrame ? dtEnding : this.dtSource;
                        GLProgram.draw(dtSource.getEffectId(), dt.getEffectId(), dt.getAlphaId(), type,
                                true, i == overlays || overlayAlive, i == overlays);
                    } else {
                        if (i == 1) {
                            program2d.use();
                        }
                        GLProgram.draw(colorBufferSource, dt.getEffectId(), dt.getAlphaId(), type,
                                true, i == overlays || overlayAlive, i == overlays);
                    }
                }

                if (recording) {
                    recordFrame();
                    int sourceFrameCount = dtSource == null ? 0 : dtSource.getTotalFrameCount();
                    int endingFrameCount = dtEnding == null ? 0 : dtEnding.getTotalFrameCount();
                    // The total counts source plus ending frames and is at least 1, so a source
                    // with unknown length still gives a non-zero total. For example, 300 + 50
                    // gives 350.
                    final int max = Math.max(1, sourceFrameCount + endingFrameCount);
                    playerHandler.sendProgress(encodedFrameCount, max);
                } else {
                    playerHandler.sendProgress(0, 0);
                }
            }
        }

        /**
         * The count goes up for every recorded frame, but the first frame is never read back or
         * encoded. Pixels are read from the framebuffer bound for the last pass. An encode failure
         * is printed and the frame is skipped.
         */
        private void recordFrame() {
            encodedFrameCount++;
            if (encodedFrameCount > 1) {
                GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
                        argbBuffer.getNIOBuffer());
                try {
                    encoder.encode(argbBuffer.getArrayBuffer(), 0, argbBuffer.getSize(), false, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onGestureStart() {

        }

        @Override
        public void onGestureEnd() {

        }

        @Override
        public void onScale(float scale) {
            // The gesture's scale factor is inverted before being applied to the overlay.
            GLProgram.scaleOverlay(1 / scale);
        }

        @Override
        public void onScroll(float distanceInPixelX, float distanceInPixelY) {
            // Pixel distances become fractions of the surface size, for example 54 px on a
            // 1080-wide surface gives 0.05.
            float xRel = distanceInPixelX / width;
            float yRel = distanceInPixelY / height;
            GLProgram.translate(xRel, yRel);
        }

        @Override
        public void onRotate(float degrees) {
            GLProgram.rotateOverlay(degrees);
        }

        public long getSourceDurationUs() {
            return dtSource.getDurationUs();
        }
    }

    /**
     * Moves status, render, poll, stop and progress requests from the GL and decoder threads onto
     * the handler's thread. It holds the player weakly so queued messages do not keep the view
     * alive.
     */
    public static class PlayerHandler extends Handler {
        private static final int MSG_STATUS = 0;
        private static final int MSG_CUE_RENDER = 1;
        private static final int MSG_POLL_FRAME = 2;
        private static final int MSG_STOP = 3;
        private static final int MSG_PROGRESS = 4;
        private Reference<FxPlayer> playerRef;

        private PlayerHandler(FxPlayer player) {
            playerRef = new WeakReference<>(player);
        }

        /**
         * After detaching, every later message finds no player and is dropped.
         */
        public void detach() {
            this.playerRef = new WeakReference<>(null);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            FxPlayer player = playerRef.get();
            if (player == null) {
                return;
            }
            switch (msg.what) {
                case MSG_STATUS:
                    player.setStatus(msg.arg1);
                    break;
                case MSG_CUE_RENDER:
                    player.cueRender();
                    break;
                case MSG_POLL_FRAME:
                    player.requestNotice();
                    break;
                // An internal stop is handled as a reset with the active callback, which rewinds
                // and reports onStopped.
                case MSG_STOP:
                    player.resetInternal(true);
                    break;
                case MSG_PROGRESS:
                    if (player.mCallbacks != null) {
                        player.mCallbacks.onProgress(msg.arg1, msg.arg2);
                    }
                    break;
            }
        }

        public void sendStatus(int status) {
            obtainMessage(MSG_STATUS, status, 0).sendToTarget();
        }

        public void sendCueRender() {
            sendEmptyMessage(MSG_CUE_RENDER);
        }

        public void sendPollNextFrame() {
            sendEmptyMessage(MSG_POLL_FRAME);
        }

        public void sendInternalStop() {
            sendEmptyMessage(MSG_STOP);
        }

        public void sendProgress(int current, int total) {
            obtainMessage(MSG_PROGRESS, current, total).sendToTarget();
        }
    }
}
