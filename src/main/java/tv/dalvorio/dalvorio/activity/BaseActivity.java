package tv.dalvorio.dalvorio.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVUser;
import com.f2prateek.dart.Dart;
import com.squareup.otto.Subscribe;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Inject;

import rx.android.app.support.RxFragmentActivity;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.avos.AVConst;
import tv.dalvorio.dalvorio.avos.AVFXMovie;
import tv.dalvorio.dalvorio.avos.AVOSAnalyticsUtils;
import tv.dalvorio.dalvorio.avos.AVOSConfigUtils;
import tv.dalvorio.dalvorio.ccmisc.ColaLegalDialogEventRecorder;
import tv.dalvorio.dalvorio.dagger.BaseActivityComponent;
import tv.dalvorio.dalvorio.dagger.ContextModule;
import tv.dalvorio.dalvorio.dagger.Dagger2Helper;
import tv.dalvorio.dalvorio.dagger.DaggerBaseActivityComponent;
import tv.dalvorio.dalvorio.utils.ActivityResults;
import tv.dalvorio.dalvorio.utils.Function;
import tv.dalvorio.dalvorio.utils.HideKeyboardEvent;
import tv.dalvorio.dalvorio.utils.LoginStatusChangedEvent;
import tv.dalvorio.dalvorio.utils.LoginStatusController;
import tv.dalvorio.dalvorio.utils.OnBackPressedEvent;
import tv.dalvorio.dalvorio.utils.OnUserInfoUpdatedEvent;
import tv.dalvorio.dalvorio.utils.RefTask;
import tv.dalvorio.dalvorio.utils.ResultListener;
import tv.dalvorio.dalvorio.utils.SocialConst;
import tv.dalvorio.dalvorio.utils.TM;
import tv.dalvorio.dalvorio.utils.TouchInsideWatcher;
import tv.dalvorio.dalvorio.utils.TouchOutsideWatcher;
import tv.dalvorio.dalvorio.utils.WindowUtils;

public class BaseActivity extends RxFragmentActivity implements LoginStatusController {

    /**
     * The activity's window gets no title bar.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface NoTitle {
    }

    /**
     * Umeng's status for a post that went out.
     */
    private static final int UM_STATUS_OK = 200;

    /**
     * Followed by the class name; set once the activity has asked isFirst.
     */
    private static final String PREF_NOT_FIRST = "notFirst.";

    @Inject
    SharedPreferences mSharedPreferences;

    private boolean isResumed = false;
    /** Work that runOnNextResume kept while this activity was not resumed. */
    private Runnable mOnNextResume;
    private Boolean mIsFirst;
    private ProgressDialog mProgressDialog;
    private UMSocialService mUMController;
    private final TouchOutsideWatcher mTouchOutsideWatcher = new TouchOutsideWatcher();
    private final TouchInsideWatcher mTouchInsideWatcher = new TouchInsideWatcher();
    private ColaLegalDialogEventRecorder mColaLegalRecorder;

    /**
     * The bus finds only the handlers a registered class declares itself, so the base handlers
     * live in their own object.
     */
    private final Object mSubscriber = new Object() {
        @Subscribe
        public void recordHideKeyboardEvent(HideKeyboardEvent event) {
            hideKeyboard();
        }

        @Subscribe
        public void recordAVOSConfigurationChangedEvent(AVOSConfigUtils.AVOSConfigurationChangedEvent event) {
            onAVOSConfigurationChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getClass().isAnnotationPresent(NoTitle.class)) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        // Injected before super.onCreate, so restored fragments find the fields set.
        configDagger();
        Dart.inject(this);
        super.onCreate(savedInstanceState);
        mColaLegalRecorder = new ColaLegalDialogEventRecorder(this);
        BaseApplication.registerRecorderOnMainThread(this);
        BaseApplication.registerRecorderOnMainThread(mColaLegalRecorder);
        BaseApplication.registerRecorderOnMainThread(mSubscriber);
    }

