/*
 * Holds the dialog's unchanging bounds and start values, plus the highest digit position and its
 * power of ten, shared by each state built from it.
 */
package utw.android.sequencer.view.dialog.number2;

// 数値入力ダイアログで固定のデータを保持する
final class NumberInputDialogFixedState {
    // 最大値
    final int maxValue;
    // 最小値
    final int minValue;
    // デフォルト値
    final int defaultValue;
    // 初期値（ダイアログ起動時の値）
    final int initialValue;
    // 数値を表現できる最大桁数
    final int maxDigit;
    // 最大桁に対応するレベル
    final int maxLevel;

    NumberInputDialogFixedState(int max, int min, int defaultValue, int initial) {
        this.maxValue = max;
        this.minValue = min;
        this.defaultValue = defaultValue;
        this.initialValue = initial;
        // Example: maxValue 127 gives log10 of 2.10, so maxDigit is 2 and maxLevel is 100.
        this.maxDigit = (int) Math.log10(this.maxValue);
        this.maxLevel = (int) Math.pow(10, maxDigit);
    }

    /**
     * Checks 0 rather than minValue, so values below the minimum can still be typed; the state's
     * isValid marks them invalid.
     */
    boolean canUpdate(int value) {
        return 0 <= value && value <= this.maxValue;
    }
}
