/*
 * Builds a confirm dialog with two radio groups that choose where event duplication starts and
 * ends, then passes both choices to the host activity's duplicateEvents when OK is pressed. The
 * choices live in two fields updated by the radio listeners, and Cancel does nothing.
 */
package utw.android.sequencer.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;

import utw.android.midsequer.MidSequerActivity;
import utw.android.midsequer.R;
import utw.android.sequencer.model.SelectionOption;

public class EventEditDialogFragment extends DialogFragment {
    public static EventEditDialogFragment newInstance() {
        return new EventEditDialogFragment();
    }

    /**
     * Defaults used until the user changes a group; they are also what an unrecognized radio ID
     * falls back to.
     */
    private SelectionOption srcFrom = SelectionOption.BEGIN_SELECTION;
    private SelectionOption dstTo = SelectionOption.NEXT_BAR;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The hosting context must be a MidSequerActivity, since the OK action calls
        // duplicateEvents on it.
        final MidSequerActivity activity = (MidSequerActivity) getContext();
        final LayoutInflater inflater = LayoutInflater.from(activity);
        final View view = inflater.inflate(R.layout.event_edit_dialog, null);
        final RadioGroup srcFromRadioGroup
                = view.findViewById(R.id.event_edit_src_from_radio_group);

        // Maps the checked radio button ID to a start option; any other ID, such as -1 when the
        // group is cleared, resets to BEGIN_SELECTION.
        srcFromRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.event_edit_begin_selection_button:
                        srcFrom = SelectionOption.BEGIN_SELECTION;
                        break;

                    case R.id.event_edit_previous_beat_button:
                        srcFrom = SelectionOption.PREVIOUS_BEAT;
                        break;

                    case R.id.event_edit_previous_bar_button:
                        srcFrom = SelectionOption.PREVIOUS_BAR;
                        break;

                    default:
                        srcFrom = SelectionOption.BEGIN_SELECTION;
                }
            }
        });

        final RadioGroup dstToRadioGroup
                = view.findViewById(R.id.event_edit_dst_to_radio_group);

        // Same mapping for the end point; unknown IDs reset to NEXT_BAR.
        dstToRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.event_edit_end_selection_button:
                        dstTo = SelectionOption.END_SELECTION;
                        break;

                    case R.id.event_edit_next_beat_button:
                        dstTo = SelectionOption.NEXT_BEAT;
                        break;

                    case R.id.event_edit_next_bar_button:
                        dstTo = SelectionOption.NEXT_BAR;
                        break;

                    default:
                        dstTo = SelectionOption.NEXT_BAR;
                }
            }
        });

        // srcFrom and dstTo are read only when OK is clicked, so the latest radio choices are the
        // ones passed on.
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.event_edit_dialog_title)
                .setView(view)
                .setPositiveButton(
                        android.R.string.ok,
                        (dialog, which) -> activity.duplicateEvents(srcFrom, dstTo)
                )
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
