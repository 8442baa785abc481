/*
 * Wraps a RenderScript program loaded from the raw resource named "scale" and exposes its script
 * globals and one kernel to Java. Callers bind an input allocation with set_in, set the two float
 * scale factors, a rotation byte and a 16-bit width and height, then launch forEach_scale into an
 * output allocation. Each setter pushes its value into the script with setVar and also keeps a
 * Java-side copy, which is what the matching getter returns. Setters are synchronized on the
 * instance because two of them share one packing buffer.
 */
package tv.dalvorio.dalvorio;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.FieldPacker;
import android.support.v8.renderscript.RSRuntimeException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Script;
import android.support.v8.renderscript.ScriptC;

public class ScriptC_scale extends ScriptC {
    // Constructor
    public  ScriptC_scale(RenderScript rs) {
        // Looks up the resource id by name "scale" and type "raw" in the application's package;
        // getIdentifier returns 0 when no such resource exists.
        this(rs,
             rs.getApplicationContext().getResources(),
             rs.getApplicationContext().getResources().getIdentifier(
             "scale", "raw",
             rs.getApplicationContext().getPackageName()));
    }

    public  ScriptC_scale(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        // The elements are created once per instance; __U8_4 is the one forEach_scale checks the
        // output allocation against.
        __ALLOCATION = Element.ALLOCATION(rs);
        __F32 = Element.F32(rs);
        __U8 = Element.U8(rs);
        __U16 = Element.U16(rs);
        __U8_4 = Element.U8_4(rs);
    }

    private Element __ALLOCATION;
    private Element __F32;
    private Element __U8;
    private Element __U16;
    private Element __U8_4;
    private FieldPacker __rs_fp_ALLOCATION;
    private FieldPacker __rs_fp_F32;
    private FieldPacker __rs_fp_U8;
    private FieldPacker __rs_fp_U16;
    private final static int mExportVarIdx_in = 0;
    private Allocation mExportVar_in;
    /**
     * setVar binds the allocation in the script, and the field keeps the reference so get_in
     * returns the last value set rather than reading it back from the script.
     */
    public synchronized void set_in(Allocation v) {
        setVar(mExportVarIdx_in, v);
        mExportVar_in = v;
    }

    public Allocation get_in() {
        return mExportVar_in;
    }

    public Script.FieldID getFieldID_in() {
        return createFieldID(mExportVarIdx_in, null);
    }

    private final static int mExportVarIdx_scaleFactorX = 1;
    private float mExportVar_scaleFactorX;
    public synchronized void set_scaleFactorX(float v) {
        setVar(mExportVarIdx_scaleFactorX, v);
        mExportVar_scaleFactorX = v;
    }

    public float get_scaleFactorX() {
        return mExportVar_scaleFactorX;
    }

    public Script.FieldID getFieldID_scaleFactorX() {
        return createFieldID(mExportVarIdx_scaleFactorX, null);
    }

    private final static int mExportVarIdx_scaleFactorY = 2;
    private float mExportVar_scaleFactorY;
    public synchronized void set_scaleFactorY(float v) {
        setVar(mExportVarIdx_scaleFactorY, v);
        mExportVar_scaleFactorY = v;
    }

    public float get_scaleFactorY() {
        return mExportVar_scaleFactorY;
    }

    public Script.FieldID getFieldID_scaleFactorY() {
        return createFieldID(mExportVarIdx_scaleFactorY, null);
    }

    private final static int mExportVarIdx_rotation = 3;
    private short mExportVar_rotation;
    /**
     * The Java type is short, but the value is packed with addU8 into a one-byte buffer, so the
     * script receives a single unsigned byte; get_rotation returns the short exactly as it was
     * passed.
     */
    public synchronized void set_rotation(short v) {
        // The packer is created on the first call and then reset and reused, so repeated calls do
        // not allocate.
        if (__rs_fp_U8!= null) {
            __rs_fp_U8.reset();
        } else {
            __rs_fp_U8= new FieldPacker(1);
        }
        __rs_fp_U8.addU8(v);
        setVar(mExportVarIdx_rotation, __rs_fp_U8);
        mExportVar_rotation = v;
    }

    public short get_rotation() {
        return mExportVar_rotation;
    }

    public Script.FieldID getFieldID_rotation() {
        return createFieldID(mExportVarIdx_rotation, null);
    }

    private final static int mExportVarIdx_width = 4;
    private int mExportVar_width;
    public synchronized void set_width(int v) {
        // set_width and set_height share this two-byte packer; because both methods are
        // synchronized on the same instance, one cannot reset the buffer while the other is
        // filling it.
        if (__rs_fp_U16!= null) {
            __rs_fp_U16.reset();
        } else {
            __rs_fp_U16= new FieldPacker(2);
        }
        // The int is packed as an unsigned 16-bit value, so the script sees two bytes.
        __rs_fp_U16.addU16(v);
        setVar(mExportVarIdx_width, __rs_fp_U16);
        mExportVar_width = v;
    }

    public int get_width() {
        return mExportVar_width;
    }

    public Script.FieldID getFieldID_width() {
        return createFieldID(mExportVarIdx_width, null);
    }

    private final static int mExportVarIdx_height = 5;
    private int mExportVar_height;
    public synchronized void set_height(int v) {
        if (__rs_fp_U16!= null) {
            __rs_fp_U16.reset();
        } else {
            __rs_fp_U16= new FieldPacker(2);
        }
        __rs_fp_U16.addU16(v);
        setVar(mExportVarIdx_height, __rs_fp_U16);
        mExportVar_height = v;
    }

    public int get_height() {
        return mExportVar_height;
    }

    public Script.FieldID getFieldID_height() {
        return createFieldID(mExportVarIdx_height, null);
    }

    private final static int mExportForEachIdx_scale = 1;
    public Script.KernelID getKernelID_scale() {
        // Returns a kernel handle for this launch slot, for use when building script groups
        // instead of calling forEach_scale directly.
        return createKernelID(mExportForEachIdx_scale, 58,  null, null);
    }

    public void forEach_scale(Allocation aout) {
        forEach_scale(aout, null);
    }

    /**
     * Passes a null input allocation, so the launch spans only aout; when sc is null, the whole
     * output allocation is covered.
     */
    public void forEach_scale(Allocation aout, Script.LaunchOptions sc) {
        // check aout
        if (!aout.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        forEach(mExportForEachIdx_scale, (Allocation)null, aout, null, sc);
    }

    private static final String __rs_resource_name = "scale";
}
