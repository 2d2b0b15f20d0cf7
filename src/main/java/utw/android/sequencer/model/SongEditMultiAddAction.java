/*
 * Adds several events to one track. The add actions are kept in a list sorted by target event and
 * applied in that order, with each add receiving the node produced by the previous one. All added
 * events are gathered into a single Add detail. counteract builds a multi-remove from each add's
 * inverse and swaps the info slots.
 */
package utw.android.sequencer.model;

import utw.collections.UtLinkedList;
import utw.collections.UtSortedLinkedList;

/**
 * 曲の編集のうち、複数イベントの追加に対応する SongEditAction 本体を表すクラスです。
 */
class SongEditMultiAddAction extends SongEditAction {

    /**
     * Sorted by SongEditAddAction.compareTo, so insertion order does not matter.
     */
    private final UtSortedLinkedList<SongEditAddAction> mActions = new UtSortedLinkedList<>();

    void add(final SongEditAddAction action) {
        mActions.add(action);
    }

    @Override
    SongEditType getEditType() {
        return SongEditType.Add;
    }

    @Override
    SongEditActionResult apply() {
        final SongEditActionResult.Detail detail
                = SongEditActionResult.createAddDetail(mActions.get(0).mTrackId);

        UtLinkedList.Node<Event> continuousInput = null;
        for (final SongEditAddAction action : mActions) {
            // The previous node feeds into the next add, which is why the sorted order matters.
            continuousInput = action.apply(continuousInput);

            detail.affectedEvents.add(continuousInput.elem);
        }

        return SongEditActionResult.create(detail);
    }

    @Override
    SongEditAction counteract() {
        final SongEditMultiRemoveAction counterAction = new SongEditMultiRemoveAction();

        for (final SongEditAddAction action : mActions) {
            // The cast holds because SongEditAddAction.counteract always returns a
            // SongEditRemoveAction.
            counterAction.add((SongEditRemoveAction) action.counteract());
        }

        counterAction.setAdditionalInfo(getAfterAdditionalInfo());
        counterAction.setAfterAdditionalInfo(getAdditionalInfo());

        return counterAction;
    }
}
