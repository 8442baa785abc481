/*
 * Wraps one final value of any type, which may be null.
 */
package tv.dalvorio.dalvorio.utils;

/**
 * 将内容装箱
 */
public class Box<T> {
    public final T value;

    public Box(final T value) {
        this.value = value;
    }
}
