/*
 * Maps event ids to the track id and list node of each event, and hands out new ids that count up
 * from 0.
 */
package utw.android.sequencer.model;

import androidx.collection.LongSparseArray;

import utw.collections.UtLinkedList;

public class EventNodeStore {
    private final LongSparseArray<EventNodeEntry> mNodeMap;
    private long mEventId;

    public EventNodeStore() {
        this.mNodeMap = new LongSparseArray<>();
        this.mEventId = 0L;
    }

    long newEventId() {
        // Post-increment returns 0, then 1, then 2, and so on.
        return this.mEventId++;
    }

    EventNodeEntry get(final long eventId) {
        // An unknown id throws IllegalStateException instead of returning null.
        if (!this.mNodeMap.containsKey(eventId)) {
            throw new IllegalStateException("Not found corresponding node for eventId. Node structure may be corrupted.");
        }
        return this.mNodeMap.get(eventId);
    }

    void put(final long eventId, final int trackId, final UtLinkedList.Node<Event> node) {
        this.mNodeMap.put(eventId, new EventNodeEntry(trackId, node));
    }

    void removeById(final long id) {
        this.mNodeMap.remove(id);
    }

    /**
     * Immutable pair of the track id and the list node of one event.
     */
    static class EventNodeEntry {
        private final int mTrackId;
        private final UtLinkedList.Node<Event> mNode;

        int getTrackId() {
            return mTrackId;
        }

        UtLinkedList.Node<Event> getNode() {
            return mNode;
        }

        EventNodeEntry(final int trackId, final UtLinkedList.Node<Event> node) {
            this.mTrackId = trackId;
            this.mNode = node;
        }
    }
}
