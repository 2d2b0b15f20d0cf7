/*
 * Adds one event to a track through Track.addEventInternal and remembers the id of the event in
 * the node that results. counteract() looks that node up by id and builds a remove action for its
 * event, with the info slots swapped. Instances compare by their target events, so
 * SongEditMultiAddAction can keep them sorted.
 */
package utw.android.sequencer.model;

import utw.collections.UtLinkedList;

/**
 * 曲の編集のうち、イベントの追加に対応する SongEditAction 本体を表すクラスです。
 */
class SongEditAddAction extends SongEditActionBase implements Comparable<SongEditAddAction> {

    /**
     * Starts as the input event's id and is replaced in apply by the id of the stored node's
     * event, which is the event that counteract removes.
     */
    private long mEventId;

    SongEditAddAction(final SongEditor editor, final int trackId, final Event inputedTargetNode) {
        super(editor, trackId, inputedTargetNode);
        mEventId = inputedTargetNode.id;
    }

    /**
     * このアクションを実行します。複数のアクションを続けて実行する場合、呼び出し元は前のアクションの結果である
     * {@link UtLinkedList.Node} を作業用ワークとして渡してください。
     *
     * @param continuousInput 前のアクションの結果。単独で実行する場合は null
     * @see SongEditActionResult.Detail#affectedEvents
     * @see MutableEventCollection
     */
    UtLinkedList.Node<Event> apply(final UtLinkedList.Node<Event> continuousInput) {
        final Track track = mEditor.getSong().getTrack(mTrackId);

        // 入力 node の具体的な書き換え
        final UtLinkedList.Node<Event> inputedNode = track.addEventInternal(mTargetEvent, continuousInput);
        mEventId = inputedNode.elem.id;

        return inputedNode;
    }

    @Override
    SongEditType getEditType() {
        return SongEditType.Add;
    }

    @Override
    SongEditActionResult apply() {
        // Standalone add, so no previous node is passed.
        final UtLinkedList.Node<Event> node = apply(null);

        final SongEditActionResult.Detail detail = SongEditActionResult.createAddDetail(mTrackId);
        detail.affectedEvents.add(node.elem);

        return SongEditActionResult.create(detail);
    }

    @Override
    SongEditAction counteract() {
        // Guards against building an undo before apply has recorded a usable id.
        if (mEventId == Event.EmptyId) {
            throw new IllegalStateException("The action has not been applied. eventId is empty.");
        }

        // Throws IllegalStateException if the event has since been removed from the song's node
        // map.
        final UtLinkedList.Node<Event> oldNode = mEditor.getSong().getNode(mEventId);
        final SongEditRemoveAction counterAction =
                new SongEditRemoveAction(mEditor, mTrackId, oldNode.elem);

        // 加算と減算で additionalInfo の設定を逆に
        counterAction.setAdditionalInfo(getAfterAdditionalInfo());
        counterAction.setAfterAdditionalInfo(getAdditionalInfo());

        return counterAction;
    }

    @Override
    public int compareTo(SongEditAddAction another) {
        // Delegates to Event ordering; the sorted list in SongEditMultiAddAction depends on it.
        return mTargetEvent.compareTo(another.mTargetEvent);
    }
}
