/*
 * Wraps one linked GLES 2.0 shader program that draws a full-screen quad combining a source
 * texture, an effect texture and an alpha texture, with the effect layer moved, scaled and rotated
 * as an overlay. The constructor compiles the fragment shader, links it with a vertex shader from
 * loadVertexShader, caches uniform and attribute locations in a HandlePack and registers the
 * instance in a weak set. Static setters copy overlay state to every registered program, so all
 * programs stay in step. A caller makes one program current with use(), refreshes its texture
 * matrices, then calls the static draw(), which renders with that current program.
 */
package tv.dalvorio.dalvorio.opengl;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Extends OverlayArgs and overrides its four getters to return this program's own overlay fields,
 * so a program can itself be passed to setOverlayArgs.
 */
public abstract class GLProgram extends FxPlayer.OverlayArgs {
    private static final String TAG = "glProgram";

    private static final int FLOAT_SIZE_BYTES = 4;
    /**
     * Each vertex is five floats (X, Y, Z, U, V), so consecutive vertices are 5 × 4 = 20 bytes
     * apart.
     */
    private static final int TRIANGLE_VERTICES_DATA_STRIDE_BYTES = 5 * FLOAT_SIZE_BYTES;
    private static final int TRIANGLE_VERTICES_DATA_POS_OFFSET = 0;
    /**
     * Offsets count floats, not bytes, because they are applied with FloatBuffer.position: UVs
     * start at float 3, right after X, Y, Z.
     */
    private static final int TRIANGLE_VERTICES_DATA_UV_OFFSET = 3;

    /**
     * Weak-keyed set: a program drops out once nothing else references it, so the static setters
     * below need no explicit unregister.
     */
    private static final Set<GLProgram> sAllPrograms = Collections.newSetFromMap(new WeakHashMap<GLProgram, Boolean>());
    /**
     * Set by use(); because it is a weak reference, draw() and getCurrentHandlePack() fail if
     * use() was never called or the program has been collected.
     */
    private static Reference<GLProgram> sCurrentProgram;

    /**
     * Feeds both aPosition and aTextureCoord from one interleaved buffer.
     */
    private final FloatBuffer triangleVertices;
    private final FloatBuffer triangleVerticesEffect;
    /**
     * Quad corners in triangle-strip order; drawn as four vertices, the two triangles cover clip
     * space from -1 to 1 with UVs from 0 to 1.
     */
    private final float[] triangleVerticesData = {
            // X, Y, Z, U, V
            -1.0f, -1.0f, 0, 0.f, 0.f,
            1.0f, -1.0f, 0, 1.f, 0.f,
            -1.0f, 1.0f, 0, 0.f, 1f,
            1.0f, 1.0f, 0, 1f, 1f,
    };

    /**
     * Copied into triangleVertices; it holds the same values as triangleVerticesData.
     */
    private final float[] scaledTriangleVerticesData = {
            // X, Y, Z, U, V
            -1.0f, -1.0f, 0, 0.f, 0.f,
            1.0f, -1.0f, 0, 1.f, 0.f,
            -1.0f, 1.0f, 0, 0.f, 1f,
            1.0f, 1.0f, 0, 1f, 1f,
    };

    private final HandlePack hp;

    /**
     * Value of the external-image texture target, which android.opengl.GLES20 does not define;
     * subclasses return it as a bind target.
     */
    protected static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;

    private final int vertexShaderHandle;
    private final int fragmentShaderHandle;
    private final int programHandle;

    /**
     * Its radian value feeds the shader's rotation uniform, which is applied only when a draw
     * passes customRotateEnabler true.
     */
    private Rotation rotation = Rotation.R0;

