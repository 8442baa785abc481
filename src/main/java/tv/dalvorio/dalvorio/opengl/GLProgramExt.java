/*
 * Program variant that samples source, effect and alpha all as external textures, with its
 * fragment shader built by getFragmentShaderFirst.
 */
package tv.dalvorio.dalvorio.opengl;

import java.util.List;

public class GLProgramExt extends GLProgram{

    protected GLProgramExt(int vertexHandle, List<EffectPair> effects) {
        super(vertexHandle, GLConst.getFragmentShaderFirst(effects));
    }

    @Override
    protected int getTypeBase() {
        return  GL_TEXTURE_EXTERNAL_OES;
    }

    @Override
    protected int getTypeEffect() {
        return GL_TEXTURE_EXTERNAL_OES;
    }

    @Override
    protected int getTypeAlpha() { return GL_TEXTURE_EXTERNAL_OES; }
}
