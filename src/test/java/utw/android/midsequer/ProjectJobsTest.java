/*
 * Runs each Project menu job, chosen by its index through project(n). It then checks the files the
 * job writes or reads under the app folder in external storage, and the song the activity ends up
 * with. Tests cover new, open with preview, save as and save, MIDI export, the storage permission
 * refusal path, the backup made on leaving, and broken files.
 */
package utw.android.midsequer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import utw.android.sequencer.ProjectFileTest;
import utw.android.sequencer.model.NoteEvent;
import utw.android.sequencer.model.Song;
import utw.android.sequencer.view.pianoroll.PianoRollBasePane;

/** The project jobs of the action bar's Project menu, on the files they write and read. */
public class ProjectJobsTest extends UiTest {
    static File folder(String name) {
        // Project files and exports go in sub-folders of the app folder, named here as projects
        // and exports.
        return new File(Environment.getExternalStorageDirectory(), "utw.android.midsequer/" + name);
    }

    static void writeProject(String name, Song song) throws Exception {
        // Saving with the app's own routine puts the file in the projects folder, where the open
        // test then writes notes.txt beside it.
        ProjectPersistenceUtility.saveSongToExternalStorage(RuntimeEnvironment.getApplication(), song, name);
    }

    @Test
    public void newProjectAsksFirstWhenTheSongIsEdited() {
        start();
        Song edited = activity.getSong();
        edited.getEditor().addEvent(0, new NoteEvent(48, 60, 100, 6));
        PianoRollBasePane pane = activity.findViewById(R.id.pianoroll_base_pane);
        // A non-zero cursor lets the test check that New resets it to 0.
        pane.setCursorTick(48);
        project(0);
        Dialog warning = dialog();
        assertEquals(activity.getString(R.string.commit_edit_confirm_message),
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        // Confirming the warning replaces the song with a new one that has no events and no file
        // name.
        click(warning, DialogInterface.BUTTON_POSITIVE);
        assertNotSame(edited, activity.getSong());
        assertFalse(activity.getSong().getTrack(0).hasEvent());
        assertNull(activity.getSong().getFileName());
        assertEquals(0, pane.getCursorTick());
    }

    @Test
    public void openPreviewsAndLoadsAProjectFile() throws Exception {
        Song song = new Song();
        song.getEditor().addEvent(0, new NoteEvent(0, 64, 100, 6));
        writeProject("tune.mdsq", song);
        // A file without the project extension is left out of the list, so only tune.mdsq appears.
        new FileWriter(new File(folder("projects"), "notes.txt")).close();
        grantStorage();
        start();
        project(1);
        Dialog list = dialog();
        ListView files = list.findViewById(R.id.project_file_list);
        assertEquals(1, files.getCount());
        assertEquals("tune.mdsq", files.getItemAtPosition(0));

        row(list, R.id.project_file_list, 0);
        // The first click selects the file, and the second starts a preview playback of it.
        row(list, R.id.project_file_list, 0);
        assertTrue(activity.isPlaying());
        ToggleButton preview = list.findViewById(R.id.project_file_preview_button);
        assertTrue(preview.isChecked());
        // Waits up to 100 × 50 ms = 5 s for the preview to finish on its own.
        for (int i = 0; i < 100 && activity.isPlaying(); i++) Thread.sleep(50);
        idle();
        assertFalse("the preview ends by itself", preview.isChecked());
        // The queued message carries 144 (0x90), a note-on on channel 0, for pitch 64 at velocity
        // 100 at time 0.0.
        assertTrue(AudioTest.pdMessages().contains("q_sm 0.0 144 64 100"));

        // OK loads the file as a clean song: its name, no edit flag, the note from the file and an
        // empty undo history.
        click(list, DialogInterface.BUTTON_POSITIVE);
        Song loaded = activity.getSong();
        assertEquals("tune.mdsq", loaded.getFileName());
        assertFalse(loaded.getEditFlag());
        assertEquals(List.of("0/64/100/6"), ProjectFileTest.notes(loaded.getTrack(0)));
        assertFalse(activity.findViewById(R.id.locator_tools_undo_button).isEnabled());
    }

    @Test
    public void saveAsThenSaveOverwritesInPlace() throws Exception {
        grantStorage();
        start();
        activity.getSong().getEditor().addEvent(0, new NoteEvent(0, 60, 100, 6));
        project(2);
        Dialog save = dialog();
        assertEquals(activity.getString(R.string.save_dialog_strings_title), title(save));
        EditText name = save.findViewById(R.id.project_save_dialog_filename);
        // The suggested name is a stamp of four digits, two, two and six, joined by hyphens.
        assertTrue(name.getText().toString().matches("\\d{4}-\\d\\d-\\d\\d-\\d{6}"));
        name.setText("");
        assertFalse("an empty name is refused", button(save, DialogInterface.BUTTON_POSITIVE).isEnabled());
        name.setText("mine");
        click(save, DialogInterface.BUTTON_POSITIVE);
        File file = new File(folder("projects"), "mine.mdsq");
        assertTrue(file.isFile());
        assertEquals("mine.mdsq", activity.getSong().getFileName());
        assertFalse(activity.getSong().getEditFlag());

        activity.getSong().getEditor().addEvent(0, new NoteEvent(24, 62, 100, 6));
        project(2);
        // With a file name set, Save writes straight to that file without a dialog. t="24" shows
        // the second note reached the file, and the edit flag is cleared.
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("t=\"24\""));
        assertFalse(activity.getSong().getEditFlag());
    }

