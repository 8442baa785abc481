/*
 * Program variant whose source texture is a regular GL_TEXTURE_2D while effect and alpha are
 * external textures, using the fragment shader from getFragmentShaderSecond.
 */
package tv.dalvorio.dalvorio.opengl;

import android.opengl.GLES20;

import java.util.List;

public class GLProgram2D extends GLProgram{

    protected GLProgram2D(int vertexHandle, List<EffectPair> effects) {
        super(vertexHandle, GLConst.getFragmentShaderSecond(effects));
    }

    @Override
    protected int getTypeBase() {
        return  GLES20.GL_TEXTURE_2D;
    }

    @Override
    protected int getTypeEffect() {
        return GL_TEXTURE_EXTERNAL_OES;
    }

    @Override
    protected int getTypeAlpha() {
        return GL_TEXTURE_EXTERNAL_OES;
    }
}
