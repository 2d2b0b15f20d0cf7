package utw.android.midsequer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import utw.audio.AudioEngine;

/** The audio engine over the Pure Data stand-in, and the workspace's song parameters reaching it. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    /** What the Pure Data stand-in was sent, oldest first: "receiver value...". */
    static List<String> pdMessages() {
        List<String> out = new ArrayList<>();
        // Log items keep the order they were sent in, so index 0 is the first message. Clearing
        // ShadowLog drops the earlier ones.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PdBase")) {
            out.add(item.msg);
        }
        return out;
    }

    @Test
    public void initExtractsPatchAndStartStopFollowAudio() {
        Context context = RuntimeEnvironment.getApplication();
        AudioEngine engine = new AudioEngine();
        assertEquals(0, engine.init(context));
        assertTrue(new File(context.getFilesDir(), "mdsqcore.pd").isFile());
        engine.start(context);
        assertTrue(engine.isRunning());
        assertTrue(pdMessages().get(0).startsWith("openPatch "));
        engine.stop();
        assertFalse(engine.isRunning());
    }

    @Test
    public void trackVolumeReachesEngineAsControlChange() {
        Context context = RuntimeEnvironment.getApplication();
        Workspace workspace = new Workspace();
        workspace.init(context);
        workspace.restoreSnapshot(context);
        workspace.onResume(context);
        // Clearing after resume leaves only what the volume change sends, so the assert can
        // compare the whole list.
        ShadowLog.clear();
        workspace.getSong().getTrack(3).setVolume(80);
        // 179 is 0xB0 + 3, a MIDI control change on channel 3, and controller 7 is channel volume.
        assertEquals(List.of("sm 179 7 80"), pdMessages());
    }
}
