/*
 * Builds an AlertDialog with three digit cells and their cursors, a 0-9 keypad, and buttons for
 * cursor moves, adjusting, reset and delete. Each of these touches or presses becomes an Action
 * passed to the ViewModel's dispatch. The ViewModel publishes a new immutable state through
 * LiveData. A single observer redraws the digits, the cursor animation and every button's enabled
 * flag from that state. Arguments fixed in newInstance seed the first state. On OK, the current
 * value is sent to the target fragment's onActivityResult.
 */
package utw.android.sequencer.view.dialog.number2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.List;

import utw.android.midsequer.R;

// 数値をタッチ時の左右でカーソル位置を指定して上下で数値を調整するパターンのダイアログ
public class NumberInputDialogFragment extends DialogFragment {

    /**
     * Set in onStart because AlertDialog buttons can only be looked up once the dialog is shown;
     * it stays null until then, which the observer checks.
     */
    private Button mPositiveButton;

    // ViewModel
    private NumberInputDialogViewModel mViewModel;

    // Argument関係
    private static final String ARG_KEY_DIALOG_TITLE = "ARG_KEY_DIALOG_TITLE";
    /**
     * Argument keys; onCreateDialog reads them back, and missing max, min and default values fall
     * back to 127, 0 and 100.
     */
    private static final String ARG_KEY_MAX_VALUE = "ARG_KEY_MAX_VALUE";
    private static final String ARG_KEY_MIN_VALUE = "ARG_KEY_MIN_VALUE";
    private static final String ARG_KEY_DEFAULT_VALUE = "ARG_KEY_DEFAULT_VALUE";
    private static final String ARG_KEY_INITIAL_VALUE = "ARG_KEY_INITIAL_VALUE";
    private static final String ARG_KEY_OWNER_INFO = "ARG_KEY_OWNER_INFO";

    /**
     * Extra keys of the result Intent handed to the target fragment on OK.
     */
    public static final String VALUE = "VALUE";
    public static final String OWNER_INFO = "OWNER_INFO";

    /**
     * Packs all values into the arguments Bundle so they survive recreation of the fragment. It
     * links the owner through setTargetFragment so the OK handler can call back with
     * attachedRequestCode.
     */
    public static NumberInputDialogFragment newInstance(
            Fragment owner, int attachedRequestCode,
            String title,
            int maxValue,
            int minValue,
            int defaultValue,
            int initialValue,
            Bundle ownerInfo) {

        NumberInputDialogFragment dialog = new NumberInputDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_KEY_DIALOG_TITLE, title);
        bundle.putInt(ARG_KEY_MAX_VALUE, maxValue);
        bundle.putInt(ARG_KEY_MIN_VALUE, minValue);
        bundle.putInt(ARG_KEY_DEFAULT_VALUE, defaultValue);
        bundle.putInt(ARG_KEY_INITIAL_VALUE, initialValue);

        // ownerInfo is optional; when given, it is returned unchanged under OWNER_INFO in the
        // result Intent.
        if (ownerInfo != null) {
            bundle.putBundle(ARG_KEY_OWNER_INFO, ownerInfo);
        }
        dialog.setArguments(bundle);

        dialog.setTargetFragment(owner, attachedRequestCode);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // 確定ボタンは入力制御時のみ操作可とするためにStart時に無効化しておく。
        Button btnPositive = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        mPositiveButton = btnPositive;
        btnPositive.setEnabled(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflated without a parent because AlertDialog.setView attaches the view.
        Context context = getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.number_input_dialog2, null);

        // 値の参照
        Bundle arguments = getArguments();

        // ViewModelの構築
        mViewModel = new ViewModelProvider(this.getViewModelStore(), ViewModelProvider.AndroidViewModelFactory.getInstance(this.getActivity().getApplication())).get(NumberInputDialogViewModel.class);
        // 最初の起動時にStateの初期化
        if (savedInstanceState == null) {
            // First creation only. The ViewModel is scoped to this fragment's ViewModelStore, so
            // after a recreation it still holds the last state and must not be reset from the
            // arguments. A missing initial value reads as 0.
            int initialValue = this.getArguments().getInt(ARG_KEY_INITIAL_VALUE);
            // Focus starts on digit 0, the ones place. The initial value is also kept in the fixed
            // state so RESET_TO_INITIAL can return to it.
            NumberInputDialogState initState = new NumberInputDialogState(new NumberInputDialogFixedState(
                    arguments.getInt(ARG_KEY_MAX_VALUE, 127),
                    arguments.getInt(ARG_KEY_MIN_VALUE, 0),
                    arguments.getInt(ARG_KEY_DEFAULT_VALUE, 100),
                    initialValue),
                    0, initialValue);
            // dispatch reads this state, so it must be set before any listener can fire.
            mViewModel.updateState(
                    initState);
        }

