/*
 * Explains that storage write permission is needed and offers a button to the app's system
 * settings page. Each time the dialog resumes, including after returning from settings, it checks
 * the permission; once granted it reports to the target fragment's onActivityResult with
 * RESULT_CANCELED and the stored pending code, then dismisses itself.
 */
package utw.android.sequencer.view.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import utw.android.midsequer.MidSequerActivity;
import utw.android.midsequer.R;

public class ExternalStoragePermissionInformationDialogFragment extends DialogFragment {
    public static final String PENDING_RESULT_CODE = "PendingResultCode";

    /**
     * The pending code travels in arguments so it survives re-creation; the target fragment and
     * request code say where the result goes.
     */
    public static ExternalStoragePermissionInformationDialogFragment newInstance(
            Fragment targetFragment,
            int requestCode,
            int pendingResultCode
    ) {
        final ExternalStoragePermissionInformationDialogFragment f
                = new ExternalStoragePermissionInformationDialogFragment();

        f.setTargetFragment(targetFragment, requestCode);

        final Bundle arguments = new Bundle();
        arguments.putInt(ExternalStoragePermissionInformationDialogFragment.PENDING_RESULT_CODE, pendingResultCode);
        f.setArguments(arguments);

        return f;
    }

    private MidSequerActivity mActivity;
    private int pendingResultCode;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (MidSequerActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getContext();

        pendingResultCode = getArguments().getInt(PENDING_RESULT_CODE);

        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.external_storage_permission_information_dialog, null);

        view.findViewById(R.id.btnAppInfo).setOnClickListener(v -> {
            final Intent intent = new Intent();

            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A package: URI tells the settings screen which app's details page to open.
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            startActivity(intent);
        });

        return new AlertDialog.Builder(context)
                .setView(view)
                .setPositiveButton(R.string.dialog_string_close, null)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume follows onCreateDialog, so pendingResultCode has already been read; if the
        // permission is already granted when the dialog first appears, it closes straight away.
        if (mActivity.getPermission().isGranted(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        )) {
            final Intent intent = new Intent();
            intent.putExtra(PENDING_RESULT_CODE, pendingResultCode);
            // Echoing the pending code lets the target match this result to the code it passed in.
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, intent);
            dismiss();
        }
    }
}
