/*
 * Maps one value of type T to a result of type R.
 */
package utw.function;

public interface UtFunction<T, R> {
	R apply(T t);
}
