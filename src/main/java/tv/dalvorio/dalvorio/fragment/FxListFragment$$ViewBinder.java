/*
 * Connects FxListFragment to its layout with ButterKnife: bind looks up the android.R.id.list view
 * through the finder and stores it, cast, in mLv, and unbind clears that reference.
 */
package tv.dalvorio.dalvorio.fragment;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

public class FxListFragment$$ViewBinder<T extends FxListFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, android.R.id.list, "field 'mLv'");
    target.mLv = finder.castView(view, android.R.id.list, "field 'mLv'");
  }

  @Override
  public void unbind(T target) {
    target.mLv = null;
  }
}
