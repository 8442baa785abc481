/*
 * Copies the required "prize" extra from the launch source into ColaAwardActivity.prize, failing
 * when the extra is absent.
 */
package tv.dalvorio.dalvorio.activity;

import com.f2prateek.dart.Dart;

public class ColaAwardActivity$$ExtraInjector {
  public static void inject(Dart.Finder finder, ColaAwardActivity target, Object source) {
    Object value = null;
    // A null result means the key is missing or maps to null, and both cases are treated as
    // absent.
    value = finder.getExtra(source, "prize");
    if (value == null) {
      throw new IllegalStateException("Required extra with key 'prize' for field 'prize' was not found. If this extra is optional add '@Optional' annotation.");
    }
    // The cast assumes the extra was stored as an Integer; any other boxed type throws
    // ClassCastException when unboxing.
    target.prize = (int)(java.lang.Integer)value;
  }
}
