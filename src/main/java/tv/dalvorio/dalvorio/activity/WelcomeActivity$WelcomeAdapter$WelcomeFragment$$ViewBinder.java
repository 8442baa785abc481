/*
 * Binds a WelcomeFragment's background drawable view, title image and backdrop widget to their
 * views by id, and sends taps on the background view to the fragment's onClick. bind has to run
 * before the fragment's onViewCreated, because that method uses all three fields. unbind nulls
 * them so the fragment holds no views after its view is gone.
 */
package tv.dalvorio.dalvorio.activity;

import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import tv.dalvorio.dalvorio.R;
import tv.dalvorio.dalvorio.widgets.DrawableView;
import tv.dalvorio.dalvorio.widgets.WelcomeBG;

public class WelcomeActivity$WelcomeAdapter$WelcomeFragment$$ViewBinder<T extends tv.dalvorio.dalvorio.activity.WelcomeActivity.WelcomeAdapter.WelcomeFragment> implements ButterKnife.ViewBinder<T> {

	@Override
	public void bind(final ButterKnife.Finder finder, final T target, Object source) {
		View view;
		view = finder.findRequiredView(source, R.id.dv_welcome, "field 'dvBg' and method 'onClick'");
		target.dvBg = (DrawableView) finder.castView(view, R.id.dv_welcome, "field 'dvBg'");
		// The debouncing listener only forwards the tap to the fragment's onClick, and that method
		// acts only on the last page.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onClick();
			}
		});

		view = finder.findRequiredView(source, R.id.iv_welcome_title, "field 'ivTitle'");
		target.ivTitle = (ImageView) finder.castView(view, R.id.iv_welcome_title, "field 'ivTitle'");

		view = finder.findRequiredView(source, R.id.welcome_bg, "field 'welcomeBG'");
		target.welcomeBG = (WelcomeBG) finder.castView(view, R.id.welcome_bg, "field 'welcomeBG'");
	}

	@Override
	public void unbind(T target) {
		target.dvBg = null;
		target.ivTitle = null;
		target.welcomeBG = null;
	}
}
