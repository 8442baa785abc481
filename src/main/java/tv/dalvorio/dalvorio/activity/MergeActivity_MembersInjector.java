/*
 * Dagger members injector for MergeActivity that first runs the RenderActivity injector and then
 * fills mSharedPreference from its provider, so superclass fields are set before this class's own.
 * create and the constructor only store the two collaborators, and injectMembers rejects a null
 * instance with NullPointerException.
 */
package tv.dalvorio.dalvorio.activity;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MergeActivity_MembersInjector
    implements MembersInjector<MergeActivity> {
  private final MembersInjector<RenderActivity> supertypeInjector;
  private final Provider<SharedPreferences> mSharedPreferenceProvider;

  public MergeActivity_MembersInjector(
      MembersInjector<RenderActivity> supertypeInjector,
      Provider<SharedPreferences> mSharedPreferenceProvider) {
    // These asserts only run with assertions enabled; otherwise a null is stored and fails later,
    // at injection.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mSharedPreferenceProvider != null;
    this.mSharedPreferenceProvider = mSharedPreferenceProvider;
  }

  @Override
  public void injectMembers(MergeActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // get is called on every injection, and whether it returns the same instance depends on the
    // provider's binding.
    instance.mSharedPreference = mSharedPreferenceProvider.get();
  }

  public static MembersInjector<MergeActivity> create(
      MembersInjector<RenderActivity> supertypeInjector,
      Provider<SharedPreferences> mSharedPreferenceProvider) {
    return new MergeActivity_MembersInjector(supertypeInjector, mSharedPreferenceProvider);
  }
}
