/*
 * Lets Java code set three unsigned 16-bit globals of a compiled colour-map kernel and run it to
 * fill an RGBA byte allocation that has no input. Each setter packs its int into one shared
 * two-byte FieldPacker and hands that to setVar. The setters are synchronized so two threads
 * cannot overwrite the buffer between addU16 and setVar. Width, height and macroPixelSize are read
 * by the kernel, so they are set before forEach_create is called.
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
 * Java binding for the "colormap" script. forEach_create paints a width x height colour map in
 * square blocks of macroPixelSize pixels.
 */
public class ScriptC_colorMap extends ScriptC {
    public  ScriptC_colorMap(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        __U8_4 = Element.U8_4(rs);
    }

    private Element __U8_4;
    /**
     * One two-byte buffer is reused by all three setters; reset empties it, so each call packs
     * only its own value.
     */
    private FieldPacker __rs_fp_U16;
    private final static int mExportVarIdx_width = 0;
    public synchronized void set_width(int v) {
        if (__rs_fp_U16!= null) {
            __rs_fp_U16.reset();
        } else {
            __rs_fp_U16= new FieldPacker(2);
        }
        // addU16 accepts only 0 to 65535 and throws IllegalArgumentException otherwise, so a width
        // of 70000 fails here before the global changes.
        __rs_fp_U16.addU16(v);
        setVar(mExportVarIdx_width, __rs_fp_U16);
    }

    private final static int mExportVarIdx_height = 1;
    public synchronized void set_height(int v) {
        if (__rs_fp_U16!= null) {
            __rs_fp_U16.reset();
        } else {
            __rs_fp_U16= new FieldPacker(2);
        }
        __rs_fp_U16.addU16(v);
        setVar(mExportVarIdx_height, __rs_fp_U16);
    }

    private final static int mExportVarIdx_macroPixelSize = 2;
    public synchronized void set_macroPixelSize(int v) {
        if (__rs_fp_U16!= null) {
            __rs_fp_U16.reset();
        } else {
            __rs_fp_U16= new FieldPacker(2);
        }
        __rs_fp_U16.addU16(v);
        setVar(mExportVarIdx_macroPixelSize, __rs_fp_U16);
    }

    private final static int mExportForEachIdx_create = 1;
    public void forEach_create(Allocation aout) {
        // check aout
        if (!aout.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // The null input makes this a kernel with output only; only aout's element is checked,
        // since there is no second allocation whose size must match.
        forEach(mExportForEachIdx_create, (Allocation)null, aout, null, null);
    }

}
