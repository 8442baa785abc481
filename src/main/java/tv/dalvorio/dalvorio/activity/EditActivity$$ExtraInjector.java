/*
 * Copies intent extras from the Dart source into EditActivity's fields, one key at a time. The
 * keys vidSource, sourceWidth and sourceHeight are required, and a missing one throws
 * IllegalStateException. The keys sourceCrop and sourceFlipRGB are optional, so their fields keep
 * their declared defaults when absent.
 */
package tv.dalvorio.dalvorio.activity;

import com.f2prateek.dart.Dart;

// Generated code from Dart. Do not modify!
public class EditActivity$$ExtraInjector {
  public static void inject(Dart.Finder finder, final tv.dalvorio.dalvorio.activity.EditActivity target, Object source) {
    Object obj;

    obj = finder.getExtra(source, "vidSource");
    if (obj == null) {
      throw new IllegalStateException("Required extra with key 'vidSource' for field 'mSourcePath' was not found. If this extra is optional add '@Optional' annotation.");
    }
    target.mSourcePath = (java.lang.String) obj;

    obj = finder.getExtra(source, "sourceCrop");
    if (obj != null) {
      // The cast unboxes through Float, so an extra stored as another boxed type, such as Double,
      // throws ClassCastException.
      target.mCrop = (float) obj;
    }

    obj = finder.getExtra(source, "sourceWidth");
    if (obj == null) {
      throw new IllegalStateException("Required extra with key 'sourceWidth' for field 'mSourceWidth' was not found. If this extra is optional add '@Optional' annotation.");
    }
    // The cast unboxes through Integer, so the extra must have been stored as an int.
    target.mSourceWidth = (int) obj;

    obj = finder.getExtra(source, "sourceHeight");
    if (obj == null) {
      throw new IllegalStateException("Required extra with key 'sourceHeight' for field 'mSourceHeight' was not found. If this extra is optional add '@Optional' annotation.");
    }
    target.mSourceHeight = (int) obj;

    obj = finder.getExtra(source, "sourceFlipRGB");
    if (obj != null) {
      target.mSourceFlipRGB = (boolean) obj;
    }
  }
}
