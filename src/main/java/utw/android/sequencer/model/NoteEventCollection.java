/*
 * Collection of NoteEvents that adds editing checks, geometry helpers and a filter from any event
 * collection. It reuses the sorted list of its parent and relies on that order to take the
 * leftmost tick from the first node.
 */
package utw.android.sequencer.model;

import utw.collections.UtSortedLinkedList;

public class NoteEventCollection extends MutableEventCollection<NoteEvent> {
    public NoteEventCollection() {
    }

    private NoteEventCollection(UtSortedLinkedList<NoteEvent> list) {
        super(list);
    }

    /**
     * Stricter than NoteEvent.edit: every shifted note must keep tick ≥ 0, a note from 21 to 108
     * and a duration above 0; an empty collection returns false. For example, note 106 with
     * noteDistance 3 fails because 109 > 108.
     */
    public boolean canEdit(final int tickDistance, final int noteDistance, final int durationDistance) {
        if (this.mList.size() == 0) {
            return false;
        }

        for (final NoteEvent e : this.mList) {
            final int newTick = e.tick + tickDistance;
            final int newNote = e.note + noteDistance;
            final int newDuration = e.duration + durationDistance;
            if (newTick < 0 || newNote < 21 || 108 < newNote || newDuration <= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds the earliest tick, taking the lowest note among ties; a later event replaces the
     * current pick when its tick is smaller, or the tick is equal and its note is not higher.
     * Returns Integer.MIN_VALUE when empty.
     */
    public int computeLeftBottomNote() {
        NoteEvent leftBottom = null;

        for (final NoteEvent e : this.mList) {
            if (leftBottom != null) {
                if (e.tick > leftBottom.tick) {
                    continue;
                }
                if (e.tick == leftBottom.tick && leftBottom.note < e.note) {
                    continue;
                }
            }
            leftBottom = e;
        }
        return (leftBottom != null) ? leftBottom.note : Integer.MIN_VALUE;
    }

    /**
     * leftTick comes from the first node, since the list is sorted by start tick; rightTick is the
     * largest endTick, not the last start. Returns null when empty.
     */
    public Bounds computeBounds() {
        if (this.mList.size() > 0) {
            int leftTick = this.mList.first().elem.tick;
            int rightTick = Integer.MIN_VALUE;
            int topNote = Integer.MIN_VALUE;
            int bottomNote = Integer.MAX_VALUE;

            for (final NoteEvent e : this.mList) {
                if (rightTick < e.endTick) {
                    rightTick = e.endTick;
                }
                if (e.note < bottomNote) {
                    bottomNote = e.note;
                }
                if (topNote < e.note) {
                    topNote = e.note;
                }
            }
            return new Bounds(leftTick, topNote, rightTick, bottomNote);
        }
        return null;
    }

    /**
     * Needs a non-empty collection, because computeBounds returns null when empty.
     */
    public int getLastTick() {
        return this.computeBounds().rightTick;
    }

    public int getDuration() {
        return this.computeBounds().duration();
    }

    @Override
    public NoteEventCollection duplicate() {
        return new NoteEventCollection(this.mList);
    }

    @Override
    public NoteEventCollection getLeftEvents() {
        if (mList.size() == 0) {
            return null;
        }

        NoteEventCollection c = new NoteEventCollection();
        final int firstTick = mList.first().elem.tick;
        mList.enumerateWhile(node -> node.elem.tick == firstTick, node -> c.add(node.elem));
        return c;
    }

    /**
     * Keeps only NoteEvent entries; equal notes are collapsed by add.
     */
    public static NoteEventCollection asNoteEvents(EventCollection<?> src) {
        NoteEventCollection c = new NoteEventCollection();
        for (Event e : src) {
            if (e instanceof NoteEvent) {
                c.add((NoteEvent) e);
            }
        }
        return c;
    }

    public static class Bounds {
        public final int leftTick;
        public final int rightTick;
        public final int topNote;
        public final int bottomNote;

        /**
         * The argument order is left, top, right, bottom, which differs from the field order.
         */
        private Bounds(final int leftTick, final int topNote, final int rightTick, final int bottomNote) {
            this.leftTick = leftTick;
            this.topNote = topNote;
            this.rightTick = rightTick;
            this.bottomNote = bottomNote;
        }

        /**
         * For example, notes spanning ticks 0 to 480 and 240 to 960 give 960 − 0 = 960.
         */
        public int duration() {
            return this.rightTick - this.leftTick;
        }
    }
}
