/*
 * Runs a square video recorder. A GL preview player hands back a SurfaceTexture, the camera is
 * then opened and configured off the main thread, and each preview frame is copied, cropped to a
 * square and fed to a segment video encoder while an audio encoder records alongside. Each press
 * of the shoot button adds one segment; backspace removes the last one on a second tap, and submit
 * is enabled only once the recorded frames reach the chosen effect's minimum duration. The camera,
 * cropper, encoders and crop buffer are shared between threads and guarded by locking on the
 * activity.
 */
package tv.dalvorio.dalvorio.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import butterknife.Bind;
import butterknife.OnClick;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.util.Matrix;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import rx.Observable;
import rx.Subscriber;
import rx.android.lifecycle.LifecycleObservable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.application.BaseApplication;
import tv.dalvorio.dalvorio.avos.AVAnalyticsLabel;
import tv.dalvorio.dalvorio.avos.AVVisualFX;
import tv.dalvorio.dalvorio.camera.CameraUtils;
import tv.dalvorio.dalvorio.camera.YUVCropper;
import tv.dalvorio.dalvorio.camera.YUVTrans;
import tv.dalvorio.dalvorio.codec.MP4Writer;
import tv.dalvorio.dalvorio.codec.SegmentAudioEncoder;
import tv.dalvorio.dalvorio.codec.SegmentVideoEncoder;
import tv.dalvorio.dalvorio.opengl.CameraGLPlayer;
import tv.dalvorio.dalvorio.picasso.TransitionTarget;
import tv.dalvorio.dalvorio.utils.ActivityResults;
import tv.dalvorio.dalvorio.utils.ContinuousTransitionDrawable;
import tv.dalvorio.dalvorio.utils.FileUtils;
import tv.dalvorio.dalvorio.utils.ImageUtils;
import tv.dalvorio.dalvorio.utils.DalvorioUtils;
import tv.dalvorio.dalvorio.utils.RefTask;
import tv.dalvorio.dalvorio.utils.RenderParameters;
import tv.dalvorio.dalvorio.utils.SimpleOnDownUpListener;
import tv.dalvorio.dalvorio.utils.StringUtils;
import tv.dalvorio.dalvorio.utils.TM;
import tv.dalvorio.dalvorio.utils.ViewVault;
import tv.dalvorio.dalvorio.utils.WindowUtils;
import tv.dalvorio.dalvorio.widgets.DrawableView;
import tv.dalvorio.dalvorio.widgets.HSelector;

@BaseActivity.NoTitle
@AVAnalyticsLabel("shot")
public class CameraActivity extends RenderActivity implements Camera.PreviewCallback, SurfaceHolder.Callback{

  /**
   * Preference key for the last chosen shooting mode, the index into the two-entry mode selector
   * that also picks the shoot-button flipper child.
   */
  private final String SP_SHOOT_MODE = "shoot_mode";

  @Inject
  SharedPreferences mSharedPreference;

  @Bind(R.id.camera_bt_container_0)
  ViewFlipper mContainer0;
  @Bind(R.id.camera_bt_container_1)
  ViewFlipper mContainer1;

  @Bind(R.id.flipper_camera_shoot)
  ViewFlipper mContainerShootButton;
  @Bind(R.id.bt_camera_backspace)
  View mBtBackspace;
  @Bind(R.id.bt_camera_submit)
  View mBtSubmit;
  @Bind(R.id.tv_video_counter)
  TextView mTvCounter;
  @Bind(R.id.tv_video_duration)
  TextView mTvRecordDuration;
  @Bind(R.id.tv_vfx_duration)
  TextView mTvVFXDuration;
  @Bind(R.id.bt_camera_flashlight)
  View mBtFlash;
  @Bind(R.id.iv_fx_thumb)
  ImageView mIvFxThumb;
  @Bind(R.id.iv_choose_fx)
  ImageView mIvChooseFx;
  @Bind(R.id.hint_camera_choose_fx)
  View mVHintChooseFx;
  @Bind(R.id.shoot_button_camera_press)
  View mShootPress;
  @Bind(R.id.shoot_button_camera_click)
  View mShootSelect;

  @Bind(R.id.dv_camera_sight)
  DrawableView mDvSight;
  @Bind(R.id.hselector)
  HSelector mHSelector;
  @Bind(R.id.bt_camera_close)
  View mBtClose;
  @Bind(R.id.tv_camera_tips)
  TextView mTvTips;

  /**
   * Created once in the player's prepared callback when an effect is set, and set back to null by
   * releaseEncoders.
   */
  private SegmentAudioEncoder audioEncoder;
  /**
   * onPreviewFrame reads this under the activity lock, because onBackspace can release and replace
   * it on a worker thread.
   */
  private SegmentVideoEncoder videoEncoder;
  /**
   * Holds the controls that are hidden while a segment is recording and shown again afterwards.
   */
  private final ViewVault mVault = new ViewVault();
  /**
   * Holds only the flash button, so it can be shown for the back camera and kept hidden for the
   * front one.
   */
  private final ViewVault mVaultFlash = new ViewVault();

  private CameraGLPlayer mPlayer;

