/*
 * Copies seven required launch extras from a source object into the matching fields of a
 * SoundActivity, looking each one up by key through the Dart finder. The keys are read in a fixed
 * order. The first one that comes back null stops injection with an IllegalStateException, so
 * fields assigned before it keep their new values and later ones stay untouched. Each value is
 * cast to String, Long or Integer before assignment, so an extra of the wrong type fails with a
 * ClassCastException instead.
 */
package tv.dalvorio.dalvorio.activity;

import com.f2prateek.dart.Dart;

@SuppressWarnings("ResourceType")
public class SoundActivity$$ExtraInjector {
  public static void inject(Dart.Finder finder, SoundActivity target, Object source) {
    Object value = null;

    value = finder.getExtra(source, "vidRenderMuxed");
    if (null == value) {
      throw new IllegalStateException("Required extra with key 'vidRenderMuxed' for field 'mVidRenderMuxed' was not found. If this extra is optional add '@Optional' annotation.");
    }
    target.mVidRenderMuxed = (java.lang.String) value;

    value = finder.getExtra(source, "vidRenderRaw");
    if (null == value) {
      throw new IllegalStateException("Required extra with key 'vidRenderRaw' for field 'mVidRenderRaw' was not found. If this extra is optional add '@Optional' annotation.");
    }
    target.mVidRenderRaw = (java.lang.String) value;

    value = finder.getExtra(source, "audSource");
    if (null == value) {
      throw new IllegalStateException("Required extra with key 'audSource' for field 'mAudSource' was not found. If this extra is optional add '@Optional' annotation.");
    }
    target.mAudSource = (java.lang.String) value;

    value = finder.getExtra(source, "audEffect");
    if (null == value) {
      throw new IllegalStateException("Required extra with key 'audEffect' for field 'mAudEffect' was not found. If this extra is optional add '@Optional' annotation.");
    }
    target.mAudEffect = (java.lang.String) value;

    value = finder.getExtra(source, "overlayDelayUs");
    if (null == value) {
      throw new IllegalStateException("Required extra with key 'overlayDelayUs' for field 'mOverlayDelayUs' was not found. If this extra is optional add '@Optional' annotation.");
    }
    // The Long and Integer values are unboxed into the activity's primitive long and int fields,
    // and the null check above keeps this unboxing from throwing.
    target.mOverlayDelayUs = (java.lang.Long) value;

    value = finder.getExtra(source, "durationMs");
    if (null == value) {
      throw new IllegalStateException("Required extra with key 'durationMs' for field 'mDurationMs' was not found. If this extra is optional add '@Optional' annotation.");
    }
    target.mDurationMs = (java.lang.Integer) value;

    value = finder.getExtra(source, "buildPath");
    if (null == value) {
      throw new IllegalStateException("Required extra with key 'buildPath' for field 'mBuildPath' was not found. If this extra is optional add '@Optional' annotation.");
    }
    target.mBuildPath = (java.lang.String) value;
  }
}
