/*
 * Holds one sequencer track's events in a sorted linked list together with its program, volume,
 * pan and channel settings, and provides Chaser cursors that walk those events tick by tick. Edits
 * go through addEventInternal and removeEventInternal, which register or drop nodes with the
 * owning Song, bump a modification counter and clear the cached end tick. Reads and cursor moves
 * lock on the song object. A Chaser keeps a current tick and a node pointer, and can also keep
 * notes still awaiting their note-off and a stack of overlap positions. When a Chaser sees that
 * the counter has changed, it rebuilds itself from the start up to its current tick before moving
 * on.
 */
package utw.android.sequencer.model;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import utw.android.logging.ILogger;
import utw.android.logging.LoggerFactory;
import utw.collections.UtLinkedList.Node;
import utw.collections.UtSortedLinkedList;
import utw.function.UtConsumer;
import utw.midi.ByteUtil;

public final class Track {
    private static final ILogger log = LoggerFactory.getLogger("MidSequer", "Track");

    public static final int DEFAULT_VOLUME = 100;

    public final Song song;
    public final int id;

    Track(Song song, int id) {
        this.song = song;
        this.id = id;
    }

    /**
     * The Chaser and the range methods walk this list from the front and stop at the first event
     * past a tick, so they rely on it being ordered by start tick.
     */
    private final UtSortedLinkedList<Event> mEventList = new UtSortedLinkedList<>();
    private int mProgramChange = 0;
    private int mVolume = DEFAULT_VOLUME;
    private int mPan = 63;
    private int mChannel = 0;
    /**
     * Incremented on every add or remove; each Chaser compares it with its own snapshot to notice
     * that its node pointers may be stale.
     */
    private int mModCount = 0;
    /**
     * Null means not yet computed.
     */
    private Integer mEndTick;

    int getEventSize() {
        synchronized(song) {
            return mEventList.size();
        }
    }

    public int getEndTick() {
        // The value is computed lazily on first use and then cached until events are added or
        // removed.
        if (mEndTick == null) {
            mEndTick = calcEndTick();
        }
        return mEndTick;
    }

    public int getProgramChange() {
        return mProgramChange;
    }

    public void setProgramChange(int programChange) {
        ByteUtil.guard(programChange);
        mProgramChange = programChange;
    }

    public int getVolume() {
        return mVolume;
    }

    public void setVolume(int volume) {
        ByteUtil.guard(volume);
        synchronized (song) {
            mVolume = volume;
        }
        // The listener is told of the change only after the song lock is released, with the
        // parameter name and the new value.
        song.notifyTrackParameterUpdated(
                this, "Volume", volume);
    }

    public int getPan() {
        return mPan;
    }

    public void setPan(int pan) {
        ByteUtil.guard(pan);
        mPan = pan;
    }

    public int getChannel() {
        return mChannel;
    }

    public void setChannel(int channel) {
        mChannel = channel;
    }

    public boolean hasEvent() {
        synchronized (song) {
            return mEventList.size() > 0;
        }
    }

    public int getFirstEventTick() {
        synchronized (song) {
            // An empty track yields 0, which cannot be told apart from a first event at tick 0.
            return (mEventList.first() != null) ? mEventList.first().elem.tick : 0;
        }
    }

    public int getLastEventTick() {
        synchronized (song) {
            return (mEventList.last() != null) ? mEventList.last().elem.tick : 0;
        }
    }

    /**
     * Links the event right after the hint, or after the list start, without a sorted search, id
     * assignment, mModCount bump, end-tick reset or update trigger, so callers must feed events in
     * order.
     */
    Node<Event> insertEventForDeserialize(Event event, Node<Event> hint) {
        Node<Event> node = mEventList.linkAfter(
                (hint == null) ? mEventList.begin() : hint, event);
        song.putNode(node);
        return node;
    }

    Node<Event> addEventInternal(Event event) {
        return addEventInternal(event, null);
    }

    Node<Event> addEventInternal(Event event, Node<Event> hint) {
        // An event that has no id is replaced by a copy carrying a fresh id from the song; the
        // copy is what gets stored and registered.
        Event anEvent = event.hasId()? event : event.unique(song.newEventId());
        // The hint is where the sorted insert begins its search; null searches from the list
        // start.
        Node<Event> node = mEventList.insert(
                (hint == null) ? mEventList.begin() : hint, anEvent);
        song.putNode(node);
        mModCount++;
        mEndTick = null;
        song.triggerTrackUpdated(this, event.tick, event.endTick);
        return node;
    }

