/*
 * Binds the holder fragment's views from its layout. bind looks up four required views by id,
 * casts them into the fragment's fields, and wires the search button to showSearchFragment through
 * a debouncing click listener. unbind nulls those four fields so that the fragment keeps no view
 * references once its view is gone.
 */
package tv.dalvorio.dalvorio.fragment;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.widgets.BackgroundIndicator;

public class FxManHolderFragment$$ViewBinder<T extends FxManHolderFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the quoted description when the layout has no view with this id,
    // so a missing id shows up at bind time rather than as a later null.
    view = finder.findRequiredView(source, R.id.indicator, "field 'mIndicator'");
    target.mIndicator = finder.castView(view, R.id.indicator, "field 'mIndicator'");
    view = finder.findRequiredView(source, R.id.backgroundIndicator, "field 'mBackgroundIndicator'");
    target.mBackgroundIndicator = finder.castView(view, R.id.backgroundIndicator, "field 'mBackgroundIndicator'");
    view = finder.findRequiredView(source, R.id.fx_swipe_refresh, "field 'mRefresher'");
    target.mRefresher = finder.castView(view, R.id.fx_swipe_refresh, "field 'mRefresher'");
    view = finder.findRequiredView(source, R.id.fx_man_title, "field 'mTvTitle'");
    target.mTvTitle = finder.castView(view, R.id.fx_man_title, "field 'mTvTitle'");
    // The search button is needed only for its listener, so it gets no field, and unbind has
    // nothing to clear for it.
    view = finder.findRequiredView(source, R.id.bt_search, "method 'showSearchFragment'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.showSearchFragment();
      }
    });
  }

  @Override
  public void unbind(T target) {
    target.mIndicator = null;
    target.mBackgroundIndicator = null;
    target.mRefresher = null;
    target.mTvTitle = null;
  }
}
