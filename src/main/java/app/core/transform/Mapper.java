/*
 * Single-method contract that turns a value of type T into a value of type R.
 */
package app.core.transform;

public interface Mapper<T, R> {
    R apply(T t);
}
