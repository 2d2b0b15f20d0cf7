/*
 * Stores the editor, the target track index and the target event that single-event add and remove
 * actions work on.
 */
package utw.android.sequencer.model;

abstract class SongEditActionBase extends SongEditAction {

    final int mTrackId;
    final SongEditor mEditor;
    final Event mTargetEvent;

    SongEditActionBase(final SongEditor editor, final int trackId, final Event event) {
        mEditor = editor;
        mTrackId = trackId;
        mTargetEvent = event;
    }

}
