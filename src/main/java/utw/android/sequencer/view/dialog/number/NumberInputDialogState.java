package utw.android.sequencer.view.dialog.number;

/**
 * Immutable snapshot; every change builds a new state, and the derived fields are computed once in
 * the constructor.
 */
public class NumberInputDialogState {

    final int mMaxValue;
    final int mMinValue;
    final int mDefaultValue;
    final int mInitialValue;

    final int mFocusedDigit; // most right digit is 0
    final int mValue;

    // measured from mMaxValue
    private final int mMaxFocusableDigit;

    // level of focused digit
    private final int mLevel;
    // value in digits higher than focused digit
    private final int mTruncatedValueFromLeftDigitOfFocus;

    NumberInputDialogState(int maxValue, int minValue, int defaultValue, int initialValue,
                           int focusedDigit,
                           int value) {
        // set final values
        mMaxValue = maxValue;
        mMinValue = minValue;
        mDefaultValue = defaultValue;
        mInitialValue = initialValue;
        mFocusedDigit = focusedDigit;
        mValue = value;

        // init for calculation
        mMaxFocusableDigit = (int)Math.log10(mMaxValue);

        mLevel = (int)Math.pow(10, mFocusedDigit);

        // Keeps only the digits left of the focus, e.g. value 127, focus 0 gives (127 / 10) * 10 =
        // 120.
        int leftDigitLevelOfFocus = (int)Math.pow(10, mFocusedDigit + 1);
        if(leftDigitLevelOfFocus != 0 && mValue != 0) {
            mTruncatedValueFromLeftDigitOfFocus =
                    (mValue / leftDigitLevelOfFocus) * leftDigitLevelOfFocus;
        } else {
            mTruncatedValueFromLeftDigitOfFocus = 0;
        }

    } // end of "NumberInputDialogState(...){"

    /**
     * Replaces the focused digit and clears every digit to its right, e.g. 127, focus 1, digit 0
     * gives 100 + 0 * 10 = 100.
     */
    int calcNewValue(int newDigitValue) {
        return mTruncatedValueFromLeftDigitOfFocus + newDigitValue * mLevel;
    }

    boolean canMoveFocusToLeft() {
        return mFocusedDigit < mMaxFocusableDigit;  // can move to left if less-than max-value
    }
    boolean canMoveFocusToRight() {
        return mFocusedDigit > 0;  // can move to right while digit is greater than 0
    }

    /**
     * Largest digit that keeps calcNewValue within mMaxValue; returns 9 when every digit fits.
     */
    int measureMaxAllowedNumber() {
        int levelOfFocus = (int)Math.pow(10, mFocusedDigit);
        for(int i = 1; i <= 9; i++) {
            if( mMaxValue < (mTruncatedValueFromLeftDigitOfFocus + i * levelOfFocus) ) {
                return i - 1;
            }
        }
        return 9;
    }

}
