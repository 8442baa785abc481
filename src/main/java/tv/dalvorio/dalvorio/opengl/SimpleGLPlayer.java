/*
 * On surface creation the renderer builds the program, makes an external texture with its
 * SurfaceTexture and hands that texture to the prepared listener. Each new frame calls
 * requestRender, and onDrawFrame latches the frame and draws one full-view quad, its texture
 * coordinates moved by the matrix from onGetTransformMatrix. mSurfaceTexture is shared by the GL
 * thread and release under the view's lock. The prepared listener has to be set before the surface
 * is created, since onSurfaceCreated calls it without a null check.
 */
package tv.dalvorio.dalvorio.opengl;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import tv.dalvorio.dalvorio.utils.ResultListener;

/**
 * Shows the frames of a SurfaceTexture, such as a camera preview or a MediaPlayer's output, over
 * the whole view. Subclasses move the picture through onGetTransformMatrix.
 */
public class SimpleGLPlayer extends GLSurfaceView {
    /**
     * The position passes through unchanged while the texture coordinate goes through uTexMatrix,
     * so a subclass moves the picture without touching the quad.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec4 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "  gl_Position = aPosition;\n" +
            "  vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
            "}\n";

    /**
     * samplerExternalOES needs the extension line; SurfaceTexture frames can only be sampled
     * through such a sampler.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
            "}\n";

    /**
     * The texture target that SurfaceTexture frames are bound to, under the external image
     * extension.
     */
    private static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;

    /**
     * X, Y, U, V as a triangle strip. Texture (0, 0) is the top left of the view, where the first
     * row of a frame goes, so an identity matrix shows the frame upright.
     */
    private static final float[] VERTICES = {
            -1f, -1f, 0f, 1f,
            1f, -1f, 1f, 1f,
            -1f, 1f, 0f, 0f,
            1f, 1f, 1f, 0f,
    };

    /**
     * A direct buffer in native order, which GL can read; both attributes come from it, 4 floats
     * (16 bytes) per vertex.
     */
    private final FloatBuffer mVertices;
    /**
     * Reused for every frame to avoid an allocation per draw.
     */
    private final float[] mTexMatrix = new float[16];
    private ResultListener<Object> mOnPreparedListener;
    /**
     * Written by the GL thread and by release, read in onDrawFrame; every access holds the view's
     * lock.
     */
    private SurfaceTexture mSurfaceTexture;
    /**
     * The program and handles belong to the GL context of the latest onSurfaceCreated.
     */
    private int mProgram;
    private int mTexture;
    private int mHandlePosition;
    private int mHandleTextureCoord;
    private int mHandleTexMatrix;

    public SimpleGLPlayer(Context context) {
        super(context);
        // 16 floats at 4 bytes each, so 64 bytes.
        mVertices = ByteBuffer.allocateDirect(VERTICES.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) mVertices.put(VERTICES)).position(0);
        // GLSurfaceView needs the client version before setRenderer, and setRenderMode only after
        // it.
        setEGLContextClientVersion(2);
        setRenderer(new SimpleRenderer());
        // Draws only on requestRender, which onFrameAvailable issues for each new frame.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Called on the GL thread with the SurfaceTexture to send frames to, each time the GL surface
     * is created anew.
     */
    public void setOnPreparedListener(ResultListener<Object> listener) {
        // Read on the GL thread in onSurfaceCreated.
        mOnPreparedListener = listener;
    }

    /**
     * Maps view texture coordinates to frame coordinates; the identity by default.
     */
    protected void onGetTransformMatrix(float[] mat) {
        // With the identity the frame fills the view upright; a subclass can, for example, scale x
        // by -1 to mirror it.
        Matrix.setIdentityM(mat, 0);
    }

    /**
     * Shares the lock with onSurfaceCreated and onDrawFrame, so updateTexImage never runs on a
     * released texture. Later draws return early until a new surface brings a new texture.
     */
    public synchronized void release() {
        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    /**
     * Runs on the GL thread; it also listens for frames.
     */
    private class SimpleRenderer implements Renderer, SurfaceTexture.OnFrameAvailableListener {

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            int vertexShader = GLUtils.loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
            int fragmentShader = GLUtils.loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
            mProgram = GLES20.glCreateProgram();
            GLES20.glAttachShader(mProgram, vertexShader);
            GLES20.glAttachShader(mProgram, fragmentShader);
            GLES20.glLinkProgram(mProgram);
            GLUtils.checkGlError("glLinkProgram");
            // Looked up by the names used in the shaders above.
            mHandlePosition = GLES20.glGetAttribLocation(mProgram, "aPosition");
            mHandleTextureCoord = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
            mHandleTexMatrix = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");

            // The holder's id becomes the texture name bound below, and its SurfaceTexture is what
            // the listener receives.
            SurfaceTextureHolder holder = SurfaceTextureHolder.create(1)[0];
            mTexture = holder.getId();
            GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, mTexture);
            // External textures allow only nearest or linear filtering and clamp-to-edge wrapping.
            GLES20.glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLUtils.checkGlError("texture");

            SurfaceTexture surfaceTexture = holder.getTexture();
            // Each frame from the producer wakes the renderer through onFrameAvailable.
            surfaceTexture.setOnFrameAvailableListener(this);
            synchronized (SimpleGLPlayer.this) {
                // A surface made anew after a pause brings a new texture; the old one is dropped.
                if (mSurfaceTexture != null) {
                    mSurfaceTexture.release();
                }
                mSurfaceTexture = surfaceTexture;
            }
            // The producer must be pointed at this texture, since any previous one has just been
            // released.
            mOnPreparedListener.onResult(surfaceTexture);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            // The quad covers the whole viewport, so a frame is stretched to the view's aspect
            // unless the matrix corrects it.
            GLES20.glViewport(0, 0, width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            synchronized (SimpleGLPlayer.this) {
                // After release there is nothing to latch, and the draw is skipped.
                if (mSurfaceTexture == null) {
                    return;
                }
                // Inside the lock, so release cannot run between the null check and this call.
                mSurfaceTexture.updateTexImage();
            }
            // Asked for on every frame, so a subclass's new matrix shows from the next draw.
            onGetTransformMatrix(mTexMatrix);

            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glUseProgram(mProgram);
            // The sampler uniform is never set and so keeps its default of unit 0, which is where
            // the texture is bound.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, mTexture);
            GLES20.glUniformMatrix4fv(mHandleTexMatrix, 1, false, mTexMatrix, 0);

            ((Buffer) mVertices).position(0);
            // Position reads floats 0 and 1 of each 16-byte vertex; after position(2), the texture
            // coordinate reads floats 2 and 3.
            GLES20.glVertexAttribPointer(mHandlePosition, 2, GLES20.GL_FLOAT, false, 16, mVertices);
            GLES20.glEnableVertexAttribArray(mHandlePosition);
            ((Buffer) mVertices).position(2);
            GLES20.glVertexAttribPointer(mHandleTextureCoord, 2, GLES20.GL_FLOAT, false, 16, mVertices);
            GLES20.glEnableVertexAttribArray(mHandleTextureCoord);

            // Four strip vertices make two triangles that span clip space from -1 to 1.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLUtils.checkGlError("glDrawArrays");
        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            // May come on any thread; requestRender can be called from any thread.
            requestRender();
        }
    }
}
