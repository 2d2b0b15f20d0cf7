/*
 * Edits the song's tempo and time signature in a dialog whose working values live in
 * SongSettingsDialogViewModel. The layout is data-bound to the view model with this fragment as
 * handler, so the seek bar and buttons call the public methods here. Tempo changes reach the song
 * at once through an observer, while beats and beat unit apply only when OK calls
 * setInitialTempoAndTimeSignature. The beat and beat-unit pickers write straight into the same
 * view model, found through their target fragment, and then call onActivityResult here, which
 * refreshes the binding. Cancel, back or an outside touch puts the opening tempo back if it was
 * changed.
 */
package utw.android.sequencer.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import utw.android.midsequer.MidSequerActivity;
import utw.android.midsequer.R;
import utw.android.midsequer.databinding.SongSettingDialogBinding;
import utw.android.sequencer.Define;
import utw.android.sequencer.view.dialog.number2.NumberInputDialogFragment;
import utw.musical.TimeSignature;

public class SongSettingsDialogFragment extends DialogFragment {

    private static final String KEY_TEMPO = "KEY_TEMPO";

    /**
     * Kept apart from KEY_TEMPO so cancel can revert; newInstance stores the same value in both.
     */
    private static final String KEY_INITIAL_TEMPO = "KEY_INITIAL_TEMPO";

    private static final String KEY_BEATS = "KEY_BEATS";

    private static final String KEY_BEAT_UNIT = "KEY_BEAT_UNIT";

    /**
     * Request codes telling the pickers and the number input dialog apart in onActivityResult.
     */
    private static final int REQ_CODE_BEAT_SELECT = 0;

    private static final int REQ_CODE_BEAT_UNIT_SELECT = 1;

    private static final int REQ_CODE_NUMBER_INPUT_DIALOG = 2;

    public static SongSettingsDialogFragment newInstance(int tempo, TimeSignature timeSignature) {
        SongSettingsDialogFragment fragment = new SongSettingsDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_TEMPO, tempo);
        args.putInt(KEY_INITIAL_TEMPO, tempo);
        args.putInt(KEY_BEATS, timeSignature.times);
        // The beat unit is stored as its reciprocal number, the same form the beat-unit picker
        // offers (4 or 8).
        args.putInt(KEY_BEAT_UNIT, timeSignature.beatUnit.reciprocal);
        fragment.setArguments(args);
        return fragment;
    }

    private MidSequerActivity mActivity;

    private SongSettingsDialogViewModel mViewModel;

    private SongSettingDialogBinding mBinding;

// ------ Lifecycle ------

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (MidSequerActivity)context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            // The pickers pass null data and have already written the view model, so they only
            // need the refresh below.
            case REQ_CODE_NUMBER_INPUT_DIALOG: {
                // Only values within MIN_TEMPO to MAX_TEMPO are taken, the same range as the seek bar
                // and the input dialog; anything else is dropped.
                if (data.hasExtra("VALUE")) {
                    final int newTempo = data.getIntExtra("VALUE", 0);
                    if (Define.MIN_TEMPO <= newTempo && newTempo <= Define.MAX_TEMPO)
                        mViewModel.setTempo(newTempo);
                }
            }
        }

        // The binding has no lifecycle owner set, so bound views are refreshed by hand after every
        // change.
        mBinding.invalidateAll();

        super.onActivityResult(requestCode, resultCode, data);
    }

// ------ Listeners ------

    /**
     *  拍数選択（ダイアログ表示）
     */
    public void showBeatSelectDialog() {
        // Targeting this fragment lets the picker reach the same view model and call back here.
        BeatSelectDialogFragment
                .newInstance(this)
                .show(getFragmentManager(), null);
    }

    public void showBeatUnitSelectDialog() {
        BeatUnitSelectDialogFragment
                .newInstance(this)
                .show(getFragmentManager(), null);
    }

    public void showTempoInputDialog() {
        // The title shows the allowed tempo range; the answer comes back through onActivityResult
        // as a VALUE extra.
        NumberInputDialogFragment
                .newInstance(
                        this,
                        REQ_CODE_NUMBER_INPUT_DIALOG,
                        getString(R.string.song_settings_dialog_tempo_input_dialog_title, Define.MIN_TEMPO, Define.MAX_TEMPO),
                        Define.MAX_TEMPO, Define.MIN_TEMPO,
                        120, mViewModel.getTempo().getValue(),
                        null
                ).show(getFragmentManager(), null);
    }

    public void onProgressChangedTempoSeekBar(int progress, boolean isUser) {
        // Changes made by code, such as a refresh after invalidateAll, are ignored so only the
        // user's drags alter the tempo.
        if (isUser) {
            // The seek bar runs from 0, so its progress is offset by MIN_TEMPO. Example: progress 80
            // gives tempo 120.
            mViewModel.setTempo(progress + Define.MIN_TEMPO);
            mBinding.invalidateAll();
        }
    }

