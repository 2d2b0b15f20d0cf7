package utw.musical;

public class BPM {
    private BPM() {
    }

    /**
     * Returns 0, so callers dividing by this will fail.
     */
    public static double calcOneTickMillisecond() {
        // not implemented yet, always 0
        return 0;
    }
}
