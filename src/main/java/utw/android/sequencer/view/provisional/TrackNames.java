package utw.android.sequencer.view.provisional;

/**
 * The label of each of the 16 tracks, by track id; track id 9 is the drum track.
 */
public class TrackNames {
    /**
     * The index is the track id, 0 to 15, and the labels are one-based, so id 9 reads "Track 10".
     */
    public static final String[] names = {
            "Track 1", "Track 2", "Track 3", "Track 4", "Track 5", "Track 6", "Track 7", "Track 8",
            "Track 9", "Track 10", "Track 11", "Track 12", "Track 13", "Track 14", "Track 15", "Track 16",
    };
}
