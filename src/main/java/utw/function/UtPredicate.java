/*
 * Yes-or-no test applied to one value of type T.
 */
package utw.function;

public interface UtPredicate<T> {
	boolean test(T t);
}
