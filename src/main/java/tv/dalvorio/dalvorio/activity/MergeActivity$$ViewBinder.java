/*
 * Binds MergeActivity's three layout views by id with ButterKnife and clears them again on unbind.
 */
package tv.dalvorio.dalvorio.activity;

import android.view.View;

import butterknife.ButterKnife;

import tv.dalvorio.dalvorio.R;

public class MergeActivity$$ViewBinder<T extends tv.dalvorio.dalvorio.activity.MergeActivity> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is missing from the layout, and castView then casts the
    // view to the field's declared type.
    view = (View) finder.findRequiredView(source, R.id.merge_progress, "field 'mProgress'");
    target.mProgress = finder.castView(view, R.id.merge_progress, "field 'mProgress'");
    view = (View) finder.findRequiredView(source, R.id.iv_poster, "field 'mIvPoster'");
    target.mIvPoster = finder.castView(view, R.id.iv_poster, "field 'mIvPoster'");
    view = (View) finder.findRequiredView(source, R.id.progress_container, "field 'mProgressContainer'");
    // The container is only used for its layout params, so it stays a plain View with no cast.
    target.mProgressContainer = view;
  }

  @Override
  public void unbind(T target) {
    // Nulling the fields drops the view references after unbind.
    target.mProgress = null;
    target.mIvPoster = null;
    target.mProgressContainer = null;
  }
}
