/*
 * Binds PrivacyActivity's WebView field by id and routes clicks on the title bar's back button to
 * onBackPressed through a debouncing listener; unbind clears only the WebView field.
 */
package tv.dalvorio.dalvorio.activity;

import android.view.View;
import android.webkit.WebView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.dalvorio.dalvorio.R;

public class PrivacyActivity$$ViewBinder<T extends tv.dalvorio.dalvorio.activity.PrivacyActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.webView, "field 'mWebView'");
    target.mWebView = (WebView) finder.castView(view, R.id.webView, "field 'mWebView'");
    // The third argument names the target in the error raised when the view is missing.
    view = finder.findRequiredView(source, R.id.title_bt_back, "method 'onBackPressed'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View view) {
        target.onBackPressed();
      }
    });
  }

  @Override public void unbind(T target) {
    target.mWebView = null;
  }
}
