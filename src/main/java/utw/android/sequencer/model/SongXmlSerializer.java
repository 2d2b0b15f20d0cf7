/*
 * Writes a Song as a tree of sng holding meta (title, create_date) and data, where data holds mstr
 * (tempo, tim_sig) and one trk per track with ini (inst, volume) and evts of nt notes. readFrom
 * walks the parser to a sng start tag and hands it to SongReader, whose nested TagReaders each
 * handle one level, filling the Song and then each Track in place. Both directions share one
 * static date formatter, and malformed numbers or XML make readFrom return null.
 */
package utw.android.sequencer.model;

import java.io.IOException;
import java.text.SimpleDateFormat;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import utw.android.sequencer.Define;
import utw.android.sequencer.model.io.TagReader;
import utw.android.sequencer.model.io.XmlParseException;
import utw.collections.UtLinkedList;
import utw.function.UtConsumer;
import utw.musical.NoteValue;
import utw.musical.TimeSignature;

/**
 * Reads and writes a song as XML under short tag names; readFrom returns null when no song tag is
 * read whole.
 */
public class SongXmlSerializer {

    /**
     * Public so callers can recognise the root tag; readFrom starts a song only on this name.
     */
    public static final String TAG_SONG = "sng";
    private static final String TAG_META = "meta";
    private static final String TAG_META_TITLE = "title";
    private static final String TAG_META_CREATE_DATE = "create_date";
    private static final String TAG_DATA = "data";
    private static final String TAG_MASTER = "mstr";
    private static final String TAG_TRACK = "trk";
    private static final String TAG_TRACK_INI = "ini";
    private static final String TAG_TRACK_INI_INSTRUMENT = "inst";
    private static final String TAG_TRACK_INI_VOLUME = "volume";
    private static final String TAG_TEMPO = "tempo";
    private static final String TAG_TIME_SIGNATURE = "tim_sig";
    private static final String TAG_EVENTS = "evts";
    private static final String TAG_NOTE_EVENT = "nt";

    private static final String ATTR_TRACK_ID = "id";
    private static final String ATTR_TSIG_UNIT = "unit";
    private static final String ATTR_TSIG_TIMES = "times";
    private static final String ATTR_INSTRUMENT_PROGRAM_CHANGE = "pc";
    private static final String ATTR_NOTE_TICK = "t";
    private static final String ATTR_NOTE_NOTE = "n";
    private static final String ATTR_NOTE_VEL = "v";
    private static final String ATTR_NOTE_DUR = "d";

    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * The pattern has no zone or milliseconds: the create date is written in the default time zone
     * and loses its milliseconds when read back.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

    private SongXmlSerializer() {
    }

