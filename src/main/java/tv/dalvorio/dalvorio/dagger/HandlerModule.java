/*
 * Provides a Handler on the main looper, so posted work runs on the UI thread.
 */
package tv.dalvorio.dalvorio.dagger;

import android.os.Handler;
import android.os.Looper;

import dagger.Provides;

@dagger.Module
public class HandlerModule {
    @Provides
    public Handler provideHandler(){
        return new Handler(Looper.getMainLooper());
    }
}
