/*
 * Holds the event nodes of a set of notes without duplicates and answers questions about them. It
 * reports whether a shared shift in tick, note and length keeps every note valid, which note is
 * earliest and lowest, which notes share the earliest tick, and the tick and pitch box they cover.
 * Every query walks the list on each call, and resetList replaces the contents with the elements
 * of the given list.
 */
package utw.android.sequencer.view.pianoroll;

import java.util.ArrayList;
import java.util.List;

import utw.android.sequencer.model.Event;
import utw.android.sequencer.model.NoteEvent;
import utw.android.sequencer.view.C;
import utw.collections.UtLinkedList;

public class NodeEventCollection {
    private final List<UtLinkedList.Node<Event>> list = new ArrayList<>(20);

    public List<UtLinkedList.Node<Event>> getList() {
        return this.list;
    }
    public int size() { return this.list.size(); }

    public void resetList(List<UtLinkedList.Node<Event>> updatingList) {
        this.list.clear();
        this.list.addAll(updatingList);
    }

    public boolean hasEvent() {
        return this.list.size() > 0;
    }
    public void add(UtLinkedList.Node<Event> noteEvent) {
        if (noteEvent == null) return;
        // Null and already present nodes are ignored, so the list never holds the same node twice.
        if (this.list.contains(noteEvent)) return;
        this.list.add(noteEvent);
    }
    public void remove(UtLinkedList.Node<Event> ne) {
        if (this.list.contains(ne)) {
            this.list.remove(ne);
        }
    }
    public void clear() {
        this.list.clear();
    }
    public boolean contains(UtLinkedList.Node<Event> ne) {
        return this.list.contains(ne);
    }
    /**
     * Checks every NoteEvent as if all the deltas were applied: the tick must stay at 0 or above,
     * the note within C.MIN_NOTE_NUM to C.MAX_NOTE_NUM and the duration above 0. Other event types
     * are skipped and an empty list passes; for example, a note at tick 30 with tickDelta -40
     * fails.
     */
    boolean canEdit(int tickDelta, int noteDelta, int durationDelta){
        for (UtLinkedList.Node<Event> nne : this.list) {
            if (nne.elem instanceof NoteEvent) {
                NoteEvent ne = (NoteEvent)nne.elem;
                int newTick = ne.tick + tickDelta;
                int newNote = ne.note + noteDelta;
                int newDuration = ne.duration + durationDelta;
                if (newTick < 0 || newNote < C.MIN_NOTE_NUM
                        || newNote > C.MAX_NOTE_NUM
                        || newDuration <= 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The earliest tick wins, ties go to the lowest note, and of two equal notes the later node
     * wins; an empty list gives Integer.MIN_VALUE. This method and the next two treat every
     * element as a NoteEvent.
     */
    public int computeLeftBottomNote() {
        NoteEvent leftBottom = null;
        for (UtLinkedList.Node<Event> nne : this.list) {
            NoteEvent ne = (NoteEvent)nne.elem;
            if (leftBottom == null || ne.tick < leftBottom.tick) {
                leftBottom = ne;
            } else if (ne.tick == leftBottom.tick) {
                if (ne.note <= leftBottom.note) {
                    leftBottom = ne;
                }
            }
        }
        return leftBottom == null ? Integer.MIN_VALUE : leftBottom.note;
    }
    /**
     * Returns the distinct notes that share the smallest tick: with ticks 480, 0, 0 the first note
     * is dropped when a 0 appears, and the result is the two notes at 0.
     */
    public NoteEvent[] getLeftNoteEvents() {
        List<NoteEvent> result = new ArrayList<>();
        int leftTick = Integer.MAX_VALUE;
        for (UtLinkedList.Node<Event> nne : this.list) {
            NoteEvent ne = (NoteEvent)nne.elem;
            if (leftTick < ne.tick) {
                continue;
            } else if (ne.tick < leftTick) {
                result.clear();
                leftTick = ne.tick;
            }
            if (result.contains(ne)) {
                continue;
            }
            result.add(ne);

        }
        return result.toArray(new NoteEvent[0]);
    }
    /**
     * Returns null for an empty list; otherwise left is the smallest start tick, right the largest
     * end tick, top the highest note number and bottom the lowest.
     */
    public NoteEventsBounds computeBounds() {
        NoteEventsBounds bounds = null;
        if (this.list.size() > 0) {
            int minTick, maxTick, minNote, maxNote;
            minTick = Integer.MAX_VALUE;
            minNote = Integer.MAX_VALUE;
            maxTick = Integer.MIN_VALUE;
            maxNote = Integer.MIN_VALUE;

            for (UtLinkedList.Node<Event> nne : this.list) {

                if (nne.elem.tick < minTick) {
                    minTick = nne.elem.tick;
                }
                if (maxTick < nne.elem.endTick) {
                    maxTick = nne.elem.endTick;
                }
                NoteEvent ne = (NoteEvent)nne.elem;
                if (ne.note < minNote) {
                    minNote = ne.note;
                }
                if (maxNote < ne.note) {
                    maxNote = ne.note;
                }
            }
            bounds = new NoteEventsBounds(minTick, maxNote, maxTick, minNote);
        }
        return bounds;
    }
    public static class NoteEventsBounds {
        public final int leftTick;
        public final int topNote;
        public final int rightTick;
        public final int bottomNote;
        public NoteEventsBounds(int leftTick, int topNote, int rightTick, int bottomNote) {
            this.leftTick = leftTick;
            this.topNote = topNote;
            this.rightTick = rightTick;
            this.bottomNote = bottomNote;
        }
    }
}
