/*
 * Implements RenderParamsComponent by building providers and member injectors in dependency order
 * in initialize. The required ContextModule yields a Context, which feeds SharedPreferences, which
 * in turn feeds RenderParameters. RenderParamsModule also supplies five String values, and
 * HandlerModule supplies a Handler. Injectors form a chain: BaseActivity first, RenderActivity on
 * top of it, then the camera, edit, merge and sound activities on top of RenderActivity. Builder
 * creates defaults for every module except ContextModule.
 */
package tv.dalvorio.dalvorio.dagger;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import dagger.MembersInjector;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

import tv.dalvorio.dalvorio.activity.BaseActivity;
import tv.dalvorio.dalvorio.activity.BaseActivity_MembersInjector;
import tv.dalvorio.dalvorio.activity.CameraActivity;
import tv.dalvorio.dalvorio.activity.CameraActivity_MembersInjector;
import tv.dalvorio.dalvorio.activity.EditActivity;
import tv.dalvorio.dalvorio.activity.EditActivity_MembersInjector;
import tv.dalvorio.dalvorio.activity.MergeActivity;
import tv.dalvorio.dalvorio.activity.MergeActivity_MembersInjector;
import tv.dalvorio.dalvorio.activity.RenderActivity;
import tv.dalvorio.dalvorio.activity.RenderActivity_MembersInjector;
import tv.dalvorio.dalvorio.activity.SoundActivity;
import tv.dalvorio.dalvorio.activity.SoundActivity_MembersInjector;
import tv.dalvorio.dalvorio.utils.RenderParameters;

public final class DaggerRenderParamsComponent implements RenderParamsComponent {
  private Provider<Context> provideContextProvider;
  private Provider<SharedPreferences> provideSharedPreferencesProvider;
  private MembersInjector<BaseActivity> baseActivityMembersInjector;
  private Provider<RenderParameters> provideRenderParametersProvider;
  private MembersInjector<RenderActivity> renderActivityMembersInjector;
  private Provider<String> provideRecVidOutProvider;
  private Provider<String> provideRecAudOutProvider;
  private Provider<String> provideRecVidSegPathProvider;
  private Provider<String> provideRecVidAppRawProvider;
  private Provider<String> provideRecAudSegPathProvider;
  private MembersInjector<CameraActivity> cameraActivityMembersInjector;
  private Provider<Handler> provideHandlerProvider;
  private MembersInjector<EditActivity> editActivityMembersInjector;
  private MembersInjector<MergeActivity> mergeActivityMembersInjector;
  private MembersInjector<SoundActivity> soundActivityMembersInjector;

