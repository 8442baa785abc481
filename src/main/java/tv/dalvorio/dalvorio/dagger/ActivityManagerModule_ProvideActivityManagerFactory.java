/*
 * Supplies an ActivityManager to the dependency graph: each get asks the context provider for a
 * Context and passes it to the module's provideActivityManager, so the module is called again
 * every time and nothing is cached here.
 */
package tv.dalvorio.dalvorio.dagger;

import android.app.ActivityManager;
import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ActivityManagerModule_ProvideActivityManagerFactory implements Factory<ActivityManager> {
  private final ActivityManagerModule module;
  private final Provider<Context> contextProvider;

  public ActivityManagerModule_ProvideActivityManagerFactory(ActivityManagerModule module, Provider<Context> contextProvider) {  
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public ActivityManager get() {  
    ActivityManager provided = module.provideActivityManager(contextProvider.get());
    // A null from the module is rejected at once, so consumers never receive a missing
    // ActivityManager.
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<ActivityManager> create(ActivityManagerModule module, Provider<Context> contextProvider) {  
    return new ActivityManagerModule_ProvideActivityManagerFactory(module, contextProvider);
  }
}
