// Stand-in for Pure Data for Android (libpd), which no registry serves: it is the app's audio
// renderer and makes no sound here. Only the members that utw.audio.AudioEngine calls.
package org.puredata.android.io;

import android.content.Context;

/** Stand-in: the real class reads the device's audio parameters; there is no device here. */
public class AudioParameters {
    public static void init(Context context) {
    }
}
