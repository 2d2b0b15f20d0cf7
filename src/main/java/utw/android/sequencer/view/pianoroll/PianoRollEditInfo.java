package utw.android.sequencer.view.pianoroll;

import utw.android.sequencer.model.SongEditAdditionalInfo;

/**
 * What the piano roll records with an edit so undo and redo can restore its view: the track,
 * the viewport's left tick and top note, whether the affected events become the selection, and
 * the cursor tick (Integer.MIN_VALUE when none was recorded).
 */
class PianoRollEditInfo implements SongEditAdditionalInfo {
    private final int mTrackId;
    private final int mLeftTick;
    private final int mTopNote;
    private final boolean mAreEventsSelected;
    /**
     * Integer.MIN_VALUE means no cursor tick was recorded; check for it before using the value.
     */
    private final int mCursorTick;

    PianoRollEditInfo(int trackId, int leftTick, int topNote, boolean areEventsSelected, int cursorTick) {
        mTrackId = trackId;
        mLeftTick = leftTick;
        mTopNote = topNote;
        mAreEventsSelected = areEventsSelected;
        mCursorTick = cursorTick;
    }

    PianoRollEditInfo(int trackId, int leftTick, int topNote, boolean areEventsSelected) {
        // Edits made through this constructor record no cursor tick.
        this(trackId, leftTick, topNote, areEventsSelected, Integer.MIN_VALUE);
    }

    int getTrackId() {
        return mTrackId;
    }

    boolean getAreEventsSelected() {
        return mAreEventsSelected;
    }

    int getCursorTick() {
        return mCursorTick;
    }

    @Override
    public String toString() {
        return "PianoRollEditInfo{track=" + mTrackId + ", leftTick=" + mLeftTick + ", topNote=" + mTopNote
                + ", selected=" + mAreEventsSelected + ", cursor=" + mCursorTick + "}";
    }
}
