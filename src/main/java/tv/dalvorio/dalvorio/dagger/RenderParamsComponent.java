/*
 * Declares a component assembled from the render-parameter, SharedPreferences and main-thread
 * Handler modules. Its inject methods fill the annotated fields of six activity types.
 */
package tv.dalvorio.dalvorio.dagger;

import dagger.Component;

import tv.dalvorio.dalvorio.activity.BaseActivity;
import tv.dalvorio.dalvorio.activity.CameraActivity;
import tv.dalvorio.dalvorio.activity.EditActivity;
import tv.dalvorio.dalvorio.activity.MergeActivity;
import tv.dalvorio.dalvorio.activity.RenderActivity;
import tv.dalvorio.dalvorio.activity.SoundActivity;

@Component(
        modules = {
                RenderParamsModule.class,
                SharedPreferenceModule.class,
                HandlerModule.class
        })
public interface RenderParamsComponent {
    // Dagger injects the members of the declared parameter type, so this overload fills only
    // fields known to BaseActivity; each subclass below has its own overload.
    void inject(BaseActivity baseActivity);
    void inject(RenderActivity renderActivity);
    void inject(CameraActivity cameraActivity);
    void inject(EditActivity editActivity);
    void inject(MergeActivity mergeActivity);
    void inject(SoundActivity soundActivity);
}
