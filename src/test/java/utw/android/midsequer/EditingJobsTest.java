/*
 * Exercises note editing on the piano roll through touches at x(tick) and y(pitch), HUD button
 * clicks and menu items. Track 0's notes are then read back as tick/pitch/velocity/length strings.
 * Asserts also check the selection, the notes the engine sounded and the editor's undo stack,
 * which grows by one for each accepted edit.
 */
package utw.android.midsequer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import org.junit.Test;

import utw.android.sequencer.model.NoteEvent;
import utw.android.sequencer.model.Song;
import utw.android.sequencer.view.pianoroll.PianoRollBasePane;

/** The note editing jobs on the piano roll, driven with touches and buttons. */
public class EditingJobsTest extends UiTest {
    @Test
    public void insertANoteByHoldingAndDragging() throws Exception {
        startWith();
        touch(roll, MotionEvent.ACTION_DOWN, x(24), y(100));
        // A 600 ms hold on an empty spot starts an insert and sounds pitch 100 at velocity 110.
        // Dragging to tick 48 then sets the length to 48 - 24 = 24.
        hold(600);
        assertTrue(AudioTest.pdMessages().contains("noteon 0 100 110"));
        touch(roll, MotionEvent.ACTION_MOVE, x(48), y(100));
        touch(roll, MotionEvent.ACTION_UP, x(48), y(100));
        assertEquals(List.of("24/100/110/24"), notes(0));
        assertEquals(1, activity.getSong().getEditor().getUndoStackSize());
    }

    @Test
    public void tapAndRectangleSelectAndQuickTapClears() throws Exception {
        startWith(new NoteEvent(24, 100, 100, 12), new NoteEvent(48, 98, 100, 12));
        tap(26, 100);
        assertEquals(1, selectedCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hud_selection_up).getVisibility());

        menu(R.id.menu_mode);
        assertEquals(PianoRollBasePane.COMMAND_SELECTION, pane.getTouchCommandMode());
        // In selection mode, a held drag from (12, 102) to (72, 96) spans ticks 12 to 72 and
        // pitches 96 to 102, which takes in both notes.
        touch(roll, MotionEvent.ACTION_DOWN, x(12), y(102));
        hold(600);
        touch(roll, MotionEvent.ACTION_MOVE, x(72), y(96));
        touch(roll, MotionEvent.ACTION_UP, x(72), y(96));
        assertEquals(2, selectedCount());

