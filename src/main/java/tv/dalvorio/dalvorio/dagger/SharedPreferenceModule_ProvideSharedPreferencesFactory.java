/*
 * Supplies SharedPreferences to the dependency graph: each get first pulls a Context from the
 * context provider, then hands it to the module's provideSharedPreferences, so the module is asked
 * again on every call and this factory keeps no instance.
 */
package tv.dalvorio.dalvorio.dagger;

import android.content.SharedPreferences;
import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SharedPreferenceModule_ProvideSharedPreferencesFactory implements Factory<SharedPreferences> {
  private final SharedPreferenceModule module;
  private final Provider<Context> contextProvider;

  public SharedPreferenceModule_ProvideSharedPreferencesFactory(SharedPreferenceModule module, Provider<Context> contextProvider) {  
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public SharedPreferences get() {  
    SharedPreferences provided = module.provideSharedPreferences(contextProvider.get());
    // A null from the module is turned into a NullPointerException here, so consumers never
    // receive missing preferences.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<SharedPreferences> create(SharedPreferenceModule module, Provider<Context> contextProvider) {  
    return new SharedPreferenceModule_ProvideSharedPreferencesFactory(module, contextProvider);
  }
}