    @Test
    public void exportWritesAStandardMidiFileWithALeadIn() throws Exception {
        grantStorage();
        start();
        activity.getSong().setFileName("tune.mdsq");
        activity.getSong().getEditor().addEvent(0, new NoteEvent(0, 60, 100, 24));
        project(4);
        Dialog export = dialog();
        EditText name = export.findViewById(R.id.project_save_dialog_filename);
        // The export name defaults to the project name without .mdsq.
        assertEquals("tune", name.getText().toString());
        ((CheckBox) export.findViewById(R.id.chk_insert_one_measure_blank)).setChecked(true);
        click(export, DialogInterface.BUTTON_POSITIVE);

        byte[] smf = Files.readAllBytes(new File(folder("exports"), "tune.mid").toPath());
        // The header chunk reads MThd, length 6, format 1 and 17 tracks, in the Standard MIDI File
        // layout.
        assertArrayEquals(new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 1, 0, 17}, Arrays.copyOf(smf, 12));
        // track 0 after the conductor (14 + 27 bytes): program, volume, then the note one 4/4
        // measure (96 ticks = 1920 at 480) later: delta 1920 = 8f 00
        byte[] track0 = Arrays.copyOfRange(smf, 41 + 8, 41 + 8 + 14);
        // Delta 0 then program 0, delta 0 then volume 100, delta 8F 00, then note-on 60 at
        // velocity 100. The last two bytes start the delta of the next event.
        assertArrayEquals(new byte[]{0, (byte) 0xC0, 0, 0, (byte) 0xB0, 7, 100,
                (byte) 0x8F, 0, (byte) 0x90, 60, 100, (byte) 0x83, 0x4C}, track0);
    }

    @Test
    public void deniedStoragePermissionExplainsAndResumesTheAction() {
        start();
        project(3);
        // the permission library asks through its own activity; the user denies
        Intent ask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        android.app.Activity asking = Robolectric.buildActivity(
                com.vanniktech.rxpermission.ShadowActivity.class, ask).setup().get();
        asking.onRequestPermissionsResult(42, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        // Resuming after the refusal shows the explanation dialog. Its app info button opens this
        // package's settings page.
        controller.pause().resume();
        Dialog explanation = dialog();
        explanation.findViewById(R.id.btnAppInfo).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:utw.android.midsequer", settings.getDataString());

        grantStorage();
        // Once storage is granted, the next resume carries on with the job that asked and opens
        // its save dialog.
        controller.pause().resume();
        Dialog saveAs = dialog();
        assertEquals(activity.getString(R.string.save_as_new_name_dialog_strings_title),
                title(saveAs));
    }

    @Test
    public void leavingBacksUpAndANewStartRestores() throws Exception {
        start();
        assertFalse("no backup: an empty song", activity.getSong().getTrack(0).hasEvent());
        activity.getSong().setFileName("kept.mdsq");
        activity.getSong().getEditor().addEvent(0, new NoteEvent(12, 67, 100, 6));
        // Leaving through pause, stop and destroy writes bk.mdsq to the app's files folder. The
        // next start reads it back with the edit flag still set.
        controller.pause().stop().destroy();
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "bk.mdsq").isFile());

        start();
        assertEquals("kept.mdsq", activity.getSong().getFileName());
        assertTrue(activity.getSong().getEditFlag());
        assertEquals(12, activity.getSong().getTrack(0).getFirstEventTick());
    }

    @Test
    public void aFileWithoutAWholeSongShowsAMessage() throws Exception {
        start();
        // One file is an empty project, and the other is cut short inside a track. Both must show
        // the message and leave the song's 120 BPM tempo unchanged.
        for (String content : new String[] {"<midsequer_project></midsequer_project>",
                "<midsequer_project><sng><data><mstr><tempo>96</tempo></mstr><trk id=\"0\">"}) {
            File broken = new File(folder("projects"), "broken.mdsq");
            broken.getParentFile().mkdirs();
            try (FileWriter w = new FileWriter(broken)) {
                w.write(content);
            }
            activity.openProject(broken);
            Dialog message = dialog();
            assertEquals("Failed to open the project.",
                    ((TextView) message.findViewById(android.R.id.message)).getText().toString());
            message.dismiss();
            assertEquals(120, activity.getSong().getInitialTempo());
        }
    }
}
