/*
 * Callback that takes one value and returns nothing.
 */
package utw.function;

public interface UtConsumer<T> {
	void accept(T t);
}
