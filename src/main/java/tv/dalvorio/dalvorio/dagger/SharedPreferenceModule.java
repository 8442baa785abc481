/*
 * Opens one named preferences file in private mode from the injected Context. Including
 * ContextModule gives any component listing this module access to that Context.
 */
package tv.dalvorio.dalvorio.dagger;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.Provides;

@dagger.Module(
        includes = ContextModule.class)
public class SharedPreferenceModule {
    private static final String SP_NAME = "default_sp";

    @Provides
    public SharedPreferences provideSharedPreferences(Context context){
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }
}
