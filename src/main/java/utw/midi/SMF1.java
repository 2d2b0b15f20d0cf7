/*
 * Writes a format-1 file in one of two modes chosen by constructor. The list constructor writes
 * the given tracks in order. The array constructor writes the conductor track first, then the
 * other tracks.
 */
package utw.midi;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class SMF1 implements SMFPart {
    private int timeBase;

    private SMFTrack conductor;
    private SMFTrack[] tracks;

    /**
     * Non-null only in list mode; writeTo uses it to choose the mode.
     */
    private final List<SMFTrack> mSMFTracks;

    public SMF1(int timeBase, SMFTrack conductor, SMFTrack[] tracks) {
        this.timeBase = timeBase;
        this.conductor = conductor;
        this.tracks = tracks;
        this.mSMFTracks = null;
    }

    public SMF1(int timeBase, List<SMFTrack> tracks) {
        this.timeBase = timeBase;
        this.conductor = null;
        this.tracks = null;
        this.mSMFTracks = tracks;
    }

    /**
     * Needs the list constructor; in array mode mSMFTracks is null and this throws
     * NullPointerException.
     */
    public void writeTrackListTo(OutputStream out) throws IOException {
        SMFHeader.writeTo(out, 1, mSMFTracks.size(), this.timeBase);
        for (SMFTrack sTrack : mSMFTracks) {
            sTrack.writeTo(out);
        }
    }

    public void writeTo(OutputStream out) throws IOException {
        if (mSMFTracks != null) {
            writeTrackListTo(out);
            return;
        }

        // The header counts the conductor plus the array tracks.
        SMFHeader.writeTo(out, 1, this.tracks.length + 1, this.timeBase);
        this.conductor.writeTo(out);
        for (SMFTrack track : this.tracks) {
            track.writeTo(out);
        }
    }

    public int trackCount() {
        // In array mode this is the length of the tracks array, without the conductor; if neither
        // source is set it is 0.
        return  mSMFTracks != null ? mSMFTracks.size() : tracks != null ? tracks.length : 0;
    }


}
