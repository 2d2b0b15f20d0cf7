package utw.audio;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.puredata.android.io.AudioParameters;
import org.puredata.android.io.PdAudio;
import org.puredata.core.PdBase;
import org.puredata.core.PdReceiver;
import org.puredata.core.utils.IoUtils;

import utw.android.logging.ILogger;
import utw.android.logging.LoggerFactory;
import utw.android.midsequer.R;

/**
 * Wraps libpd. It extracts the zipped raw patch resource into the app files dir, opens
 * mdsqcore.pd, and drives it by sending lists and bangs to named pd receivers.
 */
public class AudioEngine {
    private final ILogger log = LoggerFactory.getLogger("MidSequer", AudioEngine.class.getSimpleName());

    private int mPatch = 0;

    /**
     * The top-level patch that must exist in the extracted archive.
     */
    private static final String MDSQCORE_PATCH_NAME = "mdsqcore.pd";

    /**
     * prepare patches if it is not prepared.
     * @param ctx a Context object
     * @return 0 ok, -1 error
     */
    public int init(Context ctx) {
        try {
            File dir = ctx.getFilesDir();
            // The flag belongs to this instance, so extraction runs at most once per AudioEngine;
            // a new instance extracts again.
            if (!mIsPatchPrepared) {
                preparePatch(ctx.getResources().openRawResource(R.raw.patch), dir);
            }
        } catch (IOException e) {
            e.printStackTrace();
            log.d(() -> "error:"+e);
            return -1;
        }

        return 0;
    }

    /**
     * get a path of native library directory
     * note: this value is used as a pd search path.
     * @param ctx a Context object
     * @return a path
     */
    private static String getNativeLibraryDir(Context ctx) {
        ApplicationInfo appInfo = ctx.getApplicationInfo();
        return appInfo.nativeLibraryDir;
    }

    // Prepare audio engine
    private int initEngine(Context ctx) {
        AudioParameters.init(ctx);
        try {
            // 44100 Hz, no input channels, two output channels, one pd tick per buffer, restarting
            // audio if it is already set up.
            PdAudio.initAudio(44100, 0, 2, 1, true);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

        String nativeLibDir = getNativeLibraryDir(ctx);
        // Registered before the patch is opened, so the patch can resolve objects shipped in the
        // app's native library dir.
        PdBase.addToSearchPath(nativeLibDir);
        log.d(() -> "added pd searchPath:"+ nativeLibDir);

        try {
            File dir = ctx.getFilesDir();
            if (!mIsPatchPrepared) {
                preparePatch(ctx.getResources().openRawResource(R.raw.patch), dir);
                log.d(() -> "pd patch is prepared at "+ dir.getAbsolutePath());
            }
            File mdsqcoreFile = new File(dir, MDSQCORE_PATCH_NAME);
            // The handle is kept so stop() can close it; 0 means no patch is open.
            mPatch = PdBase.openPatch(mdsqcoreFile.getAbsolutePath());

        } catch (IOException e) {
            log.d(() -> "error:"+ e.getMessage());
            return -1;
        }

        PdBase.setReceiver(mReceiver);

        return 0;
    }

    private boolean mIsPatchPrepared = false;

    private void preparePatch(InputStream ins, File dir) throws IOException {
        IoUtils.extractZipResource(ins, dir, true);
        mIsPatchPrepared = true;
        log.d(() -> "preparePath: patches are prepared successfully to "+dir);
    }

    public boolean isRunning() {
        return PdAudio.isRunning();
    }

    public void start(Context ctx) {
        // Guarded so repeated calls do not initialise audio or open the patch a second time.
        if (!isRunning()) {
            initEngine(ctx);
            PdAudio.startAudio(ctx);
        }
    }

    public void stop() {
        if (isRunning()) {
            // The patch is closed before PdBase is released.
            if (mPatch != 0) {
                PdBase.closePatch(mPatch);
                mPatch = 0;
            }
            PdBase.release();
            PdAudio.release();
        }
    }

    public void release() {
        stop();
    }

    public void noteOn(int channel, int pitch, int velocity) {
        PdBase.sendList("noteon", channel, pitch, velocity);
    }

    /**
     * send a short message
     * @param status             raw status byte
     * @param channel            midi channel
     * @param data               data1
     */
    public void sendShortMessage(int status, int channel, int data) {
        // The channel is added into the low nibble of the status byte, e.g. status 0x90 with
        // channel 3 sends 0x93. The channel must be 0..15 or it spills into the status bits.
        PdBase.sendList("sm", status + channel, data);
    }

    /**
     * send a short message
     * @param status             raw status byte
     * @param channel            midi channel
     * @param data_1               data1
     * @param data_2               data2
     */
    public void sendShortMessage(int status, int channel, int data_1, int data_2) {
        PdBase.sendList("sm", status + channel, data_1, data_2);
    }

    /**
     * queue a short message.
     * @param milliseconds       queued time
     * @param status             raw status byte
     * @param channel            midi channel
     * @param data               data1
     */
    public void queueShortMessage(float milliseconds, int status, int channel, int data) {
        // The time goes first, so "q_sm" receives time, status, then data.
        PdBase.sendList("q_sm", milliseconds, status + channel, data);
    }

    /**
     * queue a short message.
     * @param milliseconds       queued time
     * @param status             raw status byte
     * @param channel            midi channel
     * @param data_1             data1
     * @param data_2             data2
     */
    public void queueShortMessage(float milliseconds, int status, int channel, int data_1, int data_2) {
        PdBase.sendList("q_sm", milliseconds, status + channel, data_1, data_2);
    }

    public void startSequencer() {
        PdBase.sendBang("q_start");
    }

    public void stopSequencer() {
        PdBase.sendBang("q_stop");
    }

    /**
     * The answer arrives later as a float from "seqinfo" and is published through
     * getLiveQueueElapsedTime().
     */
    public void queryQueueElapsedTime() {
        PdBase.sendBang("q_info");
    }

    public void allSoundOff() {
        PdBase.sendBang("allsoundoff");
    }

    private final MutableLiveData<Float> mQueueElapsedMs = new MutableLiveData<>();

    public LiveData<Float> getLiveQueueElapsedTime() {
        return mQueueElapsedMs;
    }


    public void gmOn() {
        PdBase.sendBang("gmon");
    }

    public void prepareStop() {
        PdBase.sendBang("prepareStop");
    }

    private final PdReceiver mReceiver = new PdReceiver() {
        @Override
        public void print(String s) {
            log.d(() -> "PdReceiver.print:" + s);
        }

        @Override
        public void receiveBang(String source) {}

        @Override
        public void receiveFloat(String source, float x) {
            if ("seqinfo".equals(source)) {
                // postValue may be called from pd's callback thread; if several values arrive
                // before the main thread runs, observers see only the latest.
                mQueueElapsedMs.postValue(x);
            }
        }

        @Override
        public void receiveList(String source, Object... args) {}

        @Override
        public void receiveMessage(String source, String symbol, Object... args) {}

        @Override
        public void receiveSymbol(String source, String symbol) {}

    };
}
