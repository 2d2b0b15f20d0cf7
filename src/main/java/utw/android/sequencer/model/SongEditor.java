/*
 * Applies edits to one Song and keeps an undo and redo history of them. applyTransaction builds a
 * transaction, commits it to one action, applies it and pushes it onto the undo stack, which
 * clears the redo stack. undo and redo each pop an action, apply its counteract result and push
 * that counter-action onto the opposite stack, so a stored action is never replayed itself. Every
 * stack change happens while holding the Song's monitor, and the listener is called from inside
 * that lock.
 */
package utw.android.sequencer.model;

import java.util.ArrayDeque;

import utw.function.UtConsumer;
import utw.function.UtFunction;

public class SongEditor {
    private final Song mSong;
    /**
     * Both stacks keep their latest action at the head.
     */
    private final ArrayDeque<SongEditAction> mUndoStack = new ArrayDeque<>();
    private final ArrayDeque<SongEditAction> mRedoStack = new ArrayDeque<>();

    private OnHistoryUpdateListener mOnHistoryUpdateListener;

    SongEditor(Song song) {
        mSong = song;
    }

    Song getSong() {
        return mSong;
    }

    public int getUndoStackSize() {
        synchronized (mSong) {
            return mUndoStack.size();
        }
    }

    public int getRedoStackSize() {
        synchronized (mSong) {
            return mRedoStack.size();
        }
    }

    public void setOnHistoryUpdateListener(OnHistoryUpdateListener listener) {
        mOnHistoryUpdateListener = listener;
    }

    /**
     * Sizes are read after the stacks have changed, so the listener sees the new history depth.
     */
    private void fireOnHistoryUpdate(int lastOperation, SongEditType revertedEditType, SongEditActionResult result, SongEditAdditionalInfo additionalInfo) {
        if (mOnHistoryUpdateListener != null) {
            mOnHistoryUpdateListener.onHistoryUpdate(
                    new HistoryStackInfo(
                            lastOperation,
                            revertedEditType,
                            result,
                            additionalInfo,
                            mUndoStack.size(),
                            mRedoStack.size()));
        }
    }

    public void applyTransaction(int trackId, UtConsumer<SongEditTransaction> configure) {
        applyTransaction(trackId, configure, null);
    }

    /**
     * toAdditionalInfo sees the applied result, and its answer becomes the action's after-info,
     * which an update's counteract turns into the inverse action's starting info; a null answer
     * leaves it unset.
     */
    public void applyTransaction(int trackId, UtConsumer<SongEditTransaction> configure, UtFunction<SongEditActionResult, SongEditAdditionalInfo> toAdditionalInfo) {
        synchronized (mSong) {
            SongEditTransaction tran = new SongEditTransaction(this, trackId);
            configure.accept(tran);
            SongEditAction action = tran.commit();
            SongEditActionResult result = action.apply();
            if (toAdditionalInfo != null) {
                SongEditAdditionalInfo additionalInfo = toAdditionalInfo.apply(result);
                if (additionalInfo != null) {
                    action.setAfterAdditionalInfo(additionalInfo);
                }
            }
            pushToUndoStack(action, result);
        }
    }

    public void addEvent(int trackId, Event event) {
        applyTransaction(trackId, tran -> tran.add(event));
    }

    public void removeEvent(int trackId, Event event) {
        // Checked before any transaction is opened, so a rejected call leaves the history
        // untouched.
        if (!event.hasId()) {
            throw new IllegalArgumentException("The target event must have id!");
        }
        applyTransaction(trackId, tran -> tran.remove(event));
    }

    private void pushToUndoStack(SongEditAction action, SongEditActionResult result) {
        mUndoStack.addFirst(action);
        // Any new edit discards the redo branch: after undo and then a new edit, redo does
        // nothing.
        mRedoStack.clear();
        fireOnHistoryUpdate(HistoryStackInfo.PUSH, action.getEditType(), result, action.getAdditionalInfo());
    }

    public void undo() {
        synchronized (mSong) {
            // An empty undo stack returns quietly with no listener call; redo behaves the same.
            if (mUndoStack.size() == 0) {
                return;
            }
            SongEditAction action = mUndoStack.removeFirst();
            // The counter-action, not the undone action, goes onto the redo stack, so redo
            // counteracts it in turn; for an update of +5 ticks, undo applies -5 and redo +5.
            SongEditAction counterAction = action.counteract();
            SongEditActionResult result = counterAction.apply();
            mRedoStack.addFirst(counterAction);
            // Reports the edit type and additional info of the action being undone, not of its
            // counter-action.
            fireOnHistoryUpdate(HistoryStackInfo.UNDO, action.getEditType(), result, action.getAdditionalInfo());
        }
    }

    public void redo() {
        synchronized (mSong) {
            if (mRedoStack.size() == 0) {
                return;
            }
            SongEditAction action = mRedoStack.removeFirst();
            SongEditAction counterAction = action.counteract();
            SongEditActionResult result = counterAction.apply();
            mUndoStack.addFirst(counterAction);
            fireOnHistoryUpdate(HistoryStackInfo.REDO, action.getEditType(), result, action.getAdditionalInfo());
        }
    }

    public interface OnHistoryUpdateListener {

        void onHistoryUpdate(HistoryStackInfo info);
    }

    public static class HistoryStackInfo {

        public static final int NONE = -1;
        public static final int PUSH = 0;
        public static final int UNDO = 1;
        public static final int REDO = 2;

        /**
         * State before any history change: operation NONE, type Unknown, no result or info, and
         * both sizes zero.
         */
        public final static HistoryStackInfo initialValue = new HistoryStackInfo(NONE, SongEditType.Unknown, null, null, 0, 0);

        public final int lastOperation;
        public final SongEditType revertedEditType;
        public final SongEditActionResult actionResult;
        public final SongEditAdditionalInfo additionalInfo;
        public final int undoSize;
        public final int redoSize;

        private HistoryStackInfo(int lastOperation, SongEditType revertedEditType, SongEditActionResult actionResult, SongEditAdditionalInfo additionalInfo, int undoSize, int redoSize) {
            this.lastOperation = lastOperation;
            this.revertedEditType = revertedEditType;
            this.actionResult = actionResult;
            this.additionalInfo = additionalInfo;
            this.undoSize = undoSize;
            this.redoSize = redoSize;
        }

        @Override
        public String toString() {
            return "[LastOp:" + lastOperation + ",ActionResult:" + actionResult + ",AdditionalInfo:" + additionalInfo + ",UndoSize:" + undoSize + ",RedoSize:" + redoSize + ']';
        }
    }
}
