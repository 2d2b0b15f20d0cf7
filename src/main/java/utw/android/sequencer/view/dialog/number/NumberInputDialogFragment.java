/*
 * Presents a three-digit keypad dialog for choosing an integer within a range and hands the chosen
 * value back to a target fragment through its onActivityResult. The factory packs the title,
 * range, default value, initial value and optional owner info into arguments. onCreateDialog seeds
 * the view model from those arguments only on first creation. Every button only dispatches an
 * Action to NumberInputDialogViewModel, and one LiveData observer redraws the digits and enables
 * or disables buttons from each new immutable state. OK reads the latest state's value and returns
 * it, together with any owner info.
 */
package utw.android.sequencer.view.dialog.number;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import utw.android.midsequer.R;

import static utw.android.sequencer.view.dialog.number.NumberInputDialogViewModel.ACTION_ADJUST;
import static utw.android.sequencer.view.dialog.number.NumberInputDialogViewModel.ACTION_FOCUS_DIGIT;
import static utw.android.sequencer.view.dialog.number.NumberInputDialogViewModel.ACTION_MOVE_FOCUS;
import static utw.android.sequencer.view.dialog.number.NumberInputDialogViewModel.ACTION_NUMBER_INPUT;
import static utw.android.sequencer.view.dialog.number.NumberInputDialogViewModel.ACTION_RESET_TO_DEFAULT;
import static utw.android.sequencer.view.dialog.number.NumberInputDialogViewModel.ACTION_RESET_TO_INITIAL;

public class NumberInputDialogFragment extends DialogFragment {

    private static final String ARG_KEY_DIALOG_TITLE = "ARG_KEY_DIALOG_TITLE";
    private static final String ARG_KEY_MAX_VALUE = "ARG_KEY_MAX_VALUE";
    private static final String ARG_KEY_MIN_VALUE = "ARG_KEY_MIN_VALUE";
    private static final String ARG_KEY_DEFAULT_VALUE = "ARG_KEY_DEFAULT_VALUE";
    private static final String ARG_KEY_INITIAL_VALUE = "ARG_KEY_INITIAL_VALUE";

    private static final String ARG_KEY_OWNER_INFO = "ARG_KEY_OWNER_INFO";

    /**
     * These are the extra names the target reads from the result Intent.
     */
    public static final String VALUE = "VALUE";
    public static final String OWNER_INFO = "OWNER_INFO";

    public static NumberInputDialogFragment newInstance(Fragment targetFragment,
                                                        int dialogId,
                                                        String dialogTitle,
                                                        int maxValue,
                                                        int minValue,
                                                        int defaultValue,
                                                        int initialValue,
                                                        Bundle ownerInfo) {
        NumberInputDialogFragment newInstance = new NumberInputDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_KEY_DIALOG_TITLE, dialogTitle);
        args.putInt(ARG_KEY_MAX_VALUE, maxValue);
        args.putInt(ARG_KEY_MIN_VALUE, minValue);
        args.putInt(ARG_KEY_DEFAULT_VALUE, defaultValue);
        args.putInt(ARG_KEY_INITIAL_VALUE, initialValue);
        // Owner info is optional; the OK handler checks containsKey before copying it into the
        // result.
        if (ownerInfo != null) {
            args.putBundle(ARG_KEY_OWNER_INFO, ownerInfo);
        }
        newInstance.setArguments(args);

