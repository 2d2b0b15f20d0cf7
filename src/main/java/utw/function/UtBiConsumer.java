/*
 * Callback that takes two values and returns nothing.
 */
package utw.function;

public interface UtBiConsumer<T, U> {
	void accept(T t, U u);  
}
