/*
 * Holds the fixed General MIDI program list as 128 immutable entries, each with its program
 * number, its category index and a display name. A static initializer splits that list into
 * per-category arrays using the inclusive program ranges in the private category table, and also
 * collects the category names. Callers look entries up by program number or by category index.
 * They format them as zero-padded "program:name" strings.
 */
package utw.midi;

import java.util.Locale;

public final class InstrumentNames {

	/**
	 * One named, inclusive range of program numbers, used only while the static initializer builds
	 * the per-category arrays.
	 */
	private static class Category {
		/**
		 * Display name copied as-is into categoryNames.
		 */
		public final String name;
		/**
		 * First program number in this category, inclusive.
		 */
		public final int from;
		/**
		 * Last program number in this category, inclusive; with from it sets the array length to -
		 * from + 1.
		 */
		public final int to;

		private Category(String name, int from, int to) {
			this.name = name;
			this.from = from;
			this.to = to;
		}
	}

	/**
	 * Index of the category this program belongs to, 0–15; in the table it always equals program /
	 * 8.
	 */
	public final int category;
	/**
	 * Program number, 0–127, equal to this entry's index in gmInstruments.
	 */
	public final int program;
	public final String name;

	/**
	 * Entry i has program number i, so fromPc can index the array directly; the order of the
	 * entries must not change.
	 */
	public static final InstrumentNames[] gmInstruments = {
			new InstrumentNames(0, 0, "Acoustic Grand Piano"),
			new InstrumentNames(0, 1, "Bright Acoustic Piano"),
			new InstrumentNames(0, 2, "Electric Grand Piano"),
			new InstrumentNames(0, 3, "Honky-tonk Piano"),
			new InstrumentNames(0, 4, "Electric Piano 1"),
			new InstrumentNames(0, 5, "Electric Piano 2"),
			new InstrumentNames(0, 6, "Harpsichord"),
			new InstrumentNames(0, 7, "Clavi"),
			new InstrumentNames(1, 8, "Celesta"),
			new InstrumentNames(1, 9, "Glockenspiel"),
			new InstrumentNames(1, 10, "Music Box"),
			new InstrumentNames(1, 11, "Vibraphone"),
			new InstrumentNames(1, 12, "Marimba"),
			new InstrumentNames(1, 13, "Xylophone"),
			new InstrumentNames(1, 14, "Tubular Bells"),
			new InstrumentNames(1, 15, "Dulcimer"),
			new InstrumentNames(2, 16, "Drawbar Organ"),
			new InstrumentNames(2, 17, "Percussive Organ"),
			new InstrumentNames(2, 18, "Rock Organ"),
			new InstrumentNames(2, 19, "Church Organ"),
			new InstrumentNames(2, 20, "Reed Organ"),
			new InstrumentNames(2, 21, "Accordion"),
			new InstrumentNames(2, 22, "Harmonica"),
			new InstrumentNames(2, 23, "Tango Accordion"),
			new InstrumentNames(3, 24, "Acoustic Guitar (nylon)"),
			new InstrumentNames(3, 25, "Acoustic Guitar (steel)"),
			new InstrumentNames(3, 26, "Electric Guitar (jazz)"),
			new InstrumentNames(3, 27, "Electric Guitar (clean)"),
			new InstrumentNames(3, 28, "Electric Guitar (muted)"),
			new InstrumentNames(3, 29, "Overdriven Guitar"),
			new InstrumentNames(3, 30, "Distortion Guitar"),
			new InstrumentNames(3, 31, "Guitar harmonics"),
			new InstrumentNames(4, 32, "Acoustic Bass"),
			new InstrumentNames(4, 33, "Electric Bass (finger)"),
			new InstrumentNames(4, 34, "Electric Bass (pick)"),
			new InstrumentNames(4, 35, "Fretless Bass"),
			new InstrumentNames(4, 36, "Slap Bass 1"),
			new InstrumentNames(4, 37, "Slap Bass 2"),
			new InstrumentNames(4, 38, "Synth Bass 1"),
			new InstrumentNames(4, 39, "Synth Bass 2"),
			new InstrumentNames(5, 40, "Violin"),
			new InstrumentNames(5, 41, "Viola"),
			new InstrumentNames(5, 42, "Cello"),
			new InstrumentNames(5, 43, "Contrabass"),
			new InstrumentNames(5, 44, "Tremolo Strings"),
			new InstrumentNames(5, 45, "Pizzicato Strings"),
			new InstrumentNames(5, 46, "Orchestral Harp"),
			new InstrumentNames(5, 47, "Timpani"),
			new InstrumentNames(6, 48, "String Ensemble 1"),
			new InstrumentNames(6, 49, "String Ensemble 2"),
			new InstrumentNames(6, 50, "SynthStrings 1"),
			new InstrumentNames(6, 51, "SynthStrings 2"),
			new InstrumentNames(6, 52, "Choir Aahs"),
			new InstrumentNames(6, 53, "Voice Oohs"),
			new InstrumentNames(6, 54, "Synth Voice"),
			new InstrumentNames(6, 55, "Orchestra Hit"),
			new InstrumentNames(7, 56, "Trumpet"),
			new InstrumentNames(7, 57, "Trombone"),
			new InstrumentNames(7, 58, "Tuba"),
			new InstrumentNames(7, 59, "Muted Trumpet"),
			new InstrumentNames(7, 60, "French Horn"),
			new InstrumentNames(7, 61, "Brass Section"),
			new InstrumentNames(7, 62, "SynthBrass 1"),
			new InstrumentNames(7, 63, "SynthBrass 2"),
			new InstrumentNames(8, 64, "Soprano Sax"),
			new InstrumentNames(8, 65, "Alto Sax"),
			new InstrumentNames(8, 66, "Tenor Sax"),
			new InstrumentNames(8, 67, "Baritone Sax"),
			new InstrumentNames(8, 68, "Oboe"),
			new InstrumentNames(8, 69, "English Horn"),
			new InstrumentNames(8, 70, "Bassoon"),
			new InstrumentNames(8, 71, "Clarinet"),
			new InstrumentNames(9, 72, "Piccolo"),
			new InstrumentNames(9, 73, "Flute"),
			new InstrumentNames(9, 74, "Recorder"),
			new InstrumentNames(9, 75, "Pan Flute"),
			new InstrumentNames(9, 76, "Blown Bottle"),
			new InstrumentNames(9, 77, "Shakuhachi"),
			new InstrumentNames(9, 78, "Whistle"),
			new InstrumentNames(9, 79, "Ocarina"),
			new InstrumentNames(10, 80, "Lead 1 (square)"),
			new InstrumentNames(10, 81, "Lead 2 (sawtooth)"),
			new InstrumentNames(10, 82, "Lead 3 (calliope)"),
			new InstrumentNames(10, 83, "Lead 4 (chiff)"),
			new InstrumentNames(10, 84, "Lead 5 (charang)"),
			new InstrumentNames(10, 85, "Lead 6 (voice)"),
			new InstrumentNames(10, 86, "Lead 7 (fifths)"),
			new InstrumentNames(10, 87, "Lead 8 (bass + lead)"),
			new InstrumentNames(11, 88, "Pad 1 (new age)"),
			new InstrumentNames(11, 89, "Pad 2 (warm)"),
			new InstrumentNames(11, 90, "Pad 3 (polysynth)"),
			new InstrumentNames(11, 91, "Pad 4 (choir)"),
			new InstrumentNames(11, 92, "Pad 5 (bowed)"),
			new InstrumentNames(11, 93, "Pad 6 (metallic)"),
			new InstrumentNames(11, 94, "Pad 7 (halo)"),
			new InstrumentNames(11, 95, "Pad 8 (sweep)"),
			new InstrumentNames(12, 96, "FX 1 (rain)"),
			new InstrumentNames(12, 97, "FX 2 (soundtrack)"),
			new InstrumentNames(12, 98, "FX 3 (crystal)"),
			new InstrumentNames(12, 99, "FX 4 (atmosphere)"),
			new InstrumentNames(12, 100, "FX 5 (brightness)"),
			new InstrumentNames(12, 101, "FX 6 (goblins)"),
			new InstrumentNames(12, 102, "FX 7 (echoes)"),
			new InstrumentNames(12, 103, "FX 8 (sci-fi)"),
			new InstrumentNames(13, 104, "Sitar"),
			new InstrumentNames(13, 105, "Banjo"),
			new InstrumentNames(13, 106, "Shamisen"),
			new InstrumentNames(13, 107, "Koto"),
			new InstrumentNames(13, 108, "Kalimba"),
			new InstrumentNames(13, 109, "Bag pipe"),
			new InstrumentNames(13, 110, "Fiddle"),
			new InstrumentNames(13, 111, "Shanai"),
			new InstrumentNames(14, 112, "Tinkle Bell"),
			new InstrumentNames(14, 113, "Agogo"),
			new InstrumentNames(14, 114, "Steel Drums"),
			new InstrumentNames(14, 115, "Woodblock"),
			new InstrumentNames(14, 116, "Taiko Drum"),
			new InstrumentNames(14, 117, "Melodic Tom"),
			new InstrumentNames(14, 118, "Synth Drum"),
			new InstrumentNames(14, 119, "Reverse Cymbal"),
			new InstrumentNames(15, 120, "Guitar Fret Noise"),
			new InstrumentNames(15, 121, "Breath Noise"),
			new InstrumentNames(15, 122, "Seashore"),
			new InstrumentNames(15, 123, "Bird Tweet"),
			new InstrumentNames(15, 124, "Telephone Ring"),
			new InstrumentNames(15, 125, "Helicopter"),
			new InstrumentNames(15, 126, "Applause"),
			new InstrumentNames(15, 127, "Gunshot")
	};

