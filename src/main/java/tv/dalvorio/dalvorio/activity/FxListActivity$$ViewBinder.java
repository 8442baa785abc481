/*
 * Finds FxListActivity's refresh layout, list and title views in the given source and casts them
 * into the activity's fields, then routes clicks on the back button to onBackPressed. unbind
 * clears the same three fields so the activity stops holding the views.
 */
package tv.dalvorio.dalvorio.activity;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.dalvorio.dalvorio.R;

public class FxListActivity$$ViewBinder<T extends tv.dalvorio.dalvorio.activity.FxListActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, tv.dalvorio.dalvorio.R.id.swipe_refresh, "field 'mRefresher'");
    target.mRefresher = finder.castView(view, tv.dalvorio.dalvorio.R.id.swipe_refresh, "field 'mRefresher'");
    view = finder.findRequiredView(source, android.R.id.list, "field 'mLv'");
    target.mLv = finder.castView(view, android.R.id.list, "field 'mLv'");
    view = finder.findRequiredView(source, android.R.id.title, "field 'mTvTitle'");
    target.mTvTitle = finder.castView(view, android.R.id.title, "field 'mTvTitle'");
    // The back button is looked up only to attach a listener, so no field keeps it and unbind has
    // nothing to clear for it.
    view = finder.findRequiredView(source, tv.dalvorio.dalvorio.R.id.title_bt_back, "method 'onBackPressed'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onBackPressed();
      }
    });
  }

  @Override
  public void unbind(T target) {
    target.mRefresher = null;
    target.mLv = null;
    target.mTvTitle = null;
  }
}
