/*
 * Runs the sequencer's main screen and routes the menu, the dialogs and the piano roll pane to the
 * retained workspace. onCreate finds or creates the workspace and controller fragments, loads the
 * workspace's state once, and registers itself with the workspace and its sequencer engine before
 * inflating the pane. onResume and onPause push settings into the pane and save the snapshot and
 * pane preferences. mPlayingSong links playback to the UI: the engine's start and stop callbacks
 * compare it with the workspace's song to decide whether the locator follows and whether the audio
 * engine is reset.
 */
package utw.android.midsequer;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;

import com.vanniktech.rxpermission.RealRxPermission;
import com.vanniktech.rxpermission.RxPermission;

import java.io.File;
import java.util.Arrays;

import utw.android.sequencer.MidiConverter;
import utw.android.sequencer.MidiMessageDefine;
import utw.android.sequencer.engine.SequencerEngine;
import utw.android.sequencer.model.Event;
import utw.android.sequencer.model.NoteEvent;
import utw.android.sequencer.model.NoteEventCollection;
import utw.android.sequencer.model.SelectionOption;
import utw.android.sequencer.model.Song;
import utw.android.sequencer.model.Track;
import utw.android.sequencer.preference.EditorSensitivityPreference;
import utw.android.sequencer.view.dialog.EventEditDialogFragment;
import utw.android.sequencer.view.dialog.MixerDialogFragment;
import utw.android.sequencer.view.dialog.ProjectFileListDialogFragment;
import utw.android.sequencer.view.dialog.SongSettingsDialogFragment;
import utw.android.sequencer.view.dialog.TrackSelectDialogFragment;
import utw.android.sequencer.view.pianoroll.PianoRollBasePane;
import utw.android.sequencer.view.pianoroll.PianoRollPreferences;
import utw.android.sequencer.view.pianoroll.PianoRollViewModel;
import utw.audio.AudioEngine;
import utw.musical.TimeSignature;

/**
 * The main screen: the piano roll of the workspace's song, with the project, playback and editing
 * jobs in the action bar. It joins the retained Workspace (song, audio and sequencer engines),
 * the controller fragment (project dialogs) and the piano roll's view model.
 */
