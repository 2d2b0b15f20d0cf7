/*
 * Wraps a raw byte message as an Event: status() is the first byte with its low four bits masked
 * off, data1() and data2() are the next two bytes, and each accessor returns 0 when the array is
 * null or too short.
 */
package utw.android.sequencer.model;

public class RawEvent extends Event  {
    public final byte[] rawBytes;

    public RawEvent(final int id, final byte[] rawBytes) {
        super(id);
        this.rawBytes = rawBytes;
    }

    @Override
    public int status() {
        return rawBytes != null && 0 < rawBytes.length ? rawBytes[0] & 0xF0 : 0;
    }

    @Override
    public int data1() {
        return rawBytes != null && 1 < rawBytes.length ? rawBytes[1] : 0;
    }

    @Override
    public int data2() {
        return rawBytes != null && 2 < rawBytes.length ? rawBytes[2] : 0;
    }

    @Override
    public int messageLength() {
        return rawBytes != null ? rawBytes.length : 0;
    }

}