	/**
	 * Sixteen contiguous ranges of eight programs covering 0–127. The position of each range in
	 * this array is the category index stored in the entries and used by fromCategory. This array
	 * must be declared before categoryInstrumentsTable, whose initializer reads categories.length;
	 * if it came later it would still be null at that point.
	 */
	private static final Category[] categories = {
			new Category("Piano ", 0, 7),
			new Category("Chromatic Percussion", 8, 15),
			new Category("Organ", 16, 23),
			new Category("Guitar", 24, 31),
			new Category("Bass", 32, 39),
			new Category("Strings", 40, 47),
			new Category("Ensemble", 48, 55),
			new Category("Brass ", 56, 63),
			new Category("Reed", 64, 71),
			new Category("Pipe", 72, 79),
			new Category("Synth Lead", 80, 87),
			new Category("Synth Pad", 88, 95),
			new Category("Synth Effects", 96, 103),
			new Category("Ethnic", 104, 111),
			new Category("Percussive", 112, 119),
			new Category("Sound Effects", 120, 127)
	};

	/**
	 * Row c holds the entries of category c in program order; the outer length is set here, and
	 * the rows are filled by the static block.
	 */
	private static final InstrumentNames[][] categoryInstrumentsTable = new InstrumentNames[categories.length][];

	/**
	 * Category names in the same index order as fromCategory accepts, so a list built from this
	 * array can map a selected position straight to a category.
	 */
	public static final String[] categoryNames;

