/*
 * Java binding for the RenderScript script stored as raw resource "rgbtoyuv420sp". Its members are
 * laid out like the 420p binding. Three allocation buffers and two boolean flags go to script
 * globals by slot index, a kernel runs over a U32 input, and an invokable assemble function takes
 * an output allocation with a width and height. Each setter writes the script at once and keeps a
 * Java copy for its getter.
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

public class ScriptC_rgbToYuv420sp extends ScriptC {
    private Allocation mExportVar_bufY;
    private Allocation mExportVar_bufU;
    private Allocation mExportVar_bufV;
    private boolean mExportVar_flipImage;
    private boolean mExportVar_flipRGB;
    /**
     * Kernel index 1 and function index 0 come from separate tables in the compiled script and
     * must match it.
     */
    private static final int mExportForEachIdx_disassemble = 1;
    private static final int mExportFuncIdx_assemble = 0;
    /**
     * Slot numbers follow the script's export order; changing them sends values to the wrong
     * globals.
     */
    private static final int mExportVarIdx_bufY = 0;
    private static final int mExportVarIdx_bufU = 1;
    private static final int mExportVarIdx_bufV = 2;
    private static final int mExportVarIdx_flipImage = 3;
    private static final int mExportVarIdx_flipRGB = 4;
    private Element __ALLOCATION;
    private Element __BOOLEAN;
    private Element __U32;
    private FieldPacker __rs_fp_ALLOCATION;
    private FieldPacker __rs_fp_BOOLEAN;
    private static final String __rs_resource_name = "rgbtoyuv420sp";
    
    /**
     * Looks the script up by name in the application's package; getIdentifier returns 0 when the
     * raw resource does not exist.
     */
    public ScriptC_rgbToYuv420sp(RenderScript rs) {
        this(rs, rs.getApplicationContext().getResources(), rs.getApplicationContext().getResources().getIdentifier("rgbtoyuv420sp" /* __rs_resource_name */, "raw", rs.getApplicationContext().getPackageName()));
    }
    
    public ScriptC_rgbToYuv420sp(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        __ALLOCATION = Element.ALLOCATION(rs);
        __BOOLEAN = Element.BOOLEAN(rs);
        __U32 = Element.U32(rs);
    }
    
    public synchronized void set_bufY(Allocation v) {
        setVar(mExportVarIdx_bufY, v);
        mExportVar_bufY = v;
    }
    
    public Allocation get_bufY() {
        return mExportVar_bufY;
    }
    
    public Script.FieldID getFieldID_bufY() {
        return createFieldID(mExportVarIdx_bufY, null);
    }
    
    public synchronized void set_bufU(Allocation v) {
        setVar(mExportVarIdx_bufU, v);
        mExportVar_bufU = v;
    }
    
    public Allocation get_bufU() {
        return mExportVar_bufU;
    }
    
    public Script.FieldID getFieldID_bufU() {
        return createFieldID(mExportVarIdx_bufU, null);
    }
    
    public synchronized void set_bufV(Allocation v) {
        setVar(mExportVarIdx_bufV, v);
        mExportVar_bufV = v;
    }
    
    public Allocation get_bufV() {
        return mExportVar_bufV;
    }
    
    public Script.FieldID getFieldID_bufV() {
        return createFieldID(mExportVarIdx_bufV, null);
    }
    
    /**
     * set_flipImage and set_flipRGB reuse one 1-byte FieldPacker, reset first so each call carries
     * a single boolean; both are synchronized on this object.
     */
    public synchronized void set_flipImage(boolean v) {
        if (__rs_fp_BOOLEAN != null) {
            __rs_fp_BOOLEAN.reset();
        } else {
            __rs_fp_BOOLEAN = new FieldPacker(1);
        }
        __rs_fp_BOOLEAN.addBoolean(v);
        setVar(mExportVarIdx_flipImage, __rs_fp_BOOLEAN);
        mExportVar_flipImage = v;
    }
    
    /**
     * Cached value from the last set_flipImage, false if never set; the script is not queried.
     */
    public boolean get_flipImage() {
        return mExportVar_flipImage;
    }
    
    public Script.FieldID getFieldID_flipImage() {
        return createFieldID(mExportVarIdx_flipImage, null);
    }
    
    public synchronized void set_flipRGB(boolean v) {
        if (__rs_fp_BOOLEAN != null) {
            __rs_fp_BOOLEAN.reset();
        } else {
            __rs_fp_BOOLEAN = new FieldPacker(1);
        }
        __rs_fp_BOOLEAN.addBoolean(v);
        setVar(mExportVarIdx_flipRGB, __rs_fp_BOOLEAN);
        mExportVar_flipRGB = v;
    }
    
    public boolean get_flipRGB() {
        return mExportVar_flipRGB;
    }
    
    public Script.FieldID getFieldID_flipRGB() {
        return createFieldID(mExportVarIdx_flipRGB, null);
    }
    
    public Script.KernelID getKernelID_disassemble() {
        return createKernelID(mExportForEachIdx_disassemble, 57, null, null);
    }
    
    public void forEach_disassemble(Allocation ain) {
        forEach_disassemble(ain, null);
    }
    
    /**
     * Throws RSRuntimeException unless ain's element is compatible with U32. No output allocation
     * is passed, so the launch spans all of ain, or the range in sc.
     */
    public void forEach_disassemble(Allocation ain, Script.LaunchOptions sc) {
        if (!ain.getType().getElement().isCompatible(__U32)) {
            throw new RSRuntimeException("Type mismatch with U32!");
        }
        forEach(mExportForEachIdx_disassemble, ain, null, null, sc);
    }
    
    /**
     * Builds a fresh 12-byte packer per call: the output allocation, then w and h as unsigned
     * 32-bit values. Longs carry them so the full range up to 4294967295 fits.
     */
    public void invoke_assemble(Allocation aout, long w, long h) {
        FieldPacker assemble_fp = new FieldPacker(12);
        assemble_fp.addObj(aout);
        assemble_fp.addU32(w);
        assemble_fp.addU32(h);
        invoke(mExportFuncIdx_assemble, assemble_fp);
    }
    
}
