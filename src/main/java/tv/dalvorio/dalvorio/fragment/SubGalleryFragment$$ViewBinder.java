/*
 * Binds the gallery fragment's swipe-refresh layout and list to its fields, casting each required
 * view to its declared type; unbind nulls both.
 */
package tv.dalvorio.dalvorio.fragment;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import tv.dalvorio.dalvorio.R;

public class SubGalleryFragment$$ViewBinder<T extends tv.dalvorio.dalvorio.fragment.SubGalleryFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.swipe_refresh, "field 'mSwipeRefreshLayout'");
    target.mSwipeRefreshLayout = (SwipeRefreshLayout) finder.castView(view, R.id.swipe_refresh, "field 'mSwipeRefreshLayout'");
    // The list is found by the platform id android.R.id.list rather than an app resource id.
    view = (View) finder.findRequiredView(source, android.R.id.list, "field 'mLv'");
    target.mLv = (ListView) finder.castView(view, android.R.id.list, "field 'mLv'");
  }

  @Override
  public void unbind(T target) {
    target.mSwipeRefreshLayout = null;
    target.mLv = null;
  }
}
