package tv.dalvorio.dalvorio;

import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * RxJava's PlatformDependent reads android.os.Build through the system class loader, where the
 * provided android-all (on the test class path for compiling) has no natives: its static init
 * throws, and every Observable.combineLatest with it (rxandroid's lifecycle binding). This gives it
 * the host's SDK level as a device would.
 */
@Implements(className = "rx.internal.util.PlatformDependent")
public class ShadowPlatformDependent {

    @Implementation
    protected static void __staticInitializer__() {
        Class<?> c = ReflectionHelpers.loadClass(ShadowPlatformDependent.class.getClassLoader(), "rx.internal.util.PlatformDependent");
        ReflectionHelpers.setStaticField(c, "ANDROID_API_VERSION", Build.VERSION.SDK_INT);
        ReflectionHelpers.setStaticField(c, "IS_ANDROID", true);
    }
}
