/*
 * Asks for a file name and whether to insert one blank measure, then calls the host activity's
 * exportToSMF with the name plus ".mid" and the checkbox state. The suggested name arrives through
 * arguments so it survives re-creation; when none is given a timestamp is used. The OK button is
 * enabled only while the name field is non-empty.
 */
package utw.android.sequencer.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.Date;

import utw.android.midsequer.MidSequerActivity;
import utw.android.midsequer.R;

public class ExportToSMFDialogFragment extends DialogFragment {
    private static final String KEY_INITIAL_FILENAME = "EXPORT_SMF_DIALOG_INITIAL_FILE_NAME";
    private static final String EXTENSION = ".mid";
    /**
     * Produces a timestamp name: four-digit year, month and day, then hours, minutes and seconds
     * with no separators.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd-HHmmss");

    public static ExportToSMFDialogFragment newInstance(String initialFileName) {
        final ExportToSMFDialogFragment f = new ExportToSMFDialogFragment();
        final Bundle arguments = new Bundle();

        arguments.putString(
                KEY_INITIAL_FILENAME,
                (initialFileName == null) ? SDF.format(new Date()) : initialFileName
        );

        f.setArguments(arguments);

        return f;
    }

    /**
     * Set in onAttach and cleared in onDetach; onCreateDialog and the OK action rely on it, so the
     * host must be a MidSequerActivity.
     */
    private MidSequerActivity mActivity;
    private EditText mUriEditText;
    private CheckBox mChkInsertOneMeasureBlank;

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

    /**
     * The field holds the name without extension: typing "song" exports "song.mid".
     */
    private String getUri() { return mUriEditText.getText().toString() + EXTENSION; }

    private boolean doesInsertOneMeasureBlank() { return mChkInsertOneMeasureBlank.isChecked(); }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        final LayoutInflater inflater = LayoutInflater.from(mActivity);
        final View view = inflater.inflate(R.layout.project_export_dialog, null);

        mUriEditText = view.findViewById(R.id.project_save_dialog_filename);
        // Initial text is set before the watcher is added, so the watcher does not run while
        // getDialog() would still be null.
        mUriEditText.setText(arguments.getString(KEY_INITIAL_FILENAME));
        mUriEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // noop
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // noop
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The cast matches the androidx AlertDialog built below; clearing the field
                // disables OK and any character re-enables it.
                final Button okButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
                okButton.setEnabled(s.length() > 0);
            }
        });

        ((TextView) view.findViewById(R.id.save_dialog_extension)).setText(EXTENSION);

        mChkInsertOneMeasureBlank
                = view.findViewById(R.id.chk_insert_one_measure_blank);

        return new AlertDialog.Builder(mActivity)
                .setTitle(mActivity.getString(R.string.export_to_smf_title))
                .setIcon(android.R.drawable.ic_menu_save)
                .setView(view)
                .setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Values are read at click time, so edits made after the dialog
                                // opened are used.
                                mActivity.exportToSMF(getUri(), doesInsertOneMeasureBlank());
                            }
                        }
                )
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
