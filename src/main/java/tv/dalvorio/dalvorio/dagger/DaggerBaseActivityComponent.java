/*
 * Implements BaseActivityComponent by wiring providers and member injectors in a fixed order
 * inside initialize. A Context from the required ContextModule feeds the SharedPreferences and
 * ActivityManager providers, which in turn feed each activity's injector. The subclass injectors
 * chain through the BaseActivity injector. Builder collects the modules and creates defaults for
 * all but ContextModule, and every inject call hands the activity to its injector.
 */
package tv.dalvorio.dalvorio.dagger;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

import tv.dalvorio.dalvorio.activity.BaseActivity;
import tv.dalvorio.dalvorio.activity.BaseActivity_MembersInjector;
import tv.dalvorio.dalvorio.activity.FXDescActivity;
import tv.dalvorio.dalvorio.activity.FXDescActivity_MembersInjector;
import tv.dalvorio.dalvorio.activity.FxListActivity;
import tv.dalvorio.dalvorio.activity.FxListActivity_MembersInjector;
import tv.dalvorio.dalvorio.activity.MainActivity;
import tv.dalvorio.dalvorio.activity.UploadActivity;
import tv.dalvorio.dalvorio.activity.UploadActivity_MembersInjector;
import tv.dalvorio.dalvorio.activity.WelcomeActivity;

public final class DaggerBaseActivityComponent implements BaseActivityComponent {
  private Provider<Context> provideContextProvider;
  private Provider<SharedPreferences> provideSharedPreferencesProvider;
  private MembersInjector<BaseActivity> baseActivityMembersInjector;
  private MembersInjector<WelcomeActivity> welcomeActivityMembersInjector;
  private MembersInjector<MainActivity> mainActivityMembersInjector;
  private MembersInjector<FXDescActivity> fXDescActivityMembersInjector;
  private Provider<ActivityManager> provideActivityManagerProvider;
  private MembersInjector<FxListActivity> fxListActivityMembersInjector;
  private MembersInjector<UploadActivity> uploadActivityMembersInjector;

  private DaggerBaseActivityComponent(Builder builder) {
    // The assert fires only when assertions are enabled; Builder.build is the sole caller of this
    // private constructor.
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters: each provider or injector is created after the ones it receives. So the context
   * provider comes first, and the BaseActivity injector precedes the injectors that build on it.
   */
  private void initialize(final Builder builder) {

    // Wraps the ContextModule set on the Builder; build refuses to reach this point without one.
    this.provideContextProvider = ContextModule_ProvideContextFactory.create(builder.contextModule);

    this.provideSharedPreferencesProvider =
        SharedPreferenceModule_ProvideSharedPreferencesFactory.create(
            builder.sharedPreferenceModule, provideContextProvider);

    // BaseActivity has no injected supertype here, so a no-op injector fills the parent slot.
    // BaseActivity's own members receive SharedPreferences.
    this.baseActivityMembersInjector =
        BaseActivity_MembersInjector.create(
            (MembersInjector) MembersInjectors.noOp(), provideSharedPreferencesProvider);

    // WelcomeActivity and MainActivity reuse the BaseActivity injector unchanged, so only
    // BaseActivity's members are filled for them.
    this.welcomeActivityMembersInjector =
        MembersInjectors.delegatingTo(baseActivityMembersInjector);

    this.mainActivityMembersInjector = MembersInjectors.delegatingTo(baseActivityMembersInjector);

    // Chains the BaseActivity injector with FXDescActivity's own SharedPreferences member.
    this.fXDescActivityMembersInjector =
        FXDescActivity_MembersInjector.create(
            baseActivityMembersInjector, provideSharedPreferencesProvider);

    // Created just before FxListActivity's injector, which is its sole user.
    this.provideActivityManagerProvider =
        ActivityManagerModule_ProvideActivityManagerFactory.create(
            builder.activityManagerModule, provideContextProvider);

    // FxListActivity gets an ActivityManager as well as SharedPreferences, on top of the
    // BaseActivity members.
    this.fxListActivityMembersInjector =
        FxListActivity_MembersInjector.create(
            baseActivityMembersInjector,
            provideActivityManagerProvider,
            provideSharedPreferencesProvider);

    this.uploadActivityMembersInjector =
        UploadActivity_MembersInjector.create(
            baseActivityMembersInjector, provideSharedPreferencesProvider);
  }

  /**
   * Each inject method passes the activity to the injector built for its exact type.
   */
  @Override
  public void inject(BaseActivity a) {
    baseActivityMembersInjector.injectMembers(a);
  }

  @Override
  public void inject(WelcomeActivity a) {
    welcomeActivityMembersInjector.injectMembers(a);
  }

  @Override
  public void inject(MainActivity a) {
    mainActivityMembersInjector.injectMembers(a);
  }

  @Override
  public void inject(FXDescActivity a) {
    fXDescActivityMembersInjector.injectMembers(a);
  }

  @Override
  public void inject(FxListActivity a) {
    fxListActivityMembersInjector.injectMembers(a);
  }

  @Override
  public void inject(UploadActivity a) {
    uploadActivityMembersInjector.injectMembers(a);
  }

  /**
   * Collects module instances before build; each setter rejects null and returns the builder for
   * chaining.
   */
  public static final class Builder {
    private SharedPreferenceModule sharedPreferenceModule;
    private HandlerModule handlerModule;
    private ActivityManagerModule activityManagerModule;
    private ContextModule contextModule;

    private Builder() {}

    /**
     * Missing modules with no-argument constructors are created on demand. ContextModule has no
     * default and must be set beforehand, or build throws IllegalStateException.
     */
    public BaseActivityComponent build() {
      if (sharedPreferenceModule == null) {
        this.sharedPreferenceModule = new SharedPreferenceModule();
      }
      if (handlerModule == null) {
        this.handlerModule = new HandlerModule();
      }
      if (activityManagerModule == null) {
        this.activityManagerModule = new ActivityManagerModule();
      }
      if (contextModule == null) {
        throw new IllegalStateException("contextModule must be set");
      }
      return new DaggerBaseActivityComponent(this);
    }

    public Builder sharedPreferenceModule(SharedPreferenceModule sharedPreferenceModule) {
      if (sharedPreferenceModule == null) {
        throw new NullPointerException("sharedPreferenceModule");
      }
      this.sharedPreferenceModule = sharedPreferenceModule;
      return this;
    }

    public Builder handlerModule(HandlerModule handlerModule) {
      if (handlerModule == null) {
        throw new NullPointerException("handlerModule");
      }
      this.handlerModule = handlerModule;
      return this;
    }

    public Builder activityManagerModule(ActivityManagerModule activityManagerModule) {
      if (activityManagerModule == null) {
        throw new NullPointerException("activityManagerModule");
      }
      this.activityManagerModule = activityManagerModule;
      return this;
    }

    public Builder contextModule(ContextModule contextModule) {
      if (contextModule == null) {
        throw new NullPointerException("contextModule");
      }
      this.contextModule = contextModule;
      return this;
    }
  }
}