public class MidSequerActivity extends AppCompatActivity implements Workspace.WorkspaceListener,
        ProjectFileListDialogFragment.ProjectFileListDialogListener {

    /**
     * Tag under which the workspace fragment is found again after a recreation, so the same
     * instance and its workspace are reused.
     */
    private static final String WORKSPACE_FRAGMENT_TAG = "WorkspaceFragment";
    /**
     * Saved-state key for whether the song playing at save time was the workspace's own.
     */
    private static final String KEY_PLAYING_OWN_SONG = "PLAYING_OWN_SONG";
    /** Ticks per quarter note of an exported Standard MIDI File. */
    private static final int EXPORT_TIME_BASE = 480;
    /** How often the locator follows the playing position. */
    private static final int PLAYING_TICK_INTERVAL_MS = 50;
    /** The roll's touch-and-hold span at the default sensitivity. */
    private static final int DEFAULT_TRANSITION_MS = 540;

    /**
     * Main-thread handler used by both the locator tick and the delayed note ends of previews;
     * onDestroy clears both in one call.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Workspace mWorkspace;
    private MidSequerControllerFragment mController;
    private PianoRollViewModel mPianoRollViewModel;
    private RxPermission mPermission;
    private PianoRollBasePane mPane;
    private ProjectFileListDialogFragment mFileListDialog;
    private Song mPlayingSong;
    private int mMixerDialogScrollY;

    /**
     * Moves the locator to the engine's getCurrentMBT value and posts itself again every 50 ms
     * until onStop or onDestroy removes it.
     */
    private final Runnable mFollowPlayingTick = new Runnable() {
        @Override
        public void run() {
            mPane.updatePlayingTick(mWorkspace.getSequencerEngine().getCurrentMBT());
            mHandler.postDelayed(this, PLAYING_TICK_INTERVAL_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pane's views call back into this activity while the layout inflates, so the
        // workspace, the controller and the view model come first.
        FragmentManager fm = getSupportFragmentManager();
        WorkspaceFragment workspaceFragment = (WorkspaceFragment) fm.findFragmentByTag(WORKSPACE_FRAGMENT_TAG);
        // Only the first start creates the fragments; a recreated activity finds both again by tag
        // and so keeps the same workspace and controller.
        if (workspaceFragment == null) {
            workspaceFragment = new WorkspaceFragment();
            fm.beginTransaction().add(workspaceFragment, WORKSPACE_FRAGMENT_TAG).commit();
        }
        mController = (MidSequerControllerFragment) fm.findFragmentByTag(MidSequerControllerFragment.TAG);
        if (mController == null) {
            mController = new MidSequerControllerFragment();
            fm.beginTransaction().add(mController, MidSequerControllerFragment.TAG).commit();
        }
        mWorkspace = workspaceFragment.workspace;
        mPianoRollViewModel = ViewModelProviders.of(this).get(PianoRollViewModel.class);
        mPermission = RealRxPermission.getInstance(getApplication());

        // The loaded flag lives in the retained workspace, so init and the snapshot restore run
        // once per workspace and not on every rotation.
        if (!mWorkspace.isStateLoaded()) {
            mWorkspace.init(this);
            mWorkspace.restoreSnapshot(this);
            mWorkspace.setIsStateLoaded(true);
        }
        // Registered on every create, so callbacks reach the current activity instance and not a
        // destroyed one.
        mWorkspace.setWorkspaceListener(this);
        mWorkspace.getSequencerEngine().setListener(mSequencerListener);

        PianoRollPreferences preferences = PianoRollPreferences.load(this);
        // On a fresh start the track comes from the saved preferences; after a recreation the view
        // model already holds the track that was chosen.
        if (savedInstanceState == null) {
            mPianoRollViewModel.setCurrentTrackId(preferences.getCurrentTrackId());
        }
        setContentView(R.layout.midsequer_activity);
        mPane = findViewById(R.id.pianoroll_base_pane);
        mPane.restorePreferences(preferences);
        findViewById(R.id.track_selector).setOnClickListener(
                v -> TrackSelectDialogFragment.newInstance().show(getSupportFragmentManager(), null));
        // The retained workspace plays on through a recreation; the locator follows it again.
        if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_PLAYING_OWN_SONG) && isPlaying()) {
            mPlayingSong = getSong();
            mHandler.post(mFollowPlayingTick);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An identity comparison: after playSong was given any other song object, this is false.
        outState.putBoolean(KEY_PLAYING_OWN_SONG, mPlayingSong == getSong());
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWorkspace.onResume(this);
        setRequestedOrientation(MidSequerPreferences.getScreenOrientation(this));
        float defaultProportion = EditorSensitivityPreference.getDefaultProportion();
        float proportion = PreferenceManager.getDefaultSharedPreferences(this).getFloat(
                getString(R.string.key_editor_touch_and_hold_sensitivity), defaultProportion);
        // The 540 ms span is scaled by the stored proportion relative to the default: 540 at the
        // default, 1080 at twice it, 270 at half.
        mPane.setEditStateTransitionSpan(Math.round(DEFAULT_TRANSITION_MS * proportion / defaultProportion));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so the snapshot and pane settings are stored before the activity
        // can be stopped.
        mWorkspace.takeSnapshot(this);
        mPane.getPreference().commit(this);
    }

    @Override
    protected void onDestroy() {
        // Drops every pending callback on the handler, the locator tick and preview note ends
        // alike, before the activity goes.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.midsequer_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Titles are worked out from the current state each time the menu is prepared; the engine
        // callbacks and the mode toggle call invalidateOptionsMenu to refresh them.
        menu.findItem(R.id.menu_play).setTitle(isPlaying() ? "Stop" : "Play");
        menu.findItem(R.id.menu_mode).setTitle(
                mPane.getTouchCommandMode() == PianoRollBasePane.COMMAND_SELECTION ? "Select mode" : "Insert mode");
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentManager fm = getSupportFragmentManager();
        switch (item.getItemId()) {
            case R.id.menu_play:
                if (isPlaying()) {
                    stopPlaying();
                } else {
                    // Plays the workspace's own song from the pane's cursor tick, so the locator
                    // follows it.
                    playSong(getSong(), mPane.getCursorTick(), null);
                }
                return true;
            case R.id.menu_project:
                mController.showProjectDialog();
                return true;
            case R.id.menu_mode:
                // Any mode other than selection switches to selection; selection switches to note
                // insertion.
                mPane.setTouchCommandMode(mPane.getTouchCommandMode() == PianoRollBasePane.COMMAND_SELECTION
                        ? PianoRollBasePane.COMMAND_INSERT_NOTE : PianoRollBasePane.COMMAND_SELECTION);
                invalidateOptionsMenu();
                return true;
            case R.id.menu_copy:
                mPane.executeCopy();
                return true;
            case R.id.menu_paste:
                mPane.executePaste();
                return true;
            case R.id.menu_duplicate:
                EventEditDialogFragment.newInstance().show(fm, null);
                return true;
            case R.id.menu_mixer:
                // Opens the mixer at the scroll position last stored through
                // setMixerDialogScrollY, which is 0 on first use.
                MixerDialogFragment.newInstance(mMixerDialogScrollY).show(fm, MixerDialogFragment.TAG);
                return true;
            case R.id.menu_song_settings:
                // The dialog starts from the song's current initial tempo and time signature.
                SongSettingsDialogFragment.newInstance(getSong().getInitialTempo(),
                        getSong().getInitialTimeSignature()).show(fm, null);
                return true;
            case R.id.menu_settings:
                startActivity(new Intent(this, MidSequerPreferenceActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public Song getSong() {
        return mWorkspace.getSong();
    }

    public Workspace getWorkSpace() {
        return mWorkspace;
    }

    public PianoRollViewModel getPianoRollViewModel() {
        return mPianoRollViewModel;
    }

    public RxPermission getPermission() {
        return mPermission;
    }

    /* project files ---------------------------------------------------------------------------- */

    void newProject() {
        mWorkspace.newProject();
    }

    public void openProject(File file) {
        try {
            mWorkspace.openProject(this, file);
        } catch (Exception e) {
            showError(e);
        }
    }

    void overwriteCurrentSong() {
        try {
            mWorkspace.overwriteCurrentSong(this);
        } catch (Exception e) {
            showError(e);
        }
    }

    void saveFileAsNewName(String fileName) {
        try {
            mWorkspace.saveFileAsNewName(this, fileName);
        } catch (Exception e) {
            showError(e);
        }
    }

    public void exportToSMF(String fileName, boolean insertOneMeasureBlank) {
        try {
            // Converts the song with songToSMF1forExport at 480 ticks per quarter note, optionally
            // with a blank measure inserted, and writes it to external storage under the given
            // name.
            ProjectPersistenceUtility.saveSMF1toExternalStorage(this,
                    MidiConverter.songToSMF1forExport(getSong(), EXPORT_TIME_BASE, insertOneMeasureBlank), fileName);
        } catch (Exception e) {
            showError(e);
        }
    }

    /**
     * Project and export failures end here: the controller fragment shows the exception's message
     * under the title Error, and the exception goes no further.
     */
    private void showError(Exception e) {
        mController.showMessageDialog("Error", e.getMessage());
    }

    @Override
    public void onSongLoaded() {
        // The roll attaches to a track only through the current track id: posting it again
        // attaches the roll to the new song's track.
        mPianoRollViewModel.setCurrentTrackId(mPianoRollViewModel.getCurrentTrackId());
    }

    @Override
    public void onNewProjectCreated() {
        mPane.onNewProject();
    }

    /* editing ---------------------------------------------------------------------------------- */

    public void setInitialTempoAndTimeSignature(int tempo, TimeSignature signature) {
        getSong().setInitialTempo(tempo);
        // A null signature keeps the song's current one, while the tempo is always replaced;
        // repaintAll then redraws the pane with the new values.
        if (signature != null) {
            getSong().setInitialTimeSignature(signature);
        }
        mPane.repaintAll();
    }

    public void duplicateEvents(SelectionOption srcFrom, SelectionOption dstTo) {
        mPane.executeDuplicate(srcFrom, dstTo);
    }

    public void setMixerDialogScrollY(int scrollY) {
        mMixerDialogScrollY = scrollY;
    }

    /* sound ------------------------------------------------------------------------------------ */

    private AudioEngine audio() {
        return mWorkspace.getAudioEngine();
    }

    /** Velocity 0 ends the note. */
    public void noteOn(Track track, int note, int velocity) {
        // The note goes to the track's channel, not to a channel the caller picks.
        audio().noteOn(track.getChannel(), note, velocity);
    }

    public void sendProgramChange(int channel, int programChange) {
        // The audio engine takes the status first and the channel second; sendShortMessage below
        // swaps its own arguments to fit.
        audio().sendShortMessage(MidiMessageDefine.ProgramChange, channel, programChange);
    }

    public void sendShortMessage(int channel, int status, int data) {
        audio().sendShortMessage(status, channel, data);
    }

    public void allSoundOff() {
        audio().allSoundOff();
    }

    /** Sends the events at the chaser's current tick at once. */
    public void play(Track.Chaser chaser) {
        final int channel = chaser.track.getChannel();
        for (Event e : chaser.getCurrentEvents()) {
            // Three-byte events send both data bytes and two-byte events one; events of any other
            // length are skipped.
            if (e.messageLength() == 3) {
                audio().sendShortMessage(e.status(), channel, e.data1(), e.data2());
            } else if (e.messageLength() == 2) {
                audio().sendShortMessage(e.status(), channel, e.data1());
            }
        }
    }

    public void previewNotes(Track track, NoteEvent[] events) {
        previewNotes(track, Arrays.asList(events));
    }

    public void previewNotes(Track track, NoteEventCollection events) {
        if (events != null) {
            // The cast picks the Iterable overload; without it the call would resolve to this same
            // method and recurse without end.
            previewNotes(track, (Iterable<NoteEvent>) events);
        }
    }

    /** Sounds the notes now and ends each after its length at the song's tempo. */
    private void previewNotes(Track track, Iterable<NoteEvent> events) {
        for (NoteEvent e : events) {
            noteOn(track, e.note, e.velocity);
            // Each note's end is posted on the main handler after its duration as converted by
            // tickToMilliseconds; the lambda keeps this event and track, so each note is ended
            // with velocity 0 on its own channel.
            mHandler.postDelayed(() -> noteOn(track, e.note, 0), track.song.tickToMilliseconds(e.duration));
        }
    }

    /* playback --------------------------------------------------------------------------------- */

    /**
     * Plays a song from a tick. The file list passes null as the third argument; it hears of the
     * stop through notifyOnPlayingStop, as every caller here does through the engine's listener.
     */
    public void playSong(Song song, int tick, Object unused) {
        // Set before the engine starts, so that onStart can tell whether the workspace's song is
        // the one playing.
        mPlayingSong = song;
        mWorkspace.getSequencerEngine().start(song, tick);
    }

    public void stopPlaying() {
        mWorkspace.getSequencerEngine().stop();
    }

    public boolean isPlaying() {
        return mWorkspace.getSequencerEngine().isPlaying();
    }

    /**
     * The engine calls back on its own thread; the locator follows the playing song while it is
     * the workspace's, and a preview of another song resyncs the engine's programs and volumes
     * when it stops.
     */
    private final SequencerEngine.SequencerEngineListener mSequencerListener =
            new SequencerEngine.SequencerEngineListener() {
        @Override
        public void onStart() {
            // Both callbacks move to the UI thread before they touch the handler, the pane or the
            // menu.
            runOnUiThread(() -> {
                // Only the workspace's own song moves the locator.
                if (mPlayingSong == getSong()) {
                    mHandler.post(mFollowPlayingTick);
                }
                invalidateOptionsMenu();
            });
        }

        @Override
        public void onDataComplete() {
        }

        @Override
        public void onStop() {
            runOnUiThread(() -> {
                mHandler.removeCallbacks(mFollowPlayingTick);
                // A null tick takes the locator off the pane.
                mPane.updatePlayingTick(null);
                if (mPlayingSong != getSong()) {
                    mWorkspace.resetAudioEngine();
                }
                // The file list dialog is told only while it is shown.
                if (mFileListDialog != null) {
                    mFileListDialog.notifyOnPlayingStop();
                }
                invalidateOptionsMenu();
            });
        }
    };

    @Override
    public void onProjectFileListDialogShow(ProjectFileListDialogFragment dialog) {
        // Held from show until detach, so onStop can reach the open dialog; null at other times.
        mFileListDialog = dialog;
    }

    @Override
    public void onProjectFileListDialogDetach(ProjectFileListDialogFragment dialog) {
        mFileListDialog = null;
    }
}
