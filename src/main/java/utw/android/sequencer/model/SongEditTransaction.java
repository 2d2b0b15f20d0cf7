/*
 * Collects the edits made inside one SongEditor.applyTransaction call for one track and turns them
 * into the action the editor applies and keeps for undo. add, remove and update each build an
 * action for the event and push it onto a stack. A run of calls of the same kind is folded into
 * one multi-action at the head, so three adds in a row leave one multi-add holding all three.
 * commit hands that action back with any additional info attached.
 */
package utw.android.sequencer.model;

import java.util.ArrayDeque;

public class SongEditTransaction {
    private final SongEditor mEditor;
    private final int mTrackId;
    /**
     * The head is the most recent action; peekFirst, removeFirst and addFirst all work on that
     * end.
     */
    private final ArrayDeque<SongEditAction> mActionStack = new ArrayDeque<>();

    /**
     * Attached only at commit, so it may be set before or after the edits.
     */
    private SongEditAdditionalInfo mAdditionalInfo;

    SongEditTransaction(SongEditor editor, int trackId) {
        mEditor = editor;
        mTrackId = trackId;
    }

    public void setAdditionalInfo(SongEditAdditionalInfo info) {
        mAdditionalInfo = info;
    }

    public void add(Event event) {
        SongEditAddAction newAction = new SongEditAddAction(mEditor, mTrackId, event);
        SongEditAction tailAction = mActionStack.peekFirst();
        // A lone add at the head is swapped for a multi-add holding it and the new one, so the
        // next add takes the middle branch.
        if (tailAction instanceof SongEditAddAction) {
            SongEditMultiAddAction multiAddAction = new SongEditMultiAddAction();
            multiAddAction.add((SongEditAddAction) mActionStack.removeFirst());
            multiAddAction.add(newAction);
            mActionStack.addFirst(multiAddAction);
        } else if (tailAction instanceof SongEditMultiAddAction) {
            ((SongEditMultiAddAction) tailAction).add(newAction);
        } else {
            mActionStack.addFirst(newAction);
        }
    }

    public void remove(Event event) {
        SongEditRemoveAction newAction = new SongEditRemoveAction(mEditor, mTrackId, event);
        SongEditAction tailAction = mActionStack.peekFirst();
        // Same folding as add, but for removes; an add between two removes keeps them in separate
        // entries.
        if (tailAction instanceof SongEditRemoveAction) {
            SongEditMultiRemoveAction multiRemoveAction = new SongEditMultiRemoveAction();
            multiRemoveAction.add((SongEditRemoveAction) mActionStack.removeFirst());
            multiRemoveAction.add(newAction);
            mActionStack.addFirst(multiRemoveAction);
        } else if (tailAction instanceof SongEditMultiRemoveAction) {
            ((SongEditMultiRemoveAction) tailAction).add(newAction);
        } else {
            mActionStack.addFirst(newAction);
        }
    }

    public void update(Event event, SongEditUpdateContext updateContext) {
        SongEditUpdateAction newAction = new SongEditUpdateAction(mEditor, mTrackId, event, updateContext);
        SongEditAction tailAction = mActionStack.peekFirst();
        if (tailAction instanceof SongEditUpdateAction) {
            SongEditMultiUpdateAction multiUpdateAction = new SongEditMultiUpdateAction();
            multiUpdateAction.add((SongEditUpdateAction) mActionStack.removeFirst());
            multiUpdateAction.add(newAction);
            mActionStack.addFirst(multiUpdateAction);
        } else if (tailAction instanceof SongEditMultiUpdateAction) {
            ((SongEditMultiUpdateAction) tailAction).add(newAction);
        } else {
            mActionStack.addFirst(newAction);
        }
    }

    SongEditAction commit() {
        // Committing with no edits recorded throws, so configure must make at least one call.
        if (mActionStack.size() == 0) {
            throw new IllegalStateException("No action committing");
        } else if (mActionStack.size() == 1) {
            SongEditAction action = mActionStack.pop();
            if (mAdditionalInfo != null) {
                action.setAdditionalInfo(mAdditionalInfo);
            }
            return action;
        } else {
            throw new IllegalStateException("TODO need to combine multi events!!");
        }
    }
}
