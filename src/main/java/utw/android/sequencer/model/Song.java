/*
 * Holds a song as a fixed array of 16 tracks plus a separate master track, with a 24-tick time
 * base, an initial tempo and an initial time signature. It also keeps a map from event id to list
 * node, which tracks and edit actions use to find events by id. All bar, beat and quantize math
 * and the millisecond and MBT conversions use only the initial tempo and time signature. Track
 * edits come in through triggerTrackUpdated, which notifies the listener, sets the edit flag and
 * bumps the edit version. Chaser builds one seeked track chaser per track for playback, and
 * ConductorChaser steps through bar and beat boundaries.
 */
package utw.android.sequencer.model;

import androidx.collection.LongSparseArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import utw.collections.UtLinkedList;
import utw.musical.NoteValue;
import utw.musical.TimeSignature;

@SuppressWarnings("unused")
public class Song {

    /**
     * Ticks per tempo beat; tickToMilliseconds divides by tempo times this value.
     */
    private static final int DEFAULT_TIME_BASE = 24;
    /**
     * Sizes mTracks; the constructor gives track i channel i, so index and channel start out
     * equal.
     */
    public static final int MAX_TRACKS = 16;
    public static final String TRACK_PARAMETER_VOLUME = "Volume";
    public static final String TRACK_PARAMETER_PAN = "Pan";

    public static interface OnSongUpdatedListener {
        /**
         * value1 and value2 carry the start and end passed to triggerTrackUpdated.
         */
        void onSongUpdated(Song song, Object sender, int value1, int value2);
        void onTrackParameterUpdated(Track sender, String paramName, int value);
    }

    public static enum ConductorEvents {
        MEASURE, BEAT, QUANTIZE, TICK
    }

    /**
     * 複数のトラックやEventを横断して読む
     */
    public final class ConductorChaser {
        /**
         * reset(tick) fills these fields. If measureTicks is 96 and beatTicks 24, reset(130) gives
         * measure 1, relTick 34, beat 1, mCurrentTick 10, and neither flag is set.
         */
        private int mCurrentMeasure = 0;
        private int mCurrentBeat = 0;
        private int mCurrentTick = 0;
        private int mMeasureTicks = 0;
        private int mBeatTicks = 0;
        private int mNextMeasure;
        private int mNextBeat;
        private int mNextQuantize;

        private boolean mIsMeasure = false;
        private boolean mIsBeat = false;

        public int currentTick() {
            return mCurrentTick;
        }

        public void reset() {
            reset(0);
        }

        public void reset(int tick) {
            mCurrentTick = tick;
            final TimeSignature ts = getInitialTimeSignature();
            mMeasureTicks = ts.measureTicks(getTimeBase());
            mBeatTicks = ts.beatTicks(getTimeBase());
            final int relTick = mCurrentTick %mMeasureTicks ;
            final int beatTicks = getInitialTimeSignature().beatTicks(getTimeBase());
            mCurrentMeasure = mCurrentTick/mMeasureTicks;
            mCurrentBeat = relTick/beatTicks;
            mCurrentTick = relTick % beatTicks;
            mIsMeasure = relTick == 0;
            mIsBeat = (relTick % mBeatTicks) == 0;
        }

        /**
         * Moves mCurrentTick to the next quantize step inside its bar, clamped to the bar line.
         * With 96-tick bars and a step of 24, tick 130 gives relTick 34, nextRelTick 48 and result
         * 144; with a step of 36 from tick 90, nextRelTick 108 is clamped to 96, so isMeasure
         * becomes true.
         */
        public void nextQuantize(int quantizeTicks) {
            int baseTick = mCurrentTick;
            int relTick = baseTick % mMeasureTicks;
            int nextRelTick = quantizeTicks * (1 + (relTick / quantizeTicks));
            if(mMeasureTicks < nextRelTick) {
                nextRelTick = mMeasureTicks;
            }
            mCurrentTick = baseTick - relTick + nextRelTick;
            relTick = mCurrentTick % mMeasureTicks;
            mIsMeasure = relTick == 0;
            mIsBeat = (relTick % mBeatTicks) == 0;
        }

        public boolean isMeasure() {
            return mIsMeasure;
        }

        public boolean isBeat() {
            return mIsBeat;
        }

        public boolean isQuantize() {
            return false;
        }

        /**
         * Jumps to the next bar line. With 96-tick bars, tick 130 moves to 130 + (96 - 34) = 192.
         */
        public void nextEvent() {
            int baseTick = mCurrentTick;
            int relTick = baseTick % mMeasureTicks;
            mCurrentTick = baseTick + (mMeasureTicks - relTick);
        }
    }

