/*
 * Drives the running activity through the UiTest helpers. Each test starts on a backed-up song
 * with startWith, then drives views with touches, clicks and menu items, and lets the main looper
 * run with idle or hold. It then checks the pane's viewport, zoom and cursor tick, the chosen
 * track, or the messages AudioTest.pdMessages returns. Native graphics mode lets litLamp draw the
 * track selector into a real bitmap and read its pixels.
 */
package utw.android.midsequer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import utw.android.common.view.ScaleMotionDetectorTest;
import utw.android.sequencer.model.NoteEvent;

/** Playback, the ruler, the keys, zoom and scrolling, the grid and the track choice. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewJobsTest extends UiTest {
    /**
     * True when some message begins with prefix and ends with suffix, so the middle of the message
     * goes unchecked; an empty message list gives false.
     */
    static boolean anyEndsWith(String prefix, String suffix) {
        for (String m : AudioTest.pdMessages()) if (m.startsWith(prefix) && m.endsWith(suffix)) return true;
        return false;
    }

    @Test
    public void playFollowsTheSongAndStops() throws Exception {
        startWith(new NoteEvent(0, 100, 100, 6), new NoteEvent(300, 100, 100, 6));
        // The tempo is set on the live song the activity shows, after start and before play.
        activity.getSong().setInitialTempo(360);
        menu(R.id.menu_play);
        assertTrue(activity.isPlaying());
        // Rotating while playing checks that playback outlives the activity being destroyed and
        // made again.
        rotate();
        assertTrue("the retained workspace plays on", activity.isPlaying());
        // Each round sleeps 50 ms of real time and moves the shadow clock 50 ms; it stops as soon
        // as the viewport leaves 0, or after 100 rounds.
        for (int i = 0; i < 100 && pane.getViewportLeft() == 0; i++) {
            Thread.sleep(50);
            hold(50);
        }
        assertTrue("the view scrolls with the playing position", pane.getViewportLeft() > 0);
        assertTrue(AudioTest.pdMessages().contains("q_start"));
        // Status 144 is a MIDI note on for channel 1, so this finds note 100 at velocity 100 sent
        // while playing.
        assertTrue(anyEndsWith("q_sm ", " 144 100 100"));
        assertEquals("Stop", MidSequerActivityTest.actionMenu(activity.getWindow().getDecorView())
                .findItem(R.id.menu_play).getTitle().toString());

        // The log is cleared so the checks after the second press see only the messages that
        // stopping sends.
        ShadowLog.clear();
        menu(R.id.menu_play);
        assertFalse(activity.isPlaying());
        List<String> messages = AudioTest.pdMessages();
        assertTrue(messages.contains("q_stop") && messages.contains("allsoundoff"));
        // 192 is a MIDI program change on channel 1, here to program 0; stopping must not send it.
        assertFalse("the song's own programs aren't resent", messages.contains("sm 192 0"));
        assertEquals("Play", MidSequerActivityTest.actionMenu(activity.getWindow().getDecorView())
                .findItem(R.id.menu_play).getTitle().toString());
    }

    @Test
    public void scrubOnTheRulerSoundsTheNotesItCrosses() throws Exception {
        startWith(new NoteEvent(24, 100, 100, 12), new NoteEvent(48, 103, 90, 12));
        View ruler = activity.findViewById(R.id.pianoroll_conductor);
        // The ruler places ticks as x() does with no scroll: 2 px a tick plus 10, so 58 px is tick
        // 24.
        touch(ruler, MotionEvent.ACTION_DOWN, 24 * 2 + 10, 20);
        assertEquals(24, pane.getCursorTick());
        // Touching down on the first note's tick sounds it after a program change.
        assertTrue(AudioTest.pdMessages().containsAll(List.of("sm 192 0", "sm 144 100 100")));
        // Moving to tick 60 (130 px) passes the note at tick 48; hold lets 500 ms of shadow time
        // run so it sounds.
        touch(ruler, MotionEvent.ACTION_MOVE, 60 * 2 + 10, 20);
        hold(500);
        assertTrue(AudioTest.pdMessages().contains("sm 144 103 90"));
        touch(ruler, MotionEvent.ACTION_UP, 60 * 2 + 10, 20);
        assertEquals(60, pane.getCursorTick());
        assertEquals("allsoundoff", AudioTest.pdMessages().get(AudioTest.pdMessages().size() - 1));
        // A second scrub is started only to check that a cancel ends it the same way a release
        // does.
        touch(ruler, MotionEvent.ACTION_DOWN, 24 * 2 + 10, 20);
        touch(ruler, MotionEvent.ACTION_CANCEL, 24 * 2 + 10, 20);
        assertEquals("a cancelled scrub ends too", "allsoundoff", AudioTest.pdMessages().get(AudioTest.pdMessages().size() - 1));
    }

    @Test
    public void touchingAKeySoundsItUntilReleased() throws Exception {
        startWith();
        // The current track id becomes the first field of each noteon message.
        activity.getPianoRollViewModel().setCurrentTrackId(2);
        View keys = ((ViewGroup) activity.findViewById(R.id.pianoroll_keys)).getChildAt(0);
        // Note 100's row starts at (108 - 100) * 12 = 96 px, and the +3 puts the touch inside it;
        // unlike y(), no 10 px offset is added for the keys strip.
        touch(keys, MotionEvent.ACTION_DOWN, 18, (108 - 100) * 12 + 3);
        touch(keys, MotionEvent.ACTION_UP, 18, (108 - 100) * 12 + 3);
        // Releasing sends the same note again with velocity 0.
        assertEquals(List.of("noteon 2 100 100", "noteon 2 100 0"), AudioTest.pdMessages());
        touch(keys, MotionEvent.ACTION_DOWN, 18, (108 - 101) * 12 + 3);
        touch(keys, MotionEvent.ACTION_CANCEL, 18, (108 - 101) * 12 + 3);
        // Index 3 is the fourth message: the first key's two messages, the noteon for 101, then
        // this release.
        assertEquals("a cancelled touch ends it too", "noteon 2 101 0", AudioTest.pdMessages().get(3));
    }

    @Test
    public void zoomScrollAndJump() throws Exception {
        // With 96 ticks a bar and 2 px a tick, bar starts land on multiples of 192 px; a note at
        // 400 makes 384 the last bar start.
        startWith(new NoteEvent(400, 100, 100, 12));
        activity.findViewById(R.id.locator_tools_next_bar_button).performClick();
        // 1100 ms of shadow time lets the scroll animation finish before the viewport is read.
        hold(1100);
        assertEquals(96 * 2, pane.getViewportLeft());
        activity.findViewById(R.id.locator_tools_jump_last_button).performClick();
        hold(1100);
        assertEquals(384 * 2, pane.getViewportLeft());
        activity.findViewById(R.id.locator_tools_prev_bar_button).performClick();
        hold(1100);
        // One bar back from 384 is tick 288, or 576 px.
        assertEquals(288 * 2, pane.getViewportLeft());
        activity.findViewById(R.id.locator_tools_jump_head_button).performClick();
        hold(1100);
        assertEquals(0, pane.getViewportLeft());

        activity.findViewById(R.id.hud_timeline_zoomIn).performClick();
        assertEquals(1.25f, pane.getHZoomRatio(), 1e-6);
        for (int i = 0; i < 4; i++) activity.findViewById(R.id.hud_timeline_zoomOut).performClick();
        assertEquals(0.5f, pane.getHZoomRatio(), 1e-6);
        activity.findViewById(R.id.hud_note_zoomIn).performClick();
        assertEquals(1.25f, pane.getVZoomRatio(), 1e-6);

        View flick = activity.findViewById(R.id.hud_right_side_shadow_flicklocator);
        flick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 100, 0));
        // Pointer index 1 is packed into the action with ACTION_POINTER_INDEX_SHIFT, so this is
        // the second finger going down.
        flick.dispatchTouchEvent(ScaleMotionDetectorTest.twoFingers(
                MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 100, 20, 100));
        // The fingers start 10 px apart (10 and 20) and move to 30 px apart (0 and 30).
        flick.dispatchTouchEvent(ScaleMotionDetectorTest.twoFingers(MotionEvent.ACTION_MOVE, 0, 100, 30, 100));
        flick.dispatchTouchEvent(ScaleMotionDetectorTest.twoFingers(
                MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 100, 30, 100));
        flick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 100, 0));
        idle();
        // Spreading the fingers to three times their distance takes the zoom from 0.5 to 1.5.
        assertEquals("a pinch zooms the timeline", 1.5f, pane.getHZoomRatio(), 1e-6);

        int top = pane.getViewportTop();
        // A 100 px upward drag; only that the top changes is checked, not by how much.
        touch(flick, MotionEvent.ACTION_DOWN, 10, 200);
        touch(flick, MotionEvent.ACTION_MOVE, 10, 100);
        touch(flick, MotionEvent.ACTION_UP, 10, 100);
        assertNotEquals("the flick locator scrolls", top, pane.getViewportTop());

        top = pane.getViewportTop();
        View keys = ((ViewGroup) activity.findViewById(R.id.pianoroll_keys)).getChildAt(0);
        touch(keys, MotionEvent.ACTION_DOWN, 5, 100);
        touch(keys, MotionEvent.ACTION_MOVE, 5, 200);
        touch(keys, MotionEvent.ACTION_UP, 5, 200);
        assertNotEquals("the keys strip scrolls", top, pane.getViewportTop());
    }

    @Test
    public void theGridMenuChangesTheGridAndTheSnapping() throws Exception {
        startWith();
        Button menuButton = activity.findViewById(R.id.horizontal_hud_menu_button);
        View menu = activity.findViewById(R.id.horizontal_hud_menu);
        View eighth = activity.findViewById(R.id.hud_menu_1_8);
        // The centre of the 1/8 item, moved from menu coordinates into the button's own
        // coordinates, since touches on the button carry button-local x.
        float x = eighth.getLeft() + eighth.getWidth() / 2f - (menuButton.getLeft() - menu.getLeft());
        // Pressing the button, dragging to the item and releasing there picks it.
        touch(menuButton, MotionEvent.ACTION_DOWN, 10, 10);
        touch(menuButton, MotionEvent.ACTION_MOVE, x, 10);
        touch(menuButton, MotionEvent.ACTION_UP, x, 10);
        assertEquals("1/8", menuButton.getText().toString());
        assertEquals(8, pane.getPreference().getQuantize());

        touch(roll, MotionEvent.ACTION_DOWN, x(15), y(100));
        // Holding 600 ms on the roll adds a note; with 1/8 snapping (12 ticks) the press at tick
        // 15 gives a 12-tick note starting at tick 12.
        hold(600);
        touch(roll, MotionEvent.ACTION_UP, x(15), y(100));
        assertEquals(List.of("12/100/110/12"), notes(0));
    }

    /** The index of the lit lamp of the track selector (2 rows of 8). */
    static int litLamp(View selector) {
        // Each of the 16 cells is sampled at its centre, cell i at column i % 8 and row i / 8, so
        // cell 10 is the third in the second row.
        Bitmap bitmap = Bitmap.createBitmap(selector.getWidth(), selector.getHeight(), Bitmap.Config.ARGB_8888);
        selector.draw(new Canvas(bitmap));
        int w = selector.getWidth() / 8, h = selector.getHeight() / 2;
        // The first cell whose centre has exactly the lit colour wins; no match gives -1.
        for (int i = 0; i < 16; i++)
            if (bitmap.getPixel(w * (i % 8) + w / 2, h * (i / 8) + h / 2) == 0xFFFF3030) return i;
        return -1;
    }

    @Test
    public void chooseTheTrackFromTheSelectorOrTheMixer() throws Exception {
        startWith();
        View selector = activity.findViewById(R.id.track_selector);
        assertEquals(0, litLamp(selector));
        selector.performClick();
        Dialog tracks = dialog();
        ListView list = tracks.findViewById(R.id.track_name_list);
        assertEquals(16, list.getCount());
        // Index 9, the tenth track, is labelled (drums) in its second text line.
        View drums = list.getAdapter().getView(9, null, list);
        assertEquals("(drums)", ((TextView) drums.findViewById(android.R.id.text2)).getText().toString());
        row(tracks, R.id.track_name_list, 2);
        assertEquals(2, activity.getPianoRollViewModel().getCurrentTrackId());
        assertEquals(2, litLamp(selector));

        // A note added now goes to track 2, the one just picked in the dialog.
        touch(roll, MotionEvent.ACTION_DOWN, x(24), y(100));
        hold(600);
        touch(roll, MotionEvent.ACTION_UP, x(24), y(100));
        assertEquals(1, notes(2).size());

        menu(R.id.menu_mixer);
        ViewGroup panel = dialog().findViewById(R.id.mixer_dialog_panel);
        // Child 2 * 5 + 1 = 11 of the mixer panel holds the list button that picks track 5.
        panel.getChildAt(2 * 5 + 1).findViewById(R.id.listButton).performClick();
        idle();
        assertEquals(5, activity.getPianoRollViewModel().getCurrentTrackId());
        assertEquals(5, litLamp(selector));

        rotate();
        activity.getPianoRollViewModel().setCurrentTrackId(7);
        idle();
        // After rotation the old selector belongs to the destroyed screen: it keeps showing 5,
        // while the new one follows the change to 7.
        assertEquals("the old screen's selector no longer follows", 5, litLamp(selector));
        assertEquals(7, litLamp(activity.findViewById(R.id.track_selector)));
    }
}
