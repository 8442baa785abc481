/*
 * Binds NicknameActivity to its layout. It looks up the nickname field, the avatar and the prompt
 * flipper by id and casts each into the activity's field. It then wires the title bar's cancel and
 * confirm buttons to onBackConfirmed and onConfirm through debouncing click listeners.
 * findRequiredView fails on a missing id, so the layout must contain all five views.
 */
package tv.dalvorio.dalvorio.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.dalvorio.dalvorio.R;

public class NicknameActivity$$ViewBinder<T extends tv.dalvorio.dalvorio.activity.NicknameActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.sign_up_et, "field 'mEt'");
    target.mEt = (EditText) finder.castView(view, R.id.sign_up_et, "field 'mEt'");
    view = finder.findRequiredView(source, R.id.sign_up_avatar, "field 'mIvAvatar'");
    target.mIvAvatar = (ImageView) finder.castView(view, R.id.sign_up_avatar, "field 'mIvAvatar'");
    view = finder.findRequiredView(source, R.id.sign_prompt_flipper, "field 'mPromptFlipper'");
    target.mPromptFlipper = (ViewFlipper) finder.castView(view, R.id.sign_prompt_flipper, "field 'mPromptFlipper'");
    view = finder.findRequiredView(source, R.id.title_bar_bt_cancel, "method 'onBackConfirmed'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onBackConfirmed();
      }
    });
    view = finder.findRequiredView(source, R.id.title_bar_bt_confirm, "method 'onConfirm'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onConfirm();
      }
    });
  }

  /**
   * Clears only the three view fields; the click listeners attached in bind stay on their views.
   */
  @Override public void unbind(T target) {
    target.mEt = null;
    target.mIvAvatar = null;
    target.mPromptFlipper = null;
  }
}
