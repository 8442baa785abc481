/*
 * Connects ColaAwardActivity's layout views to its fields and click handlers. bind looks up each
 * required view by id and casts it to the field's type. It wires debounced click listeners on the
 * confirm and back views to onConfirm and onBackPressed. unbind clears the six view fields but
 * leaves the listeners attached to the views.
 */
package tv.dalvorio.dalvorio.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.dalvorio.dalvorio.R;

public class ColaAwardActivity$$ViewBinder<T extends ColaAwardActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws if the id is absent; the description string appears in that error
    // message.
    view = finder.findRequiredView(source, R.id.banner, "field 'mIvBanner'");
    target.mIvBanner = finder.<ImageView>castView(view, R.id.banner, "field 'mIvBanner'");
    view = finder.findRequiredView(source, R.id.et_name, "field 'mEtName'");
    target.mEtName = finder.<EditText>castView(view, R.id.et_name, "field 'mEtName'");
    view = finder.findRequiredView(source, R.id.et_telephone, "field 'mEtTelephone'");
    target.mEtTelephone = finder.<EditText>castView(view, R.id.et_telephone, "field 'mEtTelephone'");
    view = finder.findRequiredView(source, R.id.et_address, "field 'mEtAddress'");
    target.mEtAddress = finder.<EditText>castView(view, R.id.et_address, "field 'mEtAddress'");
    view = finder.findRequiredView(source, R.id.prompt_wrong_telephone, "field 'mPromptWrongTelephone'");
    // The prompt is kept as a plain View, so no cast is needed.
    target.mPromptWrongTelephone = view;
    view = finder.findRequiredView(source, R.id.tv_confirm, "field 'mBtConfirm' and method 'onConfirm'");
    target.mBtConfirm = view;
    // The debouncing listener ignores clicks that arrive in quick succession, so a double tap
    // triggers onConfirm only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onConfirm();
      }
    });
    view = finder.findRequiredView(source, R.id.title_bt_back, "method 'onBackPressed'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackPressed();
      }
    });
  }

  @Override
  public void unbind(T target) {
    target.mIvBanner = null;
    target.mEtName = null;
    target.mEtTelephone = null;
    target.mEtAddress = null;
    target.mPromptWrongTelephone = null;
    target.mBtConfirm = null;
  }
}