    /**
     * Throws if the fragment shader fails to compile, but a link failure is only logged and leaves
     * programHandle at 0. The vertex shader comes from the caller, so several programs can share
     * one handle from loadVertexShader.
     */
    GLProgram(int vertexShaderHandle, String fragSource) {
        int pixelShaderHandle = GLUtils.loadShader(GLES20.GL_FRAGMENT_SHADER, fragSource);
        if (pixelShaderHandle == 0) {
            throw new IllegalArgumentException("fragmentShader = 0");
        }

        // If glCreateProgram returns 0, linking is skipped and the handle stays 0.
        int mProgramHandle = GLES20.glCreateProgram();
        if (mProgramHandle != 0) {
            GLES20.glAttachShader(mProgramHandle, vertexShaderHandle);
            GLUtils.checkGlError("glAttachShader");
            GLES20.glAttachShader(mProgramHandle, pixelShaderHandle);
            GLUtils.checkGlError("glAttachShader");
            GLES20.glLinkProgram(mProgramHandle);
            final int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(mProgramHandle, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] != GLES20.GL_TRUE) {
                Log.e(TAG, "Could not link program: ");
                Log.e(TAG, GLES20.glGetProgramInfoLog(mProgramHandle));
                GLES20.glDeleteProgram(mProgramHandle);
                mProgramHandle = 0;
            }
        }

        this.vertexShaderHandle = vertexShaderHandle;
        this.fragmentShaderHandle = pixelShaderHandle;
        this.programHandle = mProgramHandle;

        // Locations are looked up after linking because they exist only for a linked program.
        hp = new HandlePack();
        prepareHandlePack(hp);

