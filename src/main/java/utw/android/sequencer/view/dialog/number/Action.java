/*
 * Immutable pair of an action type string and an untyped argument, dispatched to the number-input
 * view model.
 */
package utw.android.sequencer.view.dialog.number;

public class Action {

    private final String mType;
    private final Object mArg;

    public String getType() {
        return mType;
    }

    public Object getArg() {
        return mArg;
    }

    public Action(String type, Object arg) {
        mType = type;
        mArg = arg;
    }
}
