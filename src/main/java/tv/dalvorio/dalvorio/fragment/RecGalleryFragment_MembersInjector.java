/*
 * Dagger injector for RecGalleryFragment: on each call it first runs the SubGalleryFragment
 * injector for the inherited members, then sets mSharedPreferences from its provider.
 */
package tv.dalvorio.dalvorio.fragment;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RecGalleryFragment_MembersInjector implements MembersInjector<RecGalleryFragment> {
  private final MembersInjector<SubGalleryFragment> supertypeInjector;
  private final Provider<SharedPreferences> mSharedPreferencesProvider;

  public RecGalleryFragment_MembersInjector(MembersInjector<SubGalleryFragment> supertypeInjector,
      Provider<SharedPreferences> mSharedPreferencesProvider) {
    // These null checks run only when assertions are enabled; otherwise a null argument fails
    // later, when injectMembers is called.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mSharedPreferencesProvider != null;
    this.mSharedPreferencesProvider = mSharedPreferencesProvider;
  }

  @Override
  public void injectMembers(RecGalleryFragment instance) {
    // A null target fails at once with an explicit message, before any provider is used.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Inherited members are injected before this class's own field.
    supertypeInjector.injectMembers(instance);
    instance.mSharedPreferences = mSharedPreferencesProvider.get();
  }

  public static MembersInjector<RecGalleryFragment> create(
      MembersInjector<SubGalleryFragment> supertypeInjector,
      Provider<SharedPreferences> mSharedPreferencesProvider) {
    return new RecGalleryFragment_MembersInjector(supertypeInjector, mSharedPreferencesProvider);
  }
}
