/*
 * Song event holding one time signature; writeSongTo saves only note events, not these.
 */
package utw.android.sequencer.model;

import utw.musical.TimeSignature;

public class TimeSignatureEvent extends Event {

    public final TimeSignature timeSignature;

    public TimeSignatureEvent(int eventId, TimeSignature timeSignature) {
        super(eventId);
        this.timeSignature = timeSignature;
    }
}
