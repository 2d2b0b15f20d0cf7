package utw.android.sequencer.view.dialog.number2;

// 数値入力ダイアログで実行されるactionの種別定数
interface NumberInputDialogAction {
    // 桁（カーソル）のフォーカス変更
    int FOCUS_DIGIT = 0;
    // 数値入力
    int NUMBER_INPUT = 1;
    // 桁移動
    int MOVE_FOCUS = 2;
    // 値調整
    int ADJUST = 3;
    // 初期値リセット
    int RESET_TO_INITIAL = 4;
    // デフォルト値リセット
    int RESET_TO_DEFAULT = 5;
    // 桁クリア
    int DELETE = 6;
}
