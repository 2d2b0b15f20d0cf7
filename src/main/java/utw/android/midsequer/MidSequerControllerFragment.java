/*
 * Runs the project menu flow for MidSequerActivity: it opens dialog fragments, gets their choices
 * back through onActivityResult keyed by request code, and calls the activity to create, open,
 * save or export a song. The project dialog result codes 0 to 4 mean new, open, save, save as and
 * export. Every code except 0 needs write access to external storage first. When that access is
 * missing, the permission result is zipped with the next onResume signal, and then either the
 * choice runs or an information dialog is shown that can hand the choice back. An edited song asks
 * for confirmation before a new or opened project replaces it.
 */
package utw.android.midsequer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.vanniktech.rxpermission.Permission;
import com.vanniktech.rxpermission.RxPermission;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.text.SimpleDateFormat;
import java.util.Date;

import utw.android.logging.ILogger;
import utw.android.logging.LoggerFactory;
import utw.android.sequencer.model.Song;
import utw.android.sequencer.view.dialog.ExportToSMFDialogFragment;
import utw.android.sequencer.view.dialog.ExternalStoragePermissionInformationDialogFragment;
import utw.android.sequencer.view.dialog.InformationDialogFragment;
import utw.android.sequencer.view.dialog.OkCancelDialogFragment;
import utw.android.sequencer.view.dialog.ProjectDialogFragment;
import utw.android.sequencer.view.dialog.ProjectFileListDialogFragment;
import utw.android.sequencer.view.dialog.SaveDialogFragment;

public class MidSequerControllerFragment extends Fragment {

    public static final String TAG = MidSequerControllerFragment.class.getSimpleName();

    /**
     * These codes let onActivityResult tell which dialog a result came from, and each dialog is
     * given this fragment together with one of them.
     */
    private static final int REQ_CODE_PROJECT_DIALOG = 0;
    private static final int REQ_CODE_SAVE_FILE_AS_NEW_NAME = 1;
    private static final int REQ_CODE_PROJECT_FILE_LIST = 2;
    private static final int REQ_CODE_COMMIT_EDIT_CONFIRM = 3;
    private static final int REQ_CODE_EXTERNAL_STORAGE_PERMISSION_INFORMATION = 4;

    /**
     * Formats the current time as the default file name stem that showSaveDialog offers.
     */
    private static final SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd-HHmmss");

    private final static ILogger log = LoggerFactory.getLogger("MidSequer", "MidSequerControllerFragment");

    /**
     * Set in onAttach and cleared in onDetach, so the methods that call into the activity assume
     * the fragment is attached.
     */
    private MidSequerActivity mActivity;
    /**
     * Holds the pending permission subscriptions; clearing it in onDetach disposes any that are
     * still waiting, so their callbacks never run against a detached fragment.
     */
    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    /**
     * A PublishSubject does not replay, so only onResume calls made after the zip subscribes can
     * pair with a permission result.
     */
    private final Subject<Integer> mOnResumeSubject = PublishSubject.create();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not a MidSequerActivity.
        mActivity = (MidSequerActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
        mCompositeDisposable.clear();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.d(() -> "onCreate:" + hashCode());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Permission results are paired with this signal, so they are handled only once the fragment has resumed.
        mOnResumeSubject.onNext(0);
    }

    public void showProjectDialog() {
        ProjectDialogFragment fragment = ProjectDialogFragment.newInstance(this, REQ_CODE_PROJECT_DIALOG);
        fragment.show(getFragmentManager(), null);
    }

    public void showProjectListDialog() {
        ProjectFileListDialogFragment fragment = ProjectFileListDialogFragment.newInstance(this, REQ_CODE_PROJECT_FILE_LIST);
        fragment.show(getFragmentManager(), null);
    }

    private void showCommitEditConfirm(int nextResultCode) {
        OkCancelDialogFragment dialogFragment = OkCancelDialogFragment.newInstance(this, REQ_CODE_COMMIT_EDIT_CONFIRM,
                "Warning", getContext().getResources().getString(R.string.commit_edit_confirm_message), nextResultCode);
        dialogFragment.show(getFragmentManager(), null);
    }

    /**
     * The result code is read as a project dialog code: 0 goes on to create a new project, 1 opens
     * the project list, and any other value does nothing.
     */
    private void processCommitEditConfirmResult(int nextResultCode) {
        // continue the project action that was waiting for the confirmation
        switch (nextResultCode) {
        case 0:
            // new project
            mActivity.newProject();
            break;
        case 1:
            // open project
            showProjectListDialog();
            break;
        default:
            break;
        }
    }

    public void showMessageDialog(String title, String message) {
        InformationDialogFragment fragment = InformationDialogFragment.newInstance(title, message);
        fragment.show(getFragmentManager(), null);
    }