    void removeEventInternal(long eventId) {
        // The node is found through the song's id map rather than by scanning the list, so the id
        // must belong to an event registered with the song.
        Node<Event> node = song.getNode(eventId);
        Event event = node.elem;
        song.removeNodeById(eventId);
        mEventList.remove(node);
        mModCount++;
        mEndTick = null;
        song.triggerTrackUpdated(this, event.tick, event.endTick);
    }

    /**
     * Passes every event overlapping the range, meaning start ≤ toTick and end ≥ fromTick. An
     * event spanning ticks 10 to 20, with fromTick 15, is passed here but not by eachEvents.
     */
    public void eachWrappedEvents(int fromTick, int toTick, UtConsumer<Node<Event>> consumer) {
        synchronized(song) {
            mEventList.enumerateWhile(x -> x.elem.tick <= toTick, x -> {
                if (fromTick <= x.elem.endTick)  consumer.accept(x);
            });
        }
    }

    /**
     * Passes only the events whose start tick lies within fromTick..toTick, both ends inclusive.
     */
    public void eachEvents(int fromTick, int toTick, UtConsumer<Node<Event>> consumer) {
        synchronized(song) {
            mEventList.enumerateWhile(x -> x.elem.tick <= toTick, x -> {
                if (fromTick <= x.elem.tick) consumer.accept(x);
            });
        }
    }

    /**
     * Gives the largest event end tick, or 0 for an empty track.
     */
    public Integer calcEndTick() {
        int max = 0;
        synchronized(song) {
            for (Event x : mEventList) {
                if (max < x.endTick) max = x.endTick;
            }
        }
        return max;
    }

    public interface OnEventListener {
        void onEvent(Track track, int tick, Event[] events);
    }

    /**
     * Plain cursor: no note-off tracking and no overlap stack.
     */
    public Chaser getChaser(int fromTick) {
        return new Chaser(fromTick, false, false);
    }

    public Chaser getChaserIncludesNoteOff(int fromTick) {
        return new Chaser(fromTick, false, true);
    }

    /**
     * Starts at tick 0 and keeps the overlap stack, which eachOverlappedEvents requires.
     */
    public Chaser getOverlapChaser() {
        return new Chaser(0, true, false);
    }

    public final class Chaser {
        public final Track track = Track.this;

        /**
         * -1 after init, so the first proceed lands on tick 0.
         */
        private int mCurrentTick;
        /**
         * After a proceed, this is the first node whose start tick is at or after mCurrentTick.
         */
        private Node<Event> mImmediateNode;
        /**
         * The first node whose end tick is still after the current tick, as advanced in
         * proceedPrivate.
         */
        private Node<Event> mOverlapNode;
        /**
         * Ordered by end tick so that the earliest pending note-off sits at the head.
         */
        private final UtSortedLinkedList<Event> mReservedNoteOffEvents;
        /**
         * Earlier mOverlapNode positions, saved so that reverse can restore them.
         */
        private final Deque<Node<Event>> mOverlapStack;
        private int mCurrentModCount;
        private OnEventListener mListener;

        private Chaser(int fromTick, boolean useOverlapStack, boolean manageNoteOff) {
            // 1. overlapped note
            // add or remove to overlapStack when proceed or reverse.
            this.mOverlapStack = useOverlapStack ? new ArrayDeque<>() : null;
            // 2. note off event
            // add or remove to reservedNoteOffList when proceed or reverse.
            this.mReservedNoteOffEvents = manageNoteOff
                ? new UtSortedLinkedList<>((x, y) -> Integer.compare(x.endTick, y.endTick))
                : null;

            init(fromTick);
        }

        public void setOnEventListener(OnEventListener listener) {
            mListener = listener;
        }

        public void init() {
            synchronized(song) {
                mImmediateNode = mEventList.begin();
                if (mOverlapStack != null) {
                    mOverlapStack.clear();
                    mOverlapNode = mImmediateNode;
                }
                if (mReservedNoteOffEvents != null) {
                    mReservedNoteOffEvents.clear();
                }
                mCurrentTick = -1;
                mCurrentModCount = track.mModCount;
            }
        }

