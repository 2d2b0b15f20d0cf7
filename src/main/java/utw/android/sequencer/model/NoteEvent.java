/*
 * Describes a MIDI note as an Event with pitch, velocity and a duration that sets its end tick.
 * edit derives a shifted copy after range checks, noteOff builds a zero-velocity event at the end
 * tick, and equals adds the note fields to the base comparison.
 */
package utw.android.sequencer.model;

import utw.android.sequencer.MidiMessageDefine;

/**
 * A note whose endTick is startTick + duration; sent as a NoteOn status with note and velocity.
 */
public class NoteEvent extends Event {
    public final int note;
    public final int velocity;
    public final int duration;

    public NoteEvent(final int startTick, final int note, final int velocity, final int duration) {
        super(startTick, startTick + duration);
        this.note = note;
        this.velocity = velocity;
        this.duration = duration;
    }

    NoteEvent(final long id, final int startTick, final int note, final int velocity, final int duration) {
        super(id, startTick, startTick + duration);
        this.note = note;
        this.velocity = velocity;
        this.duration = duration;
    }

    /**
     * The result starts at this note's end tick, has velocity and duration 0, and has no id.
     */
    NoteEvent noteOff() {
        return new NoteEvent(this.endTick, this.note, 0, 0);
    }

    @Override
    public Event unique(final long id) {
        return new NoteEvent(id, this.tick, this.note, this.velocity, this.duration);
    }

    @Override
    public Event duplicate() {
        return new NoteEvent(this.id, this.tick, this.note, this.velocity, this.duration);
    }

    /**
     * Returns this when every distance is 0; otherwise it keeps the id and velocity. The checks
     * require tick ≥ 0, note within 0 to 127 and duration ≥ 0. For example, tick 100, note 60,
     * duration 50 with edit(-20, 5, 10) gives tick 80, note 65, duration 60.
     */
    NoteEvent edit(final int tickDistance, final int noteDistance, final int durationDistance) {
        if (tickDistance == 0 && noteDistance == 0 && durationDistance == 0) {
            return this;
        }

        final int newTick = this.tick + tickDistance;
        final int newNote = this.note + noteDistance;
        final int newDuration = this.duration + durationDistance;
        if (newTick < 0) {
            throw new IllegalArgumentException("Invalid tickDistance. " + tickDistance);
        }
        if (newNote < 0 || 127 < newNote) {
            throw new IllegalArgumentException("Invalid noteDistance. " + noteDistance);
        }
        if (newDuration < 0) {
            throw new IllegalArgumentException("Invalid durationDistance. " + durationDistance);
        }
        return new NoteEvent(this.id, newTick, newNote, this.velocity, newDuration);
    }

    @Override
    public Event createWithTick(int tick) {
        // Unlike the base version, this does not clamp a negative tick; it also drops the id.
        return new NoteEvent(tick, note, velocity, duration);
    }

    @Override
    public int status() {
        return MidiMessageDefine.NoteOn;
    }

    @Override
    public byte[] toByte(int channel) {
        // The status byte ORs NoteOn with the channel number.
        return new byte[]{(byte) (MidiMessageDefine.NoteOn | channel), (byte) note, (byte) velocity};
    }

    @Override
    public int data1() {
        return this.note;
    }

    @Override
    public int data2() {
        return this.velocity;
    }

    @Override
    public String toString() {
        return "{id:" + this.id +
                " tick:" + this.tick +
                " note:" + this.note +
                " vel:" + this.velocity +
                " dur:" + this.duration +
                '}';
    }

    @Override
    public int messageLength() {
        return 3;
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof NoteEvent)) {
            return false;
        }
        final NoteEvent e = (NoteEvent) obj;
        // Checks the base id and ticks first, then note, velocity and duration.
        return (super.equals(e) &&
                this.note == e.note &&
                this.velocity == e.velocity &&
                this.duration == e.duration);
    }
}
