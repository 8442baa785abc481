// Stands in for the RenderScript support library's base of generated ScriptC_* classes
// (android.support.v8.renderscript): it loads the script's raw resource, which no engine runs here.
package android.support.v8.renderscript;

import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;

public class ScriptC extends Script {
    /**
     * Throws Resources.NotFoundException when the script has no raw resource.
     */
    protected ScriptC(RenderScript rs, Resources resources, int resourceID) {
        try (InputStream in = resources.openRawResource(resourceID)) {
            final byte[] buffer = new byte[8192];
            while (in.read(buffer) > 0) {
            }
        } catch (IOException e) {
            throw new RSRuntimeException("Unable to read script resource " + resourceID + ": " + e);
        }
    }
}
