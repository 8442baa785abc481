/*
 * Fills an UploadActivity's injected fields. BaseActivity's members are injected first through the
 * supertype injector, then mSharedPreferences is taken from its provider. create builds the
 * injector from those two collaborators.
 */
package tv.dalvorio.dalvorio.activity;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class UploadActivity_MembersInjector implements MembersInjector<UploadActivity> {
  private final MembersInjector<BaseActivity> supertypeInjector;
  private final Provider<SharedPreferences> mSharedPreferencesProvider;

  public UploadActivity_MembersInjector(
      MembersInjector<BaseActivity> supertypeInjector,
      Provider<SharedPreferences> mSharedPreferencesProvider) {
    // Null checks here run only when Java assertions are enabled.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mSharedPreferencesProvider != null;
    this.mSharedPreferencesProvider = mSharedPreferencesProvider;
  }

  @Override
  public void injectMembers(UploadActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // The superclass members are set first, so the subclass field is assigned last.
    supertypeInjector.injectMembers(instance);
    instance.mSharedPreferences = mSharedPreferencesProvider.get();
  }

  public static MembersInjector<UploadActivity> create(
      MembersInjector<BaseActivity> supertypeInjector,
      Provider<SharedPreferences> mSharedPreferencesProvider) {
    return new UploadActivity_MembersInjector(supertypeInjector, mSharedPreferencesProvider);
  }
}
