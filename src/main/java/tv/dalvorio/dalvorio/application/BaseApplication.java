/*
 * Process-wide application object. onCreate registers AVObject subclasses, sets up AVOSCloud and
 * analytics, publishes itself in sInstance, and configures push and the installation record. It
 * then probes the encoder color format on a background thread. It owns one Otto bus reached
 * through static helpers, and it holds the title of the currently selected effect, which
 * setCurrentVFX changes and announces with CurrentVFXChangedEvent. The static helpers and
 * getInstance read sInstance, so they only work after onCreate has assigned it.
 */
package tv.dalvorio.dalvorio.application;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVException;
import com.avos.avoscloud.AVInstallation;
import com.avos.avoscloud.AVOSCloud;
import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVUser;
import com.avos.avoscloud.PushService;
import com.avos.avoscloud.SaveCallback;
import com.squareup.otto.Bus;
import com.umeng.socialize.utils.Log;

import tv.dalvorio.dalvorio.activity.MainActivity;
import tv.dalvorio.dalvorio.avos.AVAbuseContent;
import tv.dalvorio.dalvorio.avos.AVColaWinnerInfo;
import tv.dalvorio.dalvorio.avos.AVFXCategory;
import tv.dalvorio.dalvorio.avos.AVFXMovie;
import tv.dalvorio.dalvorio.avos.AVOSConfigUtils;
import tv.dalvorio.dalvorio.avos.AVVisualFX;
import tv.dalvorio.dalvorio.codec.HWEncoder;
import tv.dalvorio.dalvorio.leveldb.LevelDBHelper;
import tv.dalvorio.dalvorio.otto.MainThreadBus;

public class BaseApplication extends Application {

    public static final boolean DEBUG = false;

    private static BaseApplication sInstance;

    private String mChannelId = null;
    private String mCurrentFXTitle;

    /**
     * One bus is shared by the static register, unregister and post helpers and by the
     * online-config listener.
     */
    private final Bus mMainEventBus = new MainThreadBus();

    public static void registerRecorderOnMainThread(Object o) {
        sInstance.mMainEventBus.register(o);
    }

    public static void unregisterRecorderOnMainThread(Object o) {
        sInstance.mMainEventBus.unregister(o);
    }

    public static void postEventOnMainThread(Object o) {
        sInstance.mMainEventBus.post(o);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // disable umeng log
        Log.LOG = false;
        // avos initialize
        AVObject.registerSubclass(AVVisualFX.class);
        AVObject.registerSubclass(AVFXCategory.class);
        AVObject.registerSubclass(AVFXMovie.class);
        AVObject.registerSubclass(AVAbuseContent.class);
        AVObject.registerSubclass(AVColaWinnerInfo.class);

        AVAnalytics.setAnalyticsEnabled(true);
        AVOSCloud.initialize(this, "YOUR_APP_ID",
                "YOUR_APP_KEY");
        // set network timeout milli seconds
        AVOSCloud.setNetworkTimeout(10 * 1000);

        // 开启崩溃报告
        AVAnalytics.enableCrashReport(this, true);
        // Each online-config update posts an AVOSConfigurationChangedEvent on the shared bus; the
        // received data is not passed on.
        AVAnalytics.setOnlineConfigureListener(data -> mMainEventBus.post(new AVOSConfigUtils.AVOSConfigurationChangedEvent()));
        // sInstance is set after SDK setup and before configInstallation and the background task.
        sInstance = this;
        configInstallation();
        // Color format probing runs off the main thread; onCreate does not wait for it.
        AsyncTask.execute(
                () -> {
                    HWEncoder.getColorFormatPersistent(this);
                }
        );
    }

    public String getChannelId() {
        // The value is read lazily from the manifest meta-data key "leancloud" and cached. If the
        // lookup fails or the key is absent, it stays null and is read again on the next call.
        if (mChannelId == null) {
            try {
                mChannelId = getPackageManager()
                        .getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
                        .metaData
                        .getString("leancloud");
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return mChannelId;
    }


    private void configInstallation() {
        // Push notifications open MainActivity, and the app subscribes to the channel named
        // "public".
        PushService.setDefaultPushCallback(this, MainActivity.class);
        PushService.subscribe(this, "public", MainActivity.class);
        // The current installation is saved in the background, so onCreate returns before the save
        // completes.
        AVInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {

            @Override
            public void done(AVException expection) {
                if (expection == null) {
                    AVInstallation.getCurrentInstallation().getInstallationId();
                }
            }
        });
    }

    public void setCurrentVFX(String vfxTitle) {
        // The title is stored before the event is posted, so subscribers calling getVFX already
        // see the new value.
        mCurrentFXTitle = vfxTitle;
        postEventOnMainThread(new CurrentVFXChangedEvent(vfxTitle));
    }


    /**
     * 该方法可能会阻塞当前线程。
     */
    public synchronized AVVisualFX getCurrentDownloadedVFX() {
        // Returns null when no title is set, when LevelDB has no effect with that title, or when
        // its file is not downloaded yet.
        AVVisualFX fx = null;
        if (mCurrentFXTitle != null) {
            fx = LevelDBHelper.getVFXByTitle(mCurrentFXTitle);
            if (fx != null && !fx.isFileDownloaded()) {
                fx = null;
            }
        }
        return fx;
    }

    public boolean isVFXSet() {
        // True only for a non-null, non-empty title; getCurrentDownloadedVFX checks only for null,
        // so an empty title still queries LevelDB.
        return !TextUtils.isEmpty(mCurrentFXTitle);
    }

    /**
     * getVFX uses the application's current title at call time, not the title stored in this
     * event.
     */
    public static class CurrentVFXChangedEvent {
        public final String title;

        public CurrentVFXChangedEvent(String vfxTitle) {
            this.title = vfxTitle;
        }

        public AVVisualFX getVFX() {
            return BaseApplication.getInstance().getCurrentDownloadedVFX();
        }
    }

    public static BaseApplication getInstance() {
        return sInstance;
    }

    public AVUser getCurrentUser() {
        // PrefAdapter treats a null result as logged out.
        return AVUser.getCurrentUser();
    }
}
