/*
 * Checks the selection model taken from a new PianoRollViewModel. canEdit takes tick, note and
 * duration deltas and refuses an empty selection, as well as any shift that would put a selected
 * note below tick 0, outside notes 21 to 108, or at duration 0. computeBounds gives null when
 * empty, and otherwise the selection's extent. toNoteEventCollection gives a copy that clearing
 * the selection does not empty.
 */
package utw.android.sequencer.view.pianoroll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import utw.android.sequencer.model.NoteEvent;
import utw.android.sequencer.model.NoteEventCollection;

/** The selection rules that editing rests on. */
@RunWith(RobolectricTestRunner.class)
public class SelectionTest {
    @Test
    public void canEditRefusesAMoveThatTakesAnyNoteOutOfRange() {
        PianoRollSelectionViewModel selection = new PianoRollViewModel().getSelectedNotes();
        assertFalse("empty", selection.canEdit(0, 0, 0));
        selection.add(new NoteEvent(6, 21, 100, 6));
        selection.add(new NoteEvent(12, 108, 100, 3));
        // Moving 6 ticks back puts the note at tick 6 on tick 0, and 2 off duration leaves the
        // 3-tick note at 1, so both limits hold.
        assertTrue(selection.canEdit(-6, 0, -2));
        // One more tick back would put the first note at tick -1.
        assertFalse("below tick 0", selection.canEdit(-7, 0, 0));
        assertFalse("below note 21", selection.canEdit(0, -1, 0));
        assertFalse("above note 108", selection.canEdit(0, 1, 0));
        assertFalse("duration 0", selection.canEdit(0, 0, -3));
    }

    @Test
    public void boundsAndCopyOfTheSelection() {
        PianoRollSelectionViewModel selection = new PianoRollViewModel().getSelectedNotes();
        assertNull(selection.computeBounds());
        selection.add(new NoteEvent(6, 60, 100, 6));
        selection.add(new NoteEvent(0, 64, 100, 24));
        NoteEventCollection.Bounds bounds = selection.computeBounds();
        // The left tick is the earliest start, 0; the right tick is the latest end, 0 + 24, which
        // beats 6 + 6.
        assertEquals(0, bounds.leftTick);
        assertEquals(24, bounds.rightTick);
        assertEquals(64, bounds.topNote);
        assertEquals(60, bounds.bottomNote);

        NoteEventCollection copy = selection.toNoteEventCollection();
        selection.clear();
        assertFalse(selection.hasEvent());
        assertEquals(2, copy.size());
    }
}
