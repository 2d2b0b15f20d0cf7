/*
 * Turns elapsed wall-clock time into song ticks and steps a Song.Chaser one tick at a time,
 * passing each track's current events to the listener with a millisecond timestamp. init must run
 * before setup or process, because both read the song and chaser it stores. After that, process is
 * called repeatedly with the time since the last call, and clean drops the song. A tempo change is
 * detected by comparing the stored tempo with the song's initial tempo; the ms-to-tick mapping is
 * then restarted from the current tick.
 */
package utw.android.sequencer.engine;

import utw.android.sequencer.MidiMessageDefine;
import utw.android.sequencer.model.Event;
import utw.android.sequencer.model.MBT;
import utw.android.sequencer.model.Song;
import utw.android.sequencer.model.Track;

public class EventSequencer {
    private final OnEventListener mListener;
    private Song mSong;
    private Song.Chaser mSongChaser;

    private int mCurrentTempo;
    // 算出済みの経過時間
    private int mElapsedMS;
    // ティックオフセット
    private int mTickOffset;
    // 前回のテンポ変更時の経過時間
    private int mTempoChangedTimeOffset;
    // 経過時間からの演算によるティック
    private int mSentTick;

    public EventSequencer(OnEventListener listener) {
        this.mListener = listener;
    }

    public void process(int deltaMS) {
        synchronized (mSongChaser.song) {
            // On a tempo change, the time already spent is folded into mTempoChangedTimeOffset and
            // the current tick becomes the new base, so tick counting restarts from zero at the
            // new tempo.
            if (mCurrentTempo != mSong.getInitialTempo()) {
                // テンポが変更された場合
                mTempoChangedTimeOffset += mElapsedMS;
                mTickOffset = mSongChaser.getCurrentTick();
                mCurrentTempo = mSong.getInitialTempo();
                mElapsedMS = 0;
                mSentTick = 0;
            }
            mElapsedMS += deltaMS;

            // タイムベースから算出されるティックの進み
            int tickIncBuffer = (int) (((double) mElapsedMS * (double) mSong.getInitialTempo() * (double) mSong.getTimeBase())
                    / 60000.0d);
            // 実際に処理すべき回数
            int doTime = tickIncBuffer - mSentTick;

            // The post-decrement test makes the loop body run doTime + 1 times; a negative doTime
            // runs it zero times.
            while (0 <= doTime--) {
                mSongChaser.unsynchronizedProceed();

                // Inverts the tick formula to get the event time in ms since start: ticks since
                // the base, times 60000 / (tempo × timeBase), plus the time that passed before the
                // last tempo change.
                final float currentMS = ((float) (mSongChaser.getCurrentTick() - mTickOffset) * 60000.0f) /
                        (float) (mSong.getInitialTempo() * mSong.getTimeBase()) + (float) mTempoChangedTimeOffset;

                // isEnd stays true only if every track chaser reports its end; then onComplete
                // fires and the loop exits without counting the tick.
                boolean isEnd = true;
                for (Track.Chaser c : mSongChaser.mTrackChaser) {
                    if (c.isEnd()) continue;
                    final int channel = c.track.getChannel();
                    final Event[] events = c.getCurrentEvents();
                    if (null != events && 0 < events.length && null != mListener) {
                        mListener.onEvent(currentMS, channel, events);
                    }
                    isEnd &= c.isEnd();
                }
                if (isEnd && null != mListener) {
                    mListener.onComplete();
                    break;
                }

                mSentTick += 1;
            }
        }
    }

    public void init(Song song, int tickOffset) {
        this.mSong = song;
        this.mTickOffset = tickOffset;

        this.mSentTick = 0;
        this.mElapsedMS = 0;
        this.mTempoChangedTimeOffset = 0;

        this.mSongChaser = this.mSong.getChaser(this.mTickOffset);
        this.mCurrentTempo = this.mSong.getInitialTempo();
    }

    /**
     * Sends each track's program change and channel volume at time 0; mListener is called without
     * a null check.
     */
    public void setup() {
        if (null != mSong) {
            for (int i = 0; i < mSong.getTrackCount(); ++i) {
                Track t = mSong.getTrack(i);
                mListener.onEvent(0.f, t.getChannel(), MidiMessageDefine.ProgramChange, t.getProgramChange());
                mListener.onEvent(0.f, t.getChannel(), MidiMessageDefine.ControlChange, MidiMessageDefine.CC_Volume, t.getVolume());
            }
        }
    }

    public void clean() {
        mSong = null;
        mSongChaser = null;
    }

    /**
     * Uses the ms elapsed since the last tempo change with the tick base; returns MBT.head when no
     * song is loaded.
     */
    public MBT getCurrentMBT() {
        if (null != mSong) {
            return mSong.calcMBT(mElapsedMS, mTickOffset, true, false);
        } else {
            return MBT.head;
        }
    }

    public interface OnEventListener {
        void onEvent(float ms, int channel, int status, int data1, int data2);

        void onEvent(float ms, int channel, int status, int data);

        void onEvent(float ms, int channel, Event[] events);

        void onComplete();
    }
}
