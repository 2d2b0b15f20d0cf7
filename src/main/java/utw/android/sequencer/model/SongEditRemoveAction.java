/*
 * Removes one event from a track by its id and reports that event as affected. counteract builds
 * an add action for the same event object, with the info slots swapped.
 */
package utw.android.sequencer.model;

/**
 * 曲の編集のうち、イベントの削除に対応する SongEditAction 本体を表すクラスです。
 */
class SongEditRemoveAction extends SongEditActionBase {

    SongEditRemoveAction(final SongEditor editor, final int trackId, final Event event) {
        super(editor, trackId, event);
    }

    @Override
    SongEditType getEditType() {
        return SongEditType.Remove;
    }

    @Override
    SongEditActionResult apply() {
        // The removal is looked up by the target event's id, so it finds the stored node even when
        // mTargetEvent is a different object with the same id.
        mEditor.getSong().getTrack(mTrackId).removeEventInternal(mTargetEvent.id);

        final SongEditActionResult.Detail detail = SongEditActionResult.createRemoveDetail(mTrackId);
        detail.affectedEvents.add(mTargetEvent);

        return SongEditActionResult.create(detail);
    }

    @Override
    SongEditAction counteract() {
        // Re-adds the same event object; SongEditAddAction will then take its id from the node
        // that is stored.
        final SongEditAddAction counterAction =
                new SongEditAddAction(mEditor, mTrackId, mTargetEvent);

        // 加算と減算で additionalInfo の設定を逆に
        counterAction.setAdditionalInfo(getAfterAdditionalInfo());
        counterAction.setAfterAdditionalInfo(getAdditionalInfo());

        return counterAction;
    }
}