    protected void configDagger() {
        Dagger2Helper.inject(BaseActivityComponent.class,
                DaggerBaseActivityComponent.builder().contextModule(new ContextModule(this)).build(),
                this);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        applyImmersiveStatusBar();
        ButterKnife.bind(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        if (mOnNextResume != null) {
            Runnable work = mOnNextResume;
            mOnNextResume = null;
            work.run();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    protected void onDestroy() {
        hideProgress();
        BaseApplication.unregisterRecorderOnMainThread(this);
        BaseApplication.unregisterRecorderOnMainThread(mColaLegalRecorder);
        BaseApplication.unregisterRecorderOnMainThread(mSubscriber);
        super.onDestroy();
    }

    public boolean isActivityResumed() {
        return isResumed;
    }

    /**
     * Keeps the work until this activity is next resumed, for events that arrive while it is in
     * the background. A later call replaces work still waiting.
     */
    protected void runOnNextResume(Runnable work) {
        mOnNextResume = work;
    }

    /**
     * True until the first activity of this class has asked; the answer then holds for this
     * activity's life.
     */
    protected boolean isFirst() {
        if (mIsFirst == null) {
            final String key = PREF_NOT_FIRST + getClass().getName();
            mIsFirst = !mSharedPreferences.getBoolean(key, false);
            mSharedPreferences.edit().putBoolean(key, true).apply();
        }
        return mIsFirst;
    }

    //////////////////
    // analytics

    protected String getAVOSLabel() {
        return AVOSAnalyticsUtils.getAVOSLabel(getClass());
    }

    /**
     * Event keys have the form "label.eventName", like the fragments' events.
     */
    public void logEvent(String eventName) {
        AVAnalytics.onEvent(this, String.format("%s.%s", getAVOSLabel(), eventName));
    }

    public void logEvent(String eventName, String tag) {
        AVAnalytics.onEvent(this, String.format("%s.%s", getAVOSLabel(), eventName), tag);
    }

    //////////////////
    // progress

    /**
     * A dialog already up is replaced. It cannot be cancelled until a caller allows it through
     * getProgressDialog.
     */
    public void showProgress(String title, String message) {
        showProgress(title, message, -1);
    }

    /**
     * @param progress percent shown on a bar; negative for a spinner
     */
    public void showProgress(String title, String message, int progress) {
        hideProgress();
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(progress < 0 ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgress(Math.max(progress, 0));
        mProgressDialog.setTitle(title);
        mProgressDialog.setMessage(message);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    /**
     * Updates the dialog that is up, or shows one.
     */
    public void updateProgress(String title, String message, int progress) {
        if (mProgressDialog == null) {
            showProgress(title, message, progress);
        } else {
            mProgressDialog.setTitle(title);
            mProgressDialog.setMessage(message);
            mProgressDialog.setProgress(progress);
        }
    }

    public void hideProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Null while no progress is shown.
     */
    public ProgressDialog getProgressDialog() {
        return mProgressDialog;
    }

    public void promptUpgrade(String version, String changeLog, String url) {
        new AlertDialog.Builder(this)
                .setTitle("发现新版本 " + version)
                .setMessage(changeLog)
                .setPositiveButton("立即更新", (dialog, which) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))))
                .setNegativeButton("以后再说", null)
                .show();
    }

    //////////////////
    // back pressed control

    /**
     * Asks the bus first: a subscriber that intercepts the event keeps the activity.
     */
    @Override
    public void onBackPressed() {
        final boolean[] intercepted = {false};
        BaseApplication.postEventOnMainThread(new OnBackPressedEvent() {
            @Override
            public void intercept() {
                intercepted[0] = true;
            }
        });
        if (!intercepted[0]) {
            onBackConfirmed();
        }
    }

    protected void onBackConfirmed() {
        finish();
    }

    //////////////////
    // views and touches

    protected void hideKeyboard() {
        final View v = getCurrentFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                (v != null ? v : getWindow().getDecorView()).getWindowToken(), 0);
    }

    /**
     * watcher is told of every touch down outside v; returning true consumes the touch.
     */
    protected void addTouchOutsideWatcherFor(View v, Function<View, Boolean> watcher) {
        mTouchOutsideWatcher.addView(v, watcher);
    }

    /**
     * watcher is told of every touch down on v; returning true consumes the touch.
     */
    protected void addTouchInsideWatcherFor(View v, Function<View, Boolean> watcher) {
        mTouchInsideWatcher.addView(v, watcher);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every watcher sees the touch, even when an earlier one consumes it.
        final boolean consumed = mTouchOutsideWatcher.onTouchEvent(ev) | mTouchInsideWatcher.onTouchEvent(ev);
        return consumed || super.dispatchTouchEvent(ev);
    }

    protected void addViewTo(int parentId, View view, int index) {
        ((ViewGroup) findViewById(parentId)).addView(view, index);
    }

    /**
     * The content is laid out under the status bar and moved down by the margin.
     */
    private void applyImmersiveStatusBar() {
        final Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getImmersiveStatusBarBg());
        }
        window.getDecorView().setSystemUiVisibility(getImmersiveStatusBarFlag());
        final View content = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup.MarginLayoutParams) content.getLayoutParams()).topMargin = getImmersiveStatusBarMargin();
    }

    protected int getImmersiveStatusBarBg() {
        return getResources().getColor(R.color.red);
    }

    protected int getImmersiveStatusBarFlag() {
        return View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    }

    protected int getImmersiveStatusBarMargin() {
        return WindowUtils.getStatusBarHeight(this);
    }

    //////////////////
    // activity results

    /**
     * The listener gets the result instead of onActivityResult.
     */
    public void startActivityForResult(Intent intent, ActivityResults.ActivityResultListener<?> listener) {
        startActivityForResult(intent, ActivityResults.getCode(listener));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!ActivityResults.dispatchResult(this, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    //////////////////
    // login and share

    /**
     * Called once a login or a sign-up has gone through.
     */
    protected void onSignUpOrSignInFinished() {
    }

    /**
     * AVOS remote configuration updated; override to re-read it.
     */
    protected void onAVOSConfigurationChanged() {
    }

    public UMSocialService getUMController() {
        if (mUMController == null) {
            mUMController = new UMSocialService();
        }
        return mUMController;
    }

    @Override
    public boolean checkLoginState() {
        return BaseApplication.getInstance().getCurrentUser() != null;
    }

    /**
     * The user picks a platform and authorises it; its user "&lt;sns&gt;.&lt;uid&gt;" logs in, or
     * signs up through NicknameActivity when it is new.
     */
    @Override
    public void tryLogin() {
        chooseSSOType("登录", type -> getUMController().doOauthVerify(this, type.getShareMedia(),
                new SocializeListeners.UMAuthListener() {
                    @Override
                    public void onComplete(String uid, SHARE_MEDIA platform) {
                        showProgress("请稍候", "正在登录");
                        new LoginTask(BaseActivity.this, type.tag() + "." + uid).go();
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA platform) {
                        TM.makeText(BaseActivity.this, "登录已取消", Toast.LENGTH_SHORT).show();
                    }
                }));
    }

    @Override
    public void logOut() {
        AVUser.logOut();
        BaseApplication.postEventOnMainThread(new LoginStatusChangedEvent(false));
    }

    private void onLoggedIn() {
        BaseApplication.postEventOnMainThread(new LoginStatusChangedEvent(true));
        BaseApplication.postEventOnMainThread(new OnUserInfoUpdatedEvent());
        onSignUpOrSignInFinished();
    }

    /**
     * The movie is first made local (getLocalUrl downloads it if needed); then the user picks a
     * platform to post its title, page and poster to.
     */
    @Override
    public void share(AVFXMovie movie) {
        movie.getLocalUrl(this, localPath -> chooseSSOType("分享到", type -> getUMController().postShare(this,
                type.getShareMedia(), movie.getTitle(), movie.getShareUrl(), movie.getShareThumbnailUrl(),
                (platform, status) -> TM.makeText(this, status == UM_STATUS_OK ? "分享成功" : "分享失败",
                        Toast.LENGTH_SHORT).show())));
    }

    private void chooseSSOType(String title, ResultListener<SocialConst.SSOType> listener) {
        final SocialConst.SSOType[] types = SocialConst.SSOType.values();
        final String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            names[i] = types[i].nameChs();
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setItems(names, (dialog, which) -> listener.onResult(types[which]))
                .show();
    }

    /**
     * Logs the user in if it exists (true), else hands it to sign-up (false); null on a network
     * failure.
     */
    private static class LoginTask extends RefTask<BaseActivity, Void, Boolean> {
        private final String userName;

        LoginTask(BaseActivity activity, String userName) {
            super(activity);
            this.userName = userName;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                AVQuery<AVUser> query = AVQuery.getQuery(AVUser.class);
                query.whereEqualTo(AVConst.getPropUserUsername(), userName);
                if (query.count() == 0) {
                    return false;
                }
                AVUser.logIn(userName, AVConst.getDefaultPassword());
                return true;
            } catch (AVException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onResultWithValidInstance(BaseActivity instance, Boolean loggedIn) {
            super.onResultWithValidInstance(instance, loggedIn);
            instance.hideProgress();
            if (loggedIn == null) {
                TM.makeText(instance, "登录失败，请检查网络", Toast.LENGTH_SHORT).show();
            } else if (loggedIn) {
                instance.onLoggedIn();
            } else {
                instance.startActivityForResult(
                        new Intent(instance, NicknameActivity.class).putExtra(NicknameActivity.EXTRA_USER_NAME, userName),
                        (ActivityResults.ActivityResultListener<BaseActivity>) (ba, resultCode, data) -> {
                            if (resultCode == RESULT_OK) {
                                ba.onLoggedIn();
                            }
                        });
            }
        }
    }
}
