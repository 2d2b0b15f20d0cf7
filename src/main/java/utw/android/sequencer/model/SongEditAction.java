/*
 * Base for undoable song edits: apply() performs the edit and returns the affected events, while
 * counteract() only builds the inverse action, which the caller must apply itself. Subclasses swap
 * the before and after info slots in the inverse, so undo carries the mirrored info.
 */
package utw.android.sequencer.model;

abstract class SongEditAction {

    private SongEditAdditionalInfo mAdditionalInfo;
    private SongEditAdditionalInfo mAfterAdditionalInfo;

    void setAdditionalInfo(SongEditAdditionalInfo additionalInfo) {
        mAdditionalInfo = additionalInfo;
    }

    SongEditAdditionalInfo getAdditionalInfo() {
        return mAdditionalInfo;
    }

    void setAfterAdditionalInfo(SongEditAdditionalInfo additionalInfo) {
        mAfterAdditionalInfo = additionalInfo;
    }

    SongEditAdditionalInfo getAfterAdditionalInfo() {
        return mAfterAdditionalInfo;
    }

    abstract SongEditType getEditType();

    abstract SongEditActionResult apply();

    abstract SongEditAction counteract();

}
