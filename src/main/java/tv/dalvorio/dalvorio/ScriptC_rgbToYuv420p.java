/*
 * Java binding for the RenderScript script stored as raw resource "rgbtoyuv420p". Setters push
 * three allocation buffers and two boolean flags into the script's globals by slot index.
 * forEach_disassemble runs a per-cell kernel over a U32 input, and invoke_assemble calls a script
 * function with an output allocation, a width and a height. Getters return the copy kept by each
 * setter, not a value read from the script.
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

public class ScriptC_rgbToYuv420p extends ScriptC {
    private Allocation mExportVar_bufY;
    private Allocation mExportVar_bufU;
    private Allocation mExportVar_bufV;
    private boolean mExportVar_flipImage;
    private boolean mExportVar_flipRGB;
    /**
     * Kernels and invokable functions are numbered in separate tables, so kernel index 1 and
     * function index 0 do not clash.
     */
    private static final int mExportForEachIdx_disassemble = 1;
    private static final int mExportFuncIdx_assemble = 0;
    /**
     * Variable slots must follow the script's export order; a wrong index writes a different
     * global.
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
    private static final String __rs_resource_name = "rgbtoyuv420p";
    
    /**
     * Resolves the script by name in the application's package; getIdentifier yields 0 if the raw
     * resource is absent.
     */
    public ScriptC_rgbToYuv420p(RenderScript rs) {
        this(rs, rs.getApplicationContext().getResources(), rs.getApplicationContext().getResources().getIdentifier("rgbtoyuv420p" /* __rs_resource_name */, "raw", rs.getApplicationContext().getPackageName()));
    }
    
    public ScriptC_rgbToYuv420p(RenderScript rs, Resources resources, int id) {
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
     * Shares one 1-byte packer with set_flipRGB; reset clears the earlier value so each call sends
     * exactly one boolean.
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
     * Returns the cached Java value, false until set_flipImage has been called.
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
     * Rejects any input whose element is not compatible with U32 with RSRuntimeException before
     * launching. With no output allocation, the kernel covers all of ain, or only the range in sc.
     */
    public void forEach_disassemble(Allocation ain, Script.LaunchOptions sc) {
        if (!ain.getType().getElement().isCompatible(__U32)) {
            throw new RSRuntimeException("Type mismatch with U32!");
        }
        forEach(mExportForEachIdx_disassemble, ain, null, null, sc);
    }
    
    /**
     * Packs 12 bytes in parameter order: the output allocation, then w and h as unsigned 32-bit
     * values. They are taken as long so values up to 4294967295 fit. Each call makes its own
     * packer, so it keeps no state between calls.
     */
    public void invoke_assemble(Allocation aout, long w, long h) {
        FieldPacker assemble_fp = new FieldPacker(12);
        assemble_fp.addObj(aout);
        assemble_fp.addU32(w);
        assemble_fp.addU32(h);
        invoke(mExportFuncIdx_assemble, assemble_fp);
    }
    
}
