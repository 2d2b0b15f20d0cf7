/*
 * Holds the current dialog state in LiveData and turns each Action into a new state. dispatch
 * reads the current value, computes a candidate focus or value through the state's helpers, and
 * publishes it only when allowed. The owning fragment must set a first state through updateState
 * before dispatch is called.
 */
package utw.android.sequencer.view.dialog.number2;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

// 数値入力ダイアログのサブスクライブ先
public class NumberInputDialogViewModel extends ViewModel {

    /**
     * Lives as long as the ViewModel, so the entered value is kept when the fragment is recreated.
     */
    private final MutableLiveData<NumberInputDialogState> mState = new MutableLiveData<>();

    LiveData<NumberInputDialogState> getLiveState() {
        return this.mState;
    }

    void updateState(NumberInputDialogState newState) {
        // setValue notifies active observers synchronously and must be called on the main thread.
        this.mState.setValue(newState);
    }

    // カーソル移動（移動可能な位置までに制限する）
    private void moveCursor(NumberInputDialogState target, int moveTo) {
        // Clamps to maxMovableDigits: with maximum 127 and value 45, leftMost lands on 1.
        int focus = Math.min(moveTo, target.maxMovableDigits);
        this.updateState(new NumberInputDialogState(target.fixedState, focus, target.mValue));
    }

    // 値更新
    private void updateValue(NumberInputDialogState target, int newValue) {
        this.updateValue(target, newValue, false);
    }

    private void updateValue(NumberInputDialogState target, int newValue, boolean isReset) {
        // Values outside 0..maxValue, or equal to the current one, are dropped silently, leaving
        // the state and view untouched.
        if (target.canUpdate(newValue)) {
            // Non-reset updates keep the focus but cap it at the new value's digit count: deleting
            // the hundreds of 105 leaves 5 with focus 1. Resets always move focus to the ones
            // place.
            int newFocus = !isReset ? Math.min(
                    newValue == 0 ? 1 : 1 + (int) Math.log10(newValue),
                    target.mFocusedDigit) : 0;
            this.updateState(new NumberInputDialogState(target.fixedState, newFocus, newValue));
        }
    }

    // 数値入力ダイアログにおけるactionの分散
    void dispatch(Action action) {
        NumberInputDialogState current = this.getLiveState().getValue();

        if (action.getType() == NumberInputDialogAction.FOCUS_DIGIT) {
            // The argument is the touched view's tag, already parsed to an Integer by the
            // fragment.
            moveCursor(current, (Integer) action.getArg());
        } else if (NumberInputDialogAction.NUMBER_INPUT == action.getType()) {
            // The argument is the button's label text; the state computes the insertion result.
            updateValue(current,
                    current.calcNewValue(Integer.parseInt(action.getArg().toString())));
        } else if (NumberInputDialogAction.MOVE_FOCUS == action.getType()) {
            int currentFocus = current.mFocusedDigit;

            int newFocus;
            if ("leftMost".equals(action.getArg())) {
                newFocus = current.maxMovableDigits;
            } else if ("left".equals(action.getArg())) {
                newFocus = currentFocus + 1;
            } else if ("right".equals(action.getArg())) {
                newFocus = currentFocus - 1;
            } else if ("rightMost".equals(action.getArg())) {
                newFocus = 0;
            } else {
                // Any other argument raises an exception instead of being ignored.
                throw new UnsupportedOperationException("Unsupported args:" + action.getType());
            }
            this.moveCursor(current, newFocus);
        } else if (NumberInputDialogAction.ADJUST == action.getType()) {
            updateValue(current, current.adjustValue((Integer) action.getArg()));
        } else if (NumberInputDialogAction.RESET_TO_DEFAULT == action.getType()) {
            // Resets go through the same range check, so a default or initial value outside
            // 0..maxValue, or equal to the current value, is not applied.
            updateValue(current, current.fixedState.defaultValue, true);
        } else if (NumberInputDialogAction.RESET_TO_INITIAL == action.getType()) {
            updateValue(current, current.fixedState.initialValue, true);
        } else if (NumberInputDialogAction.DELETE == action.getType()) {
            updateValue(current, current.calcAfterDeletedValue());
        }
    }
}
