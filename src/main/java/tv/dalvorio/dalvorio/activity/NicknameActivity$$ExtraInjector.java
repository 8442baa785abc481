/*
 * Copies the required "extraUserName" extra from source into NicknameActivity.mUserName as a
 * String, and throws IllegalStateException when the finder returns null for it.
 */
package tv.dalvorio.dalvorio.activity;

import com.f2prateek.dart.Dart;

public class NicknameActivity$$ExtraInjector {
  public static void inject(Dart.Finder finder, NicknameActivity target, Object source) {
    Object object;

    object = finder.getExtra(source, "extraUserName");
    if (object == null) {
      throw new IllegalStateException("Required extra with key 'extraUserName' for field 'mUserName' was not found. If this extra is optional add '@Optional' annotation.");
    }
    target.mUserName = (java.lang.String)object;
  }
}
