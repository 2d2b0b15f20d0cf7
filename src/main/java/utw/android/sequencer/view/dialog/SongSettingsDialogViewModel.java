/*
 * Holds the song settings dialog's working tempo, beats and beat unit as LiveData, plus the tempo
 * the dialog opened with, so they survive recreation and are shared with the nested pickers.
 * Setters are package-private, so only the dialog classes change the values. getTimeSignature
 * assembles beats and beat unit, and isTempoEdited compares the working tempo with the opening
 * one.
 */
package utw.android.sequencer.view.dialog;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import utw.musical.NoteValue;
import utw.musical.TimeSignature;

public class SongSettingsDialogViewModel extends ViewModel {

    /**
     * A plain int rather than LiveData, since it is read only when cancelling.
     */
    private int mInitialTempo;

    private MutableLiveData<Integer> mTempo = new MutableLiveData<>();

    private MutableLiveData<Integer> mBeats = new MutableLiveData<>();

    private MutableLiveData<Integer> mBeatUnit = new MutableLiveData<>();

    int getInitialTempo() {
        return mInitialTempo;
    }

    void setInitialTempo(int tempo) {
        mInitialTempo = tempo;
    }

    public LiveData<Integer> getTempo() {
        return mTempo;
    }

    void setTempo(int tempo) {
        mTempo.setValue(tempo);
    }

    public LiveData<Integer> getBeats() {
        return mBeats;
    }

    void setBeats(int beats) {
        mBeats.setValue(beats);
    }

    public LiveData<Integer> getBeatUnit() {
        return mBeatUnit;
    }

    void setBeatUnit(int beatUnit) {
        mBeatUnit.setValue(beatUnit);
    }

    TimeSignature getTimeSignature() {
        // Unboxes both values, so beats and beat unit must have been set first.
        return new TimeSignature(
                NoteValue.fromReciprocal(mBeatUnit.getValue()),
                mBeats.getValue());
    }

    boolean isTempoEdited() {
        // Comparing an Integer with an int unboxes it, so this compares values; for example 120
        // against 120 gives false.
        return mTempo.getValue() != mInitialTempo;
    }
}
