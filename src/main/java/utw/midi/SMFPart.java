/*
 * Common contract for pieces of a Standard MIDI File that can serialize themselves to a stream.
 */
package utw.midi;

import java.io.IOException;
import java.io.OutputStream;

public interface SMFPart {

    public void writeTo(OutputStream out) throws IOException;

}
