package utw.android.midsequer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.vanniktech.rxpermission.RealRxPermission;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import utw.android.sequencer.ProjectEditState;
import utw.android.sequencer.ProjectFileTest;
import utw.android.sequencer.ProjectSnapshot;
import utw.android.sequencer.model.NoteEvent;
import utw.android.sequencer.model.Song;
import utw.android.sequencer.view.pianoroll.PianoRollBasePane;

/** Drives MidSequerActivity as a user does: action bar items, dialog rows and buttons. */
@RunWith(RobolectricTestRunner.class)
public abstract class UiTest {
    ActivityController<MidSequerActivity> controller;
    MidSequerActivity activity;

    /** The permission library keeps its first Application for good; each test has a new one. */
    @Before
    public void forgetPermissionLibraryInstance() throws Exception {
        // The field name has to match the library's private field. If it is renamed,
        // getDeclaredField throws NoSuchFieldException and every test fails in setup.
        Field instance = RealRxPermission.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    MidSequerActivity start() {
        controller = Robolectric.buildActivity(MidSequerActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Turns the screen: the activity is destroyed and made again from its saved state. */
    void rotate() {
        // The new qualifiers give configurationChange a different configuration to apply, so the
        // activity is recreated.
        RuntimeEnvironment.setQualifiers("+land");
        underMovingClock(() -> activity = controller.configurationChange().visible().get());
        // The recreated activity has new views, so the pane found before the turn is no longer the
        // one on screen.
        pane = activity.findViewById(R.id.pianoroll_base_pane);
        idle();
    }

    /** Runs what is due on the main looper, under {@link #underMovingClock}. */
    static void idle() {
        underMovingClock(() -> shadowOf(Looper.getMainLooper()).idle());
    }

    /**
     * Runs the action, which idles the main looper. The clock stands still meanwhile, except when
     * the looper keeps busy for long: the scroller reposts itself until its animation time is over,
     * so then the clock moves on a frame every few milliseconds, as it would on a device.
     */
    static void underMovingClock(Runnable action) {
        Thread frames = new Thread(() -> {
            try {
                // For the first 200 ms of real time the clock stays put, so a short idle sees a
                // still clock.
                Thread.sleep(200);
                while (true) {
                    // Each step is one 16 ms frame. The 2 ms sleep gives the looper time to run
                    // what each step makes due.
                    ShadowSystemClock.advanceBy(Duration.ofMillis(16));
                    Thread.sleep(2);
                }
            } catch (InterruptedException e) {
                // idle is over
            }
        });
        frames.start();
        try {
            action.run();
        } finally {
            // This is in finally so a failing action never leaves the clock running into later
            // code. An interrupt that lands outside sleep still ends the loop at the next sleep.
            frames.interrupt();
        }
    }

    static void hold(int ms) {
        // The clock moves first, so timers due within ms run in the idle that follows. For
        // example, hold(600) outlasts the roll's hold timers.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        idle();
    }

    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    void menu(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    static Dialog dialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    static Button button(Dialog dialog, int which) {
        // Only the AppCompat and framework AlertDialog are handled. Any other Dialog throws
        // ClassCastException.
        return dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
    }

    static void click(Dialog dialog, int which) {
        button(dialog, which).performClick();
        idle();
    }

    static String title(Dialog dialog) {
        // This is AppCompat's title id. A dialog without that view gives null here and a
        // NullPointerException.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Taps a row of a dialog's list, the dialog's own list when listId is 0. */
    static void row(Dialog dialog, int listId, int position) {
        ListView list = listId != 0 ? dialog.findViewById(listId)
                : dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getListView()
                : ((android.app.AlertDialog) dialog).getListView();
        // A fresh row view is built for the click, and the position doubles as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Opens the project menu and picks a row: 0 new, 1 open, 2 save, 3 save as, 4 export. */
    void project(int row) {
        menu(R.id.menu_project);
        row(dialog(), 0, row);
    }

    PianoRollBasePane pane;
    ViewGroup roll;
    long downTime;

    /** Starts on a backed-up song with these notes on track 1. */
    MidSequerActivity startWith(NoteEvent... notes) throws Exception {
        Song song = new Song();
        // Track index 0 is the track called track 1 above.
        for (NoteEvent e : notes) song.getEditor().addEvent(0, e);
        ProjectPersistenceUtility.backupProject(RuntimeEnvironment.getApplication(),
                new ProjectSnapshot(new ProjectEditState(), song));
        start();
        pane = activity.findViewById(R.id.pianoroll_base_pane);
        roll = activity.findViewById(R.id.pianoroll_layer_stack_view_frame);
        // Log lines from start-up are dropped, so later checks of the log see only what the test
        // itself did.
        ShadowLog.clear();
        return activity;
    }

    /** x in the roll of a tick, y of a note's row, with the roll's 10 px finger offset. */
    int x(int tick) {
        // Two pixels per tick, with no zoom applied, so this is right only at ratio 1. Tick 24
        // with the viewport at 0 gives 48 + 10 = 58.
        return tick * 2 - pane.getViewportLeft() + 10;
    }

    int y(int note) {
        // Rows are 12 px with note 108 at the top, and +3 lands inside the row. Note 100 at
        // viewport top 0 gives 96 + 3 + 10 = 109.
        return (108 - note) * 12 + 3 - pane.getViewportTop() + 10;
    }

    void touch(View view, int action, float x, float y) {
        send(view, action, x, y);
        idle();
    }

    void send(View view, int action, float x, float y) {
        // Later moves and the up reuse this down time, so they all belong to one gesture.
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    List<String> notes(int track) {
        return ProjectFileTest.notes(activity.getSong().getTrack(track));
    }

    Iterable<NoteEvent> selection() {
        return activity.getPianoRollViewModel().getSelectedNotes();
    }

    int selectedCount() {
        int n = 0;
        // The selection is only Iterable, so it is counted by walking it.
        for (NoteEvent ignored : selection()) n++;
        return n;
    }

    /** A quick tap: the finger is up again before the roll's hold timers run out. */
    void tap(int tick, int note) {
        // send, not touch: nothing idles between down and up, so no hold timer can run out.
        send(roll, MotionEvent.ACTION_DOWN, x(tick), y(note));
        touch(roll, MotionEvent.ACTION_UP, x(tick), y(note));
    }
}
