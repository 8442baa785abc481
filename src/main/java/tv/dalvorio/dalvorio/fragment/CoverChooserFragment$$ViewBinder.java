/*
 * On ButterKnife.bind, finds the cover_bar and cover_iv views in the source and stores them in
 * CoverChooserFragment's fields. Unbind clears both fields so the fragment stops referencing
 * destroyed views.
 */
package tv.dalvorio.dalvorio.fragment;

import android.view.View;

import butterknife.ButterKnife;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.widgets.CoverBar;
import tv.dalvorio.dalvorio.widgets.HListenableIV;

public class CoverChooserFragment$$ViewBinder<T extends CoverChooserFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, T target, Object source) {
    View view;
    // findRequiredView fails if the id is absent from the layout, and castView fails if the view
    // is not the field's type.
    view = finder.findRequiredView(source, R.id.cover_bar, "field 'mCoverBar'");
    target.mCoverBar = (CoverBar) finder.castView(view, R.id.cover_bar, "field 'mCoverBar'");
    view = finder.findRequiredView(source, R.id.cover_iv, "field 'mIvCover'");
    target.mIvCover = (HListenableIV) finder.castView(view, R.id.cover_iv, "field 'mIvCover'");
  }

  @Override
  public void unbind(T target) {
    target.mCoverBar = null;
    target.mIvCover = null;
  }
}
