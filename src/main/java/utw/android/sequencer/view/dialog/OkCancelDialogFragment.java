/*
 * Shows a generic confirmation dialog whose title, message and command id travel in the arguments.
 * OK calls the target fragment's onActivityResult with the request code, the command id as the
 * result code and no data, and Cancel does nothing.
 */
package utw.android.sequencer.view.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public class OkCancelDialogFragment extends DialogFragment {
	
	private static final String KEY_COMMAND_ID = "commandId";
	private static final String KEY_TITLE = "title";
	private static final String KEY_MESSAGE = "message";
	
	public static OkCancelDialogFragment newInstance(
			Fragment targetFragment,
			int requestCode,
			String title,
			String message,
			int commandId) {
		OkCancelDialogFragment dialog = new OkCancelDialogFragment();
		Bundle b = new Bundle();
		b.putString(KEY_TITLE, title);
		b.putString(KEY_MESSAGE, message);
		b.putInt(KEY_COMMAND_ID, commandId);
		dialog.setArguments(b);
		dialog.setTargetFragment(targetFragment, requestCode);
        return dialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Bundle b = getArguments();
		
		// The command id comes back as the result code, so one target can tell several
		// confirmations apart; it defaults to 0.
		final int commandId = b.getInt(KEY_COMMAND_ID, 0);
		
		final String title;
		// A missing title or message is shown as an empty string rather than left unset.
		if (b.containsKey(KEY_TITLE)) {
			title = b.getString(KEY_TITLE);
		} else {
			title = "";
		}
		
		final String message;
		if (b.containsKey(KEY_MESSAGE)) {
			message = b.getString(KEY_MESSAGE);
		} else {
			message = "";
		}
		
		return new AlertDialog.Builder(getContext())
		 .setIcon(android.R.drawable.ic_dialog_alert)
		 .setTitle(title)
		 .setMessage(message)
         .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Fragment targetFragment = getTargetFragment();
                // The target fragment's onActivityResult is called directly, with the stored
                // request code and with null data.
                targetFragment.onActivityResult(getTargetRequestCode(), commandId, null);
            }
         })
         .setNegativeButton(android.R.string.cancel, null)
         .create();
	}
}
