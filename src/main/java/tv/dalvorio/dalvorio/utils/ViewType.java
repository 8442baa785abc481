/*
 * Declares a runtime-visible, type-level annotation holding an int array that reflection can read
 * and subclasses inherit.
 */
package tv.dalvorio.dalvorio.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * View types handled by the annotated class.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ViewType {
    int[] value();
}
