/*
 * Binds UploadActivity's title field, counter, and two confirm buttons from the activity's layout,
 * and wires three clicks to its methods. bind must run after the content view is set, because
 * every lookup is required. unbind clears only the stored fields.
 */
package tv.dalvorio.dalvorio.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.dalvorio.dalvorio.R;

public class UploadActivity$$ViewBinder<T extends UploadActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the description string when the id is absent from the layout.
    view = (View) finder.findRequiredView(source, R.id.upload_et, "field 'mEt'");
    target.mEt = (EditText) finder.castView(view, R.id.upload_et, "field 'mEt'");
    view = (View) finder.findRequiredView(source, R.id.upload_et_counter, "field 'mTvCounter'");
    target.mTvCounter = (TextView) finder.castView(view, R.id.upload_et_counter, "field 'mTvCounter'");
    view = (View) finder.findRequiredView(source, R.id.bt_upload_confirm_youku, "field 'mBtUploadToYouku' and method 'onConfirmYouku'");
    target.mBtUploadToYouku = view;
    // DebouncingOnClickListener drops rapid repeat clicks, so one tap cannot start two uploads.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onConfirmYouku();
      }
    });
    view = (View) finder.findRequiredView(source, R.id.bt_upload_confirm, "field 'mBtUploadToDalvorio' and method 'onConfirm'");
    target.mBtUploadToDalvorio = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onConfirm();
      }
    });
    // The back button only gets a listener and no field, so unbind has nothing to clear for it.
    view = (View) finder.findRequiredView(source, R.id.title_bt_back, "method 'onBackPressed'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onBackPressed();
      }
    });
  }

  /**
   * The listeners stay on the views; only the activity's references to them are dropped.
   */
  @Override public void unbind(T target) {
    target.mEt = null;
    target.mTvCounter = null;
    target.mBtUploadToYouku = null;
    target.mBtUploadToDalvorio = null;
  }
}