    /**
     * Writes only elements, so starting, ending and flushing the document is left to the caller.
     */
    public static void writeSongTo(final Song song, final XmlSerializer serializer) throws IOException {
        // Song
        serializer.startTag("", TAG_SONG);
        // Meta
        serializer.startTag("", TAG_META);
        serializer.startTag("", TAG_META_TITLE);
        serializer.text(song.getTitle());
        serializer.endTag("", TAG_META_TITLE);
        serializer.startTag("", TAG_META_CREATE_DATE);
        serializer.text(sdf.format(song.getCreateDate()));
        serializer.endTag("", TAG_META_CREATE_DATE);
        serializer.endTag("", TAG_META);

        // Data
        serializer.startTag("", TAG_DATA);
        // Master
        serializer.startTag("", TAG_MASTER);
        // Tempo
        serializer.startTag("", TAG_TEMPO);
        serializer.text(song.getInitialTempo() + "");
        serializer.endTag("", TAG_TEMPO);
        // Time Signature
        serializer.startTag("", TAG_TIME_SIGNATURE);
        TimeSignature timeSig = song.getInitialTimeSignature();
        // The beat unit is stored as its reciprocal, which the reader turns back with
        // NoteValue.fromReciprocal.
        serializer.attribute("", ATTR_TSIG_UNIT, timeSig.beatUnit.reciprocal + "");
        serializer.attribute("", ATTR_TSIG_TIMES, timeSig.times + "");
        serializer.endTag("", TAG_TIME_SIGNATURE);
        serializer.endTag("", TAG_MASTER);

        // Track
        for (int i = 0; i < song.getTrackCount(); i++) {
            Track track = song.getTrack(i);
            serializer.startTag("", TAG_TRACK);
            serializer.attribute("", ATTR_TRACK_ID, i + "");
            // Track Init.
            serializer.startTag("", TAG_TRACK_INI);
            // Track Init. Instrument
            serializer.startTag("", TAG_TRACK_INI_INSTRUMENT);
            serializer.attribute("", ATTR_INSTRUMENT_PROGRAM_CHANGE, track.getProgramChange() + "");
            serializer.endTag("", TAG_TRACK_INI_INSTRUMENT);
            // Track Init. Volume
            serializer.startTag("", TAG_TRACK_INI_VOLUME);
            serializer.text(track.getVolume() + "");
            serializer.endTag("", TAG_TRACK_INI_VOLUME);
            serializer.endTag("", TAG_TRACK_INI);

            // Events
            serializer.startTag("", TAG_EVENTS);
            // Visits events with ticks from 0 to Integer.MAX_VALUE; only NoteEvents are written,
            // so any other event kind in a track is not saved.
            track.eachEvents(0, Integer.MAX_VALUE, new UtConsumer<UtLinkedList.Node<Event>>() {
                @Override
                public void accept(UtLinkedList.Node<Event> node) {
                    if (node.elem instanceof NoteEvent) {
                        NoteEvent noteEvent = (NoteEvent) node.elem;
                        // accept cannot throw IOException, so a serializer failure leaves
                        // writeSongTo wrapped in a RuntimeException.
                        try {
                            // NoteEvent
                            serializer.startTag("", TAG_NOTE_EVENT);
                            // The reader fetches attributes by name, so their order here does not
                            // matter.
                            serializer.attribute("", ATTR_NOTE_NOTE, noteEvent.note + "");
                            serializer.attribute("", ATTR_NOTE_VEL, noteEvent.velocity + "");
                            serializer.attribute("", ATTR_NOTE_DUR, noteEvent.duration + "");
                            serializer.attribute("", ATTR_NOTE_TICK, noteEvent.tick + "");
                            serializer.endTag("", TAG_NOTE_EVENT);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            });
            serializer.endTag("", TAG_EVENTS);

            serializer.endTag("", TAG_TRACK);
        }
        serializer.endTag("", TAG_DATA);

        // End
        serializer.endTag("", TAG_SONG);
    }

    public static Song readFrom(XmlPullParser parser) {
        Song song = null;
        try {
            // Scans from the parser's current position to the end; if the document holds two sng
            // elements, the second replaces the first.
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                // getName is null for text events, which the switch ignores anyway.
                final String tag = parser.getName();
                switch (parser.getEventType()) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (TAG_SONG.equals(tag)) {
                            song = new Song();
                            new SongReader().read(tag, parser, song);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                parser.next();
            }

        } catch (XmlPullParserException | IOException | NumberFormatException e) {
            // Any I/O, XML or number error discards a partly read song instead of returning it;
            // for example, tempo text "abc" gives null.
            song = null;
        } catch (XmlParseException e) {
            // Only XmlParseException, such as the one raised for a bad program change, is printed
            // before null is returned.
            e.printStackTrace();
            song = null;
        }
        // return nullable
        return song;
    }

    public static class SongReader extends TagReader<Song> {
        private final TagReader<Song> songMetaReader = new TagReader<Song>() {
            @Override
            public void processTag(XmlPullParser parser, String tag, Song song) throws Exception {
                if (TAG_META_TITLE.equals(tag)) {
                    // Steps onto the text inside the element; an empty title tag lands on the end
                    // tag instead, whose text is null.
                    parser.next();
                    song.setTitle(parser.getText());
                } else if (TAG_META_CREATE_DATE.equals(tag)) {
                    parser.next();
                    song.setCreateDate(sdf.parse(parser.getText()));
                }
            }
        };

        private final TagReader<Song> songDataReader = new TagReader<Song>() {
            private final TagReader<Song> masterReader = new TagReader<Song>() {
                @Override
                public void processTag(XmlPullParser parser, String tag, Song song) throws Exception {
                    if (TAG_TEMPO.equals(tag)) {
                        parser.next();
                        // Empty or non-numeric tempo text fails parseInt, making readFrom return
                        // null.
                        int tempo = Integer.parseInt(parser.getText());
                        // A tempo outside MIN_TEMPO to MAX_TEMPO is replaced by 120, e.g. 30 reads as 120.
                        song.setInitialTempo(tempo < Define.MIN_TEMPO || Define.MAX_TEMPO < tempo ? 120 : tempo);
                    } else if (TAG_TIME_SIGNATURE.equals(tag)) {
                        final String unitStr = parser.getAttributeValue("", ATTR_TSIG_UNIT);
                        // Missing attributes default to 4, e.g. tim_sig with only times="3" reads
                        // as unit 4 and times 3.
                        final int unit = unitStr != null ? Integer.parseInt(unitStr) : 4;
                        final String timesStr = parser.getAttributeValue("", ATTR_TSIG_TIMES);
                        final int times = timesStr != null ? Integer.parseInt(timesStr) : 4;
                        song.setInitialTimeSignature(new TimeSignature(NoteValue.fromReciprocal(unit), times));
                    }
                }
            };
            private final TagReader<Track> trackReader = new TagReader<Track>() {
                // Last node inserted in the current track, passed back to
                // insertEventForDeserialize with the next note; this reader serves every trk
                // element, so the node is cleared at each ini, which writeSongTo places before the
                // track's events.
                private UtLinkedList.Node<Event> mNode = null;

                private final TagReader<Track> songDataTrackIniReader = new TagReader<Track>() {
                    @Override
                    public void processTag(XmlPullParser parser, String tag, Track track) throws Exception {
                        if (TAG_TRACK_INI_INSTRUMENT.equals(tag)) {
                            // The pc attribute is required: if absent, parseInt(null) throws
                            // NumberFormatException and readFrom returns null.
                            int pc = Integer.parseInt(parser.getAttributeValue("", ATTR_INSTRUMENT_PROGRAM_CHANGE));
                            // Out-of-range values are rejected, not clamped: pc 128 throws
                            // XmlParseException and the whole read fails.
                            if (pc < 0 || 127 < pc) {
                                throw new XmlParseException("Invalid program change value. [" + pc + "]", null);
                            }
                            track.setProgramChange(pc);
                        } else if (TAG_TRACK_INI_VOLUME.equals(tag)) {
                            parser.next();
                            final int vol = Integer.parseInt(parser.getText());
                            // Volume, unlike the program change, is clamped to 0..127: 200 becomes
                            // 127 and -5 becomes 0.
                            track.setVolume(vol < 0 ? 0 : 127 < vol ? 127 : vol);
                        }
                    }
                };

                @Override
                public void processTag(XmlPullParser parser, String tag, Track track) throws Exception {
                    if (TAG_TRACK_INI.equals(tag)) {
                        songDataTrackIniReader.read(TAG_TRACK_INI, parser, track);
                        mNode = null;
                    } else if (TAG_EVENTS.equals(tag)) {
                        // the events container itself carries no data; its note children follow
                    } else if (TAG_NOTE_EVENT.equals(tag)) {
                        // Event ids come fresh from the song, not from the file; all four
                        // attributes must be present and numeric.
                        mNode = track.insertEventForDeserialize(
                                new NoteEvent(track.song.newEventId(),
                                        Integer.parseInt(parser.getAttributeValue("", ATTR_NOTE_TICK)),
                                        Integer.parseInt(parser.getAttributeValue("", ATTR_NOTE_NOTE)),
                                        Integer.parseInt(parser.getAttributeValue("", ATTR_NOTE_VEL)),
                                        Integer.parseInt(parser.getAttributeValue("", ATTR_NOTE_DUR))),
                                mNode);
                    }
                }
            };

            @Override
            public void processTag(XmlPullParser parser, String tag, Song song) throws Exception {
                if (TAG_MASTER.equals(tag)) {
                    masterReader.read(TAG_MASTER, parser, song);
                } else if (TAG_TRACK.equals(tag)) {
                    // The id attribute is required and chooses which of the song's tracks receives
                    // this element's contents.
                    final int trackId = Integer.parseInt(parser.getAttributeValue("", ATTR_TRACK_ID));
                    trackReader.read(TAG_TRACK, parser, song.getTrack(trackId));
                }
            }
        };

        @Override
        public void processTag(XmlPullParser parser, String tag, Song song) throws Exception {
            // Tags other than meta and data at this level are ignored.
            if (TAG_META.equals(tag)) {
                songMetaReader.read(TAG_META, parser, song);
            } else if (TAG_DATA.equals(tag)) {
                songDataReader.read(TAG_DATA, parser, song);
            }
        }
    }
}