        // 桁のタッチアクションを規定
        View.OnTouchListener onTouchListener = (v, event) -> {

            // Shared by the digit cells, the cursors and the left/right areas. Each view's tag
            // must be an integer string naming a digit position, or Integer.valueOf throws.
            // Returning true consumes the event: focus moves on finger down, and performClick on
            // release still reports a click.
            int motionEvent = event.getAction();

            switch (motionEvent) {
                case MotionEvent.ACTION_DOWN:
                    mViewModel.dispatch(new Action(NumberInputDialogAction.FOCUS_DIGIT, Integer.valueOf(v.getTag().toString())));
                    break;
                case MotionEvent.ACTION_UP:
                    v.performClick();
                    break;
            }
            return true;
        };

        // 桁とカーソル
        List<TextView> digits = new ArrayList<>();
        // Cell i shows the 10^i place, so digit0 is the ones place, matching mFocusedDigit.
        digits.add(view.findViewById(R.id.digit0));
        digits.add(view.findViewById(R.id.digit1));
        digits.add(view.findViewById(R.id.digit2));

        for (TextView digit : digits) {
            digit.setOnTouchListener(onTouchListener);
        }

        // Cursor i marks focus on digit cell i, using the same indexing as the digits.
        List<View> cursors = new ArrayList<>();
        cursors.add(view.findViewById(R.id.cursor0));
        cursors.add(view.findViewById(R.id.cursor1));
        cursors.add(view.findViewById(R.id.cursor2));

        for (View cursor : cursors) {
            cursor.setOnTouchListener(onTouchListener);
        }

        // leftArea / rightAreaの押下
        View leftArea = view.findViewById(R.id.viewLeft);
        // The areas beside the digits use the same listener, so their tags must also name a digit
        // position.
        leftArea.setOnTouchListener(onTouchListener);
        View rightArea = view.findViewById(R.id.viewRight);
        rightArea.setOnTouchListener(onTouchListener);

        // 0-9のボタン
        View.OnClickListener numberOnclickListener = v -> mViewModel.dispatch(
                new Action(NumberInputDialogAction.NUMBER_INPUT, v.getTag()));

        // List index equals the digit each button types, which the observer's enable loop relies
        // on.
        List<Button> numberButtons = new ArrayList<>();
        numberButtons.add(view.findViewById(R.id.button0));
        numberButtons.add(view.findViewById(R.id.button1));
        numberButtons.add(view.findViewById(R.id.button2));
        numberButtons.add(view.findViewById(R.id.button3));
        numberButtons.add(view.findViewById(R.id.button4));
        numberButtons.add(view.findViewById(R.id.button5));
        numberButtons.add(view.findViewById(R.id.button6));
        numberButtons.add(view.findViewById(R.id.button7));
        numberButtons.add(view.findViewById(R.id.button8));
        numberButtons.add(view.findViewById(R.id.button9));

        for (Button number : numberButtons) {
            // The tag is the button's label text, which dispatch parses with Integer.parseInt, so
            // labels must be plain digits.
            number.setTag(number.getText());
            number.setOnClickListener(numberOnclickListener);
        }

        // 桁移動ボタンのアクションを規定
        View.OnClickListener moveFocusOnclickListener = v -> mViewModel.dispatch(
                new Action(NumberInputDialogAction.MOVE_FOCUS, v.getTag()));

        // Their tags must be left, right, leftMost or rightMost; dispatch throws for any other.
        Button btnLeft = view.findViewById(R.id.btnLeft);
        Button btnRight = view.findViewById((R.id.btnRight));
        Button btnLeftMost = view.findViewById(R.id.btnLeftMost);
        Button btnRightMost = view.findViewById(R.id.btnRightMost);

        btnLeft.setOnClickListener(moveFocusOnclickListener);
        btnRight.setOnClickListener(moveFocusOnclickListener);
        btnLeftMost.setOnClickListener(moveFocusOnclickListener);
        btnRightMost.setOnClickListener(moveFocusOnclickListener);

        // その他のボタン系
        view.findViewById(R.id.btnResetToInitial).setOnClickListener(v ->
                mViewModel.dispatch(
                        new Action(NumberInputDialogAction.RESET_TO_INITIAL, null))
        );

        Button btnDelete = view.findViewById(R.id.btnDelete);

        btnDelete.setOnClickListener(v ->
                mViewModel.dispatch(
                        new Action(NumberInputDialogAction.DELETE, null))
        );

        // Plus and minus change only the focused place: 45 focused on the tens becomes 55 or 35.
        Button btnPlus = view.findViewById(R.id.btnPlus);
        btnPlus.setOnClickListener(v -> mViewModel.dispatch(
                new Action(NumberInputDialogAction.ADJUST, 1))
        );

