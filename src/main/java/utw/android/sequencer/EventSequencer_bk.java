/*
 * Plays a Song by turning its track events into timed MIDI messages for an AudioEngine and
 * reporting them to an optional listener. start resets the timing state and hands setup to a new
 * single-thread scheduler. Setup sends each channel's program and volume and renders one period of
 * events. It then repeats processing every 48 ms and starts the engine one period later. Each
 * processing step turns elapsed milliseconds into ticks, advances the song chaser tick by tick,
 * and stops playback once every track has ended. mIsPlaying is volatile so the scheduler thread
 * sees a stop made from another thread.
 */
package utw.android.sequencer;

import java.io.Closeable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import utw.android.sequencer.model.Event;
import utw.android.sequencer.model.MBT;
import utw.android.sequencer.model.Song;
import utw.android.sequencer.model.Track;
import utw.audio.AudioEngine;

public class EventSequencer_bk implements Closeable {
    public interface OnEventListener {
        void onStart();
        /**
         * timeMS is the absolute playback time worked out in process, and events are the ones the
         * track on that channel holds at the current tick.
         */
        void onEvent(float timeMS, int channel, Event[] event);
        void onComplete();
    }
    /**
     * Length in milliseconds of each processing step, and also the delay before the engine starts.
     */
    private static final int UPDATE_PERIOD = 48;

    /**
     * Tempo used for the current timing segment; each step compares it with the song's tempo to
     * detect a change.
     */
    private int mCurrentTempo;

    private volatile boolean mIsPlaying = false;
    private ScheduledExecutorService mSes;
    /**
     * Tick where the current timing segment began: the start tick at first, then the chaser's tick
     * at the last tempo change.
     */
    private int mTickOffset;
    private OnEventListener mListener;
    private AudioEngine mAudioEngine;
    private Song mSong;
    private Song.Chaser mSongChaser;

    // 経過時間
    private int mElapsedMS;
    /**
     * Ticks already handled in the current segment; it is subtracted from the computed target so
     * each tick is sent once.
     */
    private int mSentTick;

    /**
     * Milliseconds used up by earlier tempo segments, added to every event time so times keep
     * rising across tempo changes.
     */
    private int mTempoChangedTimeOffset;

    private final Runnable mSetup = new Runnable() {
        @Override
        public void run() {
            for (int ch = 0; ch < 16; ++ch) {
                // Without an engine nothing is queued here, but the first period is still
                // processed for the listener.
                if (mAudioEngine == null) {continue;}
                Track track = mSong.getTrack(ch);
                mAudioEngine.queueShortMessage(0, ch, MidiMessageDefine.ProgramChange, track.getProgramChange());
                mAudioEngine.queueShortMessage(0, ch, MidiMessageDefine.ControlChange, MidiMessageDefine.CC_Volume, track.getVolume());
            }
            // 最初の1周期はここで行う
            process(UPDATE_PERIOD);
            // 以降の周期処理と、1周期後の再生開始を予約する
            mSes.scheduleAtFixedRate(mProcessing, 0, UPDATE_PERIOD, TimeUnit.MILLISECONDS);
            // The engine starts one period after setup, when the first rendered period is already
            // queued; onStart fires in that same task.
            mSes.schedule(mStartSequence, UPDATE_PERIOD, TimeUnit.MILLISECONDS);
        }
    };

    private final Runnable mProcessing = new Runnable() {
        @Override
        public void run() {
            // Skips scheduled runs that fire after stop has cleared the flag.
            if (!mIsPlaying) {return;}
            process(UPDATE_PERIOD);
        }
    };

    private final Runnable mStartSequence = new Runnable() {
        @Override
        public void run() {
            if (mAudioEngine != null) {
                mAudioEngine.startSequencer();
            }
            if (mListener != null) {
                mListener.onStart();
            }
        }
    };

    public void stop() {
        // Does nothing when idle, so a repeated call fires no second onComplete.
        if (!mIsPlaying) {return;}
        stop(true);
    }

    public void setListener(OnEventListener listener) {
        mListener = listener;
    }

    public void attachAudioEngine(AudioEngine engine) {
        // null is rejected; close is the way to detach the engine.
        if (engine == null) {
            throw new IllegalArgumentException("Argument is null.");
        }
        mAudioEngine = engine;
    }