        public void init(int fromTick) {
            synchronized (song) {
                init();

                // Replays silent steps until the tick is fromTick - 1, so the next proceed reports
                // fromTick. For fromTick 5, the loop runs five times, from -1 up to 4.
                while (mCurrentTick < fromTick - 1) {
                    proceedPrivate(false);
                }
            }
        }

        /**
         * Forward steps do not fire the listener, but backward steps use the public reverse, which
         * can fire note-offs.
         */
        public void seekTo(int toTick) {
            synchronized(song) {
                if (mCurrentTick < toTick) {
                    while (mCurrentTick < toTick) {
                        proceedPrivate(false);
                    }
                }
                else if (toTick < mCurrentTick){
                    while (toTick < mCurrentTick) {
                        reverse();
                    }
                }
            }
        }

        /**
         * Only moves the node pointer forward and sets the tick. It takes no lock and leaves the
         * note-off list, overlap state and modification snapshot untouched.
         */
        public void quickSeek(int toTick) {
            if (toTick < 0) toTick = 0;
            while (!mImmediateNode.isEnd() && mImmediateNode.elem.tick < toTick) {
                mImmediateNode = mImmediateNode.next();
            }
            mCurrentTick = toTick - 1;
        }

        public void proceed() {
            synchronized(song) {
                proceedPrivate(true);
            }
        }

        /**
         * Unlike proceed, this takes no lock itself.
         */
        void proceedForSongChaser() {
            proceedPrivate(true);
        }

        private void proceedPrivate(boolean fire) {
            // init(mCurrentTick + 1) rebuilds the cursor back to the same tick, so the increment
            // below still advances by exactly one.
            if (track.mModCount != mCurrentModCount) {
                init(mCurrentTick + 1);
            }

            mCurrentTick++;

            // 1. note off event
            if (mReservedNoteOffEvents != null) {
                // Notes that ended before this tick were already reported as note-offs at their
                // end tick, so they are dropped. A note ending at 8 is reported at tick 8 and
                // polled at tick 9.
                for (Event x = mReservedNoteOffEvents.peek();
                     x != null && x.endTick < mCurrentTick;
                     x = mReservedNoteOffEvents.peek()) {
                    mReservedNoteOffEvents.poll();
                }
            }
            // Skips the events reported at the previous tick, reserving each one for its later
            // note-off.
            while (! mImmediateNode.isEnd() && mImmediateNode.elem.tick < mCurrentTick) {
                if (mReservedNoteOffEvents != null && mImmediateNode.elem.tick <= mCurrentTick) {
                    mReservedNoteOffEvents.insert(mImmediateNode.elem);
                }
                mImmediateNode = mImmediateNode.next();
            }

            // 2. overlapped note
            if (mOverlapStack != null
                    && ! mOverlapNode.isEnd() && mOverlapNode.elem.endTick <= mCurrentTick) {
                mOverlapStack.push(mOverlapNode);
                while (!mOverlapNode.isEnd() && mOverlapNode.elem.endTick <= mCurrentTick) {
                    mOverlapNode = mOverlapNode.next();
                }
            }

            // fire event
            if (mListener != null && fire) {
                // The listener is called only when the tick actually has note-offs or starting
                // events.
                Event[] events = getCurrentEvents();
                if (events.length > 0) {
                    mListener.onEvent(Track.this, mCurrentTick, events);
                }
            }
        }

        public void reverse() {
            reverse(true);
        }

        private void reverse(boolean fire) {
            synchronized(song) {
                mCurrentTick--;
                // Stepping below tick 0 resets the cursor to its initial state.
                if (! (mCurrentTick >= 0)) {
                    init();
                    return;
                }

                // 2. overlapped note
                if (mOverlapStack != null
                        && (0 < mOverlapStack.size())
                        && (mCurrentTick < mOverlapStack.peek().elem.endTick)) {
                    mOverlapNode = mOverlapStack.pop();
                }

                // 1. note off event
                Node<Event> node = mImmediateNode;
                // A pointer at the list end starts the backward walk from the last node.
                if (node.isEnd()) node = mEventList.reverseBegin();
                // Walks back over nodes starting at or after the new tick, leaving the pointer on
                // the earliest of them. Nodes starting exactly at the new tick are taken out of
                // the reserved list, and a note-off is fired for each.
                for (; !node.isEnd() && mCurrentTick <= node.elem.tick; node = node.prev()) {
                    if (mReservedNoteOffEvents != null && mCurrentTick == node.elem.tick) {
                        mReservedNoteOffEvents.remove(node.elem);
                        // fire noteOff
                        if (mListener != null && fire) {
                            mListener.onEvent(Track.this, mCurrentTick,
                                    new Event[] {((NoteEvent)node.elem).noteOff()});
                        }
                    }
                    mImmediateNode = node;
                }
            }
        }

