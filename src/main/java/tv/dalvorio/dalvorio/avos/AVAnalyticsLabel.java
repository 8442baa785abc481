/*
 * Marks a type with one string label, kept at runtime so AVOSAnalyticsUtils can read it by
 * reflection.
 */
package tv.dalvorio.dalvorio.avos;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AVAnalyticsLabel {
    String value();
}
