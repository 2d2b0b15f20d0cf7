/*
 * Base timed event holding a start tick, an end tick and an optional id, where -1 means no id. Its
 * MIDI accessors return 0 and messageLength returns 0, so SequencerEngine dispatches none of its
 * messages; subclasses override them. Equality compares id and both ticks, while ordering compares
 * only the start tick.
 */
package utw.android.sequencer.model;

public class Event implements Comparable<Event> {
    public static long EmptyId = -1;
    public final long id;
    public final int tick;
    public final int endTick;

    public Event(final int tick) {
        this.id = EmptyId;
        this.tick = tick;
        this.endTick = tick;
    }

    public Event(final int tick, final int endTick) {
        this.id = EmptyId;
        this.tick = tick;
        this.endTick = endTick;
    }

    protected Event(final long uid, final int tick, final int endTick) {
        this.id = uid;
        this.tick = tick;
        this.endTick = endTick;
    }

    /**
     * Copies the ticks under the given id; subclasses override this to keep their own fields.
     */
    public Event unique(final long uid) {
        return new Event(uid, this.tick, this.endTick);
    }

    boolean hasId() {
        return id != EmptyId;
    }

    @Override
    public int compareTo(final Event rhv) {
        // Events with the same start tick compare as 0 even when equals says they differ.
        return Integer.compare(tick, rhv.tick);
    }

    public Event duplicate() {
        return new Event(this.id, this.tick, this.endTick);
    }

    /**
     * Clamps a negative tick to 0 and keeps endTick, and the new event has no id. For example,
     * createWithTick(-5) on an event with ticks 10 and 20 gives ticks 0 and 20.
     */
    public Event createWithTick(int tick) {
        return new Event(Math.max(tick, 0), this.endTick);
    }

    // ------------------------------

    public int status() {
        return 0;
    }

    public int data1() {
        return 0;
    }

    public int data2() {
        return 0;
    }

    public int messageLength() {
        return 0;
    }

    @Override
    public int hashCode() {
        // Events without an id hash by their ticks, which equals compares along with the id.
        return (this.id == EmptyId) ?
                31 * tick + endTick : Long.valueOf(this.id).hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof Event)) {
            return false;
        }
        final Event e = (Event) obj;
        return (this.id == e.id &&
                this.tick == e.tick &&
                this.endTick == e.endTick);
    }

    public byte[] toByte(int channel) {
        // Do nothing.
        return new byte[]{};
    }
}
