/*
 * Copies ten required values from an extras source into an UploadActivity through Dart's Finder,
 * one key at a time. Each key is read, checked for null and cast to its field's type before the
 * next key is read. A missing key throws IllegalStateException naming the key and field. Fields
 * assigned before the failing key keep their new values.
 */
package tv.dalvorio.dalvorio.activity;

import com.f2prateek.dart.Dart;

public class UploadActivity$$ExtraInjector {
  /**
   * Reads keys in a fixed order, so a missing key stops injection partway and later fields stay
   * unset.
   */
  public static void inject(Dart.Finder finder, UploadActivity target, Object source) {
    // One slot is reused for every key; each read overwrites it before the null check.
    Object value = null;

    value = finder.getExtra(source, "vidRenderMuxed");
    if (value == null) {
      throw new IllegalStateException("Required extra with key 'vidRenderMuxed' for field 'mSourcePath' was not found. If this extra is optional add '@Optional' annotation.");
    }
    target.mSourcePath = (String) value;

    value = finder.getExtra(source, "buildUrl");
    if (value == null) {
      throw new IllegalStateException("Required extra with key 'buildUrl' for field 'mSourceUrl' was not found. If this extra is optional add '@Optional' annotation.");
    }
    target.mSourceUrl = (String) value;

    value = finder.getExtra(source, "vidRenderRaw");
    if (value == null) {
      throw new IllegalStateException("Required extra with key 'vidRenderRaw' for field 'mVidRaw' was not found. If this extra is optional add '@Optional' annotation.");
    }
    target.mVidRaw = (String) value;

    value = finder.getExtra(source, "audSource");
    if (value == null) {
      throw new IllegalStateException("Required extra with key 'audSource' for field 'mAudSource' was not found. If this extra is optional add '@Optional' annotation.");
    }
    target.mAudSource = (String) value;

    value = finder.getExtra(source, "audEffect");
    if (value == null) {
      throw new IllegalStateException("Required extra with key 'audEffect' for field 'mAudEffect' was not found. If this extra is optional add '@Optional' annotation.");
    }
    target.mAudEffect = (String) value;

    value = finder.getExtra(source, "volumeSource");
    if (value == null) {
      throw new IllegalStateException("Required extra with key 'volumeSource' for field 'mVolumeSource' was not found. If this extra is optional add '@Optional' annotation.");
    }
    // The boxed Float is unboxed into a primitive float field, so a value stored under this key
    // with another type fails at the cast.
    target.mVolumeSource = (Float) value;

    value = finder.getExtra(source, "volumeEffect");
    if (value == null) {
      throw new IllegalStateException("Required extra with key 'volumeEffect' for field 'mVolumeEffect' was not found. If this extra is optional add '@Optional' annotation.");
    }
    target.mVolumeEffect = (Float) value;

    value = finder.getExtra(source, "overlayDelayUs");
    if (value == null) {
      throw new IllegalStateException("Required extra with key 'overlayDelayUs' for field 'mOverlayDelayUs' was not found. If this extra is optional add '@Optional' annotation.");
    }
    // A microsecond delay; doMuxAndUpload divides it by 1000 before handing it to the muxer.
    target.mOverlayDelayUs = (Long) value;

    value = finder.getExtra(source, "durationMs");
    if (value == null) {
      throw new IllegalStateException("Required extra with key 'durationMs' for field 'mDurationMs' was not found. If this extra is optional add '@Optional' annotation.");
    }
    // Unboxed into the int field that later becomes the muxer's target duration.
    target.mDurationMs = (Integer) value;

    value = finder.getExtra(source, "buildPath");
    if (value == null) {
      throw new IllegalStateException("Required extra with key 'buildPath' for field 'mBuildPath' was not found. If this extra is optional add '@Optional' annotation.");
    }
    target.mBuildPath = (String) value;
  }
}
