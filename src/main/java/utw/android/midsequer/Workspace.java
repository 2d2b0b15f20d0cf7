/*
 * Holds the audio engine, the sequencer engine and the current Song. The constructor links the
 * sequencer to the audio engine, and init and onResume prepare and start audio. Every path that
 * replaces the song goes through setSong: openProject, newProject and restoreSnapshot. setSong
 * moves the song-update and history listeners to the new Song, resets the history LiveData and
 * pushes each track's program and volume to the audio engine. Saving clears the song's edit flag,
 * and onPause and onDestroy stop and then release both engines.
 */
package utw.android.midsequer;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.File;

import utw.android.sequencer.MidiMessageDefine;
import utw.android.sequencer.ProjectEditState;
import utw.android.sequencer.ProjectSnapshot;
import utw.android.sequencer.engine.SequencerEngine;
import utw.android.sequencer.model.Song;
import utw.android.sequencer.model.SongEditor;
import utw.android.sequencer.model.Track;
import utw.audio.AudioEngine;

public class Workspace {

    /**
     * onSongLoaded fires after openProject and newProject. onNewProjectCreated fires only for
     * newProject, after onSongLoaded. restoreSnapshot fires neither.
     */
    interface WorkspaceListener {
        void onNewProjectCreated();
        void onSongLoaded();
    }

    private AudioEngine mAudioEngine;
    private SequencerEngine mSequencerEngine;

    /**
     * Only stored and returned here; callers decide what it means.
     */
    private boolean mIsStateLoaded = false;

    /**
     * Starts as an empty Song so getSong has a value before any project is loaded. This first
     * instance has no listeners until setSong replaces it.
     */
    private Song mSong = new Song();

    private WorkspaceListener mWorkspaceListener;

    /**
     * Reset with setValue in setSong. Afterwards it is fed by the editor's history listener
     * through postValue, so updates from any thread reach observers on the main thread.
     */
    private final MutableLiveData<SongEditor.HistoryStackInfo> mHistoryStackInfo = new MutableLiveData<>();

    public LiveData<SongEditor.HistoryStackInfo> getHistoryStackInfo() {
        return mHistoryStackInfo;
    }

    void setIsStateLoaded(boolean isStateLoaded) {
        mIsStateLoaded = isStateLoaded;
    }

    boolean isStateLoaded() {
        return mIsStateLoaded;
    }

    AudioEngine getAudioEngine() {
        return mAudioEngine;
    }

    SequencerEngine getSequencerEngine() {
        return mSequencerEngine;
    }

    public Song getSong() {
        return mSong;
    }

    /**
     * Both engines exist from construction, before any Context. The Context-dependent audio setup
     * is deferred to init.
     */
    public Workspace() {
        mAudioEngine = new AudioEngine();
        mSequencerEngine = new SequencerEngine();
        mSequencerEngine.attachAudioEngine(mAudioEngine);
    }

    public void init(Context context) {
        mAudioEngine.init(context);
    }

    private void setSong(@NonNull Song song) {

        // Detaching first means the replaced song can no longer drive the audio engine or the
        // shared history LiveData.
        if (mSong != null) {
            // Detach Song -> AudioEngine event listener
            mSong.setOnSongUpdatedListener(null);
            mSong.getEditor().setOnHistoryUpdateListener(null);
        }

        mSong = song;
        // Attach Song(new) -> AudioEngine event listener
        mSong.setOnSongUpdatedListener(new Song.OnSongUpdatedListener() {
            @Override
            public void onTrackParameterUpdated(Track track, String parameterName, int value) {
                // mAudioEngine is nulled in onDestroy, so a late parameter update after release is
                // dropped here.
                if (mAudioEngine == null) return;

                // Only the "Volume" parameter is forwarded, as a control-change volume message on
                // the track's channel. Any other name is ignored.
                switch (parameterName) {

                    case "Volume":
                        mAudioEngine.sendShortMessage(track.getChannel(), MidiMessageDefine.ControlChange, MidiMessageDefine.CC_Volume, value);
                        break;
                }
            }

            @Override
            public void onSongUpdated(Song song, Object param, int action, int isCanSync) {

            }
        });
        // postValue may merge rapid history updates, so observers see only the latest one.
        mSong.getEditor().setOnHistoryUpdateListener(mHistoryStackInfo::postValue);
        // Update histories of SongEditor to initial value.
        mHistoryStackInfo.setValue(SongEditor.HistoryStackInfo.initialValue);

        // Call once after instantiated Song object is assigned.
        sendSongParameterToAudioEngine(mSong);
    }


    /* ========================================================================================== */
    /**
     * Send initial song parameter to AudioEngine (MIDI message). Call after AudioEngine started
     * or Song updated.
     */
    /* ========================================================================================== */
    private void sendSongParameterToAudioEngine(@NonNull Song song) {
        // Null after onDestroy. For a song with three tracks, six messages go out: a program
        // change and then a volume message for each track in order.
        if (mAudioEngine != null) {
            // send each track message to AudioEngine
            for (int i = 0; i < song.getTrackCount(); i++) {
                Track track = song.getTrack(i);
                mAudioEngine.sendShortMessage(track.getChannel(), MidiMessageDefine.ProgramChange, track.getProgramChange());
                mAudioEngine.sendShortMessage(track.getChannel(), MidiMessageDefine.ControlChange, MidiMessageDefine.CC_Volume, track.getVolume());
            }
        }
    }

