/*
 * Holds the number-input dialog's state as LiveData and turns each dispatched Action into a new
 * immutable NumberInputDialogState. Each new state copies the range, default and initial values
 * and changes only the focused digit or the value. The fragment seeds the state with updateState,
 * dispatches from button clicks, and observes getLiveState to redraw. dispatch reads the current
 * state first, so it relies on a state always being present, which the constructor guarantees. An
 * action type matching none of the constants leaves the state unchanged.
 */
package utw.android.sequencer.view.dialog.number;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class NumberInputDialogViewModel extends ViewModel {

    // available state operations.
    static final String ACTION_FOCUS_DIGIT = "ACTION_FOCUS_DIGIT"; // click digit
    static final String ACTION_NUMBER_INPUT = "ACTION_NUMBER_INPUT"; // click number zero to nine.
    static final String ACTION_MOVE_FOCUS = "ACTION_MOVE_FOCUS"; // move focus to left/right
    static final String ACTION_ADJUST = "ACTION_ADJUST"; // add up/down(plus/minus) 1 to original value.
    static final String ACTION_RESET_TO_DEFAULT = "ACTION_RESET_TO_DEFAULT"; // reset value to default
    static final String ACTION_RESET_TO_INITIAL = "ACTION_RESET_TO_INITIAL"; // reset value to initial

    /**
     * Kept private and mutable, and handed out only as read-only LiveData, so changes go through
     * updateState or dispatch.
     */
    private final MutableLiveData<NumberInputDialogState> mState = new MutableLiveData<>();

    /**
     * This default state (range 0 to 127, default 100, value 0, focus on the hundreds) stays in
     * place until the fragment calls updateState.
     */
    NumberInputDialogViewModel() {
        mState.setValue(
                new NumberInputDialogState(
                        127, // max value
                        0,   // min value
                        100, // default value
                        0,   // initial value
                        2,   // focused digit
                        0)
        );
    }

    LiveData<NumberInputDialogState> getLiveState() {
        return mState;
    }

    void updateState(NumberInputDialogState newState) {
        mState.setValue(newState);
    }

    void dispatch(Action action) {
        NumberInputDialogState state = mState.getValue();
        // The argument must be an Integer, or the cast throws; it is used as the new focus without
        // a range check.
        if(ACTION_FOCUS_DIGIT.equals(action.getType())) {
            mState.setValue(
                    new NumberInputDialogState(
                            state.mMaxValue, state.mMinValue, state.mDefaultValue, state.mInitialValue
                            , (Integer)action.getArg()
                            , state.mValue)
            );
        } else if(ACTION_NUMBER_INPUT.equals(action.getType())) {
            // calcNewValue keeps the digits left of the focus, puts the input in the focused digit
            // and clears the digits to its right. For example, with value 64, focus 1 and input 2,
            // the kept part is (64/100)*100 = 0, and 0 + 2*10 = 20.
            int newValue = state.calcNewValue(Integer.parseInt(action.getArg().toString()));
            // After each input the focus moves one digit right and then stays on the ones digit.
            int nextFocusedDigit = state.mFocusedDigit > 0 ? state.mFocusedDigit - 1 : state.mFocusedDigit;
            mState.setValue(
                    new NumberInputDialogState(
                            state.mMaxValue, state.mMinValue, state.mDefaultValue, state.mInitialValue
                            , nextFocusedDigit
                            , newValue)
            );
        } else if(ACTION_MOVE_FOCUS.equals(action.getType())) {
            // Left raises the digit position and right lowers it.
            int newFocusDigit = state.mFocusedDigit;
            if("left".equals(action.getArg())) {
                newFocusDigit = state.mFocusedDigit + 1;
            } else if("right".equals(action.getArg())) {
                newFocusDigit = state.mFocusedDigit - 1;
            }
            mState.setValue(
                    new NumberInputDialogState(
                            state.mMaxValue, state.mMinValue, state.mDefaultValue, state.mInitialValue
                            , newFocusDigit
                            , state.mValue)
            );
        } else if(ACTION_ADJUST.equals(action.getType())) {
            // A step that would leave min..max publishes no new state, so observers are not
            // triggered.
            int newValue = state.mValue + (Integer)action.getArg();
            if(state.mMinValue <= newValue && newValue <= state.mMaxValue) {
                mState.setValue(
                        new NumberInputDialogState(
                                state.mMaxValue, state.mMinValue, state.mDefaultValue, state.mInitialValue
                                , state.mFocusedDigit
                                , newValue)
                );
            }
        } else if(ACTION_RESET_TO_DEFAULT.equals(action.getType())) {
            // Both resets keep the current focus and replace only the value.
            mState.setValue(
                    new NumberInputDialogState(
                            state.mMaxValue, state.mMinValue, state.mDefaultValue, state.mInitialValue
                            , state.mFocusedDigit
                            , state.mDefaultValue)
            );
        } else if(ACTION_RESET_TO_INITIAL.equals(action.getType())) {
            mState.setValue(
                    new NumberInputDialogState(
                            state.mMaxValue, state.mMinValue, state.mDefaultValue, state.mInitialValue
                            , state.mFocusedDigit
                            , state.mInitialValue)
            );
        }

    } // end of "void dispatch(Action action){"
} // end of "public class NumberInputDialogViewModel extends ViewModel {"
