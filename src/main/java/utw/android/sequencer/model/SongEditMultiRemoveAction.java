/*
 * Removes several events in the order the actions were added and reports them all in one Remove
 * detail, using the track id of the first action. counteract builds a SongEditMultiAddAction,
 * which sorts the re-additions by event, and swaps the info slots.
 */
package utw.android.sequencer.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 曲の編集のうち、複数イベントの削除に対応する SongEditAction 本体を表すクラスです。
 */
class SongEditMultiRemoveAction extends SongEditAction {

    private final List<SongEditRemoveAction> mActions = new ArrayList<>();

    void add(final SongEditRemoveAction action) {
        mActions.add(action);
    }

    @Override
    SongEditType getEditType() {
        return SongEditType.Remove;
    }

    @Override
    SongEditActionResult apply() {
        final SongEditActionResult.Detail detail
                = SongEditActionResult.createRemoveDetail(mActions.get(0).mTrackId);

        for (final SongEditRemoveAction action : mActions) {
            action.apply();
            // Records the event held by the action rather than looking it up in the song again.
            detail.affectedEvents.add(action.mTargetEvent);
        }

        return SongEditActionResult.create(detail);
    }

    @Override
    SongEditAction counteract() {
        final SongEditMultiAddAction counterAction = new SongEditMultiAddAction();

        for (final SongEditRemoveAction action : mActions) {
            // The cast holds because SongEditRemoveAction.counteract returns a SongEditAddAction.
            counterAction.add((SongEditAddAction) action.counteract());
        }

        counterAction.setAdditionalInfo(getAfterAdditionalInfo());
        counterAction.setAfterAdditionalInfo(getAdditionalInfo());

        return counterAction;
    }
}
