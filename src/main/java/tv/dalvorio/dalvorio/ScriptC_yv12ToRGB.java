/*
 * Wraps a RenderScript program loaded from the raw resource "yv12torgb" and exposes its three
 * allocation globals, input_y, input_u and input_v, plus its root kernel. Callers bind the three
 * input allocations and then call forEach_root with an output allocation of four unsigned bytes
 * per element. Each setter passes the allocation to the script with setVar and keeps a Java-side
 * reference, which the getter returns. The kernel receives no input allocation of its own and
 * reads only through the bound globals.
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

public class ScriptC_yv12ToRGB extends ScriptC {
    // Constructor
    public  ScriptC_yv12ToRGB(RenderScript rs) {
        // Resolves the resource id by name in the application's package; getIdentifier yields 0 if
        // the raw resource is missing.
        this(rs,
             rs.getApplicationContext().getResources(),
             rs.getApplicationContext().getResources().getIdentifier(
             "yv12torgb", "raw",
             rs.getApplicationContext().getPackageName()));
    }

    public  ScriptC_yv12ToRGB(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        __ALLOCATION = Element.ALLOCATION(rs);
        __U8_4 = Element.U8_4(rs);
    }

    private Element __ALLOCATION;
    private Element __U8_4;
    private FieldPacker __rs_fp_ALLOCATION;
    private final static int mExportVarIdx_input_y = 0;
    private Allocation mExportVar_input_y;
    /**
     * Binding happens through setVar at slot 0; the cached field only mirrors what was last passed
     * and is not read back from the script.
     */
    public synchronized void set_input_y(Allocation v) {
        setVar(mExportVarIdx_input_y, v);
        mExportVar_input_y = v;
    }

    public Allocation get_input_y() {
        return mExportVar_input_y;
    }

    public Script.FieldID getFieldID_input_y() {
        return createFieldID(mExportVarIdx_input_y, null);
    }

    private final static int mExportVarIdx_input_u = 1;
    private Allocation mExportVar_input_u;
    public synchronized void set_input_u(Allocation v) {
        setVar(mExportVarIdx_input_u, v);
        mExportVar_input_u = v;
    }

    public Allocation get_input_u() {
        return mExportVar_input_u;
    }

    public Script.FieldID getFieldID_input_u() {
        return createFieldID(mExportVarIdx_input_u, null);
    }

    private final static int mExportVarIdx_input_v = 2;
    private Allocation mExportVar_input_v;
    public synchronized void set_input_v(Allocation v) {
        setVar(mExportVarIdx_input_v, v);
        mExportVar_input_v = v;
    }

    public Allocation get_input_v() {
        return mExportVar_input_v;
    }

    public Script.FieldID getFieldID_input_v() {
        return createFieldID(mExportVarIdx_input_v, null);
    }

    private final static int mExportForEachIdx_root = 0;
    public Script.KernelID getKernelID_root() {
        return createKernelID(mExportForEachIdx_root, 30,  null, null);
    }

    public void forEach_root(Allocation aout) {
        forEach_root(aout, null);
    }

    /**
     * The null input argument means the launch iterates only over aout's cells; a null sc covers
     * the entire output.
     */
    public void forEach_root(Allocation aout, Script.LaunchOptions sc) {
        // check aout
        if (!aout.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        forEach(mExportForEachIdx_root, (Allocation)null, aout, null, sc);
    }

    private static final String __rs_resource_name = "yv12torgb";
}
