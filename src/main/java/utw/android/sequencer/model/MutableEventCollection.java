/*
 * EventCollection backed by a UtSortedLinkedList. add ignores null and any event already present
 * by equals, so the list holds no equal duplicates. duplicate builds a new collection through the
 * package constructor from list.clone().
 */
package utw.android.sequencer.model;

import java.util.Iterator;

import utw.collections.UtSortedLinkedList;
import utw.function.UtConsumer;

public class MutableEventCollection<E extends Event> implements EventCollection<E> {
    final UtSortedLinkedList<E> mList;

    public MutableEventCollection() {
        this.mList = new UtSortedLinkedList<>();
    }

    MutableEventCollection(UtSortedLinkedList<E> list) {
        this.mList = list.clone();
    }

    @Override
    public int size() {
        return mList.size();
    }

    @Override
    public boolean hasEvent() {
        return mList.size() > 0;
    }

    @Override
    public void add(E event) {
        if (null == event) return;
        if (mList.contains(event)) {
            return;
        }
        mList.add(event);
    }

    @Override
    public void remove(E event) {
        mList.remove(event);
    }

    @Override
    public void clear() {
        mList.clear();
    }

    @Override
    public boolean contains(E event) {
        return mList.contains(event);
    }

    @Override
    public EventCollection<E> getLeftEvents() {
        if (mList.size() == 0) {
            return null;
        }

        EventCollection<E> c = new MutableEventCollection<>();
        final int firstTick = mList.first().elem.tick;
        mList.enumerateWhile(node -> node.elem.tick == firstTick, node -> c.add(node.elem));
        return c;
    }

    @Override
    public int getFirstTick() {
        // Throws IllegalStateException on an empty collection instead of returning a sentinel.
        if (mList.size() == 0) {
            throw new IllegalStateException("Collection is empty!");
        }
        return mList.first().elem.tick;
    }

    @Override
    public Iterator<E> iterator() {
        return mList.iterator();
    }

    @Override
    public void forEach(UtConsumer<E> consumer) {
        mList.forEach(consumer);
    }

    public MutableEventCollection<E> duplicate() {
        return new MutableEventCollection<>(mList);
    }
}
