/*
 * Builds the SharedPreferenceComponent by chaining factories. A Context provider from
 * ContextModule feeds the SharedPreferences provider from SharedPreferenceModule. That provider in
 * turn feeds member injectors for the audio and video segment encoders. Callers start with
 * builder(), must supply a ContextModule, and then use get() or either inject method, each of
 * which delegates to what initialize set up once.
 */
package tv.dalvorio.dalvorio.dagger;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

import tv.dalvorio.dalvorio.codec.SegmentAudioEncoder;
import tv.dalvorio.dalvorio.codec.SegmentAudioEncoder_MembersInjector;
import tv.dalvorio.dalvorio.codec.SegmentVideoEncoder;
import tv.dalvorio.dalvorio.codec.SegmentVideoEncoder_MembersInjector;

public final class DaggerSharedPreferenceComponent implements SharedPreferenceComponent {
  private Provider<Context> provideContextProvider;
  private Provider<SharedPreferences> provideSharedPreferencesProvider;
  private MembersInjector<SegmentAudioEncoder> segmentAudioEncoderMembersInjector;
  private MembersInjector<SegmentVideoEncoder> segmentVideoEncoderMembersInjector;

  private DaggerSharedPreferenceComponent(Builder builder) {  
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {  
    return new Builder();
  }

  /**
   * Order matters because each provider is created from the one before it. The SharedPreferences
   * provider needs the Context provider, and both encoder injectors need the SharedPreferences
   * provider, to be assigned first.
   */
  private void initialize(final Builder builder) {  
    this.provideContextProvider = ContextModule_ProvideContextFactory.create(builder.contextModule);
    this.provideSharedPreferencesProvider = SharedPreferenceModule_ProvideSharedPreferencesFactory.create(builder.sharedPreferenceModule, provideContextProvider);
    this.segmentAudioEncoderMembersInjector = SegmentAudioEncoder_MembersInjector.create(provideSharedPreferencesProvider);
    this.segmentVideoEncoderMembersInjector = SegmentVideoEncoder_MembersInjector.create(provideSharedPreferencesProvider);
  }

  @Override
  public SharedPreferences get() {  
    // Asks the provider on every call; this class holds no SharedPreferences value of its own.
    return provideSharedPreferencesProvider.get();
  }

  @Override
  public void inject(SegmentAudioEncoder segmentAudioEncoder) {  
    segmentAudioEncoderMembersInjector.injectMembers(segmentAudioEncoder);
  }

  @Override
  public void inject(SegmentVideoEncoder segmentVideoEncoder) {  
    segmentVideoEncoderMembersInjector.injectMembers(segmentVideoEncoder);
  }

  public static final class Builder {
    private SharedPreferenceModule sharedPreferenceModule;
    private ContextModule contextModule;
  
    private Builder() {  
      super();
    }
  
    /**
     * A missing SharedPreferenceModule is filled with a default instance. ContextModule has no
     * default, so building without contextModule(...) throws IllegalStateException.
     */
    public SharedPreferenceComponent build() {  
      if (sharedPreferenceModule == null) {
        this.sharedPreferenceModule = new SharedPreferenceModule();
      }
      if (contextModule == null) {
        throw new IllegalStateException("contextModule must be set");
      }
      return new DaggerSharedPreferenceComponent(this);
    }
  
    /**
     * Null is rejected at once, so build() only sees a null module when its setter was never
     * called.
     */
    public Builder sharedPreferenceModule(SharedPreferenceModule sharedPreferenceModule) {  
      if (sharedPreferenceModule == null) {
        throw new NullPointerException("sharedPreferenceModule");
      }
      this.sharedPreferenceModule = sharedPreferenceModule;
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
