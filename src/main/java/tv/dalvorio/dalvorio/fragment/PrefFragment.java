/*
 * Shows the settings list and acts on taps on its rows: the adapter reports each tap through
 * PrefCallback, and this fragment opens the store page, the feedback thread, the welcome or
 * privacy screen, or runs an update check against online config parameters. Login and logout
 * requests from the adapter go to the login status controller, and the list is redrawn when the
 * login state changes or a user-info event arrives. The update check shows a progress dialog on
 * the hosting BaseActivity, registers a config listener, then asks for a config refresh.
 */
package tv.dalvorio.dalvorio.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.Bind;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVOnlineConfigureListener;
import com.avos.avoscloud.feedback.FeedbackAgent;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.activity.BaseActivity;
import tv.dalvorio.dalvorio.activity.PrivacyActivity;
import tv.dalvorio.dalvorio.activity.WelcomeActivity;
import tv.dalvorio.dalvorio.adapter.PrefAdapter;
import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.avos.AVAnalyticsLabel;
import tv.dalvorio.dalvorio.publish.FirRetriever;
import tv.dalvorio.dalvorio.publish.UpgradeInfo;
import tv.dalvorio.dalvorio.publish.UpgradeUtils;
import tv.dalvorio.dalvorio.utils.OnUserInfoUpdatedEvent;
import tv.dalvorio.dalvorio.utils.RefTask;
import tv.dalvorio.dalvorio.utils.SetView;

@SetView(R.layout.fragment_pref)
@AVAnalyticsLabel("settings")
public class PrefFragment extends BaseFragment implements PrefAdapter.PrefCallback {
    /**
     * Filled by PrefFragment$$ViewBinder, so it is usable only from view binding onward.
     */
    @Bind(android.R.id.list)
    ListView mLv;
    /**
     * Created once per fragment instance, so it outlives view recreation; the callback is wired in
     * onCreate and the list is attached in onViewCreated.
     */
    private final PrefAdapter mAdapter = new PrefAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter.setPrefCallback(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs for every new view, so a recreated list gets the same adapter back.
        mLv.setAdapter(mAdapter);
    }

    private void loadMarket() {
        String packageName = BaseApplication.getInstance().getPackageName();
        try {
            // The market scheme opens a store app; when no activity can handle it, the
            // ActivityNotFoundException branch opens the same package page on the web instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                    + packageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                    .parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    @Override
    public void onPrefClicked(PrefAdapter.PrefItem p) {
        switch (p) {
            case PREF_UPDATE:
                // The progress dialog and upgrade prompt live on the activity, so the fragment
                // must be hosted by a BaseActivity.
                final BaseActivity ba = (BaseActivity) getActivity();
                ba.showProgress("检查更新", null);
                // The wait dialog can be dismissed with back or an outside touch.
                ba.getProgressDialog().setCancelable(true);
                ba.getProgressDialog().setCanceledOnTouchOutside(true);
                // The listener runs once the refresh started below delivers config data; the three
                // parameters are then read from the received config.
                AVAnalytics.setOnlineConfigureListener(new AVOnlineConfigureListener() {
                    @Override
                    public void onDataReceived(JSONObject data) {
                        String version = AVAnalytics.getConfigParams(ba, "version");
                        String changeLog = AVAnalytics.getConfigParams(ba, "changeLog");
                        String url = AVAnalytics.getConfigParams(ba, "apkUrl");
                        // If any of version, change log or APK URL is empty, neither prompt nor
                        // toast appears, but the progress dialog is still hidden below.
                        if (!TextUtils.isEmpty(version) && !TextUtils.isEmpty(changeLog)
                                && !TextUtils.isEmpty(url)) {
                            // A true result from the version check leads to the upgrade prompt
                            // with the remote values; false shows the already-up-to-date toast.
                            if (UpgradeUtils.checkVersionCode(version, 3)) {
                                ba.promptUpgrade(version, changeLog, url);
                            } else {
                                Toast.makeText(ba, "您已经安装了最新版的开拍", Toast.LENGTH_SHORT).show();
                            }
                        }
                        ba.hideProgress();
                        // Swapping in an empty listener means later config refreshes no longer
                        // prompt or toast.
                        AVAnalytics.setOnlineConfigureListener(
                                new AVOnlineConfigureListener() {
                                    @Override
                                    public void onDataReceived(JSONObject data) {
                                    }
                                });
                    }
                });
                // Starts the refresh that triggers the listener registered above.
                AVAnalytics.updateOnlineConfig(ba);
                break;
            case PREF_VOTE:
                loadMarket();
                break;
            case PREF_FEEDBACK:
                FeedbackAgent fa = new FeedbackAgent(getActivity());
                fa.startDefaultThreadActivity();
                break;
            case PREF_WELCOME:
                // With CLEAR_TOP, if a WelcomeActivity is already in the task, the activities
                // above it are finished instead of stacking a new copy.
                startActivity(new Intent(getActivity(), WelcomeActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                break;
            case PREF_PRIVACY:
                startActivity(new Intent(getActivity(), PrivacyActivity.class));
                break;
        }
    }

    @Override
    public void onLogout() {
        getLoginStatusController().logOut();
    }

    @Override
    public void onLoginStatusChanged(boolean loggedIn) {
        super.onLoginStatusChanged(loggedIn);
        // Rows are redrawn so the list reflects the new login state.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLogin() {
        logEvent("login");
        getLoginStatusController().tryLogin();
    }

    @Subscribe
    public void recordOnUserInfoUpdatedEvent(OnUserInfoUpdatedEvent event) {
        // Called through the Otto bus; redraws the rows when user info changes.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 获取最新版本信息
     */
    private static class UpgradeInfoCheckTask extends
            RefTask<BaseActivity, Void, UpgradeInfo> {

        /**
         * The activity goes to RefTask, which passes it back as the instance in
         * onResultWithValidInstance.
         */
        public UpgradeInfoCheckTask(BaseActivity baseActivity) {
            super(baseActivity);
        }

        @Override
        protected UpgradeInfo doInBackground(Void... params) {
            // The version lookup runs in doInBackground, off the main thread.
            FirRetriever fr = new FirRetriever();
            return fr.retrieve();
        }

        @Override
        protected void onResultWithValidInstance(BaseActivity instance, UpgradeInfo result) {
            super.onResultWithValidInstance(instance, result);
            instance.hideProgress();
            // A null result is treated as no newer version, so the toast is shown instead of the
            // prompt.
            if (result == null) {
                Toast.makeText(instance, "您已经安装了最新版的开拍", Toast.LENGTH_SHORT).show();
            } else {
                instance.promptUpgrade(result.version, result.changeLog, result.url);
            }
        }
    }
}
