// Stand-in for Pure Data for Android (libpd), which no registry serves: it is the app's audio
// renderer (a synth patch run by libpd) and makes no sound here. Only the members that
// utw.audio.AudioEngine calls. Every message is logged (tag "PdBase") with its receiver's name
// and values, so a run shows what reached the engine.
package org.puredata.core;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PdBase {
    private static final String TAG = "PdBase";
    private static final List<String> sSearchPath = new ArrayList<>();
    private static final Map<Integer, File> sPatches = new HashMap<>();
    private static int sNextHandle = 1;
    private static PdReceiver sReceiver;

    private PdBase() {
    }

    public static synchronized void addToSearchPath(String path) {
        sSearchPath.add(path);
    }

    /** Opens a patch file and returns its handle for closePatch; the file must exist. */
    public static synchronized int openPatch(String path) throws IOException {
        File file = new File(path);
        if (!file.isFile()) {
            throw new FileNotFoundException(path);
        }
        int handle = sNextHandle++;
        sPatches.put(handle, file);
        Log.d(TAG, "openPatch " + path);
        return handle;
    }

    public static synchronized void closePatch(int handle) {
        File file = sPatches.remove(handle);
        if (file != null) {
            Log.d(TAG, "closePatch " + file);
        }
    }

    /**
     * Kept but never called back.
     */
    public static synchronized void setReceiver(PdReceiver receiver) {
        sReceiver = receiver;
    }

    public static synchronized void release() {
        sPatches.clear();
        sSearchPath.clear();
        sReceiver = null;
    }

    /**
     * Always 0 here; libpd returns a nonzero code when nothing listens on that receiver.
     */
    public static int sendBang(String receiver) {
        Log.d(TAG, receiver);
        return 0;
    }

    public static int sendList(String receiver, Object... args) {
        StringBuilder sb = new StringBuilder(receiver);
        for (Object arg : args) {
            sb.append(' ').append(arg);
        }
        Log.d(TAG, sb.toString());
        return 0;
    }
}
