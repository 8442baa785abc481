/*
 * Connects TrimActivity's layout to its fields and click handlers. bind looks up five views by id,
 * casts each into the matching field of the target, and attaches click listeners that call
 * onConfirm and onBackPressed. unbind clears the five view fields, but the click listeners stay on
 * their views.
 */
package tv.dalvorio.dalvorio.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.dalvorio.dalvorio.R;

public class TrimActivity$$ViewBinder<T extends TrimActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws when the id is not in the layout, and the description string names
    // the field or method in that error.
    view = finder.findRequiredView(source, R.id.surface_container, "field 'mSurfaceContainer'");
    target.mSurfaceContainer = finder.castView(view, R.id.surface_container, "field 'mSurfaceContainer'");
    view = finder.findRequiredView(source, R.id.trimmer_start_time, "field 'mTvStart'");
    target.mTvStart = finder.castView(view, R.id.trimmer_start_time, "field 'mTvStart'");
    view = finder.findRequiredView(source, R.id.trimmer_clip_duration, "field 'mTvDuration'");
    target.mTvDuration = finder.castView(view, R.id.trimmer_clip_duration, "field 'mTvDuration'");
    view = finder.findRequiredView(source, R.id.trimmer_end_time, "field 'mTvEnd'");
    target.mTvEnd = finder.castView(view, R.id.trimmer_end_time, "field 'mTvEnd'");
    view = finder.findRequiredView(source, R.id.trimmer, "field 'mTrimmer'");
    target.mTrimmer = finder.castView(view, R.id.trimmer, "field 'mTrimmer'");
    view = finder.findRequiredView(source, R.id.bt_trim_confirm, "method 'onConfirm'");
    // The debouncing listener ignores a click that comes too soon after the previous one, so a
    // double tap cannot start two trims.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onConfirm();
      }
    });
    view = finder.findRequiredView(source, R.id.title_bt_back, "method 'onBackPressed'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onBackPressed();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mSurfaceContainer = null;
    target.mTvStart = null;
    target.mTvDuration = null;
    target.mTvEnd = null;
    target.mTrimmer = null;
  }
}
