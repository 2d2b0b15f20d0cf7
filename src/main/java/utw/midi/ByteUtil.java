/*
 * Static helpers for the byte encodings used when writing Standard MIDI Files: fixed-width
 * big-endian integers, variable-length quantities, and a 0–127 range check for 7-bit data values.
 */
package utw.midi;

import java.nio.ByteBuffer;
import java.util.Arrays;

public final class ByteUtil {

    private ByteUtil() {}

    /**
     * Only the low byteCount bytes of v survive. For byteCount 3 with v = 0x123456, the four-byte
     * form 00 12 34 56 is cut to 12 34 56.
     */
    public static byte[] getBigEndianBytes(int v, int byteCount) {
        switch (byteCount) {
            case 1:
                return new byte[]{(byte) v};

            case 2:
                return ByteBuffer.allocate(byteCount).putShort((short) v).array();

            case 3:
                byte[] temp = ByteBuffer.allocate(4).putInt(v).array();
                return Arrays.copyOfRange(temp, 1, 4);

            case 4:
                return ByteBuffer.allocate(4).putInt(v).array();

            default:
                throw new IllegalArgumentException("Invalid byte count is set:" + byteCount);
        }
    }

    /**
     * Seven bits go in each byte, most significant group first, and every byte but the last has
     * bit 0x80 set. For 200, len becomes 2, bytes[1] = 0x48 and bytes[0] = 0x01|0x80, giving 81
     * 48.
     */
    public static byte[] getVariableRepresentationBytes(int value) {
        int len = 0;
        int n = value;
        do {
            ++len;
            n >>= 7;
        } while (n > 0);

        final byte[] bytes = new byte[len];
        boolean first = false;
        for (int idx = bytes.length - 1; idx > 0; --idx) {
            byte b = (byte) (value & 0x7F);
            if (first) {
                b |= 0x80;
            } else {
                first = true;
            }
            bytes[idx] = b;
            value >>= 7;
        }
        bytes[0] = (byte) value;
        if (first) bytes[0] |= 0x80;
        return bytes;
    }

    /**
     * Throws unless byteValue lies in 0–127 inclusive, the range of a MIDI data byte.
     */
    public static void guard(int byteValue) {
        if (byteValue < 0 || 127 < byteValue)
            throw new IllegalArgumentException("Argument must be 0 - 127.");
    }
}
