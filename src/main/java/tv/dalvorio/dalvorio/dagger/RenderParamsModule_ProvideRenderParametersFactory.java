/*
 * Adapts RenderParamsModule.provideRenderParameters to a Factory. Each get() pulls
 * SharedPreferences from the provider, asks the module for a new RenderParameters and refuses a
 * null result, so this factory caches nothing between calls.
 */
package tv.dalvorio.dalvorio.dagger;

import android.content.SharedPreferences;

import dagger.internal.Factory;

import javax.inject.Provider;

import tv.dalvorio.dalvorio.utils.RenderParameters;

public final class RenderParamsModule_ProvideRenderParametersFactory implements Factory<RenderParameters> {
  private final RenderParamsModule module;
  private final Provider<SharedPreferences> spProvider;

  public RenderParamsModule_ProvideRenderParametersFactory(RenderParamsModule module, Provider<SharedPreferences> spProvider) {  
    // These asserts run only when the JVM has assertions enabled; otherwise null arguments are
    // stored and only surface once get() uses them.
    assert module != null;
    this.module = module;
    assert spProvider != null;
    this.spProvider = spProvider;
  }

  @Override
  public RenderParameters get() {  
    RenderParameters provided = module.provideRenderParameters(spProvider.get());
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<RenderParameters> create(RenderParamsModule module, Provider<SharedPreferences> spProvider) {  
    return new RenderParamsModule_ProvideRenderParametersFactory(module, spProvider);
  }
}
