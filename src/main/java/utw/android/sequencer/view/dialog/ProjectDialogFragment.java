/*
 * Shows the project menu as a list of items. The position of each tapped item is turned into a
 * RES_CODE constant and passed as the result code to the target fragment's onActivityResult,
 * together with its request code and no data.
 */
package utw.android.sequencer.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import utw.android.midsequer.R;

public class ProjectDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
	/**
	 * These codes match the item positions, but onClick maps each one separately, so the two could
	 * be changed independently.
	 */
	public static final int RES_CODE_NEW = 0;
	public static final int RES_CODE_LOAD = 1;
	public static final int RES_CODE_SAVE = 2;
	public static final int RES_CODE_SAVE_AS_NEW = 3;
	public static final int RES_CODE_EXPORT_TO_SMF = 4;
	
	public static ProjectDialogFragment newInstance(Fragment targetFragment, int requestCode) {
		ProjectDialogFragment f = new ProjectDialogFragment();
		f.setTargetFragment(targetFragment, requestCode);
		return f;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getContext())
		.setTitle(R.string.project_strings_title)
		.setItems(R.array.project_array_menu, this)
		.create();
	}
	
	private void callOnActivityResult(int what) {
		Fragment targetFragment = getTargetFragment();
		// No data is passed; the result code alone names the chosen action.
		targetFragment.onActivityResult(getTargetRequestCode(), what, null);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Positions 0 to 4 must follow the order of the entries in R.array.project_array_menu; any
		// other position does nothing.
		switch (which) {
		case 0: callOnActivityResult(RES_CODE_NEW); break;
		case 1: callOnActivityResult(RES_CODE_LOAD); break;
		case 2: callOnActivityResult(RES_CODE_SAVE); break;
		case 3: callOnActivityResult(RES_CODE_SAVE_AS_NEW); break;
		case 4: callOnActivityResult(RES_CODE_EXPORT_TO_SMF); break;
		}
	}
}