        // A quick tap on an empty spot clears the selection and hides the HUD arrows.
        tap(84, 104);
        assertEquals(0, selectedCount());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.hud_selection_up).getVisibility());
    }

    @Test
    public void dragMovesResizesAndQuickTapDeletes() throws Exception {
        startWith(new NoteEvent(24, 100, 100, 24));
        // Grabbing inside the note at tick 26 and dragging 12 ticks right and 2 pitches down moves
        // it from 24/100 to 36/98.
        touch(roll, MotionEvent.ACTION_DOWN, x(26), y(100));
        hold(200);
        touch(roll, MotionEvent.ACTION_MOVE, x(38), y(98));
        touch(roll, MotionEvent.ACTION_UP, x(38), y(98));
        assertEquals(List.of("36/98/100/24"), notes(0));

        // Tick 56 lies near the end of the moved note (36 + 24 = 60). The same 12-tick drag
        // therefore resizes it to 36 instead of moving it.
        touch(roll, MotionEvent.ACTION_DOWN, x(56), y(98));
        hold(200);
        touch(roll, MotionEvent.ACTION_MOVE, x(68), y(98));
        touch(roll, MotionEvent.ACTION_UP, x(68), y(98));
        assertEquals(List.of("36/98/100/36"), notes(0));

        // A quick tap on a note deletes it. Move, resize and delete make three undo entries.
        tap(38, 98);
        assertEquals(List.of(), notes(0));
        assertEquals(3, activity.getSong().getEditor().getUndoStackSize());
    }

    @Test
    public void draggedNotesStopThePitchesTheySounded() throws Exception {
        startWith(new NoteEvent(24, 100, 100, 24));
        touch(roll, MotionEvent.ACTION_DOWN, x(26), y(100));
        // Moving down 2 pitches sounds the new pitch. The last note-off for 100 must come after
        // its last note-on, so no pitch is left sounding.
        touch(roll, MotionEvent.ACTION_MOVE, x(26), y(98));
        touch(roll, MotionEvent.ACTION_MOVE, x(27), y(98));
        touch(roll, MotionEvent.ACTION_UP, x(27), y(98));
        assertEquals(List.of("24/98/100/24"), notes(0));
        List<String> sounds = AudioTest.pdMessages();
        assertTrue(sounds.lastIndexOf("noteon 0 100 0") > sounds.lastIndexOf("noteon 0 100 110"));

        touch(roll, MotionEvent.ACTION_DOWN, x(26), y(98));
        hold(200);
        touch(roll, MotionEvent.ACTION_CANCEL, x(26), y(98));
        sounds = AudioTest.pdMessages();
        assertEquals("a cancelled drag stops too", "noteon 0 98 0", sounds.get(sounds.size() - 1));
    }

    @Test
    public void hudArrowsMoveTheSelectionAndSoundIt() throws Exception {
        startWith(new NoteEvent(24, 100, 100, 12), new NoteEvent(36, 21, 100, 12));
        tap(26, 100);
        activity.findViewById(R.id.hud_selection_up).performClick();
        idle();
        assertEquals("24/101/100/12", notes(0).get(0));
        assertTrue(AudioTest.pdMessages().contains("noteon 0 101 100"));
        activity.findViewById(R.id.hud_selection_right).performClick();
        idle();
        assertEquals("30/101/100/12", notes(0).get(0));
        activity.findViewById(R.id.hud_selection_left).performClick();
        activity.findViewById(R.id.hud_selection_down).performClick();
        idle();
        assertEquals("24/100/100/12", notes(0).get(0));

        // a move below note 21 is refused
        activity.getPianoRollViewModel().getSelectedNotes().clear();
        // Scrolls the roll so that pitch 21, the lowest pitch a move may reach, is on screen for
        // the tap.
        pane.setViewportLocation(0, (108 - 30) * 12);
        hold(50);
        tap(38, 21);
        assertEquals(1, selectedCount());
        int undo = activity.getSong().getEditor().getUndoStackSize();
        // Down on a note already at 21 changes nothing and adds no undo entry.
        activity.findViewById(R.id.hud_selection_down).performClick();
        idle();
        assertEquals("36/21/100/12", notes(0).get(1));
        assertEquals(undo, activity.getSong().getEditor().getUndoStackSize());
    }

    @Test
    public void copyAndPasteAtTheCursor() throws Exception {
        startWith(new NoteEvent(24, 100, 100, 12));
        tap(26, 100);
        menu(R.id.menu_copy);
        assertEquals(1, ((MidSequerApplication) activity.getApplication()).getCopyNoteBuffer().size());
        // Paste puts a copy with the same pitch, velocity and length at the cursor tick, beside
        // the original.
        int cursor = pane.getCursorTick();
        menu(R.id.menu_paste);
        assertEquals(List.of("24/100/100/12", cursor + "/100/100/12"), notes(0));
    }

    @Test
    public void duplicateCopiesTheSelectionToTheNextBar() throws Exception {
        startWith(new NoteEvent(24, 100, 100, 12));
        tap(26, 100);
        menu(R.id.menu_duplicate);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The copy starts at tick 96, the start of the next 96-tick 4/4 bar, rather than 96 ticks
        // after the note.
        assertEquals(List.of("24/100/100/12", "96/100/100/12"), notes(0));
    }

    @Test
    public void undoAndRedoButtons() throws Exception {
        startWith();
        View undo = activity.findViewById(R.id.locator_tools_undo_button);
        View redo = activity.findViewById(R.id.locator_tools_redo_button);
        // Adding through the editor records an undo step. idle lets the buttons update their
        // enabled state.
        activity.getSong().getEditor().addEvent(0, new NoteEvent(24, 100, 100, 12));
        idle();
        assertTrue(undo.isEnabled());
        assertFalse(redo.isEnabled());
        undo.performClick();
        idle();
        assertEquals(List.of(), notes(0));
        assertTrue(redo.isEnabled());
        redo.performClick();
        idle();
        assertEquals(List.of("24/100/100/12"), notes(0));
    }

    @Test(expected = RuntimeException.class)
    public void anEmptyTransactionIsRefused() {
        // A transaction whose body makes no change is refused with a RuntimeException.
        new Song().getEditor().applyTransaction(0, transaction -> {});
    }
}
