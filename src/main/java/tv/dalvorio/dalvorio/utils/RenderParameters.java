/*
 * Collects render settings from annotated fields and getters into a Bundle and mirrors them into
 * SharedPreferences, so values saved by earlier calls fill in keys that a later object does not
 * supply. Keys and their value types are declared once as constants in EXTRA, each tagged with
 * ExtraType. loadPref reads every tagged key back and uses a sentinel per type to skip unset ones.
 * extractParams scans an object, and optionally its superclasses, for RenderParameter members, and
 * the put and saveToSharedPreferences helpers turn each declared Java type into the matching
 * Bundle or editor call. clear removes every EXTRA key.
 */
package tv.dalvorio.dalvorio.utils;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.f2prateek.dart.InjectExtra;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

import javax.inject.Singleton;

@Singleton
public class RenderParameters {
    /**
     * These names sit outside EXTRA and have no ExtraType, so loadPref and clear never touch them.
     */
    public static class DEFAULTS{
        public static final String REC_VID_APP_RAW = "recVidAppRaw";
        public static final String REC_VID_OUT = "recVidMuxed";
        public static final String REC_AUD_OUT = "recAud";
        public static final String REC_VID_SEG_PATH = "recVidSegPath";
        public static final String REC_AUD_SEG_PATH = "recAudSegPath";
    }
    /**
     * Runtime retention is required because loadPref reads this annotation by reflection to choose
     * the typed SharedPreferences getter.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    private @interface ExtraType {
        Class<?> value();
    }
    /**
     * Every field here must be a static String constant: loadPref and clear read each declared
     * field with get(null) and cast it to String, and loadPref restores a key only when it carries
     * an ExtraType.
     */
    public static class EXTRA{
        @ExtraType(long.class)
        public static final String OVERLAY_DELAY_US = "overlayDelayUs";
        @ExtraType(float.class)
        public static final String OVERLAY_TRANSLATE_REL_X = "overlayTranslateRelX";
        @ExtraType(float.class)
        public static final String OVERLAY_TRANSLATE_REL_Y = "overlayTranslateRelY";
        @ExtraType(float.class)
        public static final String OVERLAY_SCALE = "overlayScale";
        @ExtraType(float.class)
        public static final String OVERLAY_ROTATION = "overlayRotation";
        @ExtraType(String.class)
        public static final String VID_SOURCE = "vidSource";
        @ExtraType(String.class)
        public static final String VID_BUILD = "buildPath";
        @ExtraType(String.class)
        public static final String VID_BUILD_URL = "buildUrl";
        @ExtraType(int.class)
        public static final String SOURCE_WIDTH = "sourceWidth";
        @ExtraType(int.class)
        public static final String SOURCE_HEIGHT = "sourceHeight";
        @ExtraType(int.class)
        public static final String DURATION_MS = "durationMs";
        @ExtraType(boolean.class)
        public static final String SOURCE_FLIP_RGB = "sourceFlipRGB";
        @ExtraType(String.class)
        public static final String VID_RENDER_RAW = "vidRenderRaw";
        @ExtraType(String.class)
        public static final String AUD_SOURCE = "audSource";
        @ExtraType(float.class)
        public static final String VOLUME_SOURCE = "volumeSource";
        @ExtraType(String.class)
        public static final String AUD_EFFECT = "audEffect";
        @ExtraType(float.class)
        public static final String VOLUME_EFFECT = "volumeEffect";
        @ExtraType(String.class)
        public static final String VID_RENDER_MUXED = "vidRenderMuxed";
        @ExtraType(float.class)
        public static final String SOURCE_CROP = "sourceCrop";
        @ExtraType(boolean.class)
        public static final String ENABLE_MOTION_EST = "enableMotionEst";
    }
    /**
     * Goes on a field or a no-argument getter of the object given to extractParams. value lists
     * the keys to fill, and the default single empty string means the key is taken from the
     * member's InjectExtra annotation.
     */
    @Inherited
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.METHOD})
    public @interface RenderParameter {
        String[] value() default "";
    }

    /**
     * Source for loadPref and target for extractParams and clear.
     */
    SharedPreferences sp;
    public RenderParameters(SharedPreferences sp) {
        this.sp = sp;
    }
    /**
     * Builds a Bundle of saved values for each ExtraType-tagged key. Absence is detected with
     * sentinels: MIN_VALUE for int and long, NaN for float, null for String. A stored value equal
     * to its sentinel is skipped as unset, so a saved DURATION_MS of Integer.MIN_VALUE never
     * reaches the Bundle.
     */
    private Bundle loadPref() throws IllegalAccessException {
        Bundle b = new Bundle();
        Object value;
        Field[] fields = EXTRA.class.getDeclaredFields();
        for (Field f : fields) {
            ExtraType extraType = f.getAnnotation(ExtraType.class);
            // This read happens before the annotation check, so any field in EXTRA that is not
            // static makes the whole load throw.
            String key = (String) f.get(null);
            if(extraType != null) {
                Class<?> clazz = extraType.value();
                value = null;
                if (String.class == clazz) {
                    value = sp.getString(key, null);
                } else if (int.class == clazz || Integer.class == clazz) {
                    value = sp.getInt(key, Integer.MIN_VALUE);
                    if(((Integer) value).intValue() == Integer.MIN_VALUE)
                        continue;
                } else if (float.class == clazz || Float.class == clazz) {
                    value = sp.getFloat(key, Float.NaN);
                    if(Float.isNaN((float) value))
                        continue;
                } else if (long.class == clazz || Long.class == clazz) {
                    value = sp.getLong(key, Long.MIN_VALUE);
                    if(((Long) value).longValue() == Long.MIN_VALUE)
                        continue;
                } else if (boolean.class == clazz || Boolean.class == clazz) {
                    value = sp.getBoolean(key, false);
                    // can't tell between false and unset
                } else {
                    // An ExtraType naming any other type fails the whole load instead of being
                    // skipped.
                    throw new UnsupportedOperationException("loading " + key + " type = " + clazz);
                }
                // Only the String branch can reach this check with null, so unset strings are
                // dropped here.
                if (value != null)
                    put(clazz, key, value, b);
            }
        }
        return b;
    }
    /**
     * Removes only the EXTRA keys. apply updates the in-memory preferences at once and writes to
     * disk in the background.
     */
    public void clear(){
        SharedPreferences.Editor editor = sp.edit();
        Field[] fields = EXTRA.class.getDeclaredFields();
        for(Field f : fields){
            try {
                editor.remove((String) f.get(null));
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        editor.apply();

    }
    /**
     * Returns the saved preferences overlaid with the values read from obj, and writes those
     * values back to preferences. With goDeep false only obj's runtime class is scanned; with true
     * the loop climbs superclasses until it reaches Object. Any reflection or type failure is
     * rethrown as a RuntimeException.
     */
    public Bundle extractParams(Object obj, boolean goDeep) {
        Bundle b = new Bundle();
        try {
            Bundle b1 = loadPref();
            SharedPreferences.Editor editor = sp.edit();
            Class<?> c = obj.getClass();
            // The do-while always scans the runtime class once; the getDeclared calls see only
            // members declared on c itself, which is why each superclass needs its own pass.
            do {
                Field[] declaredFields = c.getDeclaredFields();
                for (Field f : declaredFields) {
                    RenderParameter rp = f.getAnnotation(RenderParameter.class);
                    if (rp != null) {
                        f.setAccessible(true);
                        for (String key : rp.value()) {
                            // An empty key falls back to the member's InjectExtra value. A member
                            // without InjectExtra then throws a NullPointerException, which ends
                            // up as the RuntimeException below.
                            if (TextUtils.isEmpty(key))
                                key = f.getAnnotation(InjectExtra.class).value();
                            Object value = f.get(obj);
                            // The declared type, not the runtime value, picks the Bundle call, so
                            // a field typed Object or double throws UnsupportedOperationException.
                            put(f.getType(), key, value, b);
                            saveToSharedPreferences(f.getType(), key, value, editor);
                        }
                    }
                }

                Method[] declaredMethods = c.getDeclaredMethods();
                for (Method m : declaredMethods) {
                    RenderParameter rp = m.getAnnotation(RenderParameter.class);
                    if (rp != null) {
                        m.setAccessible(true);
                        for (String key : rp.value()) {
                            if (TextUtils.isEmpty(key))
                                key = m.getAnnotation(InjectExtra.class).value();
                            // Annotated methods are invoked with no arguments, so a method that
                            // declares parameters makes invoke throw.
                            Object value = m.invoke(obj);
                            put(m.getReturnType(), key, value, b);
                            saveToSharedPreferences(m.getReturnType(), key, value, editor);
                        }
                    }
                }
                editor.apply();
                // After the first pass b and b1 are the same Bundle, and each later level writes
                // into it, so for a duplicate key the superclass value replaces the subclass
                // value. Example: if a subclass field and a superclass getter both map to
                // DURATION_MS, the result and the preferences end with the superclass value.
                b1.putAll(b);
                b = b1;
                c = c.getSuperclass();
            }while(goDeep && !Object.class.equals(c));
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return b;
    }


    /**
     * Turns the member's declared type into an editor call. Every non-String branch unboxes, so a
     * null value of those types throws a NullPointerException.
     */
    private static void saveToSharedPreferences(Type t, String key, Object value, SharedPreferences.Editor editor) {
        if(String.class == t){
            editor.putString(key, (String) value);
        }else if(int.class == t){
            editor.putInt(key, (int) value);
        }else if(Integer.class == t){
            editor.putInt(key, (Integer) value);
        }else if(long.class == t){
            editor.putLong(key, (long) value);
        }else if(Long.class == t){
            editor.putLong(key, (Long) value);
        }else if(boolean.class == t){
            editor.putBoolean(key, (boolean) value);
        }else if(Boolean.class == t){
            editor.putBoolean(key, (Boolean) value);
        }else if(float.class == t){
            editor.putFloat(key, (float) value);
        }else if(Float.class == t){
            editor.putFloat(key, (float) value);
        }else{
            throw new UnsupportedOperationException("saving " + key + " type = " + t);
        }
    }

    /**
     * Bundle counterpart of saveToSharedPreferences, with the same accepted types; here too every
     * non-String branch unboxes and throws on null.
     */
    private static void put(Type t, String key, Object value, Bundle b) {
        if(String.class == t){
            b.putString(key, (String) value);
        }else if(int.class == t){
            b.putInt(key, (int) value);
        }else if(Integer.class == t){
            b.putInt(key, (int) value);
        }else if(boolean.class == t){
            b.putBoolean(key, (boolean) value);
        }else if(Boolean.class == t){
            b.putBoolean(key, (Boolean) value);
        }else if(long.class == t){
            b.putLong(key, (long) value);
        }else if(Long.class == t){
            b.putLong(key, (Long) value);
        }else if(float.class == t){
            b.putFloat(key, (float) value);
        }else if(Float.class == t){
            b.putFloat(key, (Float) value);
        }else{
            throw new UnsupportedOperationException("putting " + key + " type = " + t + " int.class = " + int.class);
        }
    }
}