  Camera mCamera;
  YUVCropper mYUVCropper;
  /**
   * Non-null only while the current effect is a phantom effect; endShoot then turns the last
   * cropped frame into a translucent sight overlay.
   */
  YUVTrans mPhantomTrans = null;
  int mCurrentCameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
  int mPixelFormat;
  Camera.Size mCurrentSize;
  /**
   * Long.MAX_VALUE means no effect is chosen, which makes checkCurrentVFX report not ready and
   * keeps submit disabled for any recording length.
   */
  private long mMinDurationMs;
  /**
   * Combined with a front-facing camera in onPreviewFrame to decide whether the cropper flips the
   * frame.
   */
  @RenderParameters.RenderParameter("sourceFlipRGB")
  private final boolean mExtraSourceFlipRGB = true;
  /**
   * Side of the square crop, set in initCameraAndPlayer; width always equals height.
   */
  @RenderParameters.RenderParameter("sourceHeight")
  int mCroppedHeight;
  @RenderParameters.RenderParameter("sourceWidth")
  int mCroppedWidth;
  
  SurfaceTexture mSurfaceTexture;

  /**
   * Tracks the torch state; it is reset to false each time a camera is opened.
   */
  private boolean isFlashOn = false;
  /**
   * True from a successful startShoot until endShoot or abortShoot. onPreviewFrame encodes frames
   * only while it is set, and submit and backspace return early while it is.
   */
  private boolean isRecording = false;
  /**
   * Set by the first backspace tap; the next tap then deletes the last segment.
   */
  private boolean mDeleteHint = false;

  /**
   * Reused square crop output at 1.5 bytes per pixel, reallocated only when the crop size changes;
   * it also supplies the last frame for the phantom overlay.
   */
  byte[] mCropped;
  byte[] mEncodeBuffer;

  /**
   * Set by the first close tap when segments exist; a touch outside the close button clears it.
   */
  private boolean mCancelIntended = false;
  /**
   * Blocks a second submit until the mux task reports its result.
   */
  private boolean isSubmitting = false;

  /**
   * Time up to which frames have been accounted for; startShoot resets it and onPreviewFrame
   * advances it by whole frame periods.
   */
  long lastEncodedTime = System.currentTimeMillis();


  @Inject
  @Named("recVidSegPath")
  String mVidSegPath;

  @Inject
  @RenderParameters.RenderParameter("vidSource")
  @Named("recVidMuxed")
  String mVidTempPathMuxed;

  @Inject
  @Named("recVidAppRaw")
  String mVidSegAppendPath;


  @Inject
  @RenderParameters.RenderParameter("audSource")
  @Named("recAud")
  String mAudMuxedPath;

