/*
 * Writes a format-0 file: a header declaring one track, followed by that single track.
 */
package utw.midi;

import java.io.IOException;
import java.io.OutputStream;

public class SMF0 implements SMFPart {
    private int timeBase;
    private SMFTrack track;

    public SMF0(int timeBase, SMFTrack track) {
        this.timeBase = timeBase;
        this.track = track;
    }

    public void writeTo(OutputStream out) throws IOException {
        SMFHeader smfHead = new SMFHeader(0, 1, this.timeBase);
        smfHead.writeTo(out);
        this.track.writeTo(out);
    }
}
