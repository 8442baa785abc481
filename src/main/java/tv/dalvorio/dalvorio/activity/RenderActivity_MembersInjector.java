/*
 * Dagger members injector for RenderActivity. It runs the BaseActivity injector first and then
 * assigns mParameters from its provider, so base-class injections are in place before the subclass
 * field is set. A null instance throws NullPointerException, and the constructor's null asserts
 * act only when Java assertions are enabled.
 */
package tv.dalvorio.dalvorio.activity;

import dagger.MembersInjector;

import javax.inject.Provider;

import tv.dalvorio.dalvorio.utils.RenderParameters;

public final class RenderActivity_MembersInjector implements MembersInjector<RenderActivity> {
  private final MembersInjector<BaseActivity> supertypeInjector;
  private final Provider<RenderParameters> mParametersProvider;

  public RenderActivity_MembersInjector(
      MembersInjector<BaseActivity> supertypeInjector,
      Provider<RenderParameters> mParametersProvider) {  
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;  
    assert mParametersProvider != null;
    this.mParametersProvider = mParametersProvider;
  }

  @Override
  public void injectMembers(RenderActivity instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    instance.mParameters = mParametersProvider.get();
  }

  /**
   * Static factory that does the same as calling the constructor.
   */
  public static MembersInjector<RenderActivity> create(
      MembersInjector<BaseActivity> supertypeInjector,
      Provider<RenderParameters> mParametersProvider) {  
    return new RenderActivity_MembersInjector(supertypeInjector, mParametersProvider);
  }
}
