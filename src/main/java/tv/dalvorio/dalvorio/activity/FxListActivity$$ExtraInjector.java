/*
 * Copies the "catTitle" extra from the given source into FxListActivity's mCatTitle field through
 * the Dart finder, and throws IllegalStateException when the extra is absent.
 */
package tv.dalvorio.dalvorio.activity;

import com.f2prateek.dart.Dart;

public class FxListActivity$$ExtraInjector {
  public static void inject(Dart.Finder finder, tv.dalvorio.dalvorio.activity.FxListActivity target, Object source) {
        Object object;
        object = finder.getExtra(source, "catTitle");
        if (object == null) {
          throw new IllegalStateException("Required extra with key 'catTitle' for field 'mCatTitle' was not found. If this extra is optional add '@Optional' annotation.");
        }
        target.mCatTitle = (java.lang.String) (object);
  }
}