    private void process(int procTimeMS) {
        // Holds the lock on the chaser's song for the whole step, the same lock
        // songToSMF1forExport takes.
        synchronized (mSongChaser.song) {
            // On a tempo change, the time spent so far is banked into the offset and tick counting
            // restarts from the chaser's current tick, so earlier events keep their times.
            if (mCurrentTempo != mSong.getInitialTempo()) {
                mTempoChangedTimeOffset += mElapsedMS;
                mTickOffset = mSongChaser.getCurrentTick();
                mCurrentTempo = mSong.getInitialTempo();
                mElapsedMS = 0;
                mSentTick = 0;
            }

            mElapsedMS += procTimeMS;

            // 現在のテンポとタイムベースからティックを計算
            int targetTick = ((int) (
                mElapsedMS * mSong.getInitialTempo()
                            * (double) mSong.getTimeBase() / 60000.)) - mSentTick;

            // The counter is tested before it is decremented, and the loop exits as soon as
            // playback stops.
            while (targetTick-- >= 0 && mIsPlaying) {
                // Example: 480 ticks past the segment start at tempo 120 and time base 480 is
                // 60000*480/57600 = 500 ms, plus the banked offset.
                float timeMS = 60000F
                    * (mSongChaser.getCurrentTick() - mTickOffset)
                    / (mSong.getInitialTempo() * mSong.getTimeBase())
                    + mTempoChangedTimeOffset;

                // Starts true; tracks already ended are skipped and leave it true, and with no
                // track chasers it stays true and playback stops.
                boolean allEnd = true;
                for (Track.Chaser chaser : mSongChaser.mTrackChaser) {
                    if (chaser.isEnd()) {continue;}
                    final int channel = chaser.track.getChannel();

                    final Event[] events = chaser.getCurrentEvents();
                    if (mAudioEngine != null) {
                        for (Event evt : events) {
                            if (!mIsPlaying) { break; }
                            // Only 2- and 3-byte messages reach the engine; other lengths are
                            // dropped there but still reported to the listener.
                            switch(evt.messageLength()) {
                                case 2:
                                    if (mIsPlaying) {
                                        mAudioEngine.queueShortMessage(
                                            timeMS, channel, evt.status(), evt.data1());
                                    }
                                    break;
                                case 3:
                                    if (mIsPlaying) {
                                        mAudioEngine.queueShortMessage(timeMS, channel,
                                            evt.status(), evt.data1(), evt.data2());
                                    }
                                    break;
                                default: break;
                            }

                        }
                    }

                    if (mListener != null) {
                        mListener.onEvent(timeMS, channel, events);
                    }
                    // Stays true only if this track has ended after its events were handled and
                    // playback was not stopped meanwhile.
                    allEnd &= (chaser.isEnd() && mIsPlaying);
                }

                // 全トラックが再生を終了したら停止する
                if (allEnd) {
                    // Shuts down the scheduler, clears the song and the chaser, and calls
                    // onComplete; the break keeps the loop from touching the cleared chaser.
                    stop(true);
                    break;
                }

                // Advances only after every track's events for this tick were sent, and mSentTick
                // counts the tick as done.
                mSongChaser.unsynchronizedProceed();
                ++mSentTick;
            }
        }
    }

    public void start(Song song, int startTick) {
        // Restarting while playing fires onComplete for the previous run.
        if (mIsPlaying) {stop(true);}

        mSong = song;
        mTickOffset = startTick;
        mIsPlaying = true;

        mSentTick = 0;
        mElapsedMS = 0;
        mTempoChangedTimeOffset = 0;
        mSongChaser = mSong.getChaser(mTickOffset);

        mCurrentTempo = mSong.getInitialTempo();

        // A new executor is needed on each start because stop shuts the previous one down.
        mSes = Executors.newSingleThreadScheduledExecutor();

        // セットアップは別スレッドで行う
        mSes.execute(mSetup);
    }

    /**
     * calledCallback is false only from close, which ends playback without onComplete.
     */
    private void stop(boolean calledCallback) {
        mIsPlaying = false;
        if (mSes != null) {
            mSes.shutdown();
            mSes = null;
        }
        if (mAudioEngine != null) {
            mAudioEngine.stopSequencer();
            mAudioEngine.allSoundOff();
        }

        mSongChaser = null;
        mSong = null;

        if (mListener != null && calledCallback) {
            mListener.onComplete();
        }
    }

    @Override
    public void close() {
        stop(false);
        // After close, attachAudioEngine must be called again before any sound is produced.
        mAudioEngine = null;
        mListener = null;
    }

    public boolean isPlaying() { return mIsPlaying; }

    public MBT getCurrentMBT() {
        // Uses the milliseconds elapsed in the current tempo segment and that segment's start
        // tick; after stop the song is null, so MBT.head is returned.
        if (mSong != null) {
            return mSong.calcMBT(mElapsedMS, mTickOffset, true, false);
        } else {
            return MBT.head;
        }
    }

}
