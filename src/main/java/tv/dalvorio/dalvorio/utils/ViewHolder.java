package tv.dalvorio.dalvorio.utils;

import android.view.View;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;

/**
 * Holds the views of one list row. Fields marked with {@link Inject} are looked up in the row by
 * id when the holder is built.
 */
public abstract class ViewHolder {
    private final View mRootView;

    protected ViewHolder(View rootView) {
        mRootView = rootView;
        for (Field f : getClass().getDeclaredFields()) {
            final Inject inject = f.getAnnotation(Inject.class);
            if (inject != null) {
                f.setAccessible(true);
                try {
                    f.set(this, rootView.findViewById(inject.value()));
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    public View getRootView() {
        return mRootView;
    }

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Inject {
        int value();
    }

    /**
     * A holder the adapter must not pick by itself: its rows are built by other code.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Ignore {
    }
}