  private DaggerRenderParamsComponent(Builder builder) {
    // Builder.build is the sole caller of this private constructor.
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Statements run in dependency order; moving one above a provider it receives would hand it a
   * field that is still null.
   */
  private void initialize(final Builder builder) {

    this.provideContextProvider = ContextModule_ProvideContextFactory.create(builder.contextModule);

    this.provideSharedPreferencesProvider =
        SharedPreferenceModule_ProvideSharedPreferencesFactory.create(
            builder.sharedPreferenceModule, provideContextProvider);

    // BaseActivity has no injected supertype in this graph, so a no-op injector fills the parent
    // slot. BaseActivity's own members receive SharedPreferences.
    this.baseActivityMembersInjector =
        BaseActivity_MembersInjector.create(
            (MembersInjector) MembersInjectors.noOp(), provideSharedPreferencesProvider);

    // RenderParameters is built from SharedPreferences through renderParamsModule, so the
    // preferences provider must be wired first.
    this.provideRenderParametersProvider =
        RenderParamsModule_ProvideRenderParametersFactory.create(
            builder.renderParamsModule, provideSharedPreferencesProvider);

    // RenderActivity's injector extends the BaseActivity chain with RenderParameters, and the four
    // subclass injectors below build on it.
    this.renderActivityMembersInjector =
        RenderActivity_MembersInjector.create(
            baseActivityMembersInjector, provideRenderParametersProvider);

    // These five String providers depend only on renderParamsModule and are used solely by
    // CameraActivity's injector.
    this.provideRecVidOutProvider =
        RenderParamsModule_ProvideRecVidOutFactory.create(builder.renderParamsModule);

    this.provideRecAudOutProvider =
        RenderParamsModule_ProvideRecAudOutFactory.create(builder.renderParamsModule);

    this.provideRecVidSegPathProvider =
        RenderParamsModule_ProvideRecVidSegPathFactory.create(builder.renderParamsModule);

    this.provideRecVidAppRawProvider =
        RenderParamsModule_ProvideRecVidAppRawFactory.create(builder.renderParamsModule);

    this.provideRecAudSegPathProvider =
        RenderParamsModule_ProvideRecAudSegPathFactory.create(builder.renderParamsModule);

    // CameraActivity receives all five Strings plus SharedPreferences, in addition to the members
    // injected through the RenderActivity chain. Five arguments share the type String, so swapping
    // two of them would still compile but would put values into the wrong fields.
    this.cameraActivityMembersInjector =
        CameraActivity_MembersInjector.create(
            renderActivityMembersInjector,
            provideRecVidOutProvider,
            provideRecAudOutProvider,
            provideSharedPreferencesProvider,
            provideRecVidSegPathProvider,
            provideRecVidAppRawProvider,
            provideRecAudSegPathProvider);

    // This Handler provider is shared by the EditActivity and SoundActivity injectors.
    this.provideHandlerProvider =
        HandlerModule_ProvideHandlerFactory.create(builder.handlerModule);

    this.editActivityMembersInjector =
        EditActivity_MembersInjector.create(
            renderActivityMembersInjector,
            provideHandlerProvider,
            provideSharedPreferencesProvider);

    // MergeActivity adds only SharedPreferences on top of the RenderActivity chain.
    this.mergeActivityMembersInjector =
        MergeActivity_MembersInjector.create(
            renderActivityMembersInjector, provideSharedPreferencesProvider);

    this.soundActivityMembersInjector =
        SoundActivity_MembersInjector.create(
            renderActivityMembersInjector, provideHandlerProvider, provideSharedPreferencesProvider);
  }

  /**
   * BaseActivity and RenderActivity can be injected directly, as well as through their subclasses'
   * chains.
   */
  @Override
  public void inject(BaseActivity a) {
    baseActivityMembersInjector.injectMembers(a);
  }

  @Override
  public void inject(RenderActivity a) {
    renderActivityMembersInjector.injectMembers(a);
  }

  @Override
  public void inject(CameraActivity a) {
    cameraActivityMembersInjector.injectMembers(a);
  }

  @Override
  public void inject(EditActivity a) {
    editActivityMembersInjector.injectMembers(a);
  }

  @Override
  public void inject(MergeActivity a) {
    mergeActivityMembersInjector.injectMembers(a);
  }

  @Override
  public void inject(SoundActivity a) {
    soundActivityMembersInjector.injectMembers(a);
  }

  /**
   * Holds module instances for build; setters reject null and return the builder for chaining.
   */
  public static final class Builder {
    private RenderParamsModule renderParamsModule;
    private SharedPreferenceModule sharedPreferenceModule;
    private ContextModule contextModule;
    private HandlerModule handlerModule;

    private Builder() {}

    /**
     * renderParamsModule, sharedPreferenceModule and handlerModule are created on demand.
     * contextModule has no default, so leaving it unset makes build throw IllegalStateException.
     */
    public RenderParamsComponent build() {
      if (renderParamsModule == null) {
        this.renderParamsModule = new RenderParamsModule();
      }
      if (sharedPreferenceModule == null) {
        this.sharedPreferenceModule = new SharedPreferenceModule();
      }
      if (handlerModule == null) {
        this.handlerModule = new HandlerModule();
      }
      if (contextModule == null) {
        throw new IllegalStateException("contextModule must be set");
      }
      return new DaggerRenderParamsComponent(this);
    }

    /**
     * Supplying a module replaces the default instance that build would otherwise create.
     */
    public Builder renderParamsModule(RenderParamsModule renderParamsModule) {
      if (renderParamsModule == null) {
        throw new NullPointerException("renderParamsModule");
      }
      this.renderParamsModule = renderParamsModule;
      return this;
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

    /**
     * This is the only module that must be supplied. The Context it yields feeds every provider
     * except the String and Handler ones.
     */
    public Builder contextModule(ContextModule contextModule) {
      if (contextModule == null) {
        throw new NullPointerException("contextModule");
      }
      this.contextModule = contextModule;
      return this;
    }
  }
}