    /**
     * Re-sends the current song's program and volume settings without replacing the song or
     * touching listeners.
     */
    void resetAudioEngine() {
        // synchronize song data (program change and volume) to AudioEngine.
        if (mAudioEngine != null) {
            sendSongParameterToAudioEngine(mSong);
        }
    }

    /* ========================================================================================== */
    /**
     * Register a callback to be invoked when song is loaded.
     */
    /* ========================================================================================== */
    void setWorkspaceListener(WorkspaceListener l) {
        mWorkspaceListener = l;
    }

    /* ========================================================================================== */
    /**
     * Open project from file using ProjectPersistenceUtility.
     */
    /* ========================================================================================== */
    void openProject(Context context, File file) throws Exception {
        // Whether loadSong returns null or throws, the current song is left unchanged.
        Song song = ProjectPersistenceUtility.loadSong(context, file);
        if (song == null) throw new Exception("Failed to open the project.");

        // Finally, set EditFlag to false (initial state).
        song.setEditFlag(false);
        // Cleared before loading, so the opened project starts as unedited.
        loadSong(song);
    }

    /** ========================================================================================= **/
    /**
     * invoke when new project created.
     */
    /** ========================================================================================= **/
    void newProject() {
        // The listener receives onSongLoaded first, then onNewProjectCreated.
        loadSong(new Song());
        if (mWorkspaceListener != null) {
            mWorkspaceListener.onNewProjectCreated();
        }
    }

    private void loadSong(@NonNull Song song) {
        setSong(song);
        if (mWorkspaceListener != null) {
            mWorkspaceListener.onSongLoaded();
        }
    }

    /**
     * Records the edit flag and file name together with the song. Any exception is swallowed, so a
     * failed backup never reaches the caller.
     */
    void takeSnapshot(Context context) {
        try {
            // latest ProjectEditState
            ProjectEditState state = new ProjectEditState();
            state.setEdited(mSong.getEditFlag());
            state.setFileName(mSong.getFileName());
            ProjectPersistenceUtility.backupProject(context, new ProjectSnapshot(state, mSong));
        }
        catch (Exception e) {
            // Just do nothing. Failed to backup.
        }
    }

    /**
     * Always replaces the current song: with the restored one, or with a fresh Song when nothing
     * is restored or reading throws. Returns whether a backup was used.
     */
    boolean restoreSnapshot(Context context) {
        // If you find back up project, then load it.
        Song restoredSong;
        try {
            restoredSong = ProjectPersistenceUtility.restoreSong(context);
        }
        catch (Exception e) {
            restoredSong = null;
        }
        boolean isRestored = restoredSong != null;
        setSong(!isRestored ? new Song() : restoredSong);
        return isRestored;
    }

    void overwriteCurrentSong(Context context) throws Exception {

        // The edit flag is cleared only after the save returns. If the save throws, the song stays
        // marked as edited.
        ProjectPersistenceUtility.saveSongToExternalStorage(context,
                mSong,
                mSong.getFileName());
        mSong.setEditFlag(false);
    }

    void saveFileAsNewName(Context context, String fileName) throws Exception {

        // The file name changes only after a successful save, so a failed save-as keeps the old
        // name.
        ProjectPersistenceUtility.saveSongToExternalStorage(context,
                mSong,
                fileName);
        mSong.setEditFlag(false);
        mSong.setFileName(fileName);
    }

    /* ========================================================================================== */
    /**
     * Associate with lifecycle
     */
    /* ========================================================================================== */
    public void onResume(Context context) {

        // Runs only when the engine is stopped. After starting, every track's program and volume
        // are re-sent so the running engine matches the song.
        if (!mAudioEngine.isRunning()) {
            mAudioEngine.start(context);
            sendSongParameterToAudioEngine(mSong);
        }
    }

    void onPause(boolean isActivityFinishing, boolean isOnEventForOrientationChange) {

        // During a rotation both engines keep running. WorkspaceFragment retains this instance, so
        // playback can continue across the configuration change.
        if (!isOnEventForOrientationChange) {
            mSequencerEngine.stop();
            mAudioEngine.stop();
        }

        // When the activity is finishing, the workspace and sequencer listeners and the
        // song-update listener are dropped. The editor's history listener stays attached.
        if (isActivityFinishing) {
            // detach listeners
            mWorkspaceListener = null;
            mSequencerEngine.setListener(null);
            if (mSong != null) {
                mSong.setOnSongUpdatedListener(null);
            }
        }
    }

    /**
     * Nulling the engines makes the null guards in the listener and in
     * sendSongParameterToAudioEngine skip audio work after release.
     */
    public void onDestroy() {

        // release engine.
        if (mSequencerEngine != null) {
            mSequencerEngine.close();
            mSequencerEngine = null;
        }

        if (mAudioEngine != null) {
            mAudioEngine.release();
            mAudioEngine = null;
        }
    }
}
