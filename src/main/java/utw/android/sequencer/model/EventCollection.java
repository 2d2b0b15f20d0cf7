/*
 * Contract for event containers: adding, removing and testing membership, plus access to the
 * earliest start tick and to the events at that tick.
 */
package utw.android.sequencer.model;

import utw.collections.UtEnumerable;

public interface EventCollection<E extends Event> extends UtEnumerable<E>, Iterable<E> {
    int size();

    boolean hasEvent();

    void add(E event);

    void remove(E event);

    void clear();

    boolean contains(E event);

    EventCollection<E> getLeftEvents();

    int getFirstTick();
}
