/*
 * Asks for a file name, shows the fixed extension beside the field, and hands the full name back
 * to the target fragment. Title, initial name and extension travel as fragment arguments set by
 * newInstance, so they survive recreation. On OK the typed name plus the extension is sent to the
 * target's onActivityResult under KEY_URI with result code 0; Cancel sends nothing. The OK button
 * is disabled whenever the field becomes empty.
 */
package utw.android.sequencer.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import utw.android.midsequer.R;

public class SaveDialogFragment extends DialogFragment {

    /**
     * Extra key under which the result is returned; it holds a plain file name string, not a URI.
     */
    public static final String KEY_URI = "KEY_URI";

    private static final String KEY_TITLE = "KEY_TITLE";

    private static final String KEY_INITIAL_FILENAME = "KEY_INITIAL_FILE_NAME";

    private static final String KEY_EXTENSION = "KEY_EXTENSION";

    /**
     * The target fragment and request code decide where and how the result is delivered.
     */
    public static SaveDialogFragment newInstance(final Fragment targetFragment, final int requestCode, final String title,
                                             final String fileName, final String extension) {
        SaveDialogFragment fragment = new SaveDialogFragment();
        fragment.setTargetFragment(targetFragment, requestCode);
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        args.putString(KEY_INITIAL_FILENAME, fileName);
        args.putString(KEY_EXTENSION, extension);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Context context = getContext();
        final Bundle args = getArguments();
        final String extension = args.getString(KEY_EXTENSION);
        final View dialogView = LayoutInflater.from(context).inflate(R.layout.project_save_dialog,null);

        final EditText fileNameEdit = dialogView.findViewById(R.id.project_save_dialog_filename);
        fileNameEdit.setText(args.getString(KEY_INITIAL_FILENAME));
        // The watcher is added after setText, so the initial name does not trigger it while
        // getDialog would still be null inside onCreateDialog.
        fileNameEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                final AlertDialog dialog = (AlertDialog) getDialog();
                final Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // Any edit that empties the field disables OK, and typing again re-enables it.
                button.setEnabled(s.length() > 0);
            }
        });

        final TextView extensionView = dialogView.findViewById(R.id.save_dialog_extension);
        extensionView.setText(extension);

        return (new AlertDialog.Builder(context))
                .setTitle(args.getString(KEY_TITLE))
                .setIcon(android.R.drawable.ic_menu_save)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The extension is appended to whatever was typed; for example "song" with
                        // extension ".abc" gives "song.abc".
                        final String fileName = fileNameEdit.getText().toString() + extension;
                        Intent intent = new Intent();
                        intent.putExtra(KEY_URI, fileName);
                        // The result is passed by a direct call on the target, with result code 0
                        // on every OK.
                        getTargetFragment().onActivityResult(getTargetRequestCode(), 0, intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
