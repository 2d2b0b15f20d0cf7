/*
 * Checks start-up: a project backed up before the activity exists is restored with its file name
 * and edit flag. The test also checks that its note is drawn and that the action bar shows its
 * items in order. Native graphics lets the piano roll be drawn into a bitmap, whose pixels are
 * counted against the note colour.
 */
package utw.android.midsequer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.ActionMenuView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import utw.android.sequencer.ProjectEditState;
import utw.android.sequencer.ProjectSnapshot;
import utw.android.sequencer.model.NoteEvent;
import utw.android.sequencer.model.Song;

/** The start: the activity comes up on the backed-up song with its action bar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MidSequerActivityTest {
    /**
     * An opaque ARGB colour that a drawn note is expected to contain. Only exact pixel matches are
     * counted.
     */
    static final int NOTE_COLOR = 0xFF2F6FD6;

    static int countPixels(View view, int color) {
        // Draws the view at its laid-out size, so it must have been measured first. A zero width
        // or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if (bitmap.getPixel(x, y) == color) n++;
        return n;
    }

    /** The action bar's menu, as AppCompat built it. */
    static Menu actionMenu(View view) {
        // Searches the view tree depth-first. The first ActionMenuView found wins, and null means
        // none exists.
        if (view instanceof ActionMenuView) return ((ActionMenuView) view).getMenu();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Menu menu = actionMenu(((ViewGroup) view).getChildAt(i));
                if (menu != null) return menu;
            }
        }
        return null;
    }

    @Test
    public void startsOnTheBackedUpSongWithTheActionBarItems() throws Exception {
        Song song = new Song();
        song.getEditor().addEvent(0, new NoteEvent(0, 100, 100, 48));
        ProjectEditState state = new ProjectEditState();
        state.setFileName("backed.mdsq");
        state.setEdited(true);
        ProjectPersistenceUtility.backupProject(RuntimeEnvironment.getApplication(), new ProjectSnapshot(state, song));

        MidSequerActivity activity = Robolectric.buildActivity(MidSequerActivity.class).setup().get();
        // Idling the main looper runs the work posted during setup before the asserts read the
        // song and draw the roll.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("backed.mdsq", activity.getSong().getFileName());
        assertTrue(activity.getSong().getEditFlag());
        assertTrue(countPixels(activity.findViewById(R.id.pianoroll_base_pane), NOTE_COLOR) > 0);
        Menu menu = actionMenu(activity.getWindow().getDecorView());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        // Titles are compared in menu order, so adding or moving an item changes this list.
        assertEquals(List.of("Play", "Project", "Insert mode", "Copy", "Paste", "Duplicate", "Mixer",
                "Song settings", "Settings"), titles);
    }
}
