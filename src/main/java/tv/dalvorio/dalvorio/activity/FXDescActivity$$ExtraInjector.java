/*
 * Reads the "fxTitle" extra from the source through the Dart finder and stores it in the
 * activity's mFxTitle, throwing IllegalStateException when the extra is absent.
 */
package tv.dalvorio.dalvorio.activity;

import com.f2prateek.dart.Dart;

public class FXDescActivity$$ExtraInjector {
  public static void inject(Dart.Finder finder, FXDescActivity target, Object source) {
    Object object;
    object = finder.getExtra(source, "fxTitle");
    if (object == null) {
      throw new IllegalStateException("Required extra with key 'fxTitle' for field 'mFxTitle' was not found. If this extra is optional add '@Optional' annotation.");
    }
    target.mFxTitle = (java.lang.String)object;
  }
}
