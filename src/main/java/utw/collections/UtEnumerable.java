package utw.collections;

import utw.function.UtConsumer;

/**
 * A minimal iteration contract: the consumer is called once per element, in the implementation's
 * own order.
 */
public interface UtEnumerable<T> {
    /**
     * Perform a forEach operation.
     * @param consumer a operator to perform
     */
    void forEach(UtConsumer<T> consumer);
}
