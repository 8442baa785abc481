/*
 * Looks up EditActivity's views by id in the given source and stores four of them in the
 * activity's fields. It also wires click handlers on five views: preview, render, help, reset and
 * back. Each lookup uses findRequiredView, which fails when the id is absent; the description
 * string names the field or method in that failure message. unbind nulls only the four fields.
 */
package tv.dalvorio.dalvorio.activity;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.widgets.FxProgressBar;

// Generated code from Butter Knife. Do not modify!
public class EditActivity$$ViewBinder<T extends tv.dalvorio.dalvorio.activity.EditActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.fx_progress, "field 'mFxProgressBar'");
    target.mFxProgressBar = finder.castView(view, R.id.fx_progress, "field 'mFxProgressBar'");
    view = finder.findRequiredView(source, R.id.edit_hint, "field 'mTvHint'");
    target.mTvHint = finder.castView(view, R.id.edit_hint, "field 'mTvHint'");
    view = finder.findRequiredView(source, R.id.cb_edit_motion_est, "field 'mCbMotionEst'");
    target.mCbMotionEst = finder.castView(view, R.id.cb_edit_motion_est, "field 'mCbMotionEst'");
    view = finder.findRequiredView(source, R.id.bt_edit_preview, "field 'mTvPreview' and method 'onPreview'");
    target.mTvPreview = finder.castView(view, R.id.bt_edit_preview, "field 'mTvPreview'");
    // The debouncing listener drops a click that arrives while an earlier click is still being
    // handled, so a double tap does not toggle preview twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        // castParam casts the clicked view to TextView, because onPreview takes the button itself
        // as its parameter.
        target.onPreview(
          finder.<TextView>castParam(p0, "doClick", 0, "onPreview", 0)
        );
      }
    });
    // Render, help, reset and back bind only a method, not a field, so unbind has nothing to clear
    // for them.
    view = finder.findRequiredView(source, R.id.bt_edit_render, "method 'onRender'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onRender(
        );
      }
    });
    view = finder.findRequiredView(source, R.id.title_bt_help, "method 'onHelp'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onHelp(
        );
      }
    });
    view = finder.findRequiredView(source, R.id.bt_edit_reset, "method 'onReset'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onReset(
        );
      }
    });
    view = finder.findRequiredView(source, R.id.title_bt_back, "method 'onBackPressed'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onBackPressed(
        );
      }
    });
  }

  /**
   * Only field references are cleared here; the click listeners set in bind stay attached to their
   * views.
   */
  @Override public void unbind(T target) {
    target.mFxProgressBar = null;
    target.mTvHint = null;
    target.mCbMotionEst = null;
    target.mTvPreview = null;
  }
}
