/*
 * Status bytes with channel 0 in the low nibble, to be OR'd with a channel 0 to 15, plus the
 * volume and all-sound-off controller numbers.
 */
package utw.android.sequencer;

public final class MidiMessageDefine {
    private MidiMessageDefine() {}

    public static final int ProgramChange = 0xC0;
    public static final int ControlChange = 0xB0;
    public static final int NoteOn = 0x90;

    public static final int CC_Volume = 0x07;
    public static final int CC_AllSoundOff = 0x78;
}