    /**
     * 再生系のProceed用
     */
    public class Chaser {
        /**
         * One chaser per entry of mTracks, in array order; the master track is not included.
         */
        public final List<Track.Chaser> mTrackChaser = new ArrayList<Track.Chaser>();
        public final Song song;

        public Chaser(Song song, int absTick) {
            this.song = song;
            // Holds the song's monitor while creating and seeking every track chaser, so the build
            // does not interleave with code that is synchronized on the song.
            synchronized (song) {
                for (Track track : mTracks) {
                    final Track.Chaser chaser = track.getChaserIncludesNoteOff(0);
                    chaser.quickSeek(absTick);
                    mTrackChaser.add(chaser);
                }
            }
        }

        /**
         * Advances every track chaser one step without taking the song lock.
         */
        public void unsynchronizedProceed() {
            for (Track.Chaser ch : mTrackChaser) {
                ch.proceedForSongChaser();
            }
        }

        public int getCurrentTick() {
            // Reads the first track's chaser; with MAX_TRACKS at 16 the list is never empty.
            return mTrackChaser.get(0).currentTick();
        }
    }

    private final SongEditor mSongEditor = new SongEditor(this);
    private OnSongUpdatedListener mListener;
    /**
     * The edit flag can be cleared through setEditFlag, while the edit version is never reset to
     * 0, so isEdited stays true after the first edit.
     */
    private boolean mEditFlag = false;
    private int mEditVersion = 0;

    private final int mTimeBase = DEFAULT_TIME_BASE;
    /**
     * Milliseconds-to-ticks divisor for calcMBT: a tick lasts 60000 / (tempo * 24) ms, so ticks =
     * ms * tempo / 2500. This matches only the 24-tick time base.
     */
    private final int mTimeBaseMs = 2500;

    private Track[] mTracks = new Track[MAX_TRACKS];

    private String mTitle = "";
    private Date mCreateDate = new Date();
    private String mFileName = null;
    private int mInitialTempo = 120;
    private TimeSignature mInitialTimeSignature = null;

    /**
     * Keyed by node.elem.id in putNode; getNode throws instead of returning null for a missing id.
     */
    private final LongSparseArray<UtLinkedList.Node<Event>> mNodeMap = new LongSparseArray<>();
    /**
     * Next id to hand out; newEventId returns it and then increments it, so the first id is 0.
     */
    private long mEventId = 0;

    final int TRACK_EDIT_TYPE_ADD = 1;
    final int TRACK_EDIT_TYPE_UPDATE = 2;
    final int TRACK_EDIT_TYPE_DELETE = 3;

    /**
     * Id -1 and not stored in mTracks, so firstEventTick, Chaser and dumpStatistic all skip it.
     */
    private final Track mMasterTrack = new Track(this, -1);

    public Song() {
        mInitialTimeSignature = new TimeSignature(NoteValue.QUARTER, 4);

        for (int i = 0; i < MAX_TRACKS; i++) {
            Track t = new Track(this, i);
            t.setChannel(i);
            mTracks[i] = t;
        }
    }

    /**
     * edit system
     */

    public SongEditor getEditor() {
        return mSongEditor;
    }

    public void setOnSongUpdatedListener(OnSongUpdatedListener listener) {
        mListener = listener;
    }

    void incrementEditVersion() {
        // Wraps to 1 rather than 0 at Integer.MAX_VALUE, so isEdited never turns false through
        // overflow.
        if (mEditVersion < Integer.MAX_VALUE) {
            ++mEditVersion;
        } else {
            mEditVersion = 1;
        }
    }

    public int getEditVersion() {
        return mEditVersion;
    }

    public boolean isEdited() {
        return mEditVersion != 0;
    }

    public boolean getEditFlag() {
        return mEditFlag;
    }

    public void setEditFlag(boolean edited) {
        mEditFlag = edited;
    }

    long newEventId() {
        return mEventId++;
    }

    UtLinkedList.Node<Event> getNode(long eventId) {
        // A missing id means the map and the track lists have diverged, so this fails loudly
        // instead of returning null.
        if (!mNodeMap.containsKey(eventId)) {
            throw new IllegalStateException("Not found corresponding node for eventId. Node structure may be corrupted.");
        }

        return mNodeMap.get(eventId);
    }

    void putNode(UtLinkedList.Node<Event> node) {
        // An entry with the same event id is replaced.
        mNodeMap.put(node.elem.id, node);
    }

    void removeNodeById(long eventId) {
        mNodeMap.remove(eventId);
    }

