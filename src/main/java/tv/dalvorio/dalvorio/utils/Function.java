/*
 * Single-method transformation from an F value to a T value.
 */
package tv.dalvorio.dalvorio.utils;

public interface Function<F, T>
{
    T apply(F input);
}
