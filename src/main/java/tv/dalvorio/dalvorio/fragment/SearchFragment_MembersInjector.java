/*
 * Injects SearchFragment's dependencies: injectMembers first runs the BaseFragment injector on the
 * instance, then stores a Handler from the provider into mHandler. create is a factory for the
 * constructor. The constructor's null checks are assertions, so they run only when assertions are
 * enabled.
 */
package tv.dalvorio.dalvorio.fragment;

import android.os.Handler;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SearchFragment_MembersInjector implements MembersInjector<SearchFragment> {
  private final MembersInjector<BaseFragment> supertypeInjector;
  private final Provider<Handler> mHandlerProvider;

  public SearchFragment_MembersInjector(
      MembersInjector<BaseFragment> supertypeInjector, Provider<Handler> mHandlerProvider) {  
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;  
    assert mHandlerProvider != null;
    this.mHandlerProvider = mHandlerProvider;
  }

  @Override
  public void injectMembers(SearchFragment instance) {  
    // A null instance fails before any injection happens.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The base injector runs first, so BaseFragment's fields are set before the subclass field.
    supertypeInjector.injectMembers(instance);
    instance.mHandler = mHandlerProvider.get();
  }

  public static MembersInjector<SearchFragment> create(
      
      MembersInjector<BaseFragment> supertypeInjector, Provider<Handler> mHandlerProvider) {
    return new SearchFragment_MembersInjector(supertypeInjector, mHandlerProvider);
  }
}
