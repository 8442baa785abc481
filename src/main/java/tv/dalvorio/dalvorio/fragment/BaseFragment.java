/*
 * Base for the app's fragments, tying the lifecycle to injection, event-bus registration, view
 * binding and analytics. Arguments and dependencies are injected in onCreate, and bus
 * subscriptions last from onAttach to onDetach. Views are inflated from the subclass's @SetView
 * layout and bound between onViewCreated and onDestroyView. Analytics page timing follows onResume
 * and onPause. Subclasses react through overridable hooks such as interceptBack,
 * onLoginStatusChanged and onAVOSConfigurationChanged.
 */
package tv.dalvorio.dalvorio.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.avos.avoscloud.AVAnalytics;
import com.f2prateek.dart.Dart;
import com.squareup.otto.Subscribe;

import rx.android.app.support.RxFragment;

import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.avos.AVFXMovie;
import tv.dalvorio.dalvorio.avos.AVOSAnalyticsUtils;
import tv.dalvorio.dalvorio.avos.AVOSConfigUtils;
import tv.dalvorio.dalvorio.dagger.BaseFragmentComponent;
import tv.dalvorio.dalvorio.dagger.Dagger2Helper;
import tv.dalvorio.dalvorio.dagger.DaggerBaseFragmentComponent;
import tv.dalvorio.dalvorio.utils.HideKeyboardEvent;
import tv.dalvorio.dalvorio.utils.LoginStatusChangedEvent;
import tv.dalvorio.dalvorio.utils.LoginStatusController;
import tv.dalvorio.dalvorio.utils.OnBackPressedEvent;
import tv.dalvorio.dalvorio.utils.SetView;

public abstract class BaseFragment extends RxFragment {

    private boolean isResumed = false;
    private boolean isViewCreated = false;
    /**
     * Forwards bus events to the overridable hooks below; registerRecorders registers it alongside
     * the fragment itself.
     */
    private final Object mSubscriber = new Object(){
        @Subscribe
        public void recorderLoginChanged(LoginStatusChangedEvent event){
            onLoginStatusChanged(event.loggedIn);
        }

        @Subscribe
        public final void recordOnBackPressedEvent(OnBackPressedEvent event){
            // When interceptBack returns true, the event is marked intercepted; the default of
            // false leaves it untouched.
            if(interceptBack())
                event.intercept();
        }

        @Subscribe
        public void recordAVOSConfigurationChangedEvent(AVOSConfigUtils.AVOSConfigurationChangedEvent event){
            onAVOSConfigurationChanged();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills fields from the arguments Bundle, then injects dependencies through the base
        // fragment component; both finish before any view is created.
        Dart.inject(this, getArguments());
        Dagger2Helper.inject(BaseFragmentComponent.class, DaggerBaseFragmentComponent.create(), this);
    }

    /**
     * Applies a new Bundle to an existing fragment, refilling the same fields Dart set in
     * onCreate.
     */
    public void attachArguments(Bundle b){
        Dart.inject(this, b);
    }

    /**
     * The host activity must implement LoginStatusController, or the cast throws
     * ClassCastException. When detached, a fallback reports login state from the application's
     * current user and does nothing for login, logout or share.
     */
    protected LoginStatusController getLoginStatusController(){
        LoginStatusController lsc = (LoginStatusController) getActivity();
        if(null == lsc){
            lsc = new LoginStatusController() {
                @Override
                public boolean checkLoginState() {
                    return BaseApplication.getInstance().getCurrentUser() != null;
                }

                @Override
                public void tryLogin() {

                }

                @Override
                public void logOut() {

                }

                @Override
                public void share(AVFXMovie movie) {

                }
            };
        }
        return lsc;
    }

    /**
     * Called from onAttach and paired with unregisterRecorders in onDetach.
     */
    protected void registerRecorders(){
        BaseApplication.registerRecorderOnMainThread(this);
        BaseApplication.registerRecorderOnMainThread(mSubscriber);
    }

    protected View onCreateRootView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Reads @SetView from the concrete subclass, so a subclass with neither the annotation nor
        // an override of this method gets no view.
        final SetView fv = getClass().getAnnotation(SetView.class);
        return fv == null? null : inflater.inflate(fv.value(), container, false);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateRootView(inflater, container, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        registerRecorders();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        // Set after binding, so isViewCreated turns true only once annotated fields are populated.
        isViewCreated = true;
    }

    protected void unregisterRecorders(){
        BaseApplication.unregisterRecorderOnMainThread(this);
        BaseApplication.unregisterRecorderOnMainThread(mSubscriber);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id){
        final View v = getView();
        if(null == v) return null;
        return (T)v.findViewById(id);
    }

    @Override
    public void onDetach() {
        unregisterRecorders();
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared before unbinding, so code that checks isViewCreated stops touching views that
        // are about to be nulled.
        isViewCreated = false;
        ButterKnife.unbind(this);
    }

    protected boolean interceptBack(){
        return false;
    }

    /**
     * hide keyboard
     */
    protected void hideKeyboard(){
        BaseApplication.postEventOnMainThread(new HideKeyboardEvent());
    }

    /**
     * login status changed, override this method to response to these changes
     */
    public void onLoginStatusChanged(boolean loggedIn){

    }

    /**
     * AVOS remote configuration updated, override this method to let
     * AVOS related components re-initialize themselves
     */
    protected void onAVOSConfigurationChanged(){

    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
        final String label = getAVOSLabel();
        // A null label skips analytics here and in onResume alike, keeping start and end calls
        // paired.
        if(label != null){
            AVAnalytics.onFragmentEnd(label);
        }
    }

    /**
     * check if current fragment is resumed.
     * @return true current fragment is resumed, else otherwise.
     */
    protected boolean isFragmentResumed(){
        return isResumed;
    }

    /**
     * check if views all created.
     * EXACTLY impact to between {@link #onViewCreated(android.view.View, android.os.Bundle)} and {@link #onDestroyView()}
     * @return true if the views are created, false otherwise.
     */
    protected boolean isViewCreated(){
        return isViewCreated;
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        final String label = getAVOSLabel();
        if(label != null){
            AVAnalytics.onFragmentStart(label);
        }
    }

    protected String getAVOSLabel(){
        return AVOSAnalyticsUtils.getAVOSLabel(getClass());
    }

    public void logEvent(String eventName){
        // Prefixes the event with the fragment's label; for example, label "Cover" and event
        // "save" give "Cover.save".
        AVAnalytics.onEvent(getActivity(), String.format("%s.%s", getAVOSLabel(), eventName));
    }

    public void logEvent(String eventName, int count){
        AVAnalytics.onEvent(getActivity(), String.format("%s.%s", getAVOSLabel(), eventName), count);
    }

    public void logEvent(String eventName, String tag){
        AVAnalytics.onEvent(getActivity(), String.format("%s.%s", getAVOSLabel(), eventName), tag);
    }
}
