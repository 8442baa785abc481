/*
 * Class-level annotation holding one int. It is kept at runtime so it can be read by reflection,
 * and subclasses of an annotated class inherit it.
 */
package tv.dalvorio.dalvorio.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SetView {
    int value();
}
