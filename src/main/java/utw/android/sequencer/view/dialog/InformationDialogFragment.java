/*
 * Shows a title and message with a single OK button that only closes the dialog.
 */
package utw.android.sequencer.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class InformationDialogFragment extends DialogFragment {
    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";

    /**
     * Title and message are stored in arguments rather than fields, so the fragment can rebuild
     * the same dialog after re-creation.
     */
    public static InformationDialogFragment newInstance(String title, String message) {
        final InformationDialogFragment f = new InformationDialogFragment();
        final Bundle arguments = new Bundle();

        arguments.putString(KEY_TITLE, title);
        arguments.putString(KEY_MESSAGE, message);
        f.setArguments(arguments);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        final Context context = getContext();

        // A null click listener leaves only AlertDialog's default dismiss on OK.
        return new AlertDialog.Builder(context)
                .setTitle(arguments.getString(KEY_TITLE))
                .setMessage(arguments.getString(KEY_MESSAGE))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
