// Stand-in for Pure Data for Android (libpd), which no registry serves: it is the app's audio
// renderer and makes no sound here. Only the members that utw.audio.AudioEngine calls.
package org.puredata.android.io;

import android.content.Context;

import java.io.IOException;

/** Stand-in: keeps whether audio runs, between startAudio and release; no audio device is opened. */
public class PdAudio {
    private static boolean sRunning;

    /**
     * Arguments are ignored and nothing is thrown; libpd's throws when audio can't open.
     */
    public static synchronized void initAudio(int sampleRate, int inChannels, int outChannels,
            int ticksPerBuffer, boolean restart) throws IOException {
        if (restart) {
            sRunning = false;
        }
    }

    public static synchronized void startAudio(Context context) {
        sRunning = true;
    }

    public static synchronized boolean isRunning() {
        return sRunning;
    }

    public static synchronized void release() {
        sRunning = false;
    }
}
