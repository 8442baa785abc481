/*
 * Dagger members injector for SoundActivity, chained on the RenderActivity injector. injectMembers
 * first runs that injector, then takes a Handler and a SharedPreferences from their providers and
 * assigns them to the activity. A null instance throws NullPointerException before anything is
 * injected, and the constructor's null asserts fire only with Java assertions enabled.
 */
package tv.dalvorio.dalvorio.activity;

import android.content.SharedPreferences;
import android.os.Handler;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SoundActivity_MembersInjector implements MembersInjector<SoundActivity> {
  private final MembersInjector<RenderActivity> supertypeInjector;
  private final Provider<Handler> mHandlerProvider;
  private final Provider<SharedPreferences> mSharedPreferencesProvider;

  public SoundActivity_MembersInjector(
      MembersInjector<RenderActivity> supertypeInjector,
      Provider<Handler> mHandlerProvider,
      Provider<SharedPreferences> mSharedPreferencesProvider) {  
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;  
    assert mHandlerProvider != null;
    this.mHandlerProvider = mHandlerProvider;  
    assert mSharedPreferencesProvider != null;
    this.mSharedPreferencesProvider = mSharedPreferencesProvider;
  }

  @Override
  public void injectMembers(SoundActivity instance) {  
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // Each injection asks the providers again; whether they return a new object or a shared one
    // depends on how they are bound.
    instance.mHandler = mHandlerProvider.get();
    instance.mSharedPreferences = mSharedPreferencesProvider.get();
  }

  public static MembersInjector<SoundActivity> create(
      MembersInjector<RenderActivity> supertypeInjector,
      Provider<Handler> mHandlerProvider,
      Provider<SharedPreferences> mSharedPreferencesProvider) {  
    return new SoundActivity_MembersInjector(supertypeInjector, mHandlerProvider, mSharedPreferencesProvider);
  }
}
