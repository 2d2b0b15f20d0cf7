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
            action.apply();
        }

        return SongEditActionResult.Void;
    }

    @Override
    SongEditAction counteract() {
        final SongEditCompositeAction counterCompositeAction = new SongEditCompositeAction();

        for (final SongEditAction action : mActions) {
            counterCompositeAction.add(action.counteract());
        }

        return counterCompositeAction;
    }
}