    private void tryToProcessProjectDialogResult(int resultCode) {
        // Result 0 (new project) skips the permission check, and every other result needs
        // WRITE_EXTERNAL_STORAGE first.
        if (resultCode == 0) {
            // create new project
            processProjectDialogResult(resultCode);
        } else {
            RxPermission rxPermission = mActivity.getPermission();
            if (rxPermission.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                processProjectDialogResult(resultCode);
            } else {
                // The subscription is kept in mCompositeDisposable, so detaching before both the
                // permission result and a resume have arrived drops the pending action.
                mCompositeDisposable.add(
                        Observable.zip(
                                rxPermission.request(Manifest.permission.WRITE_EXTERNAL_STORAGE).toObservable(),
                                mOnResumeSubject,
                                (permission, integer) -> permission)
                        .subscribe(permission -> {
                            // When granted, the original choice runs. When denied, with or without
                            // the prompt, the information dialog takes resultCode so the choice
                            // can come back through onActivityResult, and any other state shows
                            // nothing.
                            if (permission.state() == Permission.State.GRANTED) {
                                processProjectDialogResult(resultCode);

                            } else if(permission.state() == Permission.State.DENIED ||
                                    permission.state() == Permission.State.DENIED_NOT_SHOWN) {
                                ExternalStoragePermissionInformationDialogFragment fragment =
                                        ExternalStoragePermissionInformationDialogFragment.newInstance(this, REQ_CODE_EXTERNAL_STORAGE_PERMISSION_INFORMATION, resultCode);
                                fragment.show(getFragmentManager(), null);
                            }
                        })
                );
            }
        }
    }

    private void processProjectDialogResult(int resultCode) {
        // process project related menu operation
        Song song = mActivity.getSong();
        // Codes 0 and 1 replace the current song, so an edited song first goes through
        // showCommitEditConfirm with the same code.
        switch (resultCode) {
        case 0:
            // create new project
            if (song.getEditFlag())
                showCommitEditConfirm(resultCode);
            else
                mActivity.newProject();
            break;
        case 1:
            // load a project
            if (song.getEditFlag())
                showCommitEditConfirm(resultCode);
            else
                showProjectListDialog();
            break;
        case 2:
            // save (overwrite) a project
            if (song.getFileName() == null) {
                // Show SaveDialog for first time saving operation.
                showSaveDialog(getContext().getString(R.string.save_dialog_strings_title));
            } else {
                // A song that already has a file name is written back under that name without a
                // dialog.
                mActivity.overwriteCurrentSong();
            }
            break;
        case 3:
            // save as a project
            showSaveDialog(getContext().getString(R.string.save_as_new_name_dialog_strings_title));
            break;
        case 4:
            // export to smf
            String defaultSaveName = song.getFileName();
            // The export name defaults to the project file name without its extension: "song.mdsq"
            // gives "song", while ".mdsq" has its dot at index 0 and stays whole, and a song never
            // saved passes null.
            if (defaultSaveName != null) {
                int separatorPos = defaultSaveName.lastIndexOf(".");
                if (separatorPos > 0) {
                    defaultSaveName = defaultSaveName.substring(0, separatorPos);
                }
            }
            // This dialog is created with only the name, with no fragment or request code, and it
            // is shown through the activity's support fragment manager.
            ExportToSMFDialogFragment fragment = ExportToSMFDialogFragment.newInstance(defaultSaveName);
            fragment.show(mActivity.getSupportFragmentManager(), null);
            break;
        default:
            break;
        }
    }
    public void showSaveDialog(String title) {
        // The offered name is the current time in SDF's pattern, and the .mdsq extension is passed
        // separately.
        SaveDialogFragment fragment =
                SaveDialogFragment.newInstance(
                        this, REQ_CODE_SAVE_FILE_AS_NEW_NAME, title,
                        SDF.format(new Date()), ".mdsq");
        fragment.show(getFragmentManager(), null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQ_CODE_PROJECT_DIALOG:
            tryToProcessProjectDialogResult(resultCode);
            break;
        case REQ_CODE_SAVE_FILE_AS_NEW_NAME:
            // This case expects a non-null Intent that carries the chosen path in the KEY_URI
            // extra.
            String fullPath = data.getStringExtra("KEY_URI");
            mActivity.saveFileAsNewName(fullPath);
            break;
        case REQ_CODE_COMMIT_EDIT_CONFIRM:
            processCommitEditConfirmResult(resultCode);
            break;
        case REQ_CODE_PROJECT_FILE_LIST:
            // Results from the file list are accepted and ignored here.
            break;
        case REQ_CODE_EXTERNAL_STORAGE_PERMISSION_INFORMATION:
            if (resultCode == 0) {
                // -1 marks a missing extra and is not a project code, so only a real pending
                // action runs again, and it calls processProjectDialogResult directly, without a
                // second permission check.
                int pendingActionResultCode = data.getIntExtra("PendingResultCode", -1);
                if (pendingActionResultCode != -1) {
                    processProjectDialogResult(pendingActionResultCode);
                }
            }
            break;
        }

        // super runs after the switch for every request code, including codes this fragment does
        // not define.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
