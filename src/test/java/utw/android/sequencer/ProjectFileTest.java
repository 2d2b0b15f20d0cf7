/*
 * Checks the project's file formats byte by byte and element by element. A song from songWithNotes
 * is written to XML by ProjectXmlSerializer and read back, and MidiConverter's SMF format 1 output
 * is compared against expected header, conductor and track bytes. A track chaser is exported on
 * its own, and a cut-off song XML must read as null. notes turns a track into
 * tick/note/velocity/duration strings that other tests reuse, and hex prints bytes as lower-case
 * pairs so a failed assertion shows readable bytes.
 */
package utw.android.sequencer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import utw.android.sequencer.model.Event;
import utw.android.sequencer.model.NoteEvent;
import utw.android.sequencer.model.Song;
import utw.android.sequencer.model.SongXmlSerializer;
import utw.android.sequencer.model.Track;
import utw.android.sequencer.model.io.ProjectXmlSerializer;
import utw.musical.NoteValue;
import utw.musical.TimeSignature;

/** The project file (.mdsq XML) and the SMF export, written and read by the first commit's code. */
@RunWith(RobolectricTestRunner.class)
public class ProjectFileTest {

    /**
     * Sets tempo, time signature, program and volume on track 0, program on track 3, and notes on
     * tracks 0 and 3, so the round trip has each kind of value to carry.
     */
    static Song songWithNotes() {
        Song song = new Song();
        song.setInitialTempo(96);
        song.setInitialTimeSignature(new TimeSignature(NoteValue.EIGHTH, 6));
        song.getTrack(0).setProgramChange(5);
        song.getTrack(0).setVolume(80);
        song.getTrack(3).setProgramChange(40);
        song.getEditor().addEvent(0, new NoteEvent(24, 60, 100, 12));
        song.getEditor().addEvent(0, new NoteEvent(48, 64, 90, 24));
        song.getEditor().addEvent(3, new NoteEvent(0, 72, 70, 6));
        return song;
    }

    public static List<String> notes(Track track) {
        List<String> out = new ArrayList<>();
        // Visits every event from tick 0 to Integer.MAX_VALUE and casts each to NoteEvent, so the
        // tracks given here must hold only notes.
        track.eachEvents(0, Integer.MAX_VALUE, node -> {
            NoteEvent e = (NoteEvent) node.elem;
            out.add(e.tick + "/" + e.note + "/" + e.velocity + "/" + e.duration);
        });
        return out;
    }

    @Test
    public void projectXmlRoundTripKeepsSong() throws Exception {
        Song song = songWithNotes();
        ProjectEditState state = new ProjectEditState();
        state.setFileName("a.mdsq");
        state.setEdited(true);
        StringWriter out = new StringWriter();
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(out);
        // The XML is written to a string and parsed back, so nothing touches the file system.
        serializer.startDocument("UTF-8", true);
        ProjectXmlSerializer.writeProjectTo(new ProjectSnapshot(state, song), serializer);
        serializer.endDocument();

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(out.toString()));
        ProjectSnapshot read = ProjectXmlSerializer.readFrom(parser);

        Song got = read.getSong();
        assertEquals("a.mdsq", read.getEditState().getFileName());
        assertTrue(read.getEditState().getEdited());
        assertEquals(96, got.getInitialTempo());
        assertEquals(NoteValue.EIGHTH, got.getInitialTimeSignature().beatUnit);
        assertEquals(6, got.getInitialTimeSignature().times);
        // Every one of the Song.MAX_TRACKS tracks is compared, including the empty ones.
        for (int i = 0; i < Song.MAX_TRACKS; i++) {
            assertEquals(song.getTrack(i).getProgramChange(), got.getTrack(i).getProgramChange());
            assertEquals(song.getTrack(i).getVolume(), got.getTrack(i).getVolume());
            assertEquals(notes(song.getTrack(i)), notes(got.getTrack(i)));
        }
        assertEquals(Arrays.asList("24/60/100/12", "48/64/90/24"), notes(got.getTrack(0)));
    }

    @Test
    public void smfExportWritesHeaderTracksAndNotes() throws Exception {
        Song song = new Song();
        song.getTrack(0).setProgramChange(5);
        song.getEditor().addEvent(0, new NoteEvent(0, 60, 100, 12));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 48 is the time base written to the header.
        MidiConverter.songToSMF1forExport(song, 48, false).writeTo(out);
        byte[] smf = out.toByteArray();

        // MThd, length 6, format 1, 17 tracks (conductor + 16), time base 48
        assertArrayEquals(new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 1, 0, 17, 0, 48},
                Arrays.copyOf(smf, 14));
        // conductor: tempo 120 (500000 us) and 4/4
        byte[] conductor = {'M', 'T', 'r', 'k', 0, 0, 0, 19,
                0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20,
                0, (byte) 0xFF, 0x58, 4, 4, 2, 24, 8,
                0, (byte) 0xFF, 0x2F, 0};
        // Offset 14 is just past the 14-byte header; the tempo bytes 07 a1 20 are 500000, and 04
        // 02 is 4 over 2 to the power 2.
        assertArrayEquals(conductor, Arrays.copyOfRange(smf, 14, 14 + conductor.length));
        // track 0: program and volume before the note at tick 0, the note off 22 (11 ticks at 2x)
        // later, at duration - 1 tick
        String track0 = hex(Arrays.copyOfRange(smf, 14 + conductor.length, smf.length));
        // After the 19-byte (0x13) length: delta 0 program c0 05, delta 0 control 7 b0 07 64
        // (volume 100), delta 0 note on 90 3c 64 (note 60), delta 0x16 with 90 3c 00, then end of
        // track.
        assertTrue(track0, track0.startsWith("4d 54 72 6b 00 00 00 13 00 c0 05 00 b0 07 64 00 90 3c 64 16 90 3c 00 00 ff 2f 00"));
    }

    @Test
    public void aTrackChaserExportSetsUpTheChannelItsNotesUse() throws Exception {
        Song song = new Song();
        Track track = song.getTrack(2);
        track.setChannel(5);
        song.getEditor().addEvent(2, new NoteEvent(0, 60, 100, 12));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The chaser starts at tick 0 and 120 is the time base; channel 5 shows up in the status
        // bytes b5 (volume), c5 (program 0) and 95 (note on, note 60).
        MidiConverter.toSMF1(track.getChaser(0), 120).writeTo(out);
        String smf = hex(out.toByteArray());
        assertTrue(smf, smf.contains("b5 07 64") && smf.contains("c5 00") && smf.contains("95 3c 64"));
    }

    @Test
    public void aTruncatedSongReadsAsNone() throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // The input stops inside the events element, and readFrom must give null rather than a
        // partial song.
        parser.setInput(new StringReader("<sng><data><mstr><tempo>96</tempo></mstr><trk id=\"0\"><evts>"));
        assertNull(SongXmlSerializer.readFrom(parser));
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // %02x prints a negative byte as its unsigned value, so 0xFF shows as ff and not as a
        // sign-extended int.
        for (byte b : bytes) sb.append(String.format("%02x ", b));
        return sb.toString().trim();
    }
}
