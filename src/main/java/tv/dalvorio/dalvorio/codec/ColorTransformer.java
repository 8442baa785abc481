/*
 * The private constructor blocks outside instantiation, leaving only the two public type constants
 * usable from other classes.
 */
package tv.dalvorio.dalvorio.codec;

import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptGroup;

public class ColorTransformer {

    public static final int TYPE_RGB_TO_YUV420P = 0x00;
    public static final int TYPE_RGB_TO_YUV420SP = 0x01;

    private RenderScript mRenderScript;
    private ScriptGroup mScriptGroup;

    private ColorTransformer() {}

}
