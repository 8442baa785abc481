/*
 * Wires click listeners by reflection. injectListeners scans the methods declared directly on the
 * object's class for ListenClick, and injectClick binds each listed view id to a listener that
 * invokes that method on the object.
 */
package tv.dalvorio.dalvorio.utils;

import android.view.View;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;

public class ListenerHelper {

    @Target(ElementType.METHOD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ListenClick {
        int[] value();
    }

    public static void injectListeners(Object o, View root) {
        for (final Method m : o.getClass().getDeclaredMethods()) {
            ListenClick lc = m.getAnnotation(ListenClick.class);
            if (lc != null) {
                injectClick(lc, o, m, root);
            }
        }
    }

    private static void injectClick(ListenClick lc, final Object o, final Method m,
                                    final View root) {
        m.setAccessible(true);

        // A method with any parameters is called with the clicked View as its sole argument;
        // otherwise it is called with none.
        final boolean passView = m.getParameterTypes().length > 0;

        final Method clickMethod = m;

        for (final int id : lc.value()) {
            // Each id must resolve to a view under root, and an id listed on two methods keeps
            // whichever listener is set last.
            root.findViewById(id).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    try {
                        if (passView) {
                            clickMethod.invoke(o, v);
                        } else {
                            clickMethod.invoke(o);
                        }
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        }
    }
}
