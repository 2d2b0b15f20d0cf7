/*
 * Moves one note event by signed tick, note and duration offsets, and builds its own inverse for
 * undo and redo.
 */
package utw.android.sequencer.model;

import utw.collections.UtLinkedList;

class SongEditUpdateAction extends SongEditActionBase {

    private final SongEditUpdateContext mUpdateContext;

    SongEditUpdateAction(SongEditor editor, int trackId, Event targetEvent, SongEditUpdateContext updateContext) {
        super(editor, trackId, targetEvent);
        mUpdateContext = updateContext;
    }

    @Override
    SongEditType getEditType() {
        return SongEditType.Update;
    }

    @Override
    SongEditActionResult apply() {
        Song song = mEditor.getSong();
        Track track = song.getTrack(mTrackId);
        // The old event is taken out by id and an edited copy is inserted rather than changed in
        // place; the result reports the inserted event.
        track.removeEventInternal(mTargetEvent.id);
        // Only note events can be updated; any other event type fails this cast.
        NoteEvent noteEvent = (NoteEvent) mTargetEvent;
        UtLinkedList.Node<Event> addedNode = track.addEventInternal(noteEvent.edit(
                mUpdateContext.getTickDistance(),
                mUpdateContext.getNoteDistance(),
                mUpdateContext.getDurationDistance()));
        SongEditActionResult.Detail detail = SongEditActionResult.createUpdateDetail(mTrackId);
        detail.affectedEvents.add(addedNode.elem);
        return SongEditActionResult.create(detail);
    }

    @Override
    SongEditAction counteract() {
        // Looks up whichever event now holds the target's id and undoes with the negated offsets,
        // swapping the before and after additional info.
        UtLinkedList.Node<Event> eventNode = mEditor.getSong().getNode(mTargetEvent.id);
        Event targetEvent = eventNode.elem;
        SongEditUpdateAction action = new SongEditUpdateAction(mEditor, mTrackId, targetEvent, mUpdateContext.inverse());
        action.setAdditionalInfo(getAfterAdditionalInfo());
        action.setAfterAdditionalInfo(getAdditionalInfo());
        return action;
    }
}
