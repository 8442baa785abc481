/*
 * Binds a single-byte sampling kernel. A source allocation and four settings are set from Java,
 * then forEach_sample fills an output allocation of U8 elements. Booleans go through a one-byte
 * FieldPacker and offsets through a two-byte one. Each packer is reused between calls and guarded
 * by the synchronized setters. Only the output's element type is checked before launch.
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
 * Java binding for the "ucharsampling" script. forEach_sample fills each byte of the output from
 * the input at (offsetX + x, offsetY + y); a flipped axis counts back from its offset instead,
 * so a flipped offset is the far edge of the window.
 */
public class ScriptC_ucharSampling extends ScriptC {
    public  ScriptC_ucharSampling(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        __U8 = Element.U8(rs);
    }

    private Element __U8;
    /**
     * A separate one-byte buffer shared by set_flipX and set_flipY, since its size differs from
     * the U16 one.
     */
    private FieldPacker __rs_fp_BOOLEAN;
    private FieldPacker __rs_fp_U16;
    private final static int mExportVarIdx_in = 0;
    public synchronized void set_in(Allocation v) {
        setVar(mExportVarIdx_in, v);
    }

    private final static int mExportVarIdx_flipX = 1;
    public synchronized void set_flipX(boolean v) {
        if (__rs_fp_BOOLEAN!= null) {
            __rs_fp_BOOLEAN.reset();
        } else {
            __rs_fp_BOOLEAN= new FieldPacker(1);
        }
        // addBoolean packs true as 1 and false as 0 in the single byte.
        __rs_fp_BOOLEAN.addBoolean(v);
        setVar(mExportVarIdx_flipX, __rs_fp_BOOLEAN);
    }

    private final static int mExportVarIdx_flipY = 2;
    public synchronized void set_flipY(boolean v) {
        if (__rs_fp_BOOLEAN!= null) {
            __rs_fp_BOOLEAN.reset();
        } else {
            __rs_fp_BOOLEAN= new FieldPacker(1);
        }
        __rs_fp_BOOLEAN.addBoolean(v);
        setVar(mExportVarIdx_flipY, __rs_fp_BOOLEAN);
    }

    private final static int mExportVarIdx_offsetX = 3;
    public synchronized void set_offsetX(int v) {
        if (__rs_fp_U16!= null) {
            __rs_fp_U16.reset();
        } else {
            __rs_fp_U16= new FieldPacker(2);
        }
        // The offset must fit 0 to 65535. With flipX set and a 100-wide output, offsetX 99 covers
        // source columns 99 down to 0.
        __rs_fp_U16.addU16(v);
        setVar(mExportVarIdx_offsetX, __rs_fp_U16);
    }

    private final static int mExportVarIdx_offsetY = 4;
    public synchronized void set_offsetY(int v) {
        if (__rs_fp_U16!= null) {
            __rs_fp_U16.reset();
        } else {
            __rs_fp_U16= new FieldPacker(2);
        }
        __rs_fp_U16.addU16(v);
        setVar(mExportVarIdx_offsetY, __rs_fp_U16);
    }

    private final static int mExportForEachIdx_sample = 1;
    public void forEach_sample(Allocation aout) {
        // check aout
        if (!aout.getType().getElement().isCompatible(__U8)) {
            throw new RSRuntimeException("Type mismatch with U8!");
        }
        // Slot 1 selects the sample kernel; with a null input, the kernel's only source is the
        // allocation bound by set_in.
        forEach(mExportForEachIdx_sample, (Allocation)null, aout, null, null);
    }

}
