/*
 * Runs any mix of actions in the order they were added and discards their results, so apply
 * returns Void and the edit type is Unknown. counteract builds a new composite of the inverses in
 * reverse order; the composite's own info slots are not copied to it.
 */
package utw.android.sequencer.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 複数の SongEditAction をまとめて実行する SongEditAction 本体を表すクラスです。
 */
class SongEditCompositeAction extends SongEditAction {

    private final List<SongEditAction> mActions = new ArrayList<>();

    void add(final SongEditAction action) {
        mActions.add(action);
    }

    @Override
    SongEditType getEditType() {
        return SongEditType.Unknown;
    }

    @Override
    SongEditActionResult apply() {
        for (final SongEditAction action : mActions) {
            // Each child's result is dropped, so callers receive no details about what changed.
            action.apply();
        }

        return SongEditActionResult.Void;
    }

    @Override
    SongEditAction counteract() {
        final SongEditCompositeAction counterCompositeAction = new SongEditCompositeAction();

        // Later actions may rest on earlier ones, so they are reverted first.
        for (int i = mActions.size() - 1; i >= 0; --i) {
            counterCompositeAction.add(mActions.get(i).counteract());
        }

        return counterCompositeAction;
    }
}
