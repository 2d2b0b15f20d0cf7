/*
 * Keeps events in a sorted linked list with a TreeMap index from tick buckets (tick >> shiftBits)
 * to the first node of each bucket. Inserts and range walks begin at a bucket's node, not at the
 * list head. addEvent and removeEvent keep each bucket pointing at its first node.
 */
package utw.android.sequencer.model;

import java.util.Map;
import java.util.TreeMap;

import utw.collections.UtLinkedList;
import utw.collections.UtSortedLinkedList;
import utw.function.UtConsumer;
import utw.function.UtPredicate;

public final class EventCollectionLegacy {
    /**
     * With 2 bits, each bucket covers 4 ticks; tick 13 maps to key 3 (ticks 12 to 15).
     */
    private static final int TICK_SHIFT_BITS = 2;
    private final int mShiftBits;
    private final TreeMap<Integer, UtLinkedList.Node<Event>> mIndexMap;
    private final UtSortedLinkedList<Event> mEventList;
    private final UtPredicate<UtLinkedList.Node<Event>> mEachEventsPredicate = new UtPredicate<UtLinkedList.Node<Event>>() {
        @Override
        public boolean test(UtLinkedList.Node<Event> node) {
            return node.elem.tick <= EventCollectionLegacy.this.mCapturedEachEventsToTick;
        }
    };
    private int mCapturedEachEventsToTick;

    public EventCollectionLegacy() {
        this.mEventList = new UtSortedLinkedList<>();
        this.mIndexMap = new TreeMap<>();
        this.mShiftBits = TICK_SHIFT_BITS;
    }

    public EventCollectionLegacy(final int shiftBits) {
        this.mEventList = new UtSortedLinkedList<>();
        this.mIndexMap = new TreeMap<>();
        this.mShiftBits = shiftBits;
    }

    private Integer genKey(final int tick) {
        return tick >> this.mShiftBits;
    }

    public void addEvent(final Event event) {
        final Integer key = genKey(event.tick);
        // Inserts starting from the nearest bucket at or below the key. The index is updated when
        // the key was missing, or when the new node's tick is not after the current bucket head's.
        final Map.Entry<Integer, UtLinkedList.Node<Event>> entry = this.mIndexMap.floorEntry(key);
        if (entry != null) {
            final UtLinkedList.Node<Event> node = this.mEventList.insert(entry.getValue(), event);
            if (!entry.getKey().equals(key) || node.elem.tick <= entry.getValue().elem.tick) {
                this.mIndexMap.put(key, node);
            }
            return;
        }
        final UtLinkedList.Node<Event> node = this.mEventList.insert(event);
        this.mIndexMap.put(key, node);
    }

    public void removeEvent(final UtLinkedList.Node<Event> node) {
        final Integer key = this.genKey(node.elem.tick);
        // Only a bucket head needs index work: the next node takes over if it is in the same
        // bucket, otherwise the key is removed.
        if (this.mIndexMap.containsKey(key) && this.mIndexMap.get(key) == node) {
            final UtLinkedList.Node<Event> nextNode = this.mEventList.next(node);
            if (nextNode != null && key.equals(this.genKey(nextNode.elem.tick))) {
                this.mIndexMap.put(key, nextNode);
            } else {
                this.mIndexMap.remove(key);
            }
        }
        this.mEventList.remove(node);
    }

    /**
     * The start tick only picks where the walk begins; if that exact bucket has no entry, it
     * starts from the list head. The walk stops at the first event whose tick is above endTick,
     * which is stored in a field read by the shared predicate.
     */
    public void eachEvents(final int sideEffectLessStartTick, final int endTick, final UtConsumer<UtLinkedList.Node<Event>> consumer) {
        this.mCapturedEachEventsToTick = endTick;
        final Integer key = this.genKey(sideEffectLessStartTick);
        if (this.mIndexMap.containsKey(key)) {
            final UtLinkedList.Node<Event> node = this.mIndexMap.get(key);
            this.mEventList.enumerateWhile(node, this.mEachEventsPredicate, consumer);
        } else {
            this.mEventList.enumerateWhile(this.mEachEventsPredicate, consumer);
        }
    }
}
