package utw.android.sequencer.view.pianoroll;

import androidx.lifecycle.LiveData;

import java.util.Iterator;

import utw.android.sequencer.model.NoteEvent;
import utw.android.sequencer.model.NoteEventCollection;
import utw.function.UtConsumer;

/**
 * The selected notes of the piano roll. Observers get this object after every change.
 */
public class PianoRollSelectionViewModel extends LiveData<PianoRollSelectionViewModel> implements Iterable<NoteEvent> {
    /**
     * Observers receive this object itself, so they read the live selection rather than a
     * snapshot; use toNoteEventCollection to keep one.
     */
    private final NoteEventCollection mEvents = new NoteEventCollection();

    /**
     * Every change calls setValue, which LiveData allows only on the main thread.
     */
    public void add(NoteEvent e) {
        mEvents.add(e);
        setValue(this);
    }

    public void remove(NoteEvent e) {
        mEvents.remove(e);
        setValue(this);
    }

    public void clear() {
        mEvents.clear();
        setValue(this);
    }

    /** Changes the selection in one batch; observers hear of it once, afterwards. */
    public void manipulate(UtConsumer<NoteEventCollection> batch) {
        // The batch changes the live collection, and one notification follows however many changes
        // it makes.
        batch.accept(mEvents);
        setValue(this);
    }

    public boolean contains(NoteEvent e) {
        return mEvents.contains(e);
    }

    public boolean hasEvent() {
        return mEvents.hasEvent();
    }

    public boolean canEdit(int tickDelta, int noteDelta, int durationDelta) {
        return mEvents.canEdit(tickDelta, noteDelta, durationDelta);
    }

    public NoteEventCollection.Bounds computeBounds() {
        return mEvents.computeBounds();
    }

    public NoteEventCollection getLeftEvents() {
        return mEvents.getLeftEvents();
    }

    /** A copy, unaffected by later changes of the selection. */
    public NoteEventCollection toNoteEventCollection() {
        return mEvents.duplicate();
    }

    @Override
    public Iterator<NoteEvent> iterator() {
        // Iterates the live collection, not a copy.
        return mEvents.iterator();
    }
}
