/*
 * Fills EditActivity's injected fields: it runs the RenderActivity injector first, then assigns
 * mHandler and mSharedPreference from their providers, in that order. A null instance is rejected
 * with NullPointerException before any injection. Constructor asserts check for null providers
 * only when assertions are enabled. The static create factory builds the injector from the same
 * three collaborators.
 */
package tv.dalvorio.dalvorio.activity;

import android.content.SharedPreferences;
import android.os.Handler;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class EditActivity_MembersInjector implements MembersInjector<EditActivity> {
  private final MembersInjector<RenderActivity> supertypeInjector;
  private final Provider<Handler> mHandlerProvider;
  private final Provider<SharedPreferences> mSharedPreferenceProvider;

  public EditActivity_MembersInjector(MembersInjector<RenderActivity> supertypeInjector, Provider<Handler> mHandlerProvider, Provider<SharedPreferences> mSharedPreferenceProvider) {  
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mHandlerProvider != null;
    this.mHandlerProvider = mHandlerProvider;
    assert mSharedPreferenceProvider != null;
    this.mSharedPreferenceProvider = mSharedPreferenceProvider;
  }

  @Override
  public void injectMembers(EditActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The supertype injector runs before the subclass fields are assigned, so RenderActivity's
    // members are set first.
    supertypeInjector.injectMembers(instance);
    // A new get() is made on each injection; whether the Handler is shared depends on the
    // provider's binding.
    instance.mHandler = mHandlerProvider.get();
    instance.mSharedPreference = mSharedPreferenceProvider.get();
  }

  public static MembersInjector<EditActivity> create(MembersInjector<RenderActivity> supertypeInjector, Provider<Handler> mHandlerProvider, Provider<SharedPreferences> mSharedPreferenceProvider) {  
      return new EditActivity_MembersInjector(supertypeInjector, mHandlerProvider, mSharedPreferenceProvider);
  }
}
