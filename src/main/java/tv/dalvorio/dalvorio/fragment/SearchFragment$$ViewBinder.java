/*
 * Binds the search fragment's views by id: the query field, the list and the search icon are
 * looked up as required views and stored in the target's fields, and the cancel view gets a
 * debounced click listener that calls onCancel. unbind clears the three fields but leaves the
 * click listener on the cancel view.
 */
package tv.dalvorio.dalvorio.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.dalvorio.dalvorio.R;

public class SearchFragment$$ViewBinder<T extends tv.dalvorio.dalvorio.fragment.SearchFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.fx_search_et, "field 'mEt'");
    target.mEt = (EditText) finder.castView(view, R.id.fx_search_et, "field 'mEt'");
    view = (View) finder.findRequiredView(source, R.id.search_list, "field 'mLv'");
    target.mLv = (ListView) finder.castView(view, R.id.search_list, "field 'mLv'");
    view = (View) finder.findRequiredView(source, R.id.iv_search, "field 'mIvSearch'");
    // The field is declared as a plain View, so the found view is assigned without castView.
    target.mIvSearch = (View) view;
    view = (View) finder.findRequiredView(source, R.id.search_cancel, "method 'onCancel'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View view) {
        target.onCancel();
      }
    });
  }

  @Override
  public void unbind(T target) {
    // Nulling the fields means the fragment stops referring to these views after unbinding.
    target.mEt = null;
    target.mLv = null;
    target.mIvSearch = null;
  }
}
