/*
 * Immutable signed offsets for an update edit; inverse negates all three, so (5, -2, 0) becomes
 * (-5, 2, 0), the offsets an undo applies.
 */
package utw.android.sequencer.model;

public class SongEditUpdateContext {

    private final int mTickDistance;
    private final int mNoteDistance;
    private final int mDurationDistance;

    int getTickDistance() {
        return mTickDistance;
    }

    int getNoteDistance() {
        return mNoteDistance;
    }

    int getDurationDistance() {
        return mDurationDistance;
    }

    public SongEditUpdateContext(int tickDistance, int noteDistance, int durationDistance) {
        mTickDistance = tickDistance;
        mNoteDistance = noteDistance;
        mDurationDistance = durationDistance;
    }

    SongEditUpdateContext inverse() {
        return new SongEditUpdateContext(-mTickDistance, -mNoteDistance, -mDurationDistance);
    }
}
