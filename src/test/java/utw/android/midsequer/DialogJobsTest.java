package utw.android.midsequer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import utw.android.sequencer.model.NoteEvent;
import utw.midi.InstrumentNames;
import utw.musical.NoteValue;

/** The instrument, mixer, song settings and preferences dialogs. */
public class DialogJobsTest extends UiTest {
    @Test
    public void chooseAnInstrumentOkKeepsItCancelRestores() throws Exception {
        startWith();
        activity.findViewById(R.id.pianoroll_track_settings_button).performClick();
        Dialog instrument = dialog();
        instrument.findViewById(R.id.track_settings_instrument_select_category_button).performClick();
        // Picks row 2 in the dialog the category button opened. The asserts that follow expect the
        // instrument list to then hold the entries of category 1.
        row(dialog(), 0, 2);
        int program = InstrumentNames.fromCategory(1)[3].program;
        row(instrument, R.id.track_settings_instrument_list, 3);
        // The pick is heard before OK: 192 is 0xC0, a program change on channel 0.
        assertTrue(AudioTest.pdMessages().contains("sm 192 " + program));
        View octaveUp = ((ViewGroup) instrument.findViewById(R.id.instrument_preview_button_group)).getChildAt(3);
        // Down and up on the preview button sound pitch 72 at velocity 100. A note-on with
        // velocity 0 ends it, as in MIDI.
        octaveUp.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        octaveUp.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(AudioTest.pdMessages().containsAll(List.of("noteon 0 72 100", "noteon 0 72 0")));
        ShadowLog.clear();
        octaveUp.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        octaveUp.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        assertEquals("a cancelled touch ends the preview too", List.of("noteon 0 72 100", "noteon 0 72 0"), AudioTest.pdMessages());
        click(instrument, DialogInterface.BUTTON_POSITIVE);
        assertEquals(program, activity.getSong().getTrack(0).getProgramChange());

        activity.findViewById(R.id.pianoroll_track_settings_button).performClick();
        instrument = dialog();
        row(instrument, R.id.track_settings_instrument_list, 0);
        // Row 0 was heard but is cancelled. The track keeps the accepted program, and the engine
        // is sent that program again as the last message, so what plays matches the song.
        click(instrument, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(program, activity.getSong().getTrack(0).getProgramChange());
        List<String> messages = AudioTest.pdMessages();
        assertEquals("sm 192 " + program, messages.get(messages.size() - 1));
    }

    @Test
    public void anInstrumentPickOutlivesARotation() throws Exception {
        startWith();
        activity.getPianoRollViewModel().setCurrentTrackId(3);
        int program = InstrumentNames.fromCategory(InstrumentNames.gmInstruments[0].category)[5].program;
        // First pass: pick row 5, rotate, then OK in the recreated dialog. Second pass: pick row
        // 0, rotate, then cancel. Track 3 must still hold the row 5 program, so the cancel
        // restores it across the rotation.
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            activity.findViewById(R.id.pianoroll_track_settings_button).performClick();
            row(dialog(), R.id.track_settings_instrument_list, which == DialogInterface.BUTTON_POSITIVE ? 5 : 0);
            rotate();
            click(dialog(), which);
            assertEquals(program, activity.getSong().getTrack(3).getProgramChange());
        }
    }

    @Test
    public void mixerVolumesResetRestoreAndScroll() throws Exception {
        startWith();
        activity.getSong().getTrack(2).setVolume(50);
        menu(R.id.menu_mixer);
        Dialog mixer = dialog();
        ViewGroup panel = mixer.findViewById(R.id.mixer_dialog_panel);
        ((SeekBar) panel.getChildAt(2 * 3 + 1).findViewById(R.id.mixer_dialog_row_seekbar)).setProgress(80);
        assertEquals(80, activity.getSong().getTrack(3).getVolume());
        assertTrue(AudioTest.pdMessages().contains("sm 179 7 80"));

        panel.getChildAt(2 * 4 + 1).findViewById(R.id.mixer_dialog_row_text).performClick();
        Dialog number = dialog();
        number.findViewById(R.id.btnMinus).performClick();
        click(number, DialogInterface.BUTTON_POSITIVE);
        assertEquals(99, activity.getSong().getTrack(4).getVolume());

        // Reset puts every volume at 100. Restore brings back the values held when the mixer
        // opened: track 2 returns to 50 and track 4 to 100, dropping the 99.
        mixer.findViewById(R.id.mixer_dialog_reset_button).performClick();
        assertEquals(100, activity.getSong().getTrack(2).getVolume());
        mixer.findViewById(R.id.mixer_dialog_restore_button).performClick();
        assertEquals(50, activity.getSong().getTrack(2).getVolume());
        assertEquals(100, activity.getSong().getTrack(4).getVolume());

        ((ScrollView) mixer.findViewById(R.id.mixer_dialog_panel).getParent()).scrollTo(0, 120);
        mixer.dismiss();
        idle();
        menu(R.id.menu_mixer);
        // The wait lets the reopened dialog lay out and apply its saved scroll before 120 is read
        // back.
        hold(50);
        assertEquals(120, ((ScrollView) dialog().findViewById(R.id.mixer_dialog_panel).getParent()).getScrollY());
    }

