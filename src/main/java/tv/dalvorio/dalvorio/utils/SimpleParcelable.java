/*
 * Gives subclasses reflection-based Parcelable serialization. A shared cache maps each class to
 * its parcelable fields. writeToParcel writes each field's value in that set's order.
 * readFromParcel builds a fresh instance and assigns values read back in that same order.
 * Reflection and cache failures are rethrown unchecked.
 */
package tv.dalvorio.dalvorio.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutionException;

public abstract class SimpleParcelable implements Parcelable {

    /*
     *  Per class: the non-static fields that are not marked @NonParcelable, in declaration order.
     */
    private static final LoadingCache<Class<? extends SimpleParcelable>, Set<Field>> sFieldCache = CacheBuilder.newBuilder()
                        .build(new CacheLoader<Class<? extends SimpleParcelable>, Set<Field>>() {
                            @Override
                            public Set<Field> load(Class<? extends SimpleParcelable> key) throws Exception {
                                // LinkedHashSet keeps the getDeclaredFields order, so writing and
                                // reading walk fields identically.
                                Set<Field> s = new LinkedHashSet<Field>();
                                // Only fields declared on the key class itself are collected;
                                // inherited fields are not.
                                for (Field f : key.getDeclaredFields()) {
                                    if (!Modifier.isStatic(f.getModifiers()) && !f.isAnnotationPresent(NonParcelable.class)) {
                                        // Lets the later get and set calls reach private fields.
                                        f.setAccessible(true);
                                        s.add(f);
                                    }
                                }
                                return s;
                            }
                        });

    /**
     * clazz needs an accessible no-argument constructor; with fields a then b, the first value
     * read goes to a and the second to b.
     */
    protected static <T extends SimpleParcelable> T readFromParcel(Class<T> clazz, Parcel source) {
        try {
            T instance = clazz.newInstance();
            for (Field f : sFieldCache.get(clazz)) {
                f.set(instance, source.readValue(null));
            }
            return instance;
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            // getClass() is the runtime subclass, so that concrete class's field set is written.
            for (Field f : sFieldCache.get(getClass())) {
                dest.writeValue(f.get(this));
            }
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * RUNTIME retention is needed for isAnnotationPresent to see this mark when the cache loads.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD })
    @interface NonParcelable {
    }
}
