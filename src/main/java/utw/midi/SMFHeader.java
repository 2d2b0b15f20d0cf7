/*
 * Writes the 14-byte MThd header chunk: chunk ID, a fixed length of 6, and then format, track
 * count and time base as 16-bit big-endian values. The instance writeTo and the static writeTo
 * emit the same layout, the first from stored fields and the second from its arguments.
 */
package utw.midi;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class SMFHeader implements SMFPart {

    /**
     * Written as 16 bits; higher bits are dropped.
     */
    public final int Format;
    public final int Tracks;
    public final int TimeBase;

    /**
     * Chunk ID and length only; the instance writeTo appends the three fields after it.
     */
    private static final byte[] HEADER = {
            0x4D, 0x54, 0x68, 0x64, // "MThd"
            0x00, 0x00, 0x00, 0x06  // HeaderSize
    };

    /**
     * Template for the static writeTo; it is cloned on each call, so it is never modified.
     */
    private static final byte[] SMF_HEADER = {
            //Chunk type: MThd
            0x4D, 0x54, 0x68, 0x64,
            //Data Size(6byte Fix)
            0x00, 0x00, 0x00, 0x06,
            //Format(0-2)
            0x00, 0x00,
            //Tracks
            0x00, 0x00,
            //TimeBase
            0x00, 0x00
    };

    /**
     * The fields start after the 4-byte chunk ID and the 4-byte length.
     */
    private static final int DATA_POSITION = 8;

    public SMFHeader(int format, int track, int timeBase) {
        this.Format = format;
        this.Tracks = track;
        this.TimeBase = timeBase;
    }

    public void writeTo(OutputStream out) throws IOException {
        out.write(HEADER);
        // Format 1, 3 tracks and time base 480 give 00 01 00 03 01 E0.
        out.write(ByteUtil.getBigEndianBytes(this.Format, 2));
        out.write(ByteUtil.getBigEndianBytes(this.Tracks, 2));
        out.write(ByteUtil.getBigEndianBytes(this.TimeBase, 2));
    }

    public static void writeTo(OutputStream out, int format, int track, int timeUnit) throws IOException {
        // Each call fills bytes 8 to 13 of its own copy of SMF_HEADER. The first eight stay fixed.
        ByteBuffer buf = ByteBuffer.wrap(SMF_HEADER.clone());
        ((Buffer) buf).position(DATA_POSITION);
        // ByteBuffer defaults to big-endian, matching getBigEndianBytes in the instance writeTo.
        buf.putShort((short)format);
        buf.putShort((short)track);
        buf.putShort((short)timeUnit);
        out.write(buf.array());
    }


}
