/*
 * Maps note durations to reciprocals of a whole note and converts them to tick lengths.
 */
package utw.musical;

public enum NoteValue {
    NONE(0), // reciprocal
    WHOLE(1),
    HALF(2),
    QUARTER(4),
    QUARTER_TRIPLET(6),
    EIGHTH(8),
    EIGHTH_TRIPLET(12),
    SIXTEENTH(16),
    SIXTEENTH_TRIPLET(24),
    THIRTY_SECOND(32),
    ;

    public final int reciprocal;

    NoteValue(int reciprocal) {
        this.reciprocal = reciprocal;
    }

    public int ticks(int count) {
        // Ticks per whole note divided by the reciprocal, truncating: 480 per quarter as EIGHTH
        // gives 1920/8 = 240, while NONE divides by zero.
        return (count << 2) / reciprocal;
    }

    public static NoteValue fromReciprocal(int reciprocal) throws IllegalArgumentException {
        for (NoteValue noteValue : NoteValue.values()) {
            if (noteValue.reciprocal == reciprocal) {
                return noteValue;
            }
        }

        // An unmatched reciprocal yields NONE instead of an exception.
        return NONE;
    }
}