  @Inject
  @Named("recAudSegPath")
  String mAudSegPath;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_camera);

    // Vertically centres the shoot buttons in the space left under the status bar, title bar,
    // square preview (as tall as the screen is wide) and info bar. For example, height 1920,
    // status 75, title 144, width 1080 and info 100 leave 521; a 200 px button area then gets a
    // margin of (521-200)/2 = 160, unless the layout's own margin is larger.
    android.widget.LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mContainerShootButton.getLayoutParams();
    int bottomSpace = getResources().getDisplayMetrics().heightPixels
                        - WindowUtils.getStatusBarHeight(this)
                        - getResources().getDimensionPixelSize(R.dimen.title_bar_height)
                        - getResources().getDisplayMetrics().widthPixels
                        - getResources().getDimensionPixelSize(R.dimen.camera_info_bar_height);
    lp.topMargin = Math.max(lp.topMargin, (bottomSpace - lp.height) / 2);

    clearRenderParameters();

    Resources res = getResources();
    // The choose-effect icon cross-fades between its plain and glowing drawables, started here
    // with a 1000 ms transition.
    TransitionDrawable d = new ContinuousTransitionDrawable (
       new Drawable[] {res.getDrawable(R.drawable.bt_choose_fx),
                       res.getDrawable(R.drawable.ic_choose_fx_glow)}){

         {
           setCrossFadeEnabled(true);
         }
       };

    mIvChooseFx.setImageDrawable(d);
    d.startTransition(1000);


    mPlayer = new CameraGLPlayer(this);
    DalvorioUtils.readyRecPaths();

    // The player reports its SurfaceTexture, the camera is opened on it, and only then, and only
    // if an effect is set, are the encoders created. The null checks stop a later callback from
    // creating a second pair. If the new video encoder already reports segments, the
    // post-recording buttons and backspace are turned on at once.
    mPlayer.setOnPreparedListener(o -> {
                                    mSurfaceTexture = (SurfaceTexture) o;
                                    initCameraAndPlayer(() -> {
                                        if (checkCurrentVFX()) {
                                          if(videoEncoder == null){
                                            videoEncoder = new SegmentVideoEncoder(this, mVidSegPath, mVidSegAppendPath, mCroppedWidth, mCroppedHeight, 30.0F);
                                            videoEncoder.start();
                                            if(updateCounter()) {
                                              switchButtons(1);
                                              mBtBackspace.setEnabled(true);
                                            }
                                          }
                                          if(audioEncoder == null){
                                            audioEncoder = SegmentAudioEncoder.getNewInstance(this, mAudSegPath);
                                            audioEncoder.prepare();
                                          }
                                        }}
                                    );
                                  }
    );
    mPlayer.getHolder().addCallback(this);
    addViewTo(R.id.camera_container, mPlayer, 0);
    // Hold-to-shoot: onDown returns false when startShoot refuses, so the pressed state is not
    // taken. Releasing always calls endShoot, which does nothing unless recording.
    mShootPress.setOnTouchListener(new SimpleOnDownUpListener() {
      @Override
      public boolean onDown(View v) {
        if(startShoot()){
          logEvent("touchToShoot");
          super.onDown(v);
          return true;
        }else return false;
      }

      @Override
      public void onUp(View v) {
        super.onUp(v);
        endShoot();
      }
    });
    // Both start disabled. Backspace is enabled once a segment exists, and submit by
    // updateBtSubmit or recordFrameChangedEvent once the minimum duration is reached.
    mBtBackspace.setEnabled(false);
    mBtSubmit.setEnabled(false);
    addTouchOutsideWatcherFor(mContainerShootButton, input -> isRecording);
    // A touch outside backspace while delete is armed flashes the counter and button red for 500
    // ms and disarms the delete.
    addTouchOutsideWatcherFor(mBtBackspace, input -> {if(mDeleteHint){
      ImageUtils.flashView(mTvCounter, getResources().getDrawable(R.drawable.rc_small_red), 500);
      ImageUtils.flashView(mBtBackspace, getResources().getDrawable(R.drawable.oval_red), 500);
      clearDeleteHint();
      return true;
    }else return false;});
    addTouchOutsideWatcherFor(mBtClose, result -> { mCancelIntended = false;return false;});
    // Touching the disabled submit button shows a toast saying the recording is still too short.
    addTouchInsideWatcherFor(mBtSubmit, input -> {if(!input.isEnabled()){
      TM.makeText(this, "拍摄时间太短,等时间变绿后完成拍摄", Toast.LENGTH_SHORT).show();
      return true;
    }else return false;});
    mHSelector.setStrings("按住拍", "常规");
    // A mode change is saved and switches the shoot-button flipper to the hold or tap variant.
    mHSelector.setListener( o -> {
      int result = (int) o;
      mSharedPreference.edit().putInt(SP_SHOOT_MODE, result).apply();
      mContainerShootButton.setDisplayedChild(result);
    });
    // With no saved mode, the current time modulo the mode count picks one; with two modes, an odd
    // millisecond value gives 1.
    int selection = mSharedPreference.getInt(SP_SHOOT_MODE, (int) (System.currentTimeMillis() % mHSelector.size()));
    mHSelector.setSelection(selection);

    // set up vaults
    mVault.add(findViewById(R.id.bt_camera_switch_cam));
    mVault.add(mContainer0);
    mVault.add(mContainer1);
    mVault.add(mTvCounter);
    mVault.add(mTvTips);
    mVault.add(mTvVFXDuration);
    mVault.add(findViewById(R.id.bt_camera_close));

    mVaultFlash.add(mBtFlash);

    // Applies the current downloaded effect, or none, so mMinDurationMs, the tips and the sight
    // overlay are set before any shooting.
    updateVFXInfo(BaseApplication.getInstance().getCurrentDownloadedVFX());
    updateCounter();

    mSharedPreference.edit().remove("editThumbnailFinished").apply();

  }

  @Override
  protected int getImmersiveStatusBarBg() {
    return Color.BLACK;
  }

  /**
   * Starts a segment only when an effect is set and both encoders exist. A failed audio start
   * returns before isRecording is set, so no video frames are encoded without audio.
   * lastEncodedTime is reset so the first frame is not repeated to fill the time since the
   * previous segment. The mode selector is locked, the vault controls are hidden and the phantom
   * overlay is cleared off the live view. Returns whether recording began.
   */
  private boolean startShoot() {
    boolean canStart = checkCurrentVFX();
    if (canStart) {
      if(videoEncoder != null && audioEncoder != null){
        clearDeleteHint();
        if(!audioEncoder.startRecord()) {
          TM.makeText(this,"无法录制音频，请检查权限设置", Toast.LENGTH_SHORT).show();
          return false;
        }
        switchButtons(1);
        lastEncodedTime = System.currentTimeMillis();
        isRecording = true;
      } else return false;
      mHSelector.setEnabled(false);
      if(mPhantomTrans!=null){
        mDvSight.setDrawable(null);
      }
      mVault.hide();
      // The flash vault is touched only for the back camera; for the front camera onSwitchCam has
      // already hidden it.
      if(mCurrentCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) mVaultFlash.hide();
    }
    return canStart;
  }

  @Override
  protected void onPause() {
    // Pause and resume are forwarded to the GL player when it still exists.
    super.onPause();
    if(mPlayer != null){
      mPlayer.onPause();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if(mPlayer != null){
      mPlayer.onResume();
    }
    // Marks the camera screen as open in shared preferences; onBackConfirmed removes the key on
    // exit.
    mSharedPreference.edit().putBoolean("isCameraAlive", true).apply();
  }

  /**
   * Called on the main thread after a frame fails to encode. It restores the idle UI, stops frame
   * capture and resets both shoot buttons' visual state, but does not delimit the video or stop
   * the audio as endShoot does.
   */
  private void abortShoot() {
    mHSelector.setEnabled(true);
    mVault.show();
    if(mCurrentCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) mVaultFlash.show();
    mBtBackspace.setEnabled(true);
    isRecording = false;
    mShootPress.setPressed(false);
    mShootSelect.setSelected(false);
  }

  /**
   * Closes the current segment. It restores the idle UI, delimits the video, stops the audio and
   * refreshes the counter. With a phantom effect, the last cropped frame is transformed on a
   * computation thread, made a screen-width square at alpha 100 of 255, and set as the sight
   * overlay on the main thread; the subscription is bound to the activity lifecycle.
   */
  private void endShoot() {
    if(isRecording) {
      mHSelector.setEnabled(true);
      mVault.show();
      if(mCurrentCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) mVaultFlash.show();
      mBtBackspace.setEnabled(true);
      isRecording = false;
      if(mPhantomTrans!=null){
        // The transform is captured now because the field can be released or replaced by a camera
        // re-init before the background work runs.
        final YUVTrans trans = mPhantomTrans;

        LifecycleObservable.bindActivityLifecycle(lifecycle(), Observable.create(new Observable.OnSubscribe<Drawable>() {
          @Override
          public void call(Subscriber<? super Drawable> subscriber) {
            Bitmap bm = ImageUtils.scale(trans.transform(mCropped), 1f, (short) 3);
            Drawable d = new BitmapDrawable(getResources(), bm);
            int widthPixels = getResources().getDisplayMetrics().widthPixels;
            d.setBounds(0, 0, widthPixels, widthPixels);
            d.setAlpha(100);
            subscriber.onNext(d);
            subscriber.onCompleted();
          }
        })).subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Drawable drawable) -> {if(mDvSight!=null) mDvSight.setDrawable(drawable);});

      }
      // Both encoders are told to end their segment together, keeping the video and audio segment
      // lists in step.
      if(videoEncoder != null) videoEncoder.delimit();
      if(audioEncoder != null) audioEncoder.stopRecord();
      updateCounter();
    }
  }

  @OnClick(R.id.shoot_button_camera_click)
  public void onClickToShoot(View bt){
    // Tap mode uses the button's selected state as the recording toggle; the button becomes
    // selected only if startShoot succeeds.
    boolean isSelected = bt.isSelected();
    if(isSelected) {
      endShoot();
      bt.setSelected(false);
    }else{
      if(startShoot()) {
        logEvent("clickToShoot");
        bt.setSelected(true);
      }
    }
  }

  @OnClick(R.id.bt_camera_choose_fx)
  public void onChooseFx() {
    // Shows a one-time toast, guarded by the invisibleFxBt flag that defaults to true, when
    // segments exist and an effect is already set. Both encoders are then released before the
    // effect chooser opens.
    if(videoEncoder!=null && videoEncoder.getCount() > 0 && BaseApplication.getInstance().isVFXSet() && mSharedPreference.getBoolean("invisibleFxBt", true)){
      mSharedPreference.edit().putBoolean("invisibleFxBt", false).apply();
      TM.makeText(this, "手速不错哦少年", Toast.LENGTH_LONG).show();
    }
    releaseEncoders();
    startActivity(new Intent(this, FxManHolderActivity.class));
    overridePendingTransition(R.anim.slide_up_in, android.R.anim.fade_out);
  }

  @OnClick(R.id.bt_camera_submit)
  public void onSubmit(){
    // The camera and player are released first so no further frames arrive. The encoders are
    // handed to MuxTask and released only when it reports, on success or failure. The rotation
    // matrix inferred from the preview size is stored in the muxed video track.
    if(isRecording) return;
    if(isSubmitting) return;
    isSubmitting = true;
    showProgress("正在准备视频", null);
    releaseResources();
    MuxTask task =new MuxTask(this, videoEncoder, mVidTempPathMuxed, audioEncoder, mAudMuxedPath, CameraUtils.inferRotationMatrix(mCurrentSize, 0));
    task.go();
  }

  /**
   * A static class, so it holds no implicit reference to the activity; the instance goes to its
   * base class, and results arrive through onResultWithValidInstance.
   */
  private static class MuxTask extends RefTask<CameraActivity, Void, Boolean>{

    private final SegmentVideoEncoder vidEncoder;
    private final SegmentAudioEncoder audEncoder;
    private final Matrix trackMatrix;


    private final String muxedVidTempPath;
    private final String unmuxedAudTempPath;

    public MuxTask(CameraActivity o, SegmentVideoEncoder vidEnc, String muxedVideoPath, SegmentAudioEncoder audEnc, String unmuxedAudPath, Matrix m){
      super(o);
      vidEncoder = vidEnc;
      audEncoder = audEnc;
      trackMatrix = m;
      muxedVidTempPath = muxedVideoPath;
      unmuxedAudTempPath = unmuxedAudPath;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

      try {
        FileUtils.deleteFiles(muxedVidTempPath);
        FileUtils.deleteFiles(unmuxedAudTempPath);
        new MP4Writer(){
          // initializer block
          {
            Track t = vidEncoder.getAppendedTrack();
            t.getTrackMetaData().setMatrix(trackMatrix);
            addTrack(t);
          }
        }.writeToMovieFile(muxedVidTempPath);
        return audEncoder.createAudioFile(unmuxedAudTempPath);
      } catch (Exception e) {
        e.printStackTrace();
      }
      return false;
    }

    @Override
    protected void onResultWithValidInstance(CameraActivity instance, Boolean result) {
      super.onResultWithValidInstance(instance, result);
      instance.isSubmitting = false;
      if (result) {
        instance.releaseEncoders();
        instance.hideProgress();
        instance.startActivity(instance.injectIntent(new Intent(instance, EditActivity.class)));
      } else {
        TM.makeText(instance, "无法保存视频文件，请检查录音录像权限，关闭其他正在录音、录像的程序，或尝试重启手机", Toast.LENGTH_SHORT).show();
        instance.hideProgress();
        instance.clearState();
        instance.releaseEncoders();
        instance.finish();
      }
    }
  }

  @OnClick(R.id.bt_camera_backspace)
  public void onBackspace(){
    // Two-tap delete. The first tap, or any tap while an encoder is missing, arms mDeleteHint and
    // runs the video encoder's startMarchUntilSafetyMargin on the thread pool. The second tap
    // discards the last segment from both encoders.
    if(isRecording) return;
    if(!mDeleteHint ||videoEncoder == null || audioEncoder == null) {
      mDeleteHint = true;
      AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
        SegmentVideoEncoder encoder = videoEncoder;
        if(encoder != null) {
          try {
            encoder.startMarchUntilSafetyMargin();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      });
    }else {
      videoEncoder.discardLastSegment();
      audioEncoder.discardLastSegment();
      boolean counterAlive = videoEncoder.getCount() > 0;
      mBtBackspace.setEnabled(counterAlive);
      // When no segments remain, the buttons return to state 0, and the video encoder is released
      // and recreated on a computation thread while the shoot button stays disabled; a failure
      // there finishes the screen.
      if(!counterAlive) {
        switchButtons(0);
        mTvRecordDuration.setText("0.0");
        mShootPress.setEnabled(false);
        LifecycleObservable.bindActivityLifecycle(lifecycle(), Observable.create(new Observable.OnSubscribe<Void>() {
          @Override
          public void call(Subscriber<? super Void> subscriber) {
            SegmentVideoEncoder encoder = videoEncoder;
            if(null!=encoder){
              encoder.clearPath();
              // The replacement is done under the activity lock so a queued onPreviewFrame task
              // never encodes into the released encoder.
              synchronized (CameraActivity.this) {
                encoder.release();
                videoEncoder = new SegmentVideoEncoder(CameraActivity.this, mVidSegPath, mVidSegAppendPath, mCroppedWidth, mCroppedHeight, 30.0F);
                videoEncoder.start();
              }
            }
            subscriber.onNext(null);
          }
        })).observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.computation())
            .subscribe((a) -> mShootPress.setEnabled(true), (throwable -> {
              throwable.printStackTrace();
              TM.makeText(this, "请重新进入拍摄界面", Toast.LENGTH_SHORT).show();
              finish();
            }));
      }
      mDeleteHint = false;
      updateCounter();
      updateBtSubmit();
    }
    // The counter and backspace show the armed state through their selected flag.
    mBtBackspace.setSelected(mDeleteHint);
    mTvCounter.setSelected(mDeleteHint);
  }

  @OnClick(R.id.bt_camera_switch_cam)
  public synchronized void onSwitchCam(View bt) {
    if(!checkCurrentVFX()) return;
    bt.setEnabled(false);
    mShootPress.setEnabled(false);
    if(null!=mCamera){
      try{
        mCamera.stopPreview();
      }catch(Exception e){
        e.printStackTrace();
      }
    }
    mCurrentCameraFacing = (mCurrentCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);

    if(mCurrentCameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) mVaultFlash.show();
    else mVaultFlash.hide();
    initCameraAndPlayer(() -> {
      bt.setEnabled(true);
      mShootPress.setEnabled(true);
    });
  }

  @OnClick(R.id.bt_camera_import)
  public void onImport() {
    if(!checkCurrentVFX()) return;
    releaseEncoders();
    try {
      startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("video/*"), new ImportListener());
    } catch (ActivityNotFoundException ex) {
      TM.makeText(this, "没有找到相册程序，请安装后重试", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Accepts a picked video only if its resolved path exists as a regular file and ends in mp4 or
   * 3gp, a case-sensitive check. An accepted video releases the encoders again and opens the trim
   * screen; otherwise a toast names the format or missing-file problem. A cancelled pick does
   * nothing.
   */
  private static class ImportListener implements ActivityResults.ActivityResultListener<CameraActivity>{

    final String[] supportedExtensions = {"mp4", "3gp"};

    @Override
    public void onActivityResult(CameraActivity activity, int resultCode, Intent data) {
      if (Activity.RESULT_OK == resultCode) {
        String selectedVideoPath;
        selectedVideoPath = FileUtils.getPath(activity, data.getData());
        boolean presence = selectedVideoPath != null;
        if (presence) {
          File file = new File(selectedVideoPath);
          presence &= file.exists() && file.isFile();
        }
        if (presence) {

          for (String extension : supportedExtensions) {
            if (selectedVideoPath.endsWith(extension)) {
              activity.releaseEncoders();
              activity.startActivity(new Intent(activity, TrimActivity.class)
                                         .putExtra("extraVideo", selectedVideoPath)
              );
              return;
            }
          }
          TM.makeText(activity, "抱歉，暂不支持您所选的文件格式", Toast.LENGTH_SHORT).show();
        } else {
          TM.makeText(activity, "该视频不存在，您看见的可能是其他程序的缓存", Toast.LENGTH_SHORT).show();
        }
      }
    }
  }

  @OnClick(R.id.bt_camera_flashlight)
  public synchronized void onFlashlight(View bt) {
    Camera mCamera = this.mCamera;
    if (checkCurrentVFX() && mCamera != null) {
      try {
        Camera.Parameters parameters = mCamera.getParameters();
        String flashMode;
        if (!isFlashOn) {
          flashMode = Camera.Parameters.FLASH_MODE_TORCH;
        } else {
          flashMode = Camera.Parameters.FLASH_MODE_OFF;
        }
        parameters.setFlashMode(flashMode);
        mCamera.setParameters(parameters);
        isFlashOn = !isFlashOn;
        bt.setSelected(isFlashOn);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  @OnClick(R.id.bt_camera_close)
  public void onBackConfirmed() {
    if(isRecording) {
      endShoot();
      mShootPress.setPressed(false);
      mShootSelect.setSelected(false);
    }
    else if((videoEncoder!=null?videoEncoder.getCount():0) > 0 && !mCancelIntended) {
      mCancelIntended = true;
      ImageUtils.flashView(mTvCounter, getResources().getDrawable(R.drawable.rc_small_yellow), 500);
    }
    else {
      releaseEncoders();
      releaseResources();
      mSharedPreference.edit().remove("isCameraAlive").apply();
      super.onBackConfirmed();
    }
  }

  /**
   * Stops and releases the camera, player, phantom transform and cropper, reading each into a
   * local first and clearing the field afterwards, then drops the vaults and frame buffers. With
   * mEncodeBuffer and mCropped null, onPreviewFrame and queued encode tasks skip their work. The
   * encoders are not touched here.
   */
  protected void releaseResources() {
    final Camera c = mCamera;
    if (null != c) {
      try {
        c.stopPreview();
      } catch (Exception e) {
        e.printStackTrace();
      }
      try {
        c.release();
      } catch (Exception e) {
        e.printStackTrace();
      }
      mCamera = null;
    }
    CameraGLPlayer player = mPlayer;
    if (player!=null) {
      player.release();
      mPlayer = null;
    }
    YUVTrans phantom = mPhantomTrans;
    if (phantom != null) {
      phantom.release();
      mPhantomTrans = null;
    }
    YUVCropper yuvCropper = mYUVCropper;
    if (null != yuvCropper) {
      yuvCropper.release();
      mYUVCropper = null;
    }
    mSurfaceTexture = null;
    mVault.clear();
    mVaultFlash.clear();
    mCropped = null;
    mEncodeBuffer = null;
  }

  @Override
  public void finish() {
    super.finish();
    overridePendingTransition(android.R.anim.fade_in, R.anim.slide_down_out);
  }

  @Override
  protected void onDestroy() {
    // Stops the choose-effect button's glow loop.
    if (mIvChooseFx != null && mIvChooseFx.getDrawable() instanceof TransitionDrawable) {
      ((TransitionDrawable) mIvChooseFx.getDrawable()).resetTransition();
    }
    super.onDestroy();
  }

  /**
   * Opens and configures the camera for mCurrentCameraFacing on a computation thread, then on the
   * main thread sets the player's rotation and scale and runs r. Any previous camera is released
   * first. If the open returns null, a permission toast is shown and nothing is emitted, so r
   * never runs; other setup exceptions are logged and the emit still happens.
   */
  protected synchronized void initCameraAndPlayer(Runnable r) {

    LifecycleObservable.bindActivityLifecycle(lifecycle(), Observable.create((Subscriber<? super Void> s) ->{
      final Camera c = mCamera;
      if (c != null) {
        c.release();
      }
      Camera p;
      try {
        p = CameraUtils.openCamera(mCurrentCameraFacing);
        if (null == p) {
          runOnUiThread(() -> TM.makeText(CameraActivity.this, "请检查拍摄权限", Toast.LENGTH_SHORT).show());
          return;
        }
        Camera.Parameters parameters = p.getParameters();
        Camera.Size previewSize = CameraUtils.getMinSize(parameters);
        mCurrentSize = previewSize;
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        List<Integer> supported = parameters.getSupportedPreviewFormats();
        mPixelFormat = CameraUtils.inferSupportedPreviewFormat(supported);
        parameters.setPreviewFormat(mPixelFormat);
        // The crop side is the shorter preview side rounded down to a multiple of 32: 640x480
        // gives 480 and 320x240 gives 224. The crop buffer holds side*side*3/2 bytes, which is
        // 75264 for 224.
        mCroppedHeight = Math.min(mCurrentSize.width, mCurrentSize.height) / 32 * 32;
        mCroppedWidth = mCroppedHeight;
        final int croppedSize = mCroppedWidth * mCroppedHeight * 3 / 2;
        if (mCropped == null || mCropped.length != croppedSize) {
          mCropped = new byte[croppedSize];
        }
        // The cropper and phantom transform are swapped under the activity lock so the
        // frame-encoding task never uses a released cropper.
        synchronized (CameraActivity.this) {
          if (null != mYUVCropper) {
            mYUVCropper.release();
          }
          mYUVCropper = CameraUtils.getCropper(CameraActivity.this, mPixelFormat, mCurrentSize.width, mCurrentSize.height, mCroppedWidth, mCroppedHeight);

          final YUVTrans phantom = mPhantomTrans;
          if (phantom != null) {
            phantom.release();
          }
          AVVisualFX currentFX = BaseApplication.getInstance().getCurrentDownloadedVFX();
          if(currentFX != null && currentFX.isPhantom()) {
            mPhantomTrans = CameraUtils.getTrans(CameraActivity.this, mPixelFormat, mCroppedWidth, mCroppedHeight);
          }else{
            mPhantomTrans = null;
          }
        }

        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        int[] fpsRange = CameraUtils.getBestFPS(ranges);
        parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);

        String focusMode = CameraUtils.getFocusMode(parameters.getSupportedFocusModes());
        if (focusMode != null) {
          parameters.setFocusMode(focusMode);
        }

        p.setParameters(parameters);
        // With buffered callbacks, frames arrive in the single buffer added below, which
        // onPreviewFrame must hand back after each frame.
        p.setPreviewCallbackWithBuffer(CameraActivity.this);

        // One buffer sets the size of each per-frame copy that is encoded, and a second, separate
        // buffer is given to the camera. Both are sized like the full preview frame.
        mEncodeBuffer = new byte[mCurrentSize.height * mCurrentSize.width * 3 / 2];
        p.addCallbackBuffer(new byte[mCurrentSize.height * mCurrentSize.width * 3 / 2]);

        // Preview needs the SurfaceTexture from the player's prepared callback, which sets it
        // before the first call.
        p.setPreviewTexture(mSurfaceTexture);
        p.startPreview();

        mCamera = p;
      } catch (Exception e) {
        e.printStackTrace();
      }
      s.onNext(null);
    })).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.computation()).subscribe(
        // on next
    (Void aVoid) -> {
      CameraGLPlayer player = mPlayer;
      if (player != null) {
        int rotationHint = CameraUtils.inferRotation(mCurrentSize, mCurrentCameraFacing);
        // Normalises the hint to 0 to 3 even when it is negative; for example, -1 becomes 3.
        rotationHint = (rotationHint % 4 + 4) % 4;
        player.setRotationHint(rotationHint);
        // Shrinks the longer axis to keep the aspect ratio, so 640x480 gives factorX 0.75.
        // Rotation 2 negates x, and rotations 1 and 3 negate y; rotation 2 at 640x480 gives -0.75
        // and 1.
        float factorX = 1, factorY = 1;
        if (mCurrentSize.width > mCurrentSize.height) {
          factorX = (float) mCurrentSize.height / mCurrentSize.width;
        } else if (mCurrentSize.height > mCurrentSize.width) {
          factorY = (float) mCurrentSize.width / mCurrentSize.height;
        }
        switch (rotationHint) {
          case 2:
            factorX = -factorX;
            break;
          case 1:
          case 3:
            factorY = -factorY;
            break;
        }
        player.setScaleFactorX(factorX);
        player.setScaleFactorY(factorY);

        if(r!=null){
          r.run();
        }

        // A freshly opened camera starts with the torch off, so the flag and the button are reset
        // to match.
        isFlashOn = false;
        mBtFlash.setSelected(isFlashOn);
      }
    }, (Throwable throwable) -> TM.makeText(BaseApplication.getInstance(), "无法打开摄像头", Toast.LENGTH_SHORT).show());
  }

  private void clearDeleteHint() {
    // Disarms the delete and unselects the counter and backspace; does nothing if the delete is
    // not armed.
    if(mDeleteHint) {
      mDeleteHint = false;
      mBtBackspace.setSelected(false);
      mTvCounter.setSelected(false);
    }
  }

  /**
   * Shows the segment count, 0 when there is no encoder, and returns whether any segment exists.
   */
  private boolean updateCounter(){
    int counterDisplayee = 0;
    if(videoEncoder != null) counterDisplayee = videoEncoder.getCount();
    mTvCounter.setText(String.valueOf(counterDisplayee));
    return counterDisplayee > 0;
  }

  /**
   * Ready only when the effect gives a finite minimum duration and the application reports an
   * effect set. Otherwise it shows a white snackbar whose action opens the chooser.
   */
  private boolean checkCurrentVFX() {
    boolean vfxReady = mMinDurationMs < Long.MAX_VALUE && BaseApplication.getInstance().isVFXSet();
    if (!vfxReady) {
      Snackbar sb = Snackbar.make(getWindow().getDecorView(), "还没有选定特效", Snackbar.LENGTH_LONG)
                          .setAction("选一个", v -> onChooseFx());
      sb.getView().setBackgroundResource(android.R.color.white);
      sb.show();
    }
    return vfxReady;

  }

  /**
   * Puts both button flippers on child `to`, 0 before any segment and 1 after, fading only the
   * flippers that actually change.
   */
  private void switchButtons(int to){
    if(mContainer0.getDisplayedChild() != to) {
      mContainer0.setInAnimation(this, android.R.anim.fade_in);
      mContainer0.setOutAnimation(this, android.R.anim.fade_out);
      mContainer0.setDisplayedChild(to);
    }
    if(mContainer1.getDisplayedChild() != to) {
      mContainer1.setInAnimation(this, android.R.anim.fade_in);
      mContainer1.setOutAnimation(this, android.R.anim.fade_out);
      mContainer1.setDisplayedChild(to);
    }
  }

  private String getStr(int[] range){
    return new StringBuilder(91).append(range[0]).append('-').append(range[1]).append(']').toString();
  }

  @Override
  public void onPreviewFrame(final byte[] data, Camera camera) {

    final byte[] encodeBuffer = mEncodeBuffer;
    if (encodeBuffer != null && isRecording) {
      long l = System.currentTimeMillis();
      final byte[] frame = Arrays.copyOf(data, encodeBuffer.length);
      // Each frame is encoded at least once and repeated to cover gaps. If getFrameRate returns
      // 30, 70 ms since the mark gives round(2.1) = 2 copies and the mark moves by 2000/30 = 66
      // ms; 10 ms gives round(0.3) = 0, which is raised to 1.
      final int frameOverTime = Math.max(1, Math.round(((float) (l - lastEncodedTime) * DalvorioUtils.getFrameRate() / 1000.0f)));
      lastEncodedTime += frameOverTime * 1000 / DalvorioUtils.getFrameRate(); // mark time
      AsyncTask.SERIAL_EXECUTOR.execute(() -> {
        synchronized (CameraActivity.this){
          // Front-camera frames are cropped with both flip flags set whenever mExtraSourceFlipRGB
          // is true.
          boolean flipRGB = mCurrentCameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT && mExtraSourceFlipRGB;
          YUVCropper yuvCropper = mYUVCropper;
          byte[] croppedBuffer = mCropped;
          SegmentVideoEncoder encoder = videoEncoder;
          if (yuvCropper != null && croppedBuffer != null && encoder != null) {
            yuvCropper.crop(frame, croppedBuffer, flipRGB, flipRGB);
            for(int k = 0; k < frameOverTime; k++) {
              try{
                encoder.encode(croppedBuffer);
              } catch (Exception e) {
                e.printStackTrace();
                // An encode failure shows a toast and aborts the recording on the main thread.
                runOnUiThread(() -> { TM.makeText(CameraActivity.this, "无法录制视频，请检查权限设置", Toast.LENGTH_SHORT).show(); abortShoot(); });
              }
            }
          }
        }
      });
    }
    if (camera != null) {
      camera.addCallbackBuffer(data);
    }
  }

  @Subscribe
  public void recordFrameChangedEvent(SegmentVideoEncoder.SegmentVideoLengthChangedEvent e){
    mTvRecordDuration.setText(String.format("%.1f", (float)e.frameCount / (float)DalvorioUtils.getFrameRate()));
    boolean enabled = e.frameCount * 1000 / DalvorioUtils.getFrameRate() >= mMinDurationMs;
    mBtSubmit.setEnabled(enabled);
    mTvVFXDuration.setSelected(enabled);
    mTvRecordDuration.setSelected(enabled);
  }

  /**
   * A null effect shows the hint, sets the minimum to Long.MAX_VALUE, and clears the overlay and
   * tips. Otherwise it loads the thumbnail, sets the minimum to the effect's duration shown in
   * seconds, and sets a screen-width square sight drawable and the tips. Submit is then rechecked.
   */
  private void updateVFXInfo(AVVisualFX vfx) {
    if(vfx == null){
      mTvVFXDuration.setText("请先选择特效");
      mVHintChooseFx.setVisibility(View.VISIBLE);
      mMinDurationMs = Long.MAX_VALUE;
      mDvSight.setDrawable(null);
      mTvTips.setVisibility(View.GONE);
      mTvTips.setText(null);
    }else{
      Picasso.with(this).load(vfx.getThumbnailUrl()).placeholder(android.R.color.transparent).into(TransitionTarget.getInstanceFor(mIvFxThumb));
      mVHintChooseFx.setVisibility(View.GONE);
      mMinDurationMs = vfx.getFXDurationMs();
      mTvVFXDuration.setText(String.format("特效%.1f秒", mMinDurationMs / 1000.0f));
      int widthPixels = getResources().getDisplayMetrics().widthPixels;
      mDvSight.setDrawable(vfx.getSightDrawable(widthPixels, widthPixels));
      String tips = vfx.getTips();
      mTvTips.setVisibility(StringUtils.isEmpty(tips)?View.GONE:View.VISIBLE);
      mTvTips.setText(StringUtils.nonEmpty(tips));
    }
    updateBtSubmit();
  }

  private void updateBtSubmit(){
    // Uses the total frame count across all segments, in milliseconds; for example, 90 frames at
    // 30 fps is 3000 ms, which enables submit against a 3000 ms minimum.
    long totalDuration = videoEncoder==null?0:(videoEncoder.getTotalFrameCount() * 1000 / DalvorioUtils.getFrameRate());
    boolean enabled = totalDuration >= mMinDurationMs;
    mBtSubmit.setEnabled(enabled);
  }

  @Subscribe
  public void recordOnVFXChangedEvent(BaseApplication.CurrentVFXChangedEvent e){
    updateVFXInfo(e.getVFX());
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    synchronized (CameraActivity.this){
      if(null!=mCamera){
        mCamera.release();
        mCamera = null;
      }
      if(isRecording){
        endShoot();
        mShootPress.setPressed(false);
        mShootSelect.setSelected(false);
      }
    }
  }

  /**
   * Called after a failed mux: clears both encoders' state and recreates the recording paths.
   */
  protected void clearState(){
    if(videoEncoder != null) videoEncoder.clearState();
    if(audioEncoder != null) audioEncoder.clearState();
    DalvorioUtils.clearRecPaths();
    DalvorioUtils.readyRecPaths();
  }

  /**
   * Releases video directly, and audio through the static releaseCurrentInstance that pairs with
   * getNewInstance. A field is nulled only if its release does not throw. isRecording is always
   * cleared.
   */
  protected void releaseEncoders(){
    if(videoEncoder != null){
      try {
        videoEncoder.release();
        videoEncoder = null;
      } catch (Exception ignored) {}
    }
    if(audioEncoder != null){
      try {
        SegmentAudioEncoder.releaseCurrentInstance();
        audioEncoder = null;
      } catch (Exception ignored) {}
    }
    isRecording = false;
  }
}
