/*
 * Immutable song position given as measure, beat and tick, plus the absolute tick count; head is
 * all zeros.
 */
package utw.android.sequencer.model;

public class MBT {
    public static final MBT head = new MBT(0, 0, 0, 0);
    public final int measure;
    public final int beat;
    public final int tick;
    public final int totalTicks;

    /**
     * The carry argument is stored as tick.
     */
    public MBT(final int measure, final int beat, final int carry, int totalTicks) {
        this.measure = measure;
        this.beat = beat;
        this.tick = carry;
        this.totalTicks = totalTicks;
    }
}
