package utw.android.sequencer.view.pianoroll;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * The piano roll's state that outlives the activity: the current track id and the selection.
 */
public class PianoRollViewModel extends ViewModel {
    /**
     * Starts at 0 and is set only from an int, so the unboxing in getCurrentTrackId never sees
     * null.
     */
    private final MutableLiveData<Integer> mCurrentTrackId = new MutableLiveData<>(0);
    private final PianoRollSelectionViewModel mSelectedNotes = new PianoRollSelectionViewModel();

    public LiveData<Integer> getLiveCurrentTrackId() {
        return mCurrentTrackId;
    }

    public int getCurrentTrackId() {
        return mCurrentTrackId.getValue();
    }

    /** Set synchronously: the observers have run when this returns. */
    public void setCurrentTrackId(int id) {
        // setValue must be called on the main thread.
        mCurrentTrackId.setValue(id);
    }

    public PianoRollSelectionViewModel getSelectedNotes() {
        return mSelectedNotes;
    }
}
