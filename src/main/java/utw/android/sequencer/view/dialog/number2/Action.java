/*
 * Immutable pair of an action type code from NumberInputDialogAction and an untyped argument,
 * consumed by the ViewModel's dispatch.
 */
package utw.android.sequencer.view.dialog.number2;

// 数値入力ダイアログで実行されるactionオブジェクト
class Action {
    private final int mType;
    private final Object mArg;

    public int getType() {
        return mType;
    }

    public Object getArg() {
        return mArg;
    }

    public Action(int type, Object arg) {
        mType = type;
        mArg = arg;
    }
}
