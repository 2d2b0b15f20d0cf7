/*
 * Writes one MTrk chunk, either from byte arrays appended with addEvent or from a RawEventList.
 * Either way it writes the chunk ID, then a 4-byte big-endian length that includes the
 * end-of-track event, then the event bytes, then that end-of-track event.
 */
package utw.midi;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SMFTrack implements SMFPart {

    private static final byte[] MTrk = {
            0x4D, 0x54, 0x72, 0x6b  // "MTrk"
    };

    /**
     * Zero delta time followed by the meta event FF 2F 00; always appended, so callers must not
     * add their own.
     */
    private static final byte[] EOT = {
            0x00, (byte)0xFF, 0x2F, 0x00 // End of track
    };

    /**
     * Appended bytes are written as-is, so any delta times must already be inside them.
     */
    private List<byte[]> events = new ArrayList<>();
    private int totalBytes = 0;

    /**
     * When set, writeTo ignores the events list entirely.
     */
    private final RawEventList mRawEventList;

    public SMFTrack() {
        mRawEventList = null;
    }

    public SMFTrack(RawEventList list) {
        mRawEventList = list;
    }

    public void addEvent(byte[] e) {
        events.add(e);
        totalBytes += e.length;
    }

    public void writeTo(OutputStream out) throws IOException {
        if (mRawEventList != null) {
            writeRawEventListTo(out);
            return;
        }

        // Sized exactly: all appended bytes plus the four end-of-track bytes.
        ByteBuffer buf = ByteBuffer.allocate(totalBytes + EOT.length);
        for (byte[] eBytes : events) {
            buf.put(eBytes);
        }
        buf.put(EOT);
        out.write(MTrk);

        // After the puts, position equals totalBytes + 4, the chunk length.
        out.write(ByteUtil.getBigEndianBytes(buf.position(), 4));
        ((Buffer) buf).limit(buf.position());
        ((Buffer) buf).rewind();
        // limit was set to the old position and position reset to 0, so this loop writes exactly
        // the chunk data.
        for (int i = 0; i < buf.limit(); i++) {
            out.write(buf.get());
        }
    }

    public void writeRawEventListTo(OutputStream out) throws IOException {
        out.write(MTrk);

        final byte[] dst = mRawEventList.array();
        // The length includes the end-of-track bytes, which are written after the event data.
        out.write(ByteUtil.getBigEndianBytes(dst.length + EOT.length, 4));
        out.write(dst);
        out.write(EOT);
    }

}
