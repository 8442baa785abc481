package tv.dalvorio.dalvorio;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RSRuntimeException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

/**
 * Java binding for the "merge" script. Each output pixel is the input_fx pixel, with the
 * input_alpha pixel at the same place as its alpha.
 */
public class ScriptC_merge extends ScriptC {
    public  ScriptC_merge(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        __U8_4 = Element.U8_4(rs);
    }

    private Element __U8_4;
    private final static int mExportVarIdx_input_fx = 0;
    public synchronized void set_input_fx(Allocation v) {
        setVar(mExportVarIdx_input_fx, v);
    }

    private final static int mExportVarIdx_input_alpha = 1;
    public synchronized void set_input_alpha(Allocation v) {
        setVar(mExportVarIdx_input_alpha, v);
    }

    private final static int mExportForEachIdx_root = 0;
    public void forEach_root(Allocation aout) {
        // check aout
        if (!aout.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        forEach(mExportForEachIdx_root, (Allocation)null, aout, null, null);
    }

}
