/*
 * Sets SegmentVideoEncoder's SharedPreferences field from a Provider, fetching a value on each
 * injectMembers call and throwing NullPointerException for a null target.
 */
package tv.dalvorio.dalvorio.codec;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SegmentVideoEncoder_MembersInjector implements MembersInjector<SegmentVideoEncoder> {
  private final Provider<SharedPreferences> mSharedPreferencesProvider;

  public SegmentVideoEncoder_MembersInjector(
      Provider<SharedPreferences> mSharedPreferencesProvider) {
    // Evaluated only when the JVM runs with assertions enabled.
    assert mSharedPreferencesProvider != null;
    this.mSharedPreferencesProvider = mSharedPreferencesProvider;
  }

  @Override
  public void injectMembers(SegmentVideoEncoder instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Sets the package-visible field directly, so this injector must live in the encoder's
    // package.
    instance.mSharedPreferences = mSharedPreferencesProvider.get();
  }

  public static MembersInjector<SegmentVideoEncoder> create(
      Provider<SharedPreferences> mSharedPreferencesProvider) {
    return new SegmentVideoEncoder_MembersInjector(
        mSharedPreferencesProvider);
  }
}
