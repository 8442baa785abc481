/*
 * Copies the required "position" extra from the source into a WelcomeFragment's int field,
 * unboxing it from Integer. A missing value throws IllegalStateException instead of leaving the
 * field at 0.
 */
package tv.dalvorio.dalvorio.activity;

import com.f2prateek.dart.Dart;

public class WelcomeActivity$WelcomeAdapter$WelcomeFragment$$ExtraInjector {

	public static void inject(Dart.Finder finder, tv.dalvorio.dalvorio.activity.WelcomeActivity.WelcomeAdapter.WelcomeFragment target, Object source) {
		Object value;
		value = finder.getExtra(source, "position");
		if (value != null) {
			target.position = (Integer) value;
		} else {
			throw new IllegalStateException("Required extra with key 'position' for field 'position' was not found. If this extra is optional add '@Optional' annotation.");
		}
	}
}
