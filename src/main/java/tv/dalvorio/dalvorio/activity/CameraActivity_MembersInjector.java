/*
 * Fills CameraActivity's injected fields: it runs the RenderActivity injector first, then assigns
 * five String paths and a SharedPreferences instance, each from its own provider. Five of the
 * providers have the same type, Provider<String>, so the compiler cannot catch swapped arguments.
 * Which path lands in which field depends entirely on argument position in the constructor and in
 * create. Each call to injectMembers asks every provider for a fresh get() in a fixed order.
 */
package tv.dalvorio.dalvorio.activity;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CameraActivity_MembersInjector implements MembersInjector<CameraActivity> {
  private final MembersInjector<RenderActivity> supertypeInjector;
  private final Provider<String> mVidTempPathMuxedProvider;
  private final Provider<String> mAudMuxedPathProvider;
  private final Provider<SharedPreferences> mSharedPreferenceProvider;
  private final Provider<String> mVidSegPathProvider;
  private final Provider<String> mVidSegAppendPathProvider;
  private final Provider<String> mAudSegPathProvider;

  /**
   * The five Provider<String> parameters are told apart only by position; passing them in a
   * different order silently puts the wrong path into the wrong field.
   */
  public CameraActivity_MembersInjector(MembersInjector<RenderActivity> supertypeInjector, Provider<String> mVidTempPathMuxedProvider, Provider<String> mAudMuxedPathProvider, Provider<SharedPreferences> mSharedPreferenceProvider, Provider<String> mVidSegPathProvider, Provider<String> mVidSegAppendPathProvider, Provider<String> mAudSegPathProvider) {  
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mVidTempPathMuxedProvider != null;
    this.mVidTempPathMuxedProvider = mVidTempPathMuxedProvider;
    assert mAudMuxedPathProvider != null;
    this.mAudMuxedPathProvider = mAudMuxedPathProvider;
    assert mSharedPreferenceProvider != null;
    this.mSharedPreferenceProvider = mSharedPreferenceProvider;
    assert mVidSegPathProvider != null;
    this.mVidSegPathProvider = mVidSegPathProvider;
    assert mVidSegAppendPathProvider != null;
    this.mVidSegAppendPathProvider = mVidSegAppendPathProvider;
    assert mAudSegPathProvider != null;
    this.mAudSegPathProvider = mAudSegPathProvider;
  }

  @Override
  public void injectMembers(CameraActivity instance) {
    // Fails fast with a clear message before any provider is touched.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Parent fields are injected before the camera-specific fields, so any code reached from the
    // supertype injector does not see these paths set yet.
    supertypeInjector.injectMembers(instance);
    // Providers are queried in declaration order; a provider that throws leaves the later fields
    // unassigned.
    instance.mVidTempPathMuxed = mVidTempPathMuxedProvider.get();
    instance.mAudMuxedPath = mAudMuxedPathProvider.get();
    instance.mSharedPreference = mSharedPreferenceProvider.get();
    instance.mVidSegPath = mVidSegPathProvider.get();
    instance.mVidSegAppendPath = mVidSegAppendPathProvider.get();
    instance.mAudSegPath = mAudSegPathProvider.get();
  }

  public static MembersInjector<CameraActivity> create(MembersInjector<RenderActivity> supertypeInjector, Provider<String> mVidTempPathMuxedProvider, Provider<String> mAudMuxedPathProvider, Provider<SharedPreferences> mSharedPreferenceProvider, Provider<String> mVidSegPathProvider, Provider<String> mVidSegAppendPathProvider, Provider<String> mAudSegPathProvider) {  
      return new CameraActivity_MembersInjector(supertypeInjector, mVidTempPathMuxedProvider, mAudMuxedPathProvider, mSharedPreferenceProvider, mVidSegPathProvider, mVidSegAppendPathProvider, mAudSegPathProvider);
  }
}
