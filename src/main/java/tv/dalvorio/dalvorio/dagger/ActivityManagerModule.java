/*
 * Provides the system ActivityManager by asking the injected Context for the activity service,
 * with ContextModule included alongside.
 */
package tv.dalvorio.dalvorio.dagger;

import android.app.ActivityManager;
import android.content.Context;

import dagger.Module;
import dagger.Provides;

@Module(includes = ContextModule.class)
public class ActivityManagerModule {

    @Provides
    public ActivityManager provideActivityManager(Context context) {
        return (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }
}
