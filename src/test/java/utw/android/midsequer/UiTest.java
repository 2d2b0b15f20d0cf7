package utw.android.midsequer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.vanniktech.rxpermission.RealRxPermission;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** Drives MidSequerActivity as a user does: action bar items, dialog rows and buttons. */
@RunWith(RobolectricTestRunner.class)
public abstract class UiTest {
    ActivityController<MidSequerActivity> controller;
    MidSequerActivity activity;

    /** The permission library keeps its first Application for good; each test has a new one. */
    @Before
    public void forgetPermissionLibraryInstance() throws Exception {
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

    /**
     * Runs what is due on the main looper. The clock stands still meanwhile, except when the
     * looper keeps busy for long: the scroller reposts itself until its animation time is over,
     * so then the clock moves on a frame every few milliseconds, as it would on a device.
     */
    static void idle() {
        Thread frames = new Thread(() -> {
            try {
                Thread.sleep(200);
                while (true) {
                    ShadowSystemClock.advanceBy(Duration.ofMillis(16));
                    Thread.sleep(2);
                }
            } catch (InterruptedException e) {
                // idle is over
            }
        });
        frames.start();
        try {
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            frames.interrupt();
        }
    }

    static void hold(int ms) {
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
        return dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)
                : ((android.app.AlertDialog) dialog).getButton(which);
    }

    static void click(Dialog dialog, int which) {
        button(dialog, which).performClick();
        idle();
    }

    static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Taps a row of a dialog's list, the dialog's own list when listId is 0. */
    static void row(Dialog dialog, int listId, int position) {
        ListView list = listId != 0 ? dialog.findViewById(listId)
                : dialog instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) dialog).getListView()
                : ((android.app.AlertDialog) dialog).getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Opens the project menu and picks a row: 0 new, 1 open, 2 save, 3 save as, 4 export. */
    void project(int row) {
        menu(R.id.menu_project);
        row(dialog(), 0, row);
    }
}
