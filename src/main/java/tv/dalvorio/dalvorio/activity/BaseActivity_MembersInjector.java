/*
 * Fills the injectable fields of a BaseActivity. It first runs the injector for the
 * RxFragmentActivity supertype and then assigns mSharedPreferences from its provider, so supertype
 * fields are always set before this class's own field. Instances are built through the static
 * create factory with both collaborators.
 */
package tv.dalvorio.dalvorio.activity;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

import rx.android.app.support.RxFragmentActivity;

public final class BaseActivity_MembersInjector implements MembersInjector<BaseActivity> {
  private final MembersInjector<RxFragmentActivity> supertypeInjector;
  private final Provider<SharedPreferences> mSharedPreferencesProvider;

  public BaseActivity_MembersInjector(MembersInjector<RxFragmentActivity> supertypeInjector, Provider<SharedPreferences> mSharedPreferencesProvider) {  
    // These asserts only run when the JVM has assertions enabled; otherwise a null argument is
    // stored and fails later, on injection.
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mSharedPreferencesProvider != null;
    this.mSharedPreferencesProvider = mSharedPreferencesProvider;
  }

  @Override
  public void injectMembers(BaseActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Supertype injection runs first so that the parent's fields are populated before the subclass
    // field is set.
    supertypeInjector.injectMembers(instance);
    // get() is called on each injection, so whether activities share one SharedPreferences object
    // depends on how the provider is bound.
    instance.mSharedPreferences = mSharedPreferencesProvider.get();
  }

  public static MembersInjector<BaseActivity> create(MembersInjector<RxFragmentActivity> supertypeInjector, Provider<SharedPreferences> mSharedPreferencesProvider) {  
      return new BaseActivity_MembersInjector(supertypeInjector, mSharedPreferencesProvider);
  }
}
