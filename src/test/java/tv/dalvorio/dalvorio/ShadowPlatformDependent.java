package tv.dalvorio.dalvorio;

import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * RxJava asks the system class loader for android.os.Build$VERSION to learn the API level. Under
 * Robolectric that is android-all outside the sandbox, whose Build cannot initialise; the answer
 * is the sandbox's API level, as a device gives it.
 */
@Implements(className = "rx.internal.util.PlatformDependent")
public class ShadowPlatformDependent {
    @Implementation
    protected static int resolveAndroidApiVersion() {
        return Build.VERSION.SDK_INT;
    }
}
