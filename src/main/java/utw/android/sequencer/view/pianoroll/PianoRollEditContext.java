/*
 * Holds the note value used as the editing unit, starting at a sixteenth, and notifies a single
 * listener when it changes.
 */
package utw.android.sequencer.view.pianoroll;

import utw.musical.NoteValue;

class PianoRollEditContext {

    private NoteValue mEditUnit = NoteValue.SIXTEENTH;
    private OnValueChangedListener mListener;

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        mListener = listener;
    }

    private void onValueChanged() {
        if (null != mListener) {
            mListener.onValueChanged();
        }
    }

    NoteValue getEditUnit() {
        return mEditUnit;
    }

    void setEditUnit(NoteValue editUnit) {
        // Setting the current value again does nothing and fires no callback.
        if (mEditUnit != editUnit) {
            mEditUnit = editUnit;
            onValueChanged();
        }
    }

    /**
     * Ticks per edit unit from ticks per quarter; with 480 and a reciprocal of 16 this is 1920/16
     * = 120.
     */
    int unitTick(int ticks) {
        return (ticks << 2) / getEditUnit().reciprocal;
    }

    interface OnValueChangedListener {
        void onValueChanged();
    }
}