        // Direct, native-order buffers are needed because glVertexAttribPointer reads memory
        // outside the Java heap. position(0) rewinds after put so reading starts at the first
        // vertex. The Buffer cast keeps the call bound to Buffer.position on newer JDKs, where
        // FloatBuffer overrides it.
        triangleVertices = ByteBuffer.allocateDirect(
                scaledTriangleVerticesData.length * FLOAT_SIZE_BYTES).order(
                ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) triangleVertices.put(scaledTriangleVerticesData)).position(0);

        //这是特效视频对应的M
        triangleVerticesEffect = ByteBuffer.allocateDirect(
                triangleVerticesData.length * FLOAT_SIZE_BYTES).order(
                ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) triangleVerticesEffect.put(triangleVerticesData)).position(0);

        // Registered last, so the static setters reach only fully built programs.
        sAllPrograms.add(this);
    }

    /**
     * Compiles the vertex shader that programs share. gl_Position is aPosition times uMVPMatrix,
     * first rotated about Z by rotation radians when customRotateEnabler exceeds 0.5. Each texture
     * coordinate is multiplied by its own matrix, uSTMSource or uSTMEffect, and only xy is passed
     * on. Throws on compile failure.
     */
    public static int loadVertexShader() {
        int mvsh = GLUtils.loadShader(GLES20.GL_VERTEX_SHADER,
                "uniform mat4 uMVPMatrix;\n" +
                        "uniform mat4 uSTMSource;\n" +
                        "uniform mat4 uSTMEffect;\n" +
                        "uniform lowp float customRotateEnabler;\n" +
                        "uniform mediump float rotation;\n" +
                        "attribute vec4 aPosition;\n" +
                        "attribute vec4 aTextureCoord;\n" +
                        "attribute vec4 aTextureCoordEffect;\n" +
                        "varying vec2 vTexCoSource;\n" +
                        "varying vec2 vTexCoEffect;\n" +
                        "void main() {\n" +
                        "  if(customRotateEnabler > 0.5) {\n" +
                        "    mat4 cRotMatrix = mat4( cos(rotation), -sin(rotation), 0.0, 0.0,\n" +
                        "                           sin(rotation),  cos(rotation), 0.0, 0.0,\n" +
                        "                                 0.0,      0.0, 1.0, 0.0,\n" +
                        "                                 0.0,      0.0, 0.0, 1.0 );\n" +
                        "    gl_Position = uMVPMatrix * cRotMatrix * aPosition;\n" +
                        "  } else {\n" +
                        "    gl_Position = uMVPMatrix * aPosition;\n" +
                        "  }\n" +
                        "  vTexCoSource = (uSTMSource * aTextureCoord).xy;\n" +
                        "  vTexCoEffect = (uSTMEffect * aTextureCoordEffect).xy;\n" +
                        "}\n");

        if (mvsh == 0) {
            throw new IllegalArgumentException("vertexShader = 0");
        }

        return mvsh;
    }

    public enum EdgeType {
        CROP, REPEAT, CLAMP
    }

    /**
     * Set by setBorder and used in doDraw to turn a border width in display pixels into a
     * texture-space fraction.
     */
    private float mViewportWidth;
    private float mBorderWidthDisp;
    private boolean isBorderEnabled;

    /**
     * Copies all four overlay values from args into every live program; passing a GLProgram copies
     * its state to the others.
     */
    public static void setOverlayArgs(FxPlayer.OverlayArgs args) {
        for (GLProgram p : sAllPrograms) {
            p.transXOverlay = args.getTransX();
            p.transYOverlay = args.getTransY();
            p.rotateOverlay = args.getOverlayRotation();
            p.scaleOverlay = args.getOverlayScale();
        }
    }

    /**
     * True when the last rotateOverlay step added an angle with the same sign as the rotation it
     * was added to.
     */
    private boolean isRotationIncreasing = true;

    public boolean isRotationIncreasing() {
        return isRotationIncreasing;
    }

    public static void setBorder(boolean enabled, float borderWidthDisp, float viewPortSize) {
        for (GLProgram p : sAllPrograms) {
            p.isBorderEnabled = enabled;
            p.mBorderWidthDisp = borderWidthDisp;
            p.mViewportWidth = viewPortSize;
        }
    }

    /**
     * dy is subtracted, so a positive dy lowers transYOverlay. Both deltas add to the effect
     * offset of every program.
     */
    public static void translate(float dx, float dy) {
        for (GLProgram p : sAllPrograms) {
            p.transXOverlay += dx;
            p.transYOverlay -= dy;
        }
    }

    public static void setTranslateX(float x) {
        for (GLProgram p : sAllPrograms) {
            p.transXOverlay = x;
        }
    }

    public static void setTranslateY(float y) {
        for (GLProgram p : sAllPrograms) {
            p.transYOverlay = y;
        }
    }

    public static void setEdgeType(EdgeType edgeType) {
        for (GLProgram p : sAllPrograms) {
            p.edgeType = edgeType;
        }
    }

    /**
     * Multiplicative: calling with 2 and then 0.5 brings the scale back to where it was.
     */
    public static void scaleOverlay(float scaleDelta) {
        for (GLProgram p : sAllPrograms) {
            p.scaleOverlay *= scaleDelta;
        }
    }

    /**
     * Adds angle in degrees and wraps once into [-180, 180]. Example: 170 + 20 = 190, wrapped to
     * -170. The increasing flag compares signs before the add, so starting from 0 (signum 0) any
     * nonzero angle sets it false. There is only one wrap step, so a single call with an angle
     * beyond 360 can leave the value outside the range.
     */
    public static void rotateOverlay(float angle) {
        for (GLProgram p : sAllPrograms) {
            p.isRotationIncreasing = Math.signum(angle) == Math.signum(p.rotateOverlay);
            p.rotateOverlay += angle;
            if (p.rotateOverlay > 180) {
                p.rotateOverlay -= 360;
            } else if (p.rotateOverlay < -180) {
                p.rotateOverlay += 360;
            }
        }
    }

    /**
     * Sets an absolute angle in degrees, with no wrapping, and marks the rotation as increasing.
     */
    public static void setRotation(float angle) {
        for (GLProgram p : sAllPrograms) {
            p.isRotationIncreasing = true;
            p.rotateOverlay = angle;
        }
    }

    /**
     * Lasts for one frame only, because draw() resets it to false right after drawing.
     */
    public static void setFlipRGB(boolean flipRGB) {
        for (GLProgram p : sAllPrograms) {
            p.mFlipRGB = flipRGB;
        }
    }

    @Override
    public float getOverlayRotation() {
        return rotateOverlay;
    }

    @Override
    public float getOverlayScale() {
        return scaleOverlay;
    }

    @Override
    public float getTransX() {
        return transXOverlay;
    }

    @Override
    public float getTransY() {
        return transYOverlay;
    }

    public static void setOverlayAlpha(float overlayAlpha) {
        for (GLProgram p : sAllPrograms) {
            p.mOverlayAlpha = overlayAlpha;
        }
    }

    public void updateSourceMatrix(GLDecoderHolder holder, int w, int h) {
        holder.getTransformMatrix(stMSource, w, h);
    }

    /**
     * Identity leaves source UVs unchanged. stMSource starts as all zeros, so this method or
     * updateSourceMatrix must run before the first draw.
     */
    public void clearSourceMatrix() {
        Matrix.setIdentityM(stMSource, 0);
    }

    /**
     * Must be called before every draw that is not fakeTransform. doDraw multiplies the overlay
     * transform into stMEffect in place, so without a fresh matrix the transforms pile up from
     * frame to frame.
     */
    public void updateEffectMatrix(AbsDecoderHolder holder, int w, int h) {
        holder.getTransformMatrix(stMEffect, w, h);
    }

    /**
     * Must run on the GL thread before draw(). It also makes this program the target of the static
     * draw and getCurrentHandlePack.
     */
    public void use() {
        GLUtils.checkGlError("before glUseProgram");
        GLES20.glUseProgram(programHandle);
        GLUtils.checkGlError("glUseProgram");
        sCurrentProgram = new WeakReference<>(this);
    }

    public static HandlePack getCurrentHandlePack() {
        return sCurrentProgram.get().getHandlePack();
    }

    private HandlePack getHandlePack() {
        return hp;
    }

    private int getProgramHandle() {
        return programHandle;
    }

    public int getVertexShaderHandle() {
        return vertexShaderHandle;
    }

    public int getFragmentShaderHandle() {
        return fragmentShaderHandle;
    }

    /**
     * Also deletes the vertex shader that was passed in; handles of 0 are skipped. The instance
     * stays in sAllPrograms until it is collected.
     */
    public void release() {
        if (vertexShaderHandle > 0) {
            GLES20.glDeleteShader(vertexShaderHandle);
        }
        if (fragmentShaderHandle > 0) {
            GLES20.glDeleteShader(fragmentShaderHandle);
        }
        if (programHandle > 0) {
            GLES20.glDeleteProgram(programHandle);
        }
    }

    /**
     * Every field of a fresh HandlePack is 0, so every lookup runs. The first nine locations are
     * required and throw if the shader lacks them; the last group is optional.
     */
    private void prepareHandlePack(HandlePack hp) {

        if (hp.handlePosition <= 0) {
            hp.handlePosition = GLES20.glGetAttribLocation(programHandle, "aPosition");
            GLUtils.checkGlError("glGetAttribLocation aPosition");
            if (hp.handlePosition == -1) {
                throw new RuntimeException("Could not get attrib location for aPosition");
            }
        }

        if (hp.handleAttrTexCo <= 0) {
            hp.handleAttrTexCo = GLES20.glGetAttribLocation(programHandle, "aTextureCoord");
            GLUtils.checkGlError("glGetAttribLocation aTextureCoord");
            if (hp.handleAttrTexCo == -1) {
                throw new RuntimeException("Could not get attrib location for aTextureCoord");
            }
        }

        if (hp.handleAttrTexCoEffect <= 0) {
            hp.handleAttrTexCoEffect = GLES20.glGetAttribLocation(programHandle, "aTextureCoordEffect");
            GLUtils.checkGlError("glGetAttribLocation aTextureCoordEffect");
            if (hp.handleAttrTexCoEffect == -1) {
                throw new RuntimeException("Could not get attrib location for aTextureCoordEffect");
            }
        }

        if (hp.handleRotation <= 0) {
            hp.handleRotation = GLES20.glGetUniformLocation(programHandle, "rotation");
            GLUtils.checkGlError("glGetUniform rotation");
            if (hp.handleRotation == -1) {
                throw new RuntimeException("Could not get uniform location for rotation");
            }
        }

        if (hp.handleCustomRotateEnabler <= 0) {
            hp.handleCustomRotateEnabler = GLES20.glGetUniformLocation(programHandle, "customRotateEnabler");
            GLUtils.checkGlError("glGetUniform customRotateEnabler");
            if (hp.handleCustomRotateEnabler == -1) {
                throw new RuntimeException("Could not get uniform location for customRotateEnabler");
            }
        }

        if (hp.handleMVPMatrix <= 0) {
            hp.handleMVPMatrix = GLES20.glGetUniformLocation(programHandle, "uMVPMatrix");
            GLUtils.checkGlError("glGetUniformLocation uMVPMatrix");
            if (hp.handleMVPMatrix == -1) {
                throw new RuntimeException("Could not get attrib location for uMVPMatrix");
            }
        }

        if (hp.handleOverlayTypeSelector <= 0) {
            hp.handleOverlayTypeSelector = GLES20.glGetUniformLocation(programHandle, "overlayTypeSelector");
            GLUtils.checkGlError("glGetUniformLocation overlayTypeSelector");
            if (hp.handleOverlayTypeSelector == -1) {
                throw new RuntimeException("Could not get attrib location for overlayTypeSelector");
            }
        }

        if (hp.handleSTMatrixSource <= 0) {
            hp.handleSTMatrixSource = GLES20.glGetUniformLocation(programHandle, "uSTMSource");
            GLUtils.checkGlError("glGetUniformLocation uSTMatrix");
            if (hp.handleSTMatrixSource == -1) {
                throw new RuntimeException("Could not get attrib location for uSTMSource");
            }
        }

        if (hp.handleSTMatrixEffect <= 0) {
            hp.handleSTMatrixEffect = GLES20.glGetUniformLocation(programHandle, "uSTMEffect");
            GLUtils.checkGlError("glGetUniformLocation uSTMatrix");
            if (hp.handleSTMatrixEffect == -1) {
                throw new RuntimeException("Could not get attrib location for uSTMEffect");
            }
        }

        // No -1 check here: a fragment shader without these uniforms yields location -1, and GL
        // ignores glUniform calls on location -1, so doDraw still runs.
        if (hp.handleTexSource <= 0) {
            hp.handleTexSource = GLES20.glGetUniformLocation(programHandle, "sTexSource");
            hp.handleTexEffect = GLES20.glGetUniformLocation(programHandle, "sTexEffect");
            hp.handleTexAlpha = GLES20.glGetUniformLocation(programHandle, "sTexAlpha");
            hp.handleFxEnabler = GLES20.glGetUniformLocation(programHandle, "fxEnabler");
            hp.handleCropEnabler = GLES20.glGetUniformLocation(programHandle, "cropEnabler");
            hp.handleBorderEnabler = GLES20.glGetUniformLocation(programHandle, "borderEnabler");
            hp.handleBorderWidth = GLES20.glGetUniformLocation(programHandle, "borderWidth");
            hp.handleOverlayAlpha = GLES20.glGetUniformLocation(programHandle, "overlayAlpha");
            hp.handleSwapRGBEnabler = GLES20.glGetUniformLocation(programHandle, "swapRGBEnabler");
        }
    }

    protected abstract int getTypeBase();

    protected abstract int getTypeEffect();

    protected abstract int getTypeAlpha();

    /**
     * CROP leaves the wrap mode alone and turns on the shader's cropEnabler instead. REPEAT and
     * CLAMP set the S wrap mode in doDraw.
     */
    private EdgeType edgeType = EdgeType.CROP;

    private float mOverlayAlpha = 1f;

    private boolean mFlipRGB = false;

    /**
     * Binds the source, effect and alpha textures to units 0, 1 and 2 using the subclass targets,
     * uploads all uniforms and matrices, and draws the quad. Assumes this program is in use.
     */
    private void doDraw(int texBase, int texEffect, int texAlpha, OverlayType overlayTypeSelector, boolean customRotateEnabler, boolean fxEnabler, boolean fakeTransform) {
        // Applied to whatever GL_TEXTURE_2D is bound on the active unit at this point, before the
        // textures below are bound.
        if (edgeType == EdgeType.REPEAT) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
        } else if (edgeType == EdgeType.CLAMP) {
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                    GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        }

        // Clears to opaque blue on every call.
        GLES20.glClearColor(0.0f, 0.0f, 1.0f, 1.0f);

        int btBase = getTypeBase(); //get constant target

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // Each sampler uniform holds a texture unit index that must match the glActiveTexture call
        // next to it: source 0, effect 1, alpha 2.
        GLES20.glUniform1i(hp.handleTexSource, 0);
        GLUtils.checkGlError("glUniform1i set channel offset");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(btBase, texBase);
        GLUtils.checkGlError("glBindTexture sTexSource");
        GLES20.glTexParameterf(btBase, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(btBase, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        int btEffect = getTypeEffect(); //get constant target

        GLES20.glUniform1i(hp.handleTexEffect, 1);
        GLUtils.checkGlError("glUniform1i set channel offset");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(btEffect, texEffect);
        GLUtils.checkGlError("glBindTexture sTexSource");
        GLES20.glTexParameterf(btEffect, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(btEffect, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        int btAlpha = getTypeAlpha(); //get constant target

        GLES20.glUniform1i(hp.handleTexAlpha, 2);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(btAlpha, texAlpha);
        GLUtils.checkGlError("glBindTexture sTexSource");
        GLES20.glTexParameterf(btAlpha, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        GLES20.glTexParameterf(btAlpha, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);


        GLES20.glUniform1f(hp.handleCustomRotateEnabler, customRotateEnabler ? 1 : 0);
        GLUtils.checkGlError("glUniform1i set customRotateEnabler");

        // Sends the enum's position, so the shader's checks depend on the declaration order of
        // OverlayType.
        GLES20.glUniform1i(hp.handleOverlayTypeSelector, overlayTypeSelector.ordinal());
        GLUtils.checkGlError("glUniform1i set overlayTypeSelector");

        GLES20.glUniform1f(hp.handleCropEnabler, edgeType == EdgeType.CROP ? 1 : 0);
        GLUtils.checkGlError("glUniform1i set cropEnabler");

        // fakeTransform draws the effect fully opaque and ignores setOverlayAlpha.
        GLES20.glUniform1f(hp.handleOverlayAlpha, fakeTransform ? 1 : mOverlayAlpha);
        GLUtils.checkGlError("glUniform1i set overlayAlpha");

        GLES20.glUniform1i(hp.handleBorderEnabler, isBorderEnabled ? 1 : 0);
        GLUtils.checkGlError("glUniform1i set borderEnabler");

        // Scales the border with the overlay. Example: scale 2, border 10 and viewport 1000 give 2
        // × 10 / 1000 = 0.02. The 0.001 floor keeps a nonzero width when zoomed far out.
        GLES20.glUniform1f(hp.handleBorderWidth, Math.max(0.001f, scaleOverlay * mBorderWidthDisp / mViewportWidth)); //while zoom out
        GLUtils.checkGlError("glUniform1f set borderWidth");


        GLES20.glUniform1f(hp.handleRotation, rotation.getRadian());
        GLUtils.checkGlError("glUniform1i set rotation");
        GLES20.glUniform1f(hp.handleFxEnabler, fxEnabler ? 1 : 0);
        GLUtils.checkGlError("glUniform1i set fxEnabler");


        GLES20.glUniform1i(hp.handleSwapRGBEnabler, mFlipRGB ? 1 : 0);
        GLUtils.checkGlError("glUniform1i set swapRGBEnabler");

        ((Buffer) triangleVertices).position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
        // Buffer position 0 selects X, Y, Z and position 3 below selects U, V; the 20-byte stride
        // steps one whole vertex at a time.
        GLES20.glVertexAttribPointer(hp.handlePosition, 3, GLES20.GL_FLOAT, false,
                TRIANGLE_VERTICES_DATA_STRIDE_BYTES, triangleVertices);

        GLUtils.checkGlError("glVertexAttribPointer maPosition");
        GLES20.glEnableVertexAttribArray(hp.handlePosition);
        GLUtils.checkGlError("glEnableVertexAttribArray maPositionHandle");

        ((Buffer) triangleVertices).position(TRIANGLE_VERTICES_DATA_UV_OFFSET);
        GLES20.glVertexAttribPointer(hp.handleAttrTexCo, 2, GLES20.GL_FLOAT, false,
                TRIANGLE_VERTICES_DATA_STRIDE_BYTES, triangleVertices);
        GLUtils.checkGlError("glVertexAttribPointer maTextureHandle");
        GLES20.glEnableVertexAttribArray(hp.handleAttrTexCo);
        GLUtils.checkGlError("glEnableVertexAttribArray maTextureHandle");

        ((Buffer) triangleVerticesEffect).position(TRIANGLE_VERTICES_DATA_UV_OFFSET);
        // Effect UVs come from their own buffer, so they can differ from the source UVs.
        GLES20.glVertexAttribPointer(hp.handleAttrTexCoEffect, 2, GLES20.GL_FLOAT, false,
                TRIANGLE_VERTICES_DATA_STRIDE_BYTES, triangleVerticesEffect);
        GLUtils.checkGlError("glVertexAttribPointer maTextureHandle");
        GLES20.glEnableVertexAttribArray(hp.handleAttrTexCoEffect);
        GLUtils.checkGlError("glEnableVertexAttribArray maTextureHandle");


        // MVP is reset to identity each frame, so positions pass through unchanged apart from the
        // optional shader rotation.
        Matrix.setIdentityM(mvpMatrix, 0);
        // translateM, scaleM and rotateM post-multiply. A coordinate is therefore first offset by
        // transXOverlay and transYOverlay, then shifted by -0.5, rotated, scaled and shifted back,
        // so rotation and scale happen about the texture centre (0.5, 0.5).
        if (!fakeTransform) {
            Matrix.translateM(stMEffect, 0, 0.5f, 0.5f, 0f);
            Matrix.scaleM(stMEffect, 0, scaleOverlay, scaleOverlay, 0f);
            Matrix.rotateM(stMEffect, 0, rotateOverlay, 0, 0, 1);
            Matrix.translateM(stMEffect, 0, -0.5f, -0.5f, 0f);
            Matrix.translateM(stMEffect, 0, transXOverlay, transYOverlay, 0);
        }

        GLES20.glUniformMatrix4fv(hp.handleMVPMatrix, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(hp.handleSTMatrixSource, 1, false, stMSource, 0);
        GLES20.glUniformMatrix4fv(hp.handleSTMatrixEffect, 1, false, stMEffect, 0);

        GLUtils.checkGlError("glBeforeDrawArrays");
        // Four vertices in a strip form the quad's two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLUtils.checkGlError("glDrawArrays");
    }

    /**
     * Draws with the program that use() last made current, then clears flip RGB for all programs.
     */
    public static void draw(int texBase, int texEffect, int texAlpha, OverlayType overlayTypeSelector, boolean customRotateEnabler, boolean fxEnabler, boolean fakeTransform) {
        sCurrentProgram.get().doDraw(texBase, texEffect, texAlpha, overlayTypeSelector, customRotateEnabler, fxEnabler, fakeTransform);
        setFlipRGB(false);
    }

    /**
     * Per-program overlay state, kept equal across programs by the static setters: offsets in UV
     * units, rotation in degrees and a scale factor.
     */
    private float transXOverlay = 0;
    private float transYOverlay = 0;
    private float rotateOverlay = 0f;
    private float scaleOverlay = 1f;

    /**
     * stMSource and stMEffect start as all zeros, not identity.
     */
    private float[] mvpMatrix = new float[16];
    private float[] stMSource = new float[16];
    private float[] stMEffect = new float[16];

    /**
     * Cached uniform and attribute locations for one linked program; -1 marks a missing optional
     * uniform.
     */
    public static class HandlePack {
        public int handleRotation;
        public int handleCustomRotateEnabler;
        public int handleFxEnabler;
        public int handleSTMatrixEffect;
        public int handleSTMatrixSource;
        public int handleTexSource;
        public int handleTexEffect;
        public int handleTexAlpha;
        public int handleMVPMatrix;
        public int handleAttrTexCo;
        public int handleAttrTexCoEffect;
        public int handlePosition;
        public int handleOverlayTypeSelector;
        public int handleCropEnabler;
        public int handleOverlayAlpha;
        public int handleSwapRGBEnabler;
        public int handleBorderEnabler;
        public int handleBorderWidth;

        /**
         * Lists only the position, texture-coordinate and matrix locations.
         */
        @Override
        public String toString() {
            return "position = " + handlePosition
                    + " AttrTexCo = " + handleAttrTexCo
                    + " MVPMatrix = " + handleMVPMatrix
                    + " STMatrixSource = " + handleSTMatrixSource
                    + " STMatrixEffect = " + handleSTMatrixEffect;
        }
    }
}
