/*
 * Declares injection entry points for six activity types, drawing on the shared-preference,
 * handler and activity-manager modules. DaggerBaseActivityComponent implements it, and each inject
 * call fills the injected members of the activity it is given.
 */
package tv.dalvorio.dalvorio.dagger;

import dagger.Component;

import tv.dalvorio.dalvorio.activity.BaseActivity;
import tv.dalvorio.dalvorio.activity.FXDescActivity;
import tv.dalvorio.dalvorio.activity.FxListActivity;
import tv.dalvorio.dalvorio.activity.MainActivity;
import tv.dalvorio.dalvorio.activity.UploadActivity;
import tv.dalvorio.dalvorio.activity.WelcomeActivity;

@Component(modules = {
        SharedPreferenceModule.class,
        HandlerModule.class,
        ActivityManagerModule.class
})
public interface BaseActivityComponent {

    void inject(BaseActivity a);

    void inject(WelcomeActivity a);

    void inject(MainActivity a);

    void inject(FXDescActivity a);

    void inject(FxListActivity a);

    void inject(UploadActivity a);
}