// ------ Dialogs ------

    public static class BeatSelectDialogFragment extends DialogFragment {

        public static BeatSelectDialogFragment newInstance(Fragment targetFragment) {

            BeatSelectDialogFragment fragment = new BeatSelectDialogFragment();

            fragment.setTargetFragment(targetFragment, REQ_CODE_BEAT_SELECT);

            return fragment;

        }

        private Context mContext;

        /**
         * Stays -1 when the current beats value is not among the choices.
         */
        private int mSelectedPosition = -1;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            mContext = context;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mContext = null;
        }

        @Override
        public void onStart() {
            super.onStart();
            // The dialog's list exists only once the dialog is showing, so the current choice is
            // checked here rather than in onCreateDialog.
            ListView list = ((AlertDialog)getDialog()).getListView();
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            list.setItemChecked(mSelectedPosition, true);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final SongSettingsDialogViewModel viewModel =
                    ViewModelProviders.of(getTargetFragment()).get(SongSettingsDialogViewModel.class);
            final ArrayAdapter<String> data =
                    new ArrayAdapter<String>(mContext, R.layout.small_centered_list_item, R.id.small_centered_list_item_text);
            // Eleven entries built as 2 + i, giving 2, 3, up to 12.
            final int[] beatSelections = new int[11];
            for (int i = 0; i < beatSelections.length; i++) {
                beatSelections[i] = 2 + i;
                data.add("" + beatSelections[i]);
                if (beatSelections[i] == viewModel.getBeats().getValue()) {
                    mSelectedPosition = i;
                }
            }
            return new AlertDialog.Builder(mContext)
                    .setTitle(R.string.song_settings_beats_dialog_title)
                    .setAdapter(data, (dialogInterface, position) -> {
                        dialogInterface.dismiss();
                        // The chosen value is written before the callback so the parent's refresh
                        // shows it.
                        viewModel.setBeats(beatSelections[position]);
                        getTargetFragment().onActivityResult(getTargetRequestCode(), 0, null);
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }

    }

    /**
     * Picker offering beat units 4 and 8, checked and applied the same way as the beat count
     * picker.
     */
    public static class BeatUnitSelectDialogFragment extends DialogFragment {

        public static BeatUnitSelectDialogFragment newInstance(Fragment targetFragment) {

            BeatUnitSelectDialogFragment fragment = new BeatUnitSelectDialogFragment();

            fragment.setTargetFragment(targetFragment, REQ_CODE_BEAT_UNIT_SELECT);

            return fragment;

        }

        private Context mContext;

        private int mSelectedPosition = -1;

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            mContext = context;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            mContext = null;
        }

        @Override
        public void onStart() {
            super.onStart();
            ListView list = ((AlertDialog)getDialog()).getListView();
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            list.setItemChecked(mSelectedPosition, true);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final SongSettingsDialogViewModel viewModel =
                    ViewModelProviders.of(getTargetFragment()).get(SongSettingsDialogViewModel.class);
            final ArrayAdapter<String> data =
                    new ArrayAdapter<String>(mContext, R.layout.small_centered_list_item, R.id.small_centered_list_item_text);
            final int[] beatUnitSelections = new int[] { 4, 8 };
            for (int i = 0; i < beatUnitSelections.length; i++) {
                int value = beatUnitSelections[i];
                data.add("" + value);
                if (value == viewModel.getBeatUnit().getValue())
                    mSelectedPosition = i;
            }
            return new AlertDialog.Builder(mContext)
                    .setTitle(R.string.song_settings_beat_unit_dialog_title)
                    .setAdapter(data, (dialogInterface, position) -> {
                        dialogInterface.dismiss();
                        viewModel.setBeatUnit(beatUnitSelections[position]);
                        getTargetFragment().onActivityResult(getTargetRequestCode(), 0, null);
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Scoped to this fragment, so it outlives recreation of the dialog.
        mViewModel = ViewModelProviders.of(this).get(SongSettingsDialogViewModel.class);
        // Values are taken from the arguments only while the view model is fresh. After
        // recreation the retained view model already holds any edits.
        if (null == mViewModel.getTempo().getValue()) {
            Bundle args = getArguments();
            // Defaults of 120 tempo and 4 beats of unit 4 apply only when an argument is missing.
            int tempo = args.getInt(KEY_TEMPO, 120);
            int initialTempo = args.getInt(KEY_INITIAL_TEMPO, tempo);
            int beats = args.getInt(KEY_BEATS, 4);
            int beatUnit = args.getInt(KEY_BEAT_UNIT,4);
            mViewModel.setInitialTempo(initialTempo);
            mViewModel.setTempo(tempo);
            mViewModel.setBeats(beats);
            mViewModel.setBeatUnit(beatUnit);
        }
        Context context = getContext();
        View dialogView = LayoutInflater.from(context).inflate(R.layout.song_setting_dialog, null);
        mBinding = DataBindingUtil.bind(dialogView);
        mBinding.setSongSettings(mViewModel);
        mBinding.setHandler(this);
        // Every tempo change, from the seek bar or the input dialog, is written to the song right
        // away.
        mViewModel.getTempo().observe(this, tempo -> mActivity.getSong().setInitialTempo(tempo));
        return new AlertDialog.Builder(context)
                .setTitle(R.string.song_settings_dialog_title)
                .setIcon(0)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // The time signature is built from the working beats and beat unit only here,
                    // on OK.
                    TimeSignature signature = mViewModel.getTimeSignature();
                    mActivity.setInitialTempoAndTimeSignature(mViewModel.getTempo().getValue(), signature);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> onCancel(dialog))
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancel, back and an outside touch undo only the live tempo change; a null signature is
        // passed because the signature was never applied.
        if (mViewModel.isTempoEdited())
            mActivity.setInitialTempoAndTimeSignature(mViewModel.getInitialTempo(), null);
    }
}
