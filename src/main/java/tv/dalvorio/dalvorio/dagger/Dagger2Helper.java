package tv.dalvorio.dalvorio.dagger;

import java.lang.reflect.Method;

public class Dagger2Helper {

    /**
     * Calls the component's inject method for the target's own class, or else for the nearest
     * superclass that has one. Does nothing if no inject method takes the target.
     */
    public static <C> void inject(Class<C> componentClass, C component, Object target) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            final Method inject;
            try {
                inject = componentClass.getMethod("inject", c);
            } catch (NoSuchMethodException e) {
                continue;
            }
            try {
                inject.invoke(component, target);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return;
        }
    }
}
