/*
 * Sets SegmentAudioEncoder's SharedPreferences field from a Provider, fetching a value on each
 * injectMembers call and throwing NullPointerException for a null target.
 */
package tv.dalvorio.dalvorio.codec;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SegmentAudioEncoder_MembersInjector implements MembersInjector<SegmentAudioEncoder> {
  private final Provider<SharedPreferences> mSharedPreferenceProvider;

  public SegmentAudioEncoder_MembersInjector(
      Provider<SharedPreferences> mSharedPreferenceProvider) {
    // Checked only when the JVM runs with assertions enabled.
    assert mSharedPreferenceProvider != null;
    this.mSharedPreferenceProvider = mSharedPreferenceProvider;
  }

  @Override
  public void injectMembers(SegmentAudioEncoder instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Writes the package-visible field directly, so this injector has to live in the encoder's
    // package.
    instance.mSharedPreference = mSharedPreferenceProvider.get();
  }

  public static MembersInjector<SegmentAudioEncoder> create(
      Provider<SharedPreferences> mSharedPreferenceProvider) {
    return new SegmentAudioEncoder_MembersInjector(
        mSharedPreferenceProvider);
  }
}
