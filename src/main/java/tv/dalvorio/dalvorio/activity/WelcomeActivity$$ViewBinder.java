/*
 * Connects a WelcomeActivity's pager and page indicator fields to their views. bind looks each one
 * up by id as a required view and casts it to the field's type; unbind sets both fields back to
 * null.
 */
package tv.dalvorio.dalvorio.activity;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.ButterKnife;

import com.viewpagerindicator.CirclePageIndicator;

import tv.dalvorio.dalvorio.R;

public class WelcomeActivity$$ViewBinder<T extends tv.dalvorio.dalvorio.activity.WelcomeActivity> implements ButterKnife.ViewBinder<T> {

	@Override
	public void bind(final ButterKnife.Finder finder, final T target, Object source) {
		View view;
		// The description string names the field, so a failed lookup or cast reports which binding
		// failed.
		view = finder.findRequiredView(source, R.id.pager, "field 'mPager'");
		target.mPager = (ViewPager) finder.castView(view, R.id.pager, "field 'mPager'");

		view = finder.findRequiredView(source, R.id.indicator, "field 'mIndicator'");
		target.mIndicator = (CirclePageIndicator) finder.castView(view, R.id.indicator, "field 'mIndicator'");
	}

	@Override
	public void unbind(T target) {
		target.mPager = null;
		target.mIndicator = null;
	}
}
