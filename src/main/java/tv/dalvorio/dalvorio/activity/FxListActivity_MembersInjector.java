/*
 * Fills FxListActivity's injected fields. It first runs the BaseActivity injector, then sets
 * mActivityManager and mSharedPreference from their providers, asking each provider again on every
 * injection. create is a static factory around the constructor.
 */
package tv.dalvorio.dalvorio.activity;

import android.app.ActivityManager;
import android.content.SharedPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FxListActivity_MembersInjector implements MembersInjector<FxListActivity> {
  private final MembersInjector<BaseActivity> supertypeInjector;
  private final Provider<ActivityManager> mActivityManagerProvider;
  private final Provider<SharedPreferences> mSharedPreferenceProvider;

  public FxListActivity_MembersInjector(MembersInjector<BaseActivity> supertypeInjector,
      Provider<ActivityManager> mActivityManagerProvider,
      Provider<SharedPreferences> mSharedPreferenceProvider) {
    // These null checks run only when Java assertions are enabled. Otherwise a null provider is
    // stored and throws NullPointerException at its first injection.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mActivityManagerProvider != null;
    this.mActivityManagerProvider = mActivityManagerProvider;
    assert mSharedPreferenceProvider != null;
    this.mSharedPreferenceProvider = mSharedPreferenceProvider;
  }

  @Override
  public void injectMembers(FxListActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The superclass injector runs first so BaseActivity's fields are set before this class's own
    // two fields.
    supertypeInjector.injectMembers(instance);
    instance.mActivityManager = mActivityManagerProvider.get();
    instance.mSharedPreference = mSharedPreferenceProvider.get();
  }

  public static MembersInjector<FxListActivity> create(
      MembersInjector<BaseActivity> supertypeInjector,
      Provider<ActivityManager> mActivityManagerProvider,
      Provider<SharedPreferences> mSharedPreferenceProvider) {  
      return new FxListActivity_MembersInjector(supertypeInjector, mActivityManagerProvider, mSharedPreferenceProvider);
  }
}
