/*
 * Binds SoundActivity's views and click handlers from a source through the ButterKnife finder, and
 * clears those view references again on unbind. Each view is looked up by resource id and, where
 * its field has a narrower type, cast to it. Clickable views get a DebouncingOnClickListener that
 * forwards to the matching activity method. The shared local view always holds the view found just
 * before, so each listener lands on that view. The back button and the cloud-save button get only
 * a click handler and keep no field, so unbind has nothing of theirs to clear.
 */
package tv.dalvorio.dalvorio.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.dalvorio.dalvorio.R;

@SuppressWarnings("ResourceType")
public class SoundActivity$$ViewBinder<T extends tv.dalvorio.dalvorio.activity.SoundActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * findRequiredView fails when an id is absent, so the source must already hold the activity's
   * layout; the description strings only name the field or method for that error.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.surface_view, "field 'mSurfaceView'");
    target.mSurfaceView = finder.castView(view, R.id.surface_view, "field 'mSurfaceView'");
    view = finder.findRequiredView(source, R.id.sound_bar, "field 'mProgress'");
    target.mProgress = finder.castView(view, R.id.sound_bar, "field 'mProgress'");
    view = finder.findRequiredView(source, R.id.tv_sound_left, "field 'mTvVolLeft' and method 'onVolumeToLeft'");
    target.mTvVolLeft = finder.castView(view, R.id.tv_sound_left, "field 'mTvVolLeft'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onVolumeToLeft();
        }
      });
    view = finder.findRequiredView(source, R.id.tv_sound_right, "field 'mTvVolRight' and method 'onVolumeToRight'");
    target.mTvVolRight = finder.castView(view, R.id.tv_sound_right, "field 'mTvVolRight'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onVolumeToRight();
        }
      });
    view = finder.findRequiredView(source, R.id.bt_save_local, "field 'mBtSaveLocal' and method 'onSave'");
    target.mBtSaveLocal = finder.castView(view, R.id.bt_save_local, "field 'mBtSaveLocal'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onSave();
        }
      });
    view = finder.findRequiredView(source, R.id.list_movie_play_bt, "field 'mIvPlay'");
    // mIvPlay and mSurfaceContainer are declared as plain View, so no cast is needed for them.
    target.mIvPlay = view;
    view = finder.findRequiredView(source, R.id.surface_container, "field 'mSurfaceContainer' and method 'onPlay'");
    target.mSurfaceContainer = view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onPlay();
        }
      });
    view = finder.findRequiredView(source, R.id.title_bt_back, "method 'onBackPressed'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onBackPressed();
        }
      });
    view = finder.findRequiredView(source, R.id.bt_save_cloud, "method 'onShare'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(
          View p0
        ) {
          target.onShare();
        }
      });
  }

  /**
   * Only the seven field references are nulled; the click listeners set in bind stay attached to
   * their views.
   */
  @Override public void unbind(T target) {
    target.mSurfaceView = null;
    target.mProgress = null;
    target.mTvVolLeft = null;
    target.mTvVolRight = null;
    target.mBtSaveLocal = null;
    target.mIvPlay = null;
    target.mSurfaceContainer = null;
  }
}
