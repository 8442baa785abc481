/*
 * Passes RenderParamsModule.provideRecAudSegPath into the graph as a Factory of String; each get
 * calls the module anew, and a null return is refused with a NullPointerException instead of
 * reaching the injected field.
 */
package tv.dalvorio.dalvorio.dagger;

import dagger.internal.Factory;

public final class RenderParamsModule_ProvideRecAudSegPathFactory implements Factory<String> {
  private final RenderParamsModule module;

  public RenderParamsModule_ProvideRecAudSegPathFactory(RenderParamsModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public String get() {  
    String provided = module.provideRecAudSegPath();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }

  public static Factory<String> create(RenderParamsModule module) {  
    return new RenderParamsModule_ProvideRecAudSegPathFactory(module);
  }
}
