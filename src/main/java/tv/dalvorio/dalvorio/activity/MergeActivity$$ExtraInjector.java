/*
 * Copies the launching intent's extras into a MergeActivity's fields through Dart's finder, one
 * key at a time in a fixed order. Seven of the nine keys are required: a null for any of them
 * throws IllegalStateException, and fields assigned before the failing key keep their new values.
 * The two optional flags, enableMotionEst and sourceFlipRGB, are skipped when absent, so those
 * fields keep their default false.
 */
package tv.dalvorio.dalvorio.activity;

import com.f2prateek.dart.Dart;

public class MergeActivity$$ExtraInjector {
  /**
   * Each value is cast to its boxed type and then auto-unboxed into a primitive field, so an extra
   * stored under another type, such as a Double under sourceCrop, fails with ClassCastException
   * rather than being converted.
   */
  public static void inject(Dart.Finder finder, MergeActivity target, Object source) {
    Object object;
    object = finder.getExtra(source, "vidSource");
    if (object == null) {
      throw new IllegalStateException("Required extra with key 'vidSource' for field 'mSourcePath' was not found. If this extra is optional add '@Optional' annotation.");
    }
    // The field is also marked NonNullFile on the activity, but only the null check happens here.
    target.mSourcePath = (java.lang.String) object;
    object = finder.getExtra(source, "enableMotionEst");
    // A null here means the key is absent, and the field is left untouched instead of failing.
    if (object != null) {
      target.isMotionEstEnabled = (java.lang.Boolean) object;
    }
    object = finder.getExtra(source, "sourceWidth");
    if (object == null) {
      throw new IllegalStateException("Required extra with key 'sourceWidth' for field 'mSourceWidth' was not found. If this extra is optional add '@Optional' annotation.");
    }
    target.mSourceWidth = (java.lang.Integer) object;
    object = finder.getExtra(source, "sourceHeight");
    if (object == null) {
      throw new IllegalStateException("Required extra with key 'sourceHeight' for field 'mSourceHeight' was not found. If this extra is optional add '@Optional' annotation.");
    }
    target.mSourceHeight = (java.lang.Integer) object;
    object = finder.getExtra(source, "sourceCrop");
    if (object == null) {
      throw new IllegalStateException("Required extra with key 'sourceCrop' for field 'mSourceCrop' was not found. If this extra is optional add '@Optional' annotation.");
    }
    target.mSourceCrop = (java.lang.Float) object;
    object = finder.getExtra(source, "overlayDelayUs");
    if (object == null) {
      throw new IllegalStateException("Required extra with key 'overlayDelayUs' for field 'mOverlayDelayUs' was not found. If this extra is optional add '@Optional' annotation.");
    }
    target.mOverlayDelayUs = (java.lang.Long) object;
    object = finder.getExtra(source, "overlayTranslateRelX");
    if (object == null) {
      throw new IllegalStateException("Required extra with key 'overlayTranslateRelX' for field 'mOverlayTranslateRelX' was not found. If this extra is optional add '@Optional' annotation.");
    }
    target.mOverlayTranslateRelX = (java.lang.Float) object;
    object = finder.getExtra(source, "overlayTranslateRelY");
    if (object == null) {
      throw new IllegalStateException("Required extra with key 'overlayTranslateRelY' for field 'mOverlayTranslateRelY' was not found. If this extra is optional add '@Optional' annotation.");
    }
    target.mOverlayTranslateRelY = (java.lang.Float) object;
    object = finder.getExtra(source, "overlayRotation");
    if (object == null) {
      throw new IllegalStateException("Required extra with key 'overlayRotation' for field 'mOverlayRotation' was not found. If this extra is optional add '@Optional' annotation.");
    }
    target.mOverlayRotation = (java.lang.Float) object;
    object = finder.getExtra(source, "overlayScale");
    if (object == null) {
      throw new IllegalStateException("Required extra with key 'overlayScale' for field 'mOverlayScale' was not found. If this extra is optional add '@Optional' annotation.");
    }
    target.mOverlayScale = (java.lang.Float) object;
    object = finder.getExtra(source, "sourceFlipRGB");
    if (object != null) {
      target.mSourceFlipRGB = (java.lang.Boolean) object;
    }
  }
}
