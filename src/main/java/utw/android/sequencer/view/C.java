/*
 * Piano-key constants: 88 keys from note 21 to 108, a black-key table indexed by note mod 12, and
 * a clamp into that range.
 */
package utw.android.sequencer.view;

public final class C {

	public static final int KEYS_COUNT = 88;
	
	public static final int MIN_NOTE_NUM = 21;
	public static final int MAX_NOTE_NUM = MIN_NOTE_NUM + KEYS_COUNT - 1;

	public static final boolean[] BlackKeys = { false, true, false, true, false,
			false, true, false, true, false, true, false };	
	
	private C(){}
	
	public static boolean isBlackKey(int num) {
		// Negative numbers count as white keys.
		if(num < 0) return false;
		return BlackKeys[num % 12];
	}
	
	public static int adjustNoteInRange(int note) {
		if (note < MIN_NOTE_NUM) {
			note = MIN_NOTE_NUM;
		} else if (MAX_NOTE_NUM < note) {
			note = MAX_NOTE_NUM;
		}
		return note;
	}
}