        // The dialog id becomes the request code that the OK handler passes back through
        // getTargetRequestCode, so one target can tell several dialogs apart.
        newInstance.setTargetFragment(targetFragment, dialogId);
        return newInstance;
    }

    private NumberInputDialogViewModel mViewModel;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context context = getContext();

        LayoutInflater inflater = LayoutInflater.from(context);
        View contentView = inflater.inflate(R.layout.number_input_dialog, null);

        Bundle args = getArguments();

        // create ViewModel
        mViewModel = new ViewModelProvider(getViewModelStore(),
                ViewModelProvider.AndroidViewModelFactory.getInstance(getActivity().getApplication())
        ).get(NumberInputDialogViewModel.class);

        // initialize with parameters if states were not restored from savedInstanceState
        if (savedInstanceState == null) {
            // The first focus is the leftmost nonzero digit, (int) log10 of the value: 64 gives
            // 1.806, which becomes 1 (tens), and 100 gives 2. Zero is special-cased because
            // log10(0) is negative infinity.
            int initValue = getArguments().getInt(ARG_KEY_INITIAL_VALUE);
            NumberInputDialogState initState = new NumberInputDialogState(
                    args.getInt(ARG_KEY_MAX_VALUE, 127),
                    args.getInt(ARG_KEY_MIN_VALUE, 0),
                    args.getInt(ARG_KEY_DEFAULT_VALUE, 100),
                    initValue,
                    initValue != 0 ? (int) Math.log10(initValue) : 0,
                    initValue
            );
            // On recreation this is skipped, so the state the view model already holds is not
            // reset to the arguments.
            mViewModel.updateState(initState);
        }

        // listener for digit click
        View.OnClickListener onClickListenerDigit =
                (view0) -> mViewModel.dispatch(
                        new Action(ACTION_FOCUS_DIGIT, Integer.valueOf(view0.getTag().toString())));

        // view (text view) for digit
        List<TextView> digitViews = new ArrayList<>();
        // Each digit view's tag is read as its position, with 0 as the rightmost digit, both by
        // the click listener above and by the observer, which casts the tag to String.
        digitViews.add(contentView.findViewById(R.id.digit0));
        digitViews.add(contentView.findViewById(R.id.digit1));
        digitViews.add(contentView.findViewById(R.id.digit2));

        for (TextView digitView : digitViews) {
            digitView.setOnClickListener(onClickListenerDigit);
        }

        // listener for button for number input
        View.OnClickListener onClickListenerNumber =
                (view0) -> mViewModel.dispatch(new Action(ACTION_NUMBER_INPUT, view0.getTag()));

        // buttons for number input
        List<Button> numberInputButtons = new ArrayList<>();
        // List order must equal digit value, because the observer enables button i by its index.
        numberInputButtons.add(contentView.findViewById(R.id.button0));
        numberInputButtons.add(contentView.findViewById(R.id.button1));
        numberInputButtons.add(contentView.findViewById(R.id.button2));
        numberInputButtons.add(contentView.findViewById(R.id.button3));
        numberInputButtons.add(contentView.findViewById(R.id.button4));
        numberInputButtons.add(contentView.findViewById(R.id.button5));
        numberInputButtons.add(contentView.findViewById(R.id.button6));
        numberInputButtons.add(contentView.findViewById(R.id.button7));
        numberInputButtons.add(contentView.findViewById(R.id.button8));
        numberInputButtons.add(contentView.findViewById(R.id.button9));

        for (Button inputButton : numberInputButtons) {
            // The tag is the button's label, which the view model parses with Integer.parseInt, so
            // labels must be the digits 0 to 9.
            inputButton.setTag(inputButton.getText()); // set its own value to tag
            inputButton.setOnClickListener(onClickListenerNumber);
        }

        // listener for move-focus buttons
        View.OnClickListener onClickListenerMoveFocus =
                (view0) -> mViewModel.dispatch(new Action(ACTION_MOVE_FOCUS, view0.getTag()));

        // These buttons carry their direction as a tag; the view model compares it with "left" and
        // "right", and any other tag leaves the focus unchanged.
        Button moveLeftButton = contentView.findViewById(R.id.btnLeft);
        Button moveRightButton = contentView.findViewById(R.id.btnRight);

        moveLeftButton.setOnClickListener(onClickListenerMoveFocus);
        moveRightButton.setOnClickListener(onClickListenerMoveFocus);

        // listener for reset to initial value button
        contentView.findViewById(R.id.btnResetToInitial)
                .setOnClickListener(view0 ->
                        mViewModel.dispatch(new Action(ACTION_RESET_TO_INITIAL, null)));
        // listener for reset to default value button
        contentView.findViewById(R.id.btnResetToDefault)
                .setOnClickListener(view0 ->
                        mViewModel.dispatch(new Action(ACTION_RESET_TO_DEFAULT, null)));

        // listeners for adjust plus/minus value.
        Button adjustPlusButton = contentView.findViewById(R.id.btnPlus);
        // Plus and minus step the whole value by one regardless of the focused digit; the view
        // model ignores a step that would leave min..max.
        adjustPlusButton.setOnClickListener(v -> mViewModel.dispatch(new Action(ACTION_ADJUST, +1)));
        Button adjustMinusButton = contentView.findViewById(R.id.btnMinus);
        adjustMinusButton.setOnClickListener(v -> mViewModel.dispatch(new Action(ACTION_ADJUST, -1)));

        final int WHITE = Color.parseColor("#FFFFFF");
        final int SILVER = Color.parseColor("#C0C0C0");

        // make all views readable by observing LiveData of state.
        mViewModel.getLiveState().observe(this, state -> {
                    // The value is zero-padded to at least three digits and reversed, so that
                    // index 0 is the ones digit, matching digit positions: 64 becomes "064", then
                    // "460", so digits[0] is '4', digits[1] is '6' and digits[2] is '0'.
                    // Locale.ENGLISH keeps the digits ASCII.
                    char[] digits =
                            new StringBuilder(String.format(Locale.ENGLISH, "%03d", state.mValue))
                                    .reverse()  // make string right to left
                                    .toString()
                                    .toCharArray();

                    // render 3-digit number
                    for(TextView digitView : digitViews) {
                        int digitPosition = Integer.parseInt((String) digitView.getTag());
                        // Only the digit at the focused position gets the highlight drawable; the
                        // others get the dark background.
                        digitView.setBackgroundResource(
                                digitPosition == state.mFocusedDigit
                                        ? R.drawable.number_input_focused_digit
                                        : android.R.color.background_dark);
                        digitView.setText("" + digits[digitPosition]);
                    }  // end of "for(TextView digitView : digitViews) {"

                    // render buttons which accept digit inputs.
                    int maxAllowed = state.measureMaxAllowedNumber();
                    // Only digits that keep the value within max are enabled. For example, with
                    // max 127, value 100 and focus on the tens, 110 and 120 fit, but 130 exceeds
                    // the max, so measureMaxAllowedNumber returns 2 and only 0 to 2 are enabled.
                    for (int i = 0; i < numberInputButtons.size(); i++) {
                        numberInputButtons.get(i)
                                .setEnabled(i <= maxAllowed);
                    } // end of for
                    // Disabling the move buttons at the edges is the only bound on focus, since
                    // the view model's move handling does not check the range.
                    moveLeftButton.setEnabled(state.canMoveFocusToLeft());
                    moveRightButton.setEnabled(state.canMoveFocusToRight());

                    // adjust buttons
                    adjustPlusButton.setEnabled(state.mValue < state.mMaxValue);
                    // These conditions mirror the range check in the view model's adjust handling,
                    // so a button is greyed out exactly when its step would be ignored.
                    adjustMinusButton.setEnabled(state.mMinValue < state.mValue);

                } // end of "observe {"
        ); // end of "getLiveState().observe {"

        // The title falls back to "Number Input" when no title argument is present.
        return new AlertDialog.Builder(context)
                .setTitle(args.getString(ARG_KEY_DIALOG_TITLE, "Number Input"))
                .setView(contentView)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok,
                        (DialogInterface dialogInterface, int i) -> {
                            // The value comes from the view model's latest state rather than from
                            // the digit views; the result Intent always carries VALUE and is
                            // delivered with result code 0.
                            int value = mViewModel.getLiveState().getValue().mValue;
                            Intent result = new Intent();
                            result.putExtra(VALUE, value);
                            if(args.containsKey(ARG_KEY_OWNER_INFO)) {
                                result.putExtra(OWNER_INFO, args.getBundle(ARG_KEY_OWNER_INFO));
                            }
                            // invoke client's onActivityResult method
                            getTargetFragment().onActivityResult(getTargetRequestCode(), 0, result);
                        })
                .create();
    }
}
