/*
 * Exposes ContextModule's Context as a Factory: get calls provideContext each time and throws
 * NullPointerException if it returns null, so the graph never injects a null Context; create is
 * the static entry point.
 */
package tv.dalvorio.dalvorio.dagger;

import android.content.Context;

import dagger.internal.Factory;

public final class ContextModule_ProvideContextFactory implements Factory<Context> {
  private final ContextModule module;

  public ContextModule_ProvideContextFactory(ContextModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public Context get() {  
    Context provided = module.provideContext();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Context> create(ContextModule module) {  
    return new ContextModule_ProvideContextFactory(module);
  }
}