    /**
     * Public access to getNode, with the same exception when the id is missing.
     */
    public UtLinkedList.Node<Event> getNodeCompat(long eventId) {
        return getNode(eventId);
    }

    /**
     * meta util
     */

    public int getTimeBase() {
        return mTimeBase;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        // A null title is stored as an empty string, so getTitle never returns null.
        mTitle = title != null ? title : "";
    }

    public Date getCreateDate() {
        return mCreateDate;
    }

    public void setCreateDate(Date date) {
        mCreateDate = date;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String path) {
        mFileName = path;
    }

    public TimeSignature getInitialTimeSignature() {
        return mInitialTimeSignature;
    }

    public void setInitialTimeSignature(TimeSignature ts) {
        mInitialTimeSignature = ts;
    }

    public synchronized int getInitialTempo() {
        return mInitialTempo;
    }

    public synchronized void setInitialTempo(int tempo) {
        mInitialTempo = tempo;
    }

    public Track getTrack(int channel) {
        // Indexes by array position. This equals the channel only while each track keeps the
        // channel the constructor gave it, and an out-of-range value throws
        // ArrayIndexOutOfBoundsException.
        return mTracks[channel];
    }

    public Track getTrackById(int id) {
        return mTracks[id];
    }

    public int getTrackCount() {
        return mTracks.length;
    }

    void triggerTrackUpdated(Track sender, int start, int end) {
        // The listener runs before the flag and version change, so during the callback
        // getEditVersion still returns the value from before the edit.
        if(mListener != null) {
            mListener.onSongUpdated(this, sender, start, end);
        }
        mEditFlag = true;
        incrementEditVersion();
    }

    void notifyTrackParameterUpdated(Track sender, String paramName, int value) {
        // Parameter changes only notify the listener; they do not set the edit flag or the edit
        // version.
        if(mListener != null) {
            mListener.onTrackParameterUpdated(sender, paramName, value);
        }
    }

    public int firstEventTick() {
        // Integer.MAX_VALUE marks "no event found"; if no track has events the result is 0. The
        // master track is not scanned.
        int first = Integer.MAX_VALUE;
        for (int i = 0; i < MAX_TRACKS;i++) {
            if (mTracks[i].hasEvent()) {
                int track_first = mTracks[i].getFirstEventTick();

                if (track_first < first) {
                    first = track_first;
                }
            }
        }

        return first != Integer.MAX_VALUE ? first : 0;
    }

    /**
     * clock util
     */

    public int nextMeasureTick(int tick) {
        int ticks = getInitialTimeSignature().measureTicks(getTimeBase());
        // Strictly after: with 96-tick bars, tick 95 gives 96 and tick 96 gives 192.
        return ticks * ((tick / ticks) + 1);
    }

    public int prevMeasureTick(int tick) {
        int ticks = getInitialTimeSignature().measureTicks(getTimeBase());
        // Strictly before for positive ticks: 97 gives 96 and 96 gives 0. Tick 0 also gives 0,
        // because (-1 / 96) truncates to 0.
        return ((tick - 1) / ticks) * ticks;
    }

    public int justBeforeMeasureTick(int tick) {
        int ticks = getInitialTimeSignature().measureTicks(getTimeBase());
        // Start of the bar containing tick, so a bar line maps to itself: 96 gives 96.
        return (tick / ticks) * ticks;
    }

    public int nextBeatTick(int tick) {
        int ticks = getInitialTimeSignature().beatTicks(getTimeBase());
        // Strictly after: with 24-tick beats, 47 gives 48 and 48 gives 72.
        return ticks * ((tick / ticks) + 1);
    }

    public int prevBeatTick(int tick) {
        int ticks = getInitialTimeSignature().beatTicks(getTimeBase());
        // At or before, unlike prevMeasureTick: 48 gives 48 and 50 gives 48.
        return (tick / ticks) * ticks;
    }

    public int quantize(int baseTick, NoteValue quantizeNote) {
        // Negative ticks are clamped to 0. The result is floored onto a grid that restarts at each
        // bar line; with 96-tick bars and a step of 24, tick 130 gives rel 34 and result 120.
        final int baseTick2 = baseTick < 0 ? 0 : baseTick;
        final int measureTick = getInitialTimeSignature().measureTicks(DEFAULT_TIME_BASE);
        final int quantizeTick = quantizeNote.ticks(DEFAULT_TIME_BASE);

        final int rel = baseTick2 % measureTick;
        final int next = ((rel / quantizeTick) * quantizeTick);
        return baseTick2 - rel + next;
    }

