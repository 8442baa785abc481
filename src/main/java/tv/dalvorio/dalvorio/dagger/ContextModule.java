/*
 * Hands the Context given at construction to the dependency graph; every request returns that same
 * object.
 */
package tv.dalvorio.dalvorio.dagger;

import android.content.Context;

import dagger.Provides;

@dagger.Module
public class ContextModule {
    private final Context mContext;

    public ContextModule(Context context) {
        this.mContext = context;
    }

    @Provides
    public Context provideContext() {
        return mContext;
    }
}
