/*
 * Connects FXDescActivity's layout to its fields and buttons. bind looks up each required view by
 * id and casts it into mFlipper, mProgress or mTvDesc. It also gives the back, download, delete
 * and shoot buttons click listeners that call the matching activity methods. unbind clears only
 * the three view fields.
 */
package tv.dalvorio.dalvorio.activity;

import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.widgets.ProgressBar;

public class FXDescActivity$$ViewBinder<T extends FXDescActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails instead of returning null when the id is missing from the layout, and
    // the quoted text names the field or method in that error.
    view = (View) finder.findRequiredView(source, R.id.fx_desc_flipper, "field 'mFlipper'");
    target.mFlipper = (ViewFlipper) finder.castView(view, R.id.fx_desc_flipper, "field 'mFlipper'");
    view = (View) finder.findRequiredView(source, R.id.fx_desc_progress, "field 'mProgress'");
    target.mProgress = (ProgressBar) finder.castView(view, R.id.fx_desc_progress, "field 'mProgress'");
    view = (View) finder.findRequiredView(source, R.id.tv_desc, "field 'mTvDesc'");
    target.mTvDesc = (TextView) finder.castView(view, R.id.tv_desc, "field 'mTvDesc'");
    view = (View) finder.findRequiredView(source, R.id.title_bt_back, "method 'onBackPressed'");
    // DebouncingOnClickListener drops clicks that arrive in quick succession, so a fast double tap
    // calls the activity method once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onBackPressed();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.fx_desc_bt_download, "method 'onDownload'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onDownload();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.fx_desc_bt_delete, "method 'onDelete'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onDelete();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.fx_desc_bt_shoot, "method 'onShoot'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onShoot();
      }
    });
  }

  /**
   * The click listeners stay attached to their views, and only the field references are released
   * here.
   */
  @Override public void unbind(T target) {
    target.mFlipper = null;
    target.mProgress = null;
    target.mTvDesc = null;
  }
}
