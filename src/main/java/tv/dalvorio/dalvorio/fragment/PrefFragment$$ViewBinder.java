/*
 * Binds PrefFragment's mLv to the framework list id when the view is bound, and clears the field
 * on unbind so the fragment stops referencing the view.
 */
package tv.dalvorio.dalvorio.fragment;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

public class PrefFragment$$ViewBinder<T extends PrefFragment> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, T target, Object source) {
    View view;
    view = finder.findRequiredView(source, android.R.id.list, "field 'mLv'");
    target.mLv = finder.castView(view, android.R.id.list, "field 'mLv'");
  }

  @Override public void unbind(T target) {
    target.mLv = null;
  }
}
