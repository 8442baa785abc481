/*
 * Builds the graph that injects SearchFragment. The builder supplies a HandlerModule and creates a
 * default one when none was set. Initialize wraps that module in a Handler factory, and the
 * factory feeds the fragment's members injector. Inject then only delegates to that injector, so
 * field injection runs on each call with whatever the module provides.
 */
package tv.dalvorio.dalvorio.dagger;

import android.os.Handler;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

import tv.dalvorio.dalvorio.fragment.SearchFragment;
import tv.dalvorio.dalvorio.fragment.SearchFragment_MembersInjector;

public final class DaggerBaseFragmentComponent implements BaseFragmentComponent {
  private Provider<Handler> provideHandlerProvider;
  private MembersInjector<SearchFragment> searchFragmentMembersInjector;

  private DaggerBaseFragmentComponent(Builder builder) {  
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {  
    return new Builder();
  }

  public static BaseFragmentComponent create() {  
    return builder().build();
  }

  private void initialize(final Builder builder) {  
    this.provideHandlerProvider = HandlerModule_ProvideHandlerFactory.create(builder.handlerModule);
    // The no-op injector takes the place of superclass members, so nothing is injected for
    // SearchFragment's superclasses here.
    this.searchFragmentMembersInjector = SearchFragment_MembersInjector.create((MembersInjector) MembersInjectors.noOp(), provideHandlerProvider);
  }

  @Override
  public void inject(SearchFragment f) {  
    searchFragmentMembersInjector.injectMembers(f);
  }

  public static final class Builder {
    private HandlerModule handlerModule;
  
    private Builder() {  
    }
  
    public BaseFragmentComponent build() {  
      if (handlerModule == null) {
        this.handlerModule = new HandlerModule();
      }
      return new DaggerBaseFragmentComponent(this);
    }
  }
}
