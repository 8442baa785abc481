/*
 * Drives a compiled crop kernel that reads its source from an allocation bound as a script global,
 * not one passed to forEach. set_in, set_offsetX and set_offsetY set the source and the start
 * corner. forEach_crop then fills the given RGBA byte allocation, whose size sets the window. The
 * offsets are packed as unsigned 16-bit values in one shared buffer, which the synchronized
 * setters guard.
 */
package tv.dalvorio.dalvorio;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.FieldPacker;
import android.support.v8.renderscript.RSRuntimeException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

/**
 * Java binding for the "crop" script. forEach_crop copies the window of in that starts at
 * (offsetX, offsetY) and has the output's size.
 */
public class ScriptC_crop extends ScriptC {
    public  ScriptC_crop(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        __U8_4 = Element.U8_4(rs);
    }

    private Element __U8_4;
    private FieldPacker __rs_fp_U16;
    private final static int mExportVarIdx_in = 0;
    public synchronized void set_in(Allocation v) {
        setVar(mExportVarIdx_in, v);
    }

    private final static int mExportVarIdx_offsetX = 1;
    public synchronized void set_offsetX(int v) {
        if (__rs_fp_U16!= null) {
            __rs_fp_U16.reset();
        } else {
            __rs_fp_U16= new FieldPacker(2);
        }
        // addU16 throws for an offset below 0 or above 65535, so the script global keeps its old
        // value in that case.
        __rs_fp_U16.addU16(v);
        setVar(mExportVarIdx_offsetX, __rs_fp_U16);
    }

    private final static int mExportVarIdx_offsetY = 2;
    public synchronized void set_offsetY(int v) {
        if (__rs_fp_U16!= null) {
            __rs_fp_U16.reset();
        } else {
            __rs_fp_U16= new FieldPacker(2);
        }
        __rs_fp_U16.addU16(v);
        setVar(mExportVarIdx_offsetY, __rs_fp_U16);
    }

    private final static int mExportForEachIdx_crop = 1;
    public void forEach_crop(Allocation aout) {
        // check aout
        if (!aout.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // No input allocation is passed because the kernel reads through the in global, so set_in
        // has to be called before this.
        forEach(mExportForEachIdx_crop, (Allocation)null, aout, null, null);
    }

}
