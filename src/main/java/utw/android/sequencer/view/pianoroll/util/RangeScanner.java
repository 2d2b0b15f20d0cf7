/*
 * Records the highest and lowest note number among note events passed in as list nodes, and
 * separately among notes at exactly the tick given to init; other event types are ignored.
 */
package utw.android.sequencer.view.pianoroll.util;

import utw.android.sequencer.model.Event;
import utw.android.sequencer.model.NoteEvent;
import utw.collections.UtLinkedList;
import utw.function.UtConsumer;

public final class RangeScanner implements UtConsumer<UtLinkedList.Node<Event>> {
    int maxNote;
    int minNote;
    int currentMaxNote;
    int currentMinNote;
    public int getMaxNote() { return maxNote; }
    public int getMinNote() { return minNote; }
    public int getCurrentMaxNote() { return currentMaxNote; }
    private int mCurrentTick;

    /**
     * Resets to sentinels so the first note replaces them. If no note is seen, getMaxNote()
     * returns Integer.MIN_VALUE and getMinNote() returns Integer.MAX_VALUE.
     */
    public void init(int currentTick) {
        maxNote = Integer.MIN_VALUE;
        minNote = Integer.MAX_VALUE;
        currentMaxNote = Integer.MIN_VALUE;
        currentMinNote = Integer.MAX_VALUE;
        mCurrentTick = currentTick;
    }
    public RangeScanner() {
        init(0);
    }
    @Override
    public void accept(UtLinkedList.Node<Event> node) {
        if (node.elem instanceof NoteEvent) {
            NoteEvent note = (NoteEvent)node.elem;
            if (maxNote < note.note) maxNote = note.note;
            if (note.note < minNote) minNote = note.note;
            // With tick 480, notes 60 at tick 480 and 72 at tick 960 give an overall max of 72 but
            // a current max of 60.
            if (mCurrentTick == note.tick) {
                if (currentMaxNote < note.note) currentMaxNote = note.note;
                if (note.note < currentMinNote) currentMinNote = note.note;
            }
        }
    }
}