    @Test
    public void songSettingsTempoBeatsAndUnit() throws Exception {
        startWith();
        menu(R.id.menu_song_settings);
        Dialog settings = dialog();
        SeekBar tempo = settings.findViewById(R.id.song_setting_tempo_seekbar);
        // Calling the listener stands in for a user drag. The asserts fit tempo = progress + 40,
        // so 100 gives 140 and 200 gives 240.
        shadowOf(tempo).getOnSeekBarChangeListener().onProgressChanged(tempo, 100, true);
        assertEquals("heard at once", 140, activity.getSong().getInitialTempo());

        settings.findViewById(R.id.song_setting_tempo_text).performClick();
        Dialog number = dialog();
        // Delete drops the last digit of 140, leaving 14. OK is disabled and the digit takes the
        // warning colour until the value is back in range.
        number.findViewById(R.id.btnDelete).performClick();
        idle();
        assertFalse("14 is below the minimum", button(number, DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertEquals(Color.parseColor("#993333"), ((TextView) number.findViewById(R.id.digit1)).getCurrentTextColor());
        // Reset returns to the initial 140, and plus makes it 141. OK then writes 141 to the song
        // and to the tempo label.
        number.findViewById(R.id.btnResetToInitial).performClick();
        number.findViewById(R.id.btnPlus).performClick();
        idle();
        click(number, DialogInterface.BUTTON_POSITIVE);
        assertEquals(141, activity.getSong().getInitialTempo());
        assertEquals("141 BPM", ((TextView) settings.findViewById(R.id.song_setting_tempo_text)).getText().toString());

        settings.findViewById(R.id.song_setting_initial_time_signature_beats).performClick();
        // Row 1 of the beats list gives 3 beats, and row 1 of the unit list gives an eighth note.
        // The song takes both only on OK.
        row(dialog(), 0, 1);
        settings.findViewById(R.id.song_setting_initial_time_signature_beat_unit).performClick();
        row(dialog(), 0, 1);
        assertEquals("Beats: 3", ((TextView) settings.findViewById(R.id.song_setting_initial_time_signature_beats)).getText().toString());
        click(settings, DialogInterface.BUTTON_POSITIVE);
        assertEquals(3, activity.getSong().getInitialTimeSignature().times);
        assertEquals(NoteValue.EIGHTH, activity.getSong().getInitialTimeSignature().beatUnit);

        menu(R.id.menu_song_settings);
        settings = dialog();
        tempo = settings.findViewById(R.id.song_setting_tempo_seekbar);
        shadowOf(tempo).getOnSeekBarChangeListener().onProgressChanged(tempo, 200, true);
        assertEquals(240, activity.getSong().getInitialTempo());
        // Both this button and cancel() below put the tempo back to the 141 it had when the dialog
        // opened, though the seek bar had already set 240.
        click(settings, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("cancel restores the tempo", 141, activity.getSong().getInitialTempo());

        menu(R.id.menu_song_settings);
        settings = dialog();
        tempo = settings.findViewById(R.id.song_setting_tempo_seekbar);
        shadowOf(tempo).getOnSeekBarChangeListener().onProgressChanged(tempo, 200, true);
        settings.cancel();
        idle();
        assertEquals("back restores the tempo too", 141, activity.getSong().getInitialTempo());

        menu(R.id.menu_song_settings);
        Bundle state = new Bundle();
        // Saving state, destroying and building a new activity from the bundle stands for a killed
        // process. The restored dialog must still write to the new activity's song.
        controller.pause().stop().saveInstanceState(state).destroy();
        controller = Robolectric.buildActivity(MidSequerActivity.class).setup(state);
        activity = controller.get();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("a dialog restored in a new process keeps working", 141, activity.getSong().getInitialTempo());
    }

    @Test
    public void preferencesOrientationAndSensitivity() throws Exception {
        startWith();
        menu(R.id.menu_settings);
        PreferenceActivity settings = (PreferenceActivity) Robolectric.buildActivity(
                MidSequerPreferenceActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ListPreference orientation = (ListPreference) settings.findPreference(activity.getString(R.string.key_screen_orientation));
        // Item 0 is the orientation list. Its row 1 applies landscape at once and stores "0" as
        // the value.
        settings.getPreferenceScreen().onItemClick(null, null, 0, 0);
        row(dialog(), 0, 1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, settings.getRequestedOrientation());
        assertEquals("0", orientation.getValue());

        settings.getPreferenceScreen().onItemClick(null, null, 1, 0);
        Dialog sensitivity = dialog();
        ((SeekBar) sensitivity.findViewById(R.id.seekbar_preference_seekbar)).setProgress(0);
        click(sensitivity, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1.6f, PreferenceManager.getDefaultSharedPreferences(activity)
                .getFloat("editor_touch_and_hold_sensitivity", 0), 1e-6);

        // Pausing and resuming makes the main activity pick up the new preferences: landscape, and
        // the longer hold.
        controller.pause().resume();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        touch(roll, MotionEvent.ACTION_DOWN, x(24), y(100));
        // A 600 ms hold no longer starts an insert. Adding 1600 ms makes 2200 ms, past the 2160 ms
        // given in the message, so the up inserts one note.
        hold(600);
        assertFalse("1.6 holds for 2160 ms", AudioTest.pdMessages().contains("noteon 0 100 110"));
        hold(1600);
        touch(roll, MotionEvent.ACTION_UP, x(24), y(100));
        assertEquals(1, notes(0).size());
    }
}
