/*
 * Fills in an FXDescActivity's injected members. injectMembers rejects null, runs the BaseActivity
 * injector first so inherited members are set, and then takes mSharedPreference from its provider.
 * create is a factory for the same constructor, whose null checks are asserts that run only when
 * assertions are enabled.
 */
package tv.dalvorio.dalvorio.activity;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class FXDescActivity_MembersInjector implements MembersInjector<FXDescActivity> {
  private final MembersInjector<BaseActivity> supertypeInjector;

  private final Provider<SharedPreferences> mSharedPreferenceProvider;

  public FXDescActivity_MembersInjector(
      MembersInjector<BaseActivity> supertypeInjector,
      Provider<SharedPreferences> mSharedPreferenceProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mSharedPreferenceProvider != null;
    this.mSharedPreferenceProvider = mSharedPreferenceProvider;
  }

  @Override
  public void injectMembers(FXDescActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // get() is called again on every injection, so the provider decides whether activities share
    // one instance.
    instance.mSharedPreference = mSharedPreferenceProvider.get();
  }

  public static MembersInjector<FXDescActivity> create(
      MembersInjector<BaseActivity> supertypeInjector,
      Provider<SharedPreferences> mSharedPreferenceProvider) {
    return new FXDescActivity_MembersInjector(supertypeInjector, mSharedPreferenceProvider);
  }
}
