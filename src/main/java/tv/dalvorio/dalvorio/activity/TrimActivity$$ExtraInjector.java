/*
 * Copies the required "extraVideo" extra from source into the activity's mVideoPath. It throws
 * IllegalStateException when the extra is missing or its value is null.
 */
package tv.dalvorio.dalvorio.activity;

import com.f2prateek.dart.Dart;

public class TrimActivity$$ExtraInjector {
  public static void inject(Dart.Finder finder, TrimActivity target, Object source) {
    Object object;
    object = finder.getExtra(source, "extraVideo");
    if (object == null) {
      throw new IllegalStateException("Required extra with key 'extraVideo' for field 'mVideoPath' was not found. If this extra is optional add '@Optional' annotation.");
    }
    target.mVideoPath = (String) object;

  }
}
