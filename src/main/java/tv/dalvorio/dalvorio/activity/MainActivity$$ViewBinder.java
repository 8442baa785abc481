/*
 * Binds MainActivity's new-effect prompt to mTvNewVFXPrompt and wires five buttons. The four
 * navigation buttons all call onNavButton, and the home button calls onMainButtonClicked. Each
 * listener debounces, so a rapid second tap is dropped until the previous click's reset has run.
 * The prompt must exist in the layout, or findRequiredView throws with the quoted field name in
 * its message.
 */
package tv.dalvorio.dalvorio.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.dalvorio.dalvorio.R;

public class MainActivity$$ViewBinder<T extends tv.dalvorio.dalvorio.activity.MainActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.main_new_vfx_prompt, "field 'mTvNewVFXPrompt'");
    target.mTvNewVFXPrompt = finder.castView(view, R.id.main_new_vfx_prompt, "field 'mTvNewVFXPrompt'");
    view = finder.findRequiredView(source, R.id.main_nav_rec, "method 'onNavButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          // The clicked view is passed through, and onNavButton matches its id against BT_ID to
          // pick the page.
          target.onNavButton(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.main_nav_fx, "method 'onNavButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onNavButton(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.main_nav_mine, "method 'onNavButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onNavButton(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.main_nav_setting, "method 'onNavButton'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onNavButton(p0);
        }
      });
    // The home button is not in BT_ID, so it has its own handler, which starts the camera instead
    // of switching fragments.
    view = finder.findRequiredView(source, R.id.main_nav_home, "method 'onMainButtonClicked'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onMainButtonClicked();
        }
      });
  }

  @Override
  public void unbind(T target) {
    // Only the prompt field is cleared; the button listeners remain on their views.
    target.mTvNewVFXPrompt = null;
  }
}
