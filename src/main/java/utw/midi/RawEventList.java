/*
 * Collects raw MIDI event bytes for one track and serializes them with delta times. insert adds an
 * event to a sorted list and adds its byte length to a running total. array and writeTo walk the
 * list in its iteration order and prefix each event with a variable-length delta from the previous
 * event's tick. The first delta is measured from the fromTick passed to the constructor.
 */
package utw.midi;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

import utw.android.sequencer.model.Event;
import utw.android.sequencer.model.RawEvent;
import utw.collections.UtLinkedList;
import utw.collections.UtSortedLinkedList;

public class RawEventList {

    private final int mFromTick;

    /**
     * The serializers cast every element to RawEvent; insert accepts only RawEvent, so this holds
     * for events added through this class.
     */
    private final UtSortedLinkedList<Event> mRawEventList;

    /**
     * Sum of rawBytes lengths at insertion time, used to size the output buffer.
     */
    private int mTotalBytes;

    public RawEventList(int fromTick) {
        mRawEventList = new UtSortedLinkedList<>();
        mTotalBytes = 0;
        mFromTick = fromTick;
    }

    public int getTotalBytes() {
        return mTotalBytes;
    }

    /**
     * A non-null node is handed to the list's two-argument insert, otherwise the plain insert is
     * used. The node returned can be passed to a later call.
     */
    public UtLinkedList.Node<Event> insert(UtLinkedList.Node<Event> node, RawEvent ev) {
        mTotalBytes += ev.rawBytes.length;
        return node != null ? mRawEventList.insert(node, ev) : mRawEventList.insert(ev);
    }

    public byte[] array() {
        // Allows four bytes of delta per event on top of the raw bytes. Four variable-length bytes
        // carry deltas up to 2^28 - 1.
        ByteBuffer buf = ByteBuffer.allocate(mTotalBytes + (mRawEventList.size() << 2));
        int prevTick = mFromTick;
        for (Event ev : mRawEventList) {
            RawEvent raw = (RawEvent)ev;
            // Deltas come out non-negative only if iteration yields ticks in ascending order
            // starting no earlier than mFromTick.
            buf.put(ByteUtil.getVariableRepresentationBytes(raw.tick - prevTick));
            buf.put(raw.rawBytes);
            prevTick = raw.tick;
        }
        ((Buffer) buf).flip();

        // Copies only the bytes actually written, so the unused slack in the buffer is dropped.
        final byte[] dst = new byte[buf.remaining()];
        buf.get(dst);
        return dst;
    }

    public void writeTo(WritableByteChannel byteChannel) throws IOException {
        // Builds the same bytes as array(), then writes them to the channel instead of copying
        // them out.
        ByteBuffer buf = ByteBuffer.allocate(mTotalBytes + (mRawEventList.size() << 2));
        int prevTick = mFromTick;
        for (Event ev : mRawEventList) {
            RawEvent raw = (RawEvent)ev;
            buf.put(ByteUtil.getVariableRepresentationBytes(raw.tick - prevTick));
            buf.put(raw.rawBytes);
            prevTick = raw.tick;
        }
        ((Buffer) buf).flip();
        byteChannel.write(buf);
    }

    public int size() {
        return mRawEventList.size();
    }
}
