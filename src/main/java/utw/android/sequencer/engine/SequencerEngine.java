/*
 * Drives an EventSequencer from a single-thread scheduled executor and forwards its events to an
 * AudioEngine as short messages while playing. start initialises the sequencer and creates a new
 * executor that runs setup; setup sends program and volume messages, schedules processing every 48
 * ms, and one period later starts the audio sequencer and reports onStart. When the song ends,
 * processing is cancelled and a full stop runs 500 ms later. start, stop, close, the processing
 * task and the delayed stop all synchronize on this instance. Attach an audio engine before start,
 * because setup's messages reach queueShortMessage without a null check.
 */
package utw.android.sequencer.engine;

import java.io.Closeable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import utw.android.sequencer.model.Event;
import utw.android.sequencer.model.MBT;
import utw.android.sequencer.model.Song;
import utw.audio.AudioEngine;

/**
 * Event Sequencer to use practically.
 * should connect with audio engine.
 */
public class SequencerEngine implements Closeable {
    /**
     * Used both as the scheduling period and as the deltaMS passed to process, so sequencer time
     * advances with the scheduler's rate.
     */
    private static final int UPDATE_PERIOD = 48;

    private final EventSequencer mSequencer;

    private AudioEngine mAudioEngine;
    private ScheduledFuture<?> mProcessingFuture;
    private ScheduledExecutorService mSes;
    /**
     * Volatile because isPlaying is read from callers' threads while the executor thread changes
     * and reads the flag.
     */
    private volatile boolean mIsPlaying = false;

    private SequencerEngineListener mListener;

    public SequencerEngine() {
        mSequencer = new EventSequencer(new EventSequencer.OnEventListener() {
            @Override
            public void onEvent(float ms, int channel, Event[] events) {
                // Checks mIsPlaying before each event so a stop ends the batch early, and routes
                // by message length: 2 bytes to the four-argument overload, 3 to the five-argument
                // one, anything else is dropped.
                if (null != mAudioEngine) {
                    for (Event e : events) {
                        if (!mIsPlaying) {
                            return;
                        }
                        switch (e.messageLength()) {
                            case 2:
                                onEvent(ms, channel, e.status(), e.data1());
                                break;
                            case 3:
                                onEvent(ms, channel, e.status(), e.data1(), e.data2());
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            @Override
            public void onEvent(float ms, int channel, int status, int data1) {
                if (mIsPlaying) {
                    mAudioEngine.queueShortMessage(ms, channel, status, data1);
                }
            }

            @Override
            public void onEvent(float ms, int channel, int status, int data1, int data2) {
                if (mIsPlaying) {
                    mAudioEngine.queueShortMessage(ms, channel, status, data1, data2);
                }
            }

            @Override
            public void onComplete() {
                // Runs inside process on the executor thread; it cancels the repeating task and
                // queues the delayed stop on the same executor.
                if (mListener != null) {
                    mListener.onDataComplete();
                }
                if (mProcessingFuture != null) {
                    mProcessingFuture.cancel(true);
                    mProcessingFuture = null;
                }
                mSes.schedule(mDelayedStop, 500L, TimeUnit.MILLISECONDS);
            }
        });
    }

    public void setListener(SequencerEngineListener listener) {
        mListener = listener;
    }

    public void attachAudioEngine(AudioEngine audioEngine) {
        if (audioEngine == null) {
            throw new IllegalArgumentException("Argument is null.");
        }
        this.mAudioEngine = audioEngine;
    }

    public void start(Song song, int tickOffset) {
        synchronized (this) {
            // Restarting while playing first stops the old run, with an onStop notification, and
            // shuts down its executor; that is why a new executor is made on each start.
            if (mIsPlaying) {
                stopInternal(true);
            }
            mIsPlaying = true;
            mSequencer.init(song, tickOffset);
            mSes = Executors.newSingleThreadScheduledExecutor();
            mSes.execute(mSetup);
        }
    }

    public void stop() {
        synchronized (this) {
            stopInternal(true);
        }
    }

    /**
     * Does nothing when not playing. The flag is cleared first so any callback still running drops
     * its messages; then the tasks are cancelled, the executor shut down, audio silenced and the
     * sequencer cleared. isNotify decides whether onStop fires, and close passes false.
     */
    private void stopInternal(boolean isNotify) {
        if (!mIsPlaying) {
            return;
        }
        mIsPlaying = false;
        if (mProcessingFuture != null) {
            mProcessingFuture.cancel(true);
            mProcessingFuture = null;
        }
        if (mSes != null) {
            mSes.shutdownNow();
            mSes = null;
        }
        if (mAudioEngine != null) {
            mAudioEngine.stopSequencer();
            mAudioEngine.allSoundOff();
        }
        mSequencer.clean();
        if (mListener != null && isNotify) {
            mListener.onStop();
        }
    }

    @Override
    public void close() {
        synchronized (this) {
            stopInternal(false);
        }
        // Cleared outside the lock, so a later start needs attachAudioEngine and setListener
        // again.
        mAudioEngine = null;
        mListener = null;
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    public MBT getCurrentMBT() {
        return mSequencer.getCurrentMBT();
    }


    /**
     * Runs on the executor after start: processing begins at once at the fixed rate, while the
     * audio sequencer start and onStart are delayed by one period.
     */
    private final Runnable mSetup = new Runnable() {
        @Override
        public void run() {
            mSequencer.setup();
            mProcessingFuture = mSes.scheduleAtFixedRate(mProcessing, 0, UPDATE_PERIOD,
                    TimeUnit.MILLISECONDS);
            mSes.schedule(mStartSequence, UPDATE_PERIOD, TimeUnit.MILLISECONDS);
        }
    };

    private final Runnable mProcessing = new Runnable() {
        @Override
        public void run() {
            // Locks the engine, so stop() and start() can't clean the sequencer mid-process.
            synchronized (SequencerEngine.this) {
                if (mIsPlaying) {
                    mSequencer.process(UPDATE_PERIOD);
                }
            }
        }
    };

    private final Runnable mStartSequence = new Runnable() {
        @Override
        public void run() {
            // Runs without the engine lock and checks only for null references, not for
            // mIsPlaying.
            if (null != mAudioEngine) {
                mAudioEngine.startSequencer();
            }
            if (null != mListener) {
                mListener.onStart();
            }
        }
    };

    /**
     * データが終了してから0.5秒後に管理を終了するためのRunnable
     */
    private final Runnable mDelayedStop = new Runnable() {
        @Override
        public void run() {
            // Locks the engine that stop() and start() synchronize on.
            synchronized (SequencerEngine.this) {
                SequencerEngine.this.stopInternal(true);
            }
        }
    };

    public interface SequencerEngineListener {
        void onStart();

        void onDataComplete();

        void onStop();
    }
}
