/*
 * Copies the optional "switchTo" extra from the source into the target fragment, keeping its
 * default of 0 when the extra is absent.
 */
package tv.dalvorio.dalvorio.fragment;

import com.f2prateek.dart.Dart;

public class FxManHolderFragment$$ExtraInjector {
  public static void inject(Dart.Finder finder, FxManHolderFragment target, Object source) {
    Object value = null;
    value = finder.getExtra(source, "switchTo");
    if (value != null) {
      target.switchTo = (Integer) value;
    }
  }
}
