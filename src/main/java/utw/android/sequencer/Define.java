/*
 * Holds the allowed tempo range, 40 to 360, as constants.
 */
package utw.android.sequencer;

public final class Define {
    public static final int MIN_TEMPO = 40;
    public static final int MAX_TEMPO = 360;

    private Define() {}
}
