/*
 * Binds FxManHolderActivity's tab row, background indicator, refresh layout and pager to its
 * fields, and wires the search and back buttons to its methods. unbind clears the four view
 * fields.
 */
package tv.dalvorio.dalvorio.activity;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.dalvorio.dalvorio.R;

public class FxManHolderActivity$$ViewBinder<T extends tv.dalvorio.dalvorio.activity.FxManHolderActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws when the layout lacks the id, and the quoted text names the field in
    // that error. castView then casts the view to the field's type.
    view = finder.findRequiredView(source, R.id.indicator, "field 'mIndicator'");
    target.mIndicator = finder.castView(view, R.id.indicator, "field 'mIndicator'");
    view = finder.findRequiredView(source, R.id.backgroundIndicator, "field 'mBackgroundIndicator'");
    target.mBackgroundIndicator = finder.castView(view, R.id.backgroundIndicator, "field 'mBackgroundIndicator'");
    view = finder.findRequiredView(source, R.id.swipe_refresh, "field 'mRefresher'");
    target.mRefresher = finder.castView(view, R.id.swipe_refresh, "field 'mRefresher'");
    view = finder.findRequiredView(source, R.id.pager, "field 'mPager'");
    target.mPager = finder.castView(view, R.id.pager, "field 'mPager'");
    view = finder.findRequiredView(source, R.id.bt_search, "method 'showSearchFragment'");
    // A DebouncingOnClickListener ignores a second click that arrives before its posted reset
    // runs, so a quick double tap calls showSearchFragment once.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.showSearchFragment();
        }
      });
    view = finder.findRequiredView(source, R.id.bt_back, "method 'onBackPressed'");
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onBackPressed();
        }
      });
  }

  /**
   * Only the view fields are cleared; the click listeners set in bind stay on their views.
   */
  @Override
  public void unbind(T target) {
    target.mIndicator = null;
    target.mBackgroundIndicator = null;
    target.mRefresher = null;
    target.mPager = null;
  }
}
