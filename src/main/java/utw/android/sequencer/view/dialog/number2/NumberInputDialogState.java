/*
 * Immutable snapshot of the entered value and the focused digit. It splits the value around the
 * focus so that insert, delete and step results, and whether each is allowed, can be computed
 * without changing the state. The ViewModel builds a new instance for each accepted change.
 */
package utw.android.sequencer.view.dialog.number2;

// 数値入力ダイアログの状態管理
final class NumberInputDialogState {

    // 固定のstate
    final NumberInputDialogFixedState fixedState;

    // フォーカスしている桁（0が一の位）
    final int mFocusedDigit;
    // 入力中の値
    final int mValue;

    // 桁移動可能なmax位置（mFocusedDigitから左方向に移動可能）
    final int maxMovableDigits;
    // フォーカス位置に対応するレベル（フォーカス0なら1, フォーカス1なら10, etc...）
    private final int mLevel;
    // フォーカス位置から右側の残り
    private final int mRight;
    // フォーカス位置から左側の残り（mFocusDigitのmLevel分以降の数値）
    private final int mLeft;

    NumberInputDialogState(
            NumberInputDialogFixedState fixedState, int focusedDigit, int value) {

        this.fixedState = fixedState;
        this.mFocusedDigit = focusedDigit;
        this.mValue = value;

        // 移動可能最大位置の算出（最左位から移動可能な桁数ともいえる）
        boolean isOverMax = (mValue % fixedState.maxLevel) + fixedState.maxLevel > fixedState.maxValue;
        // With maxValue 127 (maxLevel 100): for 45, 45+100 = 145 exceeds 127, so the hundreds
        // place is unreachable and maxDigit drops to 1; for 20, 120 fits and it stays 2. The
        // result is also capped at the value's digit count, so focus reaches at most one place
        // left of the leading digit.
        int maxDigit = isOverMax ? Math.max(fixedState.maxDigit - 1, 0) : fixedState.maxDigit;
        this.maxMovableDigits = Math.min(
                maxDigit,
                this.mValue == 0 ? 1 : 1 + (int) Math.log10(this.mValue));

        // 各算出値の準備
        this.mLevel = (int) Math.pow(10, this.mFocusedDigit);
        // Example: value 45 with focus 1 gives level 10, right 5 and left 40.
        this.mRight = this.mValue % this.mLevel;
        this.mLeft = this.mValue - this.mRight;

    }

    // フォーカス位置にcurrentDigitを挿入した場合の数値を取得
    int calcNewValue(int currentDigit) {
        // Inserts rather than overwrites, shifting the left part up one place: for 45 with focus
        // 1, inserting 3 gives 400+30+5 = 435.
        return this.mLeft * 10 + currentDigit * this.mLevel + this.mRight;
    }

    // フォーカス位置の桁を削除した数値を取得
    int calcAfterDeletedValue() {
        // Drops the focused digit and shifts the higher ones down: for 45 with focus 1,
        // (40/100)*10+5 = 5.
        return ((this.mLeft / (this.mLevel * 10)) * this.mLevel) + this.mRight;
    }

    // step分、値を調整した数値を算出
    int adjustValue(int step) {
        // For 45 with focus 1, step 1 gives 55; a step can carry into higher places, so 95 becomes
        // 105.
        return this.mLeft + step * this.mLevel + this.mRight;
    }

    boolean canMoveFocusToLeft() {
        return this.mFocusedDigit < this.maxMovableDigits;
    }

    boolean canMoveFocusToRight() {
        return this.mFocusedDigit > 0;
    }

    boolean canInput(int inputDigit) {
        return this.canUpdate(this.calcNewValue(inputDigit));
    }

    boolean canAdjust(int step) {
        return this.canUpdate(this.adjustValue(step));
    }

    boolean canDelete() {
        return this.canUpdate(this.calcAfterDeletedValue());
    }

    // 更新対象となる場合はtrue（範囲内に収まっていて更新対象となるかどうか）
    boolean canUpdate(int calculated) {
        // Rejecting an unchanged result disables buttons that would do nothing.
        return this.fixedState.canUpdate(calculated)
                && calculated != this.mValue;
    }

    // 現在のstateが有効な数値かどうか（範囲内に収まっているかどうか）
    boolean isValid() {
        // Unlike canUpdate, this uses minValue; it drives the red digits, the error cursor and the
        // OK button.
        return this.fixedState.minValue <= this.mValue
                && this.mValue <= this.fixedState.maxValue;
    }
}
