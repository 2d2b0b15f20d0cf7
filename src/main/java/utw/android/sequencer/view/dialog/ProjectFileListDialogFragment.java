/*
 * Lists the project files found in the external project directory, lets the user preview one by
 * playing it, and opens the chosen file when OK is pressed. The current choice is mSelectedIndex,
 * an index into mFiles, and selectFile keeps the file name label, the preview toggle and the OK
 * button in step with it. The preview toggle loads the chosen file as a Song and asks the host
 * activity to play it; the host calls notifyOnPlayingStop when playback ends. onCreateDialog
 * builds the views before onStart fetches the OK button, and a selection is carried across
 * recreation by absolute path because the file list is read again each time.
 */
package utw.android.sequencer.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.File;

import utw.android.midsequer.MidSequerActivity;
import utw.android.midsequer.ProjectPersistenceUtility;
import utw.android.midsequer.R;
import utw.android.sequencer.model.Song;

public class ProjectFileListDialogFragment extends DialogFragment {

    /**
     * Host activity, set in onAttach and cleared in onDetach, so it is only usable while attached.
     */
    private MidSequerActivity mActivity;

    /**
     * Null until onStart; a selection restored in onCreateDialog happens before this exists, which
     * is why selectFile checks it.
     */
    private Button mPositiveButton;

    private TextView mFileNameText;

    private ToggleButton mFilePreviewButton;

    private ArrayAdapter<String> mAdapter;

    private ListView mFileListView;

    /**
     * List positions match adapter rows because names are added in this array's order; may be null
     * if the directory lookup returns nothing.
     */
    private File[] mFiles;

    private static final String SELECTED_FILE_PATH = "PROJECT_FILE_LIST_DIALOG_SELECTED_FILE_PATH";

    private static final String IS_PLAYING = "PROJECT_FILE_LIST_DIALOG_IS_PLAYING";

    /**
     * -1 means nothing is chosen; preview and OK stay disabled until a valid index is set.
     */
    private int mSelectedIndex = -1;

    /**
     * The fragment calls these on the host activity, the show callback from onStart and the detach
     * callback from onDetach.
     */
    public interface ProjectFileListDialogListener {
        void onProjectFileListDialogShow(ProjectFileListDialogFragment dialog);
        void onProjectFileListDialogDetach(ProjectFileListDialogFragment dialog);
    }

