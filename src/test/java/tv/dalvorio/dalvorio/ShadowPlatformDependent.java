package tv.dalvorio.dalvorio;

import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * RxJava reads the Android version from android.os.Build through the system class loader, where
 * Robolectric's android-all sits uninitialisable outside the sandbox; it gets the sandbox's own
 * (robolectric.properties registers this shadow).
 */
@Implements(className = "rx.internal.util.PlatformDependent", isInAndroidSdk = false)
public class ShadowPlatformDependent {

    @Implementation
    protected static int resolveAndroidApiVersion() {
        return Build.VERSION.SDK_INT;
    }
}
