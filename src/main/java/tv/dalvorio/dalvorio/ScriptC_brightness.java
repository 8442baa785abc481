/*
 * Wraps a compiled RenderScript kernel so Java code can set its single float global and run its
 * root kernel from one RGBA byte allocation into another. set_brightness hands the factor to the
 * script through setVar. forEach_root then checks both allocations' element type and X and Y size,
 * and throws RSRuntimeException on any mismatch before launching.
 */
package tv.dalvorio.dalvorio;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RSRuntimeException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

/**
 * Java binding for the "brightness" script. forEach_root scales the RGB of each input pixel by
 * brightness.
 */
public class ScriptC_brightness extends ScriptC {
    public  ScriptC_brightness(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        // Built once per binding, so each forEach_root compares against the same
        // four-unsigned-byte element instead of creating a new one per call.
        __U8_4 = Element.U8_4(rs);
    }

    private Element __U8_4;
    /**
     * setVar addresses the script's brightness global by this slot number.
     */
    private final static int mExportVarIdx_brightness = 0;
    public synchronized void set_brightness(float v) {
        setVar(mExportVarIdx_brightness, v);
    }

    private final static int mExportForEachIdx_root = 0;
    public void forEach_root(Allocation ain, Allocation aout) {
        // check ain
        if (!ain.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // check aout
        if (!aout.getType().getElement().isCompatible(__U8_4)) {
            throw new RSRuntimeException("Type mismatch with U8_4!");
        }
        // Verify dimensions
        if ((ain.getType().getX() != aout.getType().getX()) ||
            (ain.getType().getY() != aout.getType().getY())) {
            throw new RSRuntimeException("Dimension mismatch between parameters ain and aout!");
        }
        // Slot 0 selects the root kernel; the two trailing nulls pass no extra user data and no
        // launch limits, so every cell of aout is processed.
        forEach(mExportForEachIdx_root, ain, aout, null, null);
    }

}
