/*
 * Wraps HandlerModule.provideHandler as a Factory: each get calls the module again and throws
 * NullPointerException on a null result, so the SearchFragment injector in
 * DaggerBaseFragmentComponent never receives a null Handler.
 */
package tv.dalvorio.dalvorio.dagger;

import android.os.Handler;

import dagger.internal.Factory;

public final class HandlerModule_ProvideHandlerFactory implements Factory<Handler> {
  private final HandlerModule module;

  public HandlerModule_ProvideHandlerFactory(HandlerModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public Handler get() {  
    Handler provided = module.provideHandler();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<Handler> create(HandlerModule module) {  
    return new HandlerModule_ProvideHandlerFactory(module);
  }
}
