/*
 * Holds a meter as a beat unit and beat count, deriving beat and measure tick lengths from a
 * ticks-per-quarter resolution.
 */
package utw.musical;

public final class TimeSignature {
    /**
     * The note value that gets one beat,
     * usually a quarter
     */
    public final NoteValue beatUnit;

    /**
     * number of beats per measure
     */
    public final int times;

    public TimeSignature(NoteValue beatUnit, int times) {
        this.beatUnit = beatUnit;
        this.times = times;
    }

    public int beatTicks(int ticksPerQuarter) {
        return beatUnit.ticks(ticksPerQuarter);
    }

    public int measureTicks(int ticksPerQuarter) {
        // With 480 ticks per quarter, 3/4 gives 480 * 3 = 1440 ticks.
        return beatTicks(ticksPerQuarter) * times;
    }

    @Override
    public String toString() {
        return times + "/" + beatUnit.reciprocal;
    }

    public int semiquaverCounts() {
        // Eighth-based meters whose beat count divides by three, such as 6/8, give 6, other eighth
        // meters give 2, and every other unit falls through to 4.
        switch (beatUnit) {
            case QUARTER: return 4;
            case EIGHTH: {
                if (times % 3 == 0) {
                    return 6;
                } else {
                    return 2;
                }
            }
        }
        return 4;
    }
}