    /**
     * Always moves forward and never past the next bar line. With 96-tick bars and a step of 24,
     * tick 120 goes to 144; with a step of 36, tick 90 gives next 108, which is clamped to 96.
     */
    public int nextQuantize(int baseTick, NoteValue quantizeNote) {
        final int baseTick2 = baseTick < 0 ? 0 : baseTick;
        final int measureTick = getInitialTimeSignature().measureTicks(getTimeBase());
        final int quantizeTick = quantizeNote.ticks(getTimeBase());

        final int rel = baseTick2 % measureTick;
        final int next = (1 + (rel / quantizeTick)) * quantizeTick;
        return baseTick2 - rel + (next >= measureTick ? measureTick : next);
    }

    /**
     * Returns the nearest grid point strictly before baseTick. A tick on a bar line or on a grid
     * point recurses one tick earlier: with 96-tick bars and a step of 24, tick 144 recurses to
     * 143 and gives 120, and tick 96 recurses to 95 and gives 72.
     */
    public int prevQuantize(int baseTick, NoteValue quantizeNote) {
        if(baseTick <= 0) {
            return 0;
        }

        final int measureTick = getInitialTimeSignature().measureTicks(getTimeBase());
        final int quantizeTick = quantizeNote.ticks(getTimeBase());

        final int rel = baseTick % measureTick;
        if(rel == 0) {
            return prevQuantize(baseTick - 1, quantizeNote);
        }
        final int prev = rel % quantizeTick;
        if(prev == 0) {
            return prevQuantize(baseTick - 1, quantizeNote);
        }

        return baseTick - prev;
    }

    public long tickToMilliseconds(int tick) {
        // Rounds tick * 60000 / (tempo * timeBase); at tempo 120, 24 ticks give 500 ms.
        return Math.round(((double) tick) * 60000.0
                / (double) (mInitialTempo * mTimeBase));
    }

    public MBT calcMBT(int milliseconds, int baseTick, boolean includeBeats,
                       boolean includeTicks) {
        // elapsed milliseconds are converted to ticks at the initial tempo
        int tick = baseTick + (milliseconds * mInitialTempo / mTimeBaseMs);
        int ticks = mInitialTimeSignature.measureTicks(mTimeBase);
        int beatTicks = mInitialTimeSignature.beatTicks(mTimeBase);
        int rest = tick % ticks;

        int measure = tick / ticks;

        int beat = 0;
        if (includeBeats) {
            beat = rest / beatTicks;
        }

        int ticks2 = 0;
        if (includeTicks) {
            ticks2 = rest % beatTicks;
        }

        // Measure and beat are made 1-based here, so an excluded beat reads 1 and excluded ticks
        // read 0. At tempo 120 with 96-tick bars and 24-tick beats, 1000 ms from tick 0 is 48
        // ticks, which gives measure 1, beat 3, tick 0.
        return new MBT(++measure, ++beat, ticks2, tick);
    }

    /**
     * memo
     *
     * Song -> Track -> Event
     *               -> Event
     *      -> Track -> Event
     *               -> Event
     *               -> Event
     *      -> Track -> Event
     *
     */

    public String dumpStatistic() {
        StringBuilder b = new StringBuilder();
        b.append(">>> SongStatistic").append("\n");
        b.append("name:").append(mFileName).append("\n");
        int totalEventSize = 0;
        // Lists id, event count and end tick for each regular track, then the total; the master
        // track is not included.
        for(Track t : mTracks) {
            totalEventSize += t.getEventSize();
            b.append("Track id:")
                    .append(t.id)
                    .append(" eventSize:").append(t.getEventSize())
                    .append(" endTick:").append(t.getEndTick())
                    .append("\n");
        }
        b.append("--- TotalEventSize:").append(totalEventSize)
                .append("\n");
        return b.toString();
    }

    public ConductorChaser createConductorChaser() {
        return new ConductorChaser();
    }

    public Chaser getChaser(int absTick) {
        // Seeks every track to absTick while holding the song's lock.
        return new Chaser(this, absTick);
    }

    /**
     * 一度に対して行われた編集の結果を各トラック単位で通知するためのメソッド
     *
     * @param track 編集対象トラック
     * @param trackId 編集対象トラックの ID
     * @param affectedEvents 編集の結果作られた Event。
     * @param fromNodes 編集の起点となったノードの配列
     */
    void notifyTrackEdited(Track track, int trackId,
                           ArrayList<Event> affectedEvents,
                           ArrayList<UtLinkedList.Node<Event>> fromNodes) {
        // TODO implement me
    }
}
