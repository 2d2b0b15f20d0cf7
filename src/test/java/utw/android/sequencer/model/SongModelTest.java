/*
 * Checks the song model and the utw collections. Equal NoteEvents must hash alike, and a composite
 * edit must undo to nothing. A track's end tick and chaser must follow notes added during
 * playback, and the sequencer must stop by itself when no listener is set. The binary tree and the
 * linked list must keep ascending order through removals.
 */
package utw.android.sequencer.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import utw.android.sequencer.EventSequencer_bk;
import utw.android.sequencer.ProjectFileTest;
import utw.collections.UtBinaryTree;
import utw.collections.UtLinkedList;

/** The song model's rules that editing and playback rest on, and the collections beneath them. */
@RunWith(RobolectricTestRunner.class)
public class SongModelTest {

    @Test
    public void eventsThatAreEqualHashAlike() {
        Set<Event> set = new HashSet<>();
        set.add(new NoteEvent(5, 60, 100, 10));
        set.add(new NoteEvent(5, 60, 100, 10));
        assertEquals(1, set.size());
    }

    @Test
    public void undoingACompositeRevertsItsChildrenLastFirst() {
        Song song = new Song();
        // The same note object, with an id from song.newEventId, is passed to both child actions.
        Event note = new NoteEvent(0, 60, 100, 10).unique(song.newEventId());
        SongEditCompositeAction composite = new SongEditCompositeAction();
        composite.add(new SongEditAddAction(song.getEditor(), 0, note));
        // The update context's first value, 10, moves the note from tick 0 to tick 10, as the
        // check after apply shows.
        composite.add(new SongEditUpdateAction(song.getEditor(), 0, note, new SongEditUpdateContext(10, 0, 0)));
        composite.apply();
        assertEquals(List.of("10/60/100/10"), ProjectFileTest.notes(song.getTrack(0)));

        // counteract builds the inverse composite; applying it reverts the move and then the add,
        // which leaves the track empty.
        SongEditAction undo = composite.counteract();
        undo.apply();
        assertEquals(List.of(), ProjectFileTest.notes(song.getTrack(0)));
    }

    @Test
    public void aTrackFollowsEditsMadeWhilePlaying() {
        Song song = new Song();
        Track track = song.getTrack(0);
        song.getEditor().addEvent(0, new NoteEvent(10, 60, 100, 10));
        // The end tick is tick plus duration: 10 + 10 = 20, then 40 + 20 = 60 for the later note.
        assertEquals(20, track.getEndTick());
        song.getEditor().addEvent(0, new NoteEvent(40, 62, 100, 20));
        assertEquals(60, track.getEndTick());

        Track.Chaser chaser = track.getChaser(10);
        List<Integer> fired = new ArrayList<>();
        chaser.setOnEventListener((t, tick, events) -> fired.add(tick));
        chaser.proceed();
        // The note at tick 12 is added after the chaser has already passed tick 10; the listener
        // still sees it, so it records ticks 10 and 12 and the chaser ends at 12.
        song.getEditor().addEvent(0, new NoteEvent(12, 64, 100, 5));
        chaser.proceed();
        chaser.proceed();
        assertEquals(12, chaser.currentTick());
        assertEquals(List.of(10, 12), fired);
    }

    @Test
    public void playbackWithoutAListenerStopsAtTheEnd() throws Exception {
        EventSequencer_bk sequencer = new EventSequencer_bk();
        Song song = new Song();
        song.getEditor().addEvent(0, new NoteEvent(0, 60, 100, 10));
        sequencer.start(song, 0);
        // Polls up to 100 times at 20 ms, about 2 s of real time, for playback to end on its own.
        for (int i = 0; i < 100 && sequencer.isPlaying(); i++) {
            Thread.sleep(20);
        }
        assertFalse(sequencer.isPlaying());
    }

    @Test
    public void collectionsKeepTheirOrderAcrossRemovals() {
        UtBinaryTree<Integer, String> tree = new UtBinaryTree<>();
        // Keys go in out of order, and 5 has keys on both sides; after each removal, forEach must
        // still visit the rest in ascending order.
        for (int key : new int[] {5, 3, 4, 8, 7}) {
            tree.add(key, "v" + key);
        }
        tree.remove(5);
        assertEquals(List.of(3, 4, 7, 8), keys(tree));
        tree.remove(3);
        tree.remove(4);
        assertEquals(List.of(7, 8), keys(tree));

        UtLinkedList<Integer> list = new UtLinkedList<>();
        list.addAll(List.of(1, 2, 3));
        // Removing the elements below 3 must leave only 3 when the list is iterated.
        list.removeIf(x -> x < 3);
        List<Integer> left = new ArrayList<>();
        for (int x : list) {
            left.add(x);
        }
        assertEquals(List.of(3), left);
    }

    private static List<Integer> keys(UtBinaryTree<Integer, String> tree) {
        List<Integer> keys = new ArrayList<>();
        tree.forEach(node -> keys.add(node.getKey()));
        return keys;
    }
}