    static public ProjectFileListDialogFragment newInstance(final Fragment targetFragment, final int requestCode) {
        ProjectFileListDialogFragment fragment = new ProjectFileListDialogFragment();
        fragment.setTargetFragment(targetFragment, requestCode);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (MidSequerActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Preview playback is stopped first so it does not outlive the dialog, and mActivity is
        // cleared only after both calls that need it.
        mActivity.stopPlaying();
        mActivity.onProjectFileListDialogDetach(this);
        mActivity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Playback may have stopped while the fragment was not resumed, so the toggle is synced
        // with the activity's real state.
        mFilePreviewButton.setChecked(mActivity.isPlaying());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // 生成
        Context context = getContext();
        View dialogView = LayoutInflater.from(context).inflate(R.layout.project_file_list_dialog, null);

        // 再生
        mFilePreviewButton = (ToggleButton)dialogView.findViewById(R.id.project_file_preview_button);

        // ファイル名
        mFileNameText = (TextView) dialogView.findViewById(R.id.project_load_file_name);

        // リスト
        mAdapter = new ArrayAdapter<String>(context, R.layout.small_list_item, android.R.id.text1);

        mFileListView = (ListView) dialogView.findViewById(R.id.project_file_list);
        mFileListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mFileListView.setAdapter(mAdapter);
        mFileListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a new row selects it and stops any preview of the previous file; tapping
                // the row already chosen toggles the preview, as if the button were pressed.
                if (position >= 0) {
                    if (mSelectedIndex != position) {
                        selectFile(position);
                        mActivity.stopPlaying();
                    } else {
                        mFilePreviewButton.performClick();
                    }
                }
            }
        });

        // 既存のチェックを削除
        if (mFileListView.getCheckedItemPosition() >= 0) {
            mFileListView.setItemChecked(mFileListView.getCheckedItemPosition(), false);
        }

        // ディレクトリを取得
        mFiles = ProjectPersistenceUtility.getExternalProjectDirectoryFiles(getContext());

        // ファイル一覧を表示
        if (null != mFiles) {
            for (File f : mFiles)
                mAdapter.add(f.getName());
        }

        // 変更をリスナに通知
        mAdapter.notifyDataSetChanged();

        // ボタン再生
        mFilePreviewButton.setOnClickListener( view -> {
            // ToggleButton flips its checked state before calling the click listener, so isChecked
            // here is the state just chosen by the user.
            if (mFilePreviewButton.isChecked()) {
                if (mSelectedIndex >= 0) {
                    File file = mFiles[mSelectedIndex];
                    try {
                        final Song song = ProjectPersistenceUtility.loadSong(mActivity, file);
                        if (null != song) {
                            // Playback starts at the song's first event tick rather than at tick
                            // zero.
                            int tick = song.firstEventTick();
                            mActivity.playSong(song, tick, null);
                        } else {
                            // A failed load, whether null or thrown, unticks the toggle so it
                            // never shows playing while nothing plays.
                            mFilePreviewButton.setChecked(false);
                        }
                    } catch (Exception e) {
                        mFilePreviewButton.setChecked(false);
                    }
                }
            } else {
                mActivity.stopPlaying();
            }
        });
        Typeface typeface = Typeface.createFromAsset(this.getContext().getResources().getAssets(), "mdsq.ttf");
        mFilePreviewButton.setTypeface(typeface);
        mFilePreviewButton.setChecked(false);
        // Preview stays disabled until selectFile runs.
        mFilePreviewButton.setEnabled(false);

        // 復元
        if (null != savedInstanceState) {
            // Matching by path instead of by index keeps the choice correct if the re-read list
            // changed; when no file matches, nothing is selected.
            String selectedPath = savedInstanceState.getString(SELECTED_FILE_PATH);
            if (null != selectedPath && null != mFiles) {
                for (int i = 0; i < mFiles.length; i++) {
                    if (selectedPath.equals(mFiles[i].getAbsolutePath())) {
                        selectFile(i);
                        mFileListView.setSelection(i);
                        // selectFile unticks the toggle, so the activity's playing state is
                        // applied after it.
                        mFilePreviewButton.setChecked(mActivity.isPlaying());
                        break;
                    }
                }
            }
        }

        return (new AlertDialog.Builder(mActivity))
            .setIcon(android.R.drawable.ic_menu_save)
            .setTitle(R.string.open_project_dialog_string_title)
            .setView(dialogView)
            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                // Bounds are checked again because mFiles may be null or the index stale.
                if (null != mFiles && mSelectedIndex >= 0 && mSelectedIndex < mFiles.length)
                    mActivity.openProject(mFiles[mSelectedIndex]);
            })
            .setNegativeButton(android.R.string.cancel, null)
            .create();
    }

    /**
     * Ignores positions outside mFiles; otherwise records the choice, enables preview with it
     * unticked, and enables OK when the button already exists.
     */
    private void selectFile(int position) {
        if (null != mFiles && position >= 0 && position < mFiles.length) {
            mFileNameText.setText(mFiles[position].getName());
            // 再生ボタンを有効にする
            mSelectedIndex = position;
            mFilePreviewButton.setEnabled(true);
            mFilePreviewButton.setChecked(false);
            if (null != mPositiveButton)
                mPositiveButton.setEnabled(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog dialog = (AlertDialog) getDialog();
        mPositiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // OK starts enabled only when a selection exists, including one restored in
        // onCreateDialog.
        mPositiveButton.setEnabled(mSelectedIndex >= 0);
        if (null != mActivity)
            mActivity.onProjectFileListDialogShow(this);
        // Stretches the dialog window to fill the screen in both directions.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved while no file is chosen, so restore then finds no path and selects
        // nothing.
        if (mSelectedIndex >= 0 && null != mFiles) {
            outState.putString(SELECTED_FILE_PATH, mFiles[mSelectedIndex].getAbsolutePath());
            outState.putBoolean(IS_PLAYING, mFilePreviewButton.isChecked());
        }
    }

    /**
     * Called by the host when playback stops, so the toggle no longer shows playing.
     */
    public void notifyOnPlayingStop() {
        mFilePreviewButton.setChecked(false);
    }
}
