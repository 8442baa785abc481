/*
 * Adds the message button to the parent gallery binding: it is bound to mIvMessage, its clicks
 * call onMessage, and unbind clears it after the parent's fields.
 */
package tv.dalvorio.dalvorio.fragment;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.dalvorio.dalvorio.R;

public class RecGalleryFragment$$ViewBinder<T extends RecGalleryFragment> extends SubGalleryFragment$$ViewBinder<T> {
  @Override public void bind(ButterKnife.Finder finder, final T target, Object source) {
    // The parent binds its own views first, so inherited fields are set before the message button.
    super.bind(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.bt_main_message, "field 'mIvMessage' and method 'onMessage'");
    target.mIvMessage = finder.castView(view, R.id.bt_main_message, "field 'mIvMessage'");
    // ButterKnife's debouncing listener ignores clicks that arrive too soon after one another.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View p0) {
        target.onMessage();
      }
    });
  }

  @Override public void unbind(T target) {
    super.unbind(target);

    target.mIvMessage = null;
  }
}
