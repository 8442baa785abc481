/*
 * Copies the required "position" extra into mPosition; a missing extra throws
 * IllegalStateException, and a non-Integer value fails the cast.
 */
package tv.dalvorio.dalvorio.fragment;

import com.f2prateek.dart.Dart;

public class FxManFragment$$ExtraInjector {
  public static void inject(Dart.Finder finder, FxManFragment target, Object source) {
    Object value;

    value = finder.getExtra(source, "position");
    if (null == value) {
      throw new IllegalStateException("Required extra with key 'position' for field 'mPosition' was not found. If this extra is optional add '@Optional' annotation.");
    }
    target.mPosition = (Integer) value;
  }
}