	static {
		// Runs after both tables above are initialized, because static initializers execute in
		// textual order.
		for (int cat = 0; cat < categories.length; ++cat) {
			Category oneCategory = categories[cat];
			// The row length is the inclusive size of the range; for Organ, 23 - 16 + 1 = 8.
			categoryInstrumentsTable[cat] = new InstrumentNames[oneCategory.to - oneCategory.from + 1];
			// ins walks the absolute program numbers while idx walks the row; for Organ, programs
			// 16..23 land at positions 0..7.
			for (int ins = oneCategory.from, idx = 0; ins <= oneCategory.to; ++ins, ++idx) {
				// The rows share the same instances as gmInstruments rather than copies.
				categoryInstrumentsTable[cat][idx] = gmInstruments[ins];
			}
		}

		categoryNames = new String[categories.length];
		for (int cat = 0; cat < categories.length; ++cat) {
			categoryNames[cat] = categories[cat].name;
		}
	}

	/**
	 * Private, so the only instances are those created in gmInstruments.
	 */
	private InstrumentNames(int category, int program, String name) {
		this.category = category;
		this.program = program;
		this.name = name;
	}

	/**
	 * Pads the program to three digits. Program 5 gives "005:Electric Piano 2". Locale.US keeps
	 * the digits ASCII whatever the default locale.
	 */
	public String description() {
		return String.format(Locale.US, "%03d:%s", this.program, this.name);
	}

	@Override
	public String toString() {
		// Lets the entries show up directly in UI lists or logs with the same text as
		// description().
		return description();
	}

	/**
	 * Returns the shared row itself, so any change made to it is seen by every later caller. An
	 * index outside 0–15 throws ArrayIndexOutOfBoundsException.
	 */
	public static InstrumentNames[] fromCategory(int category) {
		return categoryInstrumentsTable[category];
	}

	/**
	 * pc must be 0–127, otherwise ArrayIndexOutOfBoundsException is thrown.
	 */
	public static InstrumentNames fromPc(int pc) {
		return gmInstruments[pc];
	}
}
