/*
 * Applies several update actions in the order they were added and merges the affected events of
 * each into one Update detail. The track id comes from the first action. counteract builds a new
 * multi-update from each action's inverse and swaps the info slots.
 */
package utw.android.sequencer.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 曲の編集のうち、複数イベントの更新に対応する SongEditAction 本体を表すクラスです。
 */
class SongEditMultiUpdateAction extends SongEditAction {

    private final List<SongEditUpdateAction> mActions = new ArrayList<>();

    SongEditMultiUpdateAction() {
    }

    void add(final SongEditUpdateAction action) {
        mActions.add(action);
    }

    @Override
    SongEditType getEditType() {
        return SongEditType.Update;
    }

    @Override
    SongEditActionResult apply() {
        final SongEditActionResult.Detail detail
                = SongEditActionResult.createUpdateDetail(mActions.get(0).mTrackId);

        for (SongEditUpdateAction action : mActions) {
            final SongEditActionResult result = action.apply();

            // Reads only the first detail of each child result.
            for (Event event : result.details[0].affectedEvents) {
                detail.affectedEvents.add(event);
            }
        }

        return SongEditActionResult.create(detail);
    }

    @Override
    SongEditAction counteract() {
        final SongEditMultiUpdateAction action = new SongEditMultiUpdateAction();

        for (final SongEditUpdateAction editAction : mActions) {
            // The cast fails with ClassCastException unless each update's counteract returns a
            // SongEditUpdateAction.
            action.add((SongEditUpdateAction) editAction.counteract());
        }

        action.setAdditionalInfo(getAfterAdditionalInfo());
        action.setAfterAdditionalInfo(getAdditionalInfo());

        return action;
    }
}
