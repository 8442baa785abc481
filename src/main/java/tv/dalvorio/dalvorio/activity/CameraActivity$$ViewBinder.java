/*
 * Connects CameraActivity's view fields and click handlers to the inflated layout, and disconnects
 * the fields again. bind looks up each view by id, casts it to the field's type where needed,
 * stores it on the activity and, for buttons, attaches a debounced listener that forwards the
 * click to the activity's handler. unbind only clears the stored fields. Each description string
 * names the field or method a lookup serves; the finder reports that text if a required view is
 * absent.
 */
package tv.dalvorio.dalvorio.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.dalvorio.dalvorio.R;

/**
 * Typed on CameraActivity or a subclass, so the same binder fills the fields such a subclass
 * inherits.
 */
public class CameraActivity$$ViewBinder<T extends CameraActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails when the id is not found in source rather than returning null, so every
   * bound field is non-null after this returns. Fields declared as plain View take the result
   * directly, while typed fields such as ViewFlipper or TextView go through castView.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.camera_bt_container_0, "field 'mContainer0'");
    target.mContainer0 = finder.castView(view, R.id.camera_bt_container_0, "field 'mContainer0'");
    view = finder.findRequiredView(source, R.id.camera_bt_container_1, "field 'mContainer1'");
    target.mContainer1 = finder.castView(view, R.id.camera_bt_container_1, "field 'mContainer1'");
    view = finder.findRequiredView(source, R.id.flipper_camera_shoot, "field 'mContainerShootButton'");
    target.mContainerShootButton = finder.castView(view, R.id.flipper_camera_shoot, "field 'mContainerShootButton'");
    view = finder.findRequiredView(source, R.id.bt_camera_backspace, "field 'mBtBackspace' and method 'onBackspace'");
    target.mBtBackspace = view;
    // ButterKnife's DebouncingOnClickListener ignores repeat clicks arriving in quick succession,
    // so one tap reaches onBackspace once. Every handler below is wrapped the same way.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onBackspace();
      }
    });
    view = finder.findRequiredView(source, R.id.bt_camera_submit, "field 'mBtSubmit' and method 'onSubmit'");
    target.mBtSubmit = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSubmit();
      }
    });
    view = finder.findRequiredView(source, R.id.tv_video_counter, "field 'mTvCounter'");
    target.mTvCounter = finder.castView(view, R.id.tv_video_counter, "field 'mTvCounter'");
    view = finder.findRequiredView(source, R.id.tv_video_duration, "field 'mTvRecordDuration'");
    target.mTvRecordDuration = finder.castView(view, R.id.tv_video_duration, "field 'mTvRecordDuration'");
    view = finder.findRequiredView(source, R.id.tv_vfx_duration, "field 'mTvVFXDuration'");
    target.mTvVFXDuration = finder.castView(view, R.id.tv_vfx_duration, "field 'mTvVFXDuration'");
    view = finder.findRequiredView(source, R.id.bt_camera_flashlight, "field 'mBtFlash' and method 'onFlashlight'");
    target.mBtFlash = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        // Handlers that take a View receive the clicked view itself, which they use to set its
        // selected or enabled state.
        target.onFlashlight(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.iv_fx_thumb, "field 'mIvFxThumb'");
    target.mIvFxThumb = finder.castView(view, R.id.iv_fx_thumb, "field 'mIvFxThumb'");
    view = finder.findRequiredView(source, R.id.iv_choose_fx, "field 'mIvChooseFx'");
    target.mIvChooseFx = finder.castView(view, R.id.iv_choose_fx, "field 'mIvChooseFx'");
    view = finder.findRequiredView(source, R.id.hint_camera_choose_fx, "field 'mVHintChooseFx'");
    target.mVHintChooseFx = view;
    view = finder.findRequiredView(source, R.id.shoot_button_camera_press, "field 'mShootPress'");
    target.mShootPress = view;
    view = finder.findRequiredView(source, R.id.shoot_button_camera_click, "field 'mShootSelect' and method 'onClickToShoot'");
    target.mShootSelect = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onClickToShoot(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.dv_camera_sight, "field 'mDvSight'");
    target.mDvSight = finder.castView(view, R.id.dv_camera_sight, "field 'mDvSight'");
    view = finder.findRequiredView(source, R.id.hselector, "field 'mHSelector'");
    target.mHSelector = finder.castView(view, R.id.hselector, "field 'mHSelector'");
    view = finder.findRequiredView(source, R.id.bt_camera_close, "field 'mBtClose' and method 'onBackConfirmed'");
    target.mBtClose = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onBackConfirmed();
      }
    });
    view = finder.findRequiredView(source, R.id.tv_camera_tips, "field 'mTvTips'");
    target.mTvTips = finder.castView(view, R.id.tv_camera_tips, "field 'mTvTips'");
    // The effect chooser, camera switch and import buttons are only wired to handlers, and no
    // field keeps them, so unbind has nothing to clear for them.
    view = finder.findRequiredView(source, R.id.bt_camera_choose_fx, "method 'onChooseFx'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onChooseFx();
      }
    });
    view = finder.findRequiredView(source, R.id.bt_camera_switch_cam, "method 'onSwitchCam'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onSwitchCam(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.bt_camera_import, "method 'onImport'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onImport();
      }
    });
  }

  /**
   * Sets each bound field back to null so the activity holds no view references after unbinding.
   * The click listeners attached in bind stay on the views.
   */
  @Override public void unbind(T target) {
    target.mContainer0 = null;
    target.mContainer1 = null;
    target.mContainerShootButton = null;
    target.mBtBackspace = null;
    target.mBtSubmit = null;
    target.mTvCounter = null;
    target.mTvRecordDuration = null;
    target.mTvVFXDuration = null;
    target.mBtFlash = null;
    target.mIvFxThumb = null;
    target.mIvChooseFx = null;
    target.mVHintChooseFx = null;
    target.mShootPress = null;
    target.mShootSelect = null;
    target.mDvSight = null;
    target.mHSelector = null;
    target.mBtClose = null;
    target.mTvTips = null;
  }
}
