/*
 * Copies the optional extras "switchToMyFrag" and "uploadedMoviePath" into MainActivity; an absent
 * extra leaves its field untouched.
 */
package tv.dalvorio.dalvorio.activity;

import com.f2prateek.dart.Dart;

// Generated code. Do not modify!
public class MainActivity$$ExtraInjector {
  public static void inject(final Dart.Finder finder, final tv.dalvorio.dalvorio.activity.MainActivity target, Object source) {
    Object value = null;
    value = finder.getExtra(source, "switchToMyFrag");
    if (null != value) {
      // The Boolean is unboxed into the boolean field.
      target.mSwitchToMyFrag = (java.lang.Boolean) value;
    }
    value = finder.getExtra(source, "uploadedMoviePath");
    if (null != value) {
      target.mUploadedMoviePath = (java.lang.String) value;
    }
  }
}