        public Event[] getCurrentEvents() {
            List<Event> result = new ArrayList<>();
            fetchCurrentEvents(result);
            return result.toArray(new Event[0]);
        }

        public void getCurrentEvents(List<Event> out) {
            if (out == null) return;
            fetchCurrentEvents(out);
        }

        private void fetchCurrentEvents(List<Event> out) {
            synchronized(song) {
                /*
                1. get noteOff events
                NoteOn event placed when current_tick has passed note_on time.
                If only current_tick has greater than or
                 equals a NoteOn event's note_off time, remove a NoteOn event from reservedList as NoteOff event.
                 */
                if (mReservedNoteOffEvents != null) {
                    // Proceed already drops entries ending before the current tick, so this
                    // reports the notes ending exactly now.
                    for (Node<Event> node = mReservedNoteOffEvents.begin();
                         !node.isEnd() && node.elem.endTick <= mCurrentTick;
                         node = node.next()) {
                        out.add(((NoteEvent) node.elem).noteOff());
                    }
                }

                // 2. get the rest events
                for (Node<Event> node = mImmediateNode;
                     ! node.isEnd() && node.elem.tick == mCurrentTick;
                     node = node.next()) {
                    out.add(node.elem);
                }
            }
        }

        public boolean hasEvents() {
            synchronized(song) {
                return (! mImmediateNode.isEnd() && mImmediateNode.elem.tick == mCurrentTick)
                        || hasNoteOffEvents();
            }
        }

        public boolean hasNoteOnEvents() {
            synchronized(song) {
                return (! mImmediateNode.isEnd() && mImmediateNode.elem.tick == mCurrentTick);
            }
        }

        private boolean hasNoteOffEvents() {
            if ((mReservedNoteOffEvents != null)
                    && (0 < mReservedNoteOffEvents.size())) {
                log.d(() -> "hasNoteOffEvents : " +
                        mReservedNoteOffEvents.peek().endTick + " current:" + mCurrentTick);
            }
            // Counts only note-offs due exactly at the current tick.
            return mReservedNoteOffEvents != null
                    && (0 < mReservedNoteOffEvents.size())
                    && (mReservedNoteOffEvents.peek().endTick == mCurrentTick);
        }

        public int currentTick()  { return mCurrentTick; }

        public void eachEvents(int ticksAhead, UtConsumer<Node<Event>> consumer) {
            synchronized(song) {
                // With ticksAhead 0, only events at the current tick are passed.
                int endTick = mCurrentTick + ticksAhead;
                for (Node<Event> node = mImmediateNode;
                     ! node.isEnd() && node.elem.tick <= endTick;
                     node = node.next()
                ) {
                    consumer.accept(node);
                }
            }
        }

        public void eachOverlappedEvents(int ticksAhead, UtConsumer<Node<Event>> consumer) {
            if (mOverlapStack == null) throw new UnsupportedOperationException();
            synchronized(song) {
                int endTick = mCurrentTick + ticksAhead;
                // If the overlap node has already ended, scanning starts from the immediate node
                // instead. Only nodes still sounding after the current tick are passed.
                Node<Event> node = mOverlapNode;
                if (!mOverlapNode.isEnd() && mOverlapNode.elem.endTick < mCurrentTick) {
                    node = mImmediateNode;
                }
                for (; ! node.isEnd() && node.elem.tick <= endTick; node = node.next()) {
                    if (mCurrentTick < node.elem.endTick) consumer.accept(node);
                }
            }
        }

        public boolean isEnd() {
            // Finished once no events remain ahead and no note-offs are pending.
            return mImmediateNode.isEnd()
                    && (mReservedNoteOffEvents == null || mReservedNoteOffEvents.size() <= 0);
        }
    }
}
