package utw.musical;

/**
 * Offset distance of notes to C, in semitones.
 *
 * Use mod 12 if you don't care which octave the notes are in.
 */
public class NoteName {
    /**
     * Semitone offsets from C within one octave, so values run 0 to 11 and sharps sit one above
     * their natural.
     */
    public static final int C = 0;
    public static final int Cs = 1;
    public static final int D = 2;
    public static final int Ds = 3;
    public static final int E = 4;
    public static final int F = 5;
    public static final int Fs = 6;
    public static final int G = 7;
    public static final int Gs = 8;
    public static final int A = 9;
    public static final int As = 10;
    public static final int B = 11;

    private NoteName() {

    }
}