        Button btnMinus = view.findViewById(R.id.btnMinus);
        btnMinus.setOnClickListener(v -> mViewModel.dispatch(
                new Action(NumberInputDialogAction.ADJUST, -1))
        );

        // stateに応じてViewを更新するobserverの生成とregister
        int COLOR_GREY = Color.parseColor("#C0C0C0");
        // Grey digits mean the value is within minValue..maxValue; red means it is outside.
        int COLOR_RED = Color.parseColor("#993333");

        // Observing with the fragment as lifecycle owner delivers each new state while it is
        // started. After a recreation, the latest state is redelivered, so the view is rebuilt
        // from the ViewModel alone.
        this.mViewModel.getLiveState().observe(this, (Observer<NumberInputDialogState>) state -> {
            boolean isValid = state.isValid();
            // numerical is consumed one decimal place per cell, from the ones cell upward.
            int numerical = state.mValue;

            // 桁とカーソル
            for (int i = 0; i < digits.size(); i++) {
                TextView digit = digits.get(i);
                View cursor = cursors.get(i);

                // Only the focused cursor gets the animated background, using the error variant
                // when the value is out of range. The cast to AnimationDrawable requires both
                // drawables to be animation lists.
                if (i == state.mFocusedDigit) {
                    //noinspection ConstantConditions
                    cursor.setBackgroundResource(
                            state.isValid() ?
                                    R.drawable.number_input_cursor_digit :
                                    R.drawable.number_input_cursor_digit_error);

                    ((AnimationDrawable) cursor.getBackground()).start();
                } else {
                    cursor.setBackgroundResource(android.R.color.background_dark);
                }

                String value = "";
                // Example: 45 renders as 5, 4 and blank. 0 renders as 0 in the ones cell only.
                // Leading places stay blank.
                if (state.mValue == 0 && i == 0) {
                    value = "0";
                } else if (0 < numerical) {
                    value = numerical % 10 + "";
                    numerical /= 10;
                }

                digit.setText(value);
                int colorToSet = isValid ? COLOR_GREY : COLOR_RED;
                digit.setTextColor(colorToSet);
            }

            // 数字ボタンの活性制御（index==0は0ボタン）
            // ある数字が入力不可ならそれより大きい数字も無効とする
            boolean nextEnabled = true;
            // Buttons 1-9 are checked in ascending order; once one fails, all larger ones are
            // disabled without calling canInput. canInput also rejects an input that would leave
            // the value unchanged.
            for (int i = 1; i < numberButtons.size(); i++) {
                if (nextEnabled)
                    nextEnabled = state.canInput(i);
                numberButtons.get(i).setEnabled(nextEnabled);
            }
            // 0は個別でチェック
            numberButtons.get(0).setEnabled(state.canInput(0));

            // Left means toward higher places and is allowed up to maxMovableDigits, the same
            // limit the leftMost button checks against.
            btnLeft.setEnabled(state.canMoveFocusToLeft());
            btnRight.setEnabled(state.canMoveFocusToRight());
            btnLeftMost.setEnabled(state.maxMovableDigits != state.mFocusedDigit);
            btnRightMost.setEnabled(state.mFocusedDigit > 0);

            // Each of these is enabled only when its result lies in 0..maxValue and differs from
            // the current value.
            btnPlus.setEnabled(state.canAdjust(1));
            btnMinus.setEnabled(state.canAdjust(-1));

            // Delete removes the focused digit and shifts the higher digits down; see
            // calcAfterDeletedValue.
            btnDelete.setEnabled(state.canDelete());

            if (mPositiveButton != null) {
                // 確定ボタンはonStartで取得されるため、取得済みの場合のみ更新する
                mPositiveButton.setEnabled(isValid);
            }
        });

        // The negative button has no listener, so cancel only dismisses without calling the owner.
        return new AlertDialog.Builder(context)
                .setTitle(arguments.getString(ARG_KEY_DIALOG_TITLE, "Number Input"))
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Reads the latest state straight from the ViewModel, so the value sent is the
                    // one last drawn.
                    int value = NumberInputDialogFragment.this.mViewModel.getLiveState().getValue().mValue;
                    Intent intent = new Intent();
                    intent.putExtra(VALUE, value);

                    if (arguments.containsKey(ARG_KEY_OWNER_INFO)) {
                        intent.putExtra(OWNER_INFO, arguments.getBundle(ARG_KEY_OWNER_INFO));
                    }
                    // The result goes directly to the target fragment's onActivityResult, with the
                    // request code from newInstance and result code 0.
                    Fragment owner = NumberInputDialogFragment.this.getTargetFragment();
                    owner.onActivityResult(
                            NumberInputDialogFragment.this.getTargetRequestCode(),
                            0,
                            intent);
                })
                .create();
    }
}
