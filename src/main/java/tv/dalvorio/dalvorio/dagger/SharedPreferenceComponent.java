/*
 * Exposes the app's SharedPreferences and field injection for both segment encoders. Its builder
 * must be given a ContextModule because SharedPreferenceModule needs a Context.
 */
package tv.dalvorio.dalvorio.dagger;

import android.content.SharedPreferences;

import dagger.Component;

import tv.dalvorio.dalvorio.codec.SegmentAudioEncoder;
import tv.dalvorio.dalvorio.codec.SegmentVideoEncoder;

@Component(
        modules = SharedPreferenceModule.class)
public interface SharedPreferenceComponent {
    SharedPreferences get();
    void inject(SegmentAudioEncoder segmentAudioEncoder);
    void inject(SegmentVideoEncoder segmentVideoEncoder);
}
