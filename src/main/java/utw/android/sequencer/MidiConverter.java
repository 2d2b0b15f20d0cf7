/*
 * Converts a Song, or part of one, into Standard MIDI File structures: format 0 with one merged
 * track, or format 1 with a conductor track holding the tempo and one track per song track. Each
 * conversion gathers raw channel messages into a tick-ordered list. It then writes each message as
 * a variable-length delta from the previous tick, followed by its bytes. Only note events from the
 * tracks are converted, and a note ends with a NoteOn of velocity 0. Setup events go at the start
 * tick: a program change, plus a volume change in every method except songToMidi.
 */
package utw.android.sequencer;

import java.util.ArrayList;
import java.util.List;

import utw.android.sequencer.model.Event;
import utw.android.sequencer.model.NoteEvent;
import utw.android.sequencer.model.RawEvent;
import utw.android.sequencer.model.Song;
import utw.android.sequencer.model.Track;
import utw.collections.UtLinkedList;
import utw.collections.UtSortedLinkedList;
import utw.function.UtConsumer;
import utw.midi.ByteUtil;
import utw.midi.RawEventList;
import utw.midi.SMF0;
import utw.midi.SMF1;
import utw.midi.SMFTrack;
import utw.musical.TimeSignature;

public final class MidiConverter {
    private MidiConverter() {}

    public static SMF0 songToMidi(Song song) {
        // Converts from tick 0.
        return songToMidi(song, 0);
    }

    public static byte[] makeTempoEventBytes(int tempo) {
        // Microseconds per quarter note, from integer division. Example: tempo 120 gives 500000 =
        // 0x07A120, and bytes 1 to 3 make the three-byte tempo field.
        final byte[] temp = ByteUtil.getBigEndianBytes(
            Math.round(60 * 1000 * 1000 / tempo), 4);
        // FF 51 03 is the Standard MIDI File set-tempo meta event.
        return new byte[] {
            (byte) 0xFF, (byte) 0x51, (byte) 0x03, temp[1], temp[2], temp[3]
        };
    }

    public static byte[] makeTimeSignatureBytes(TimeSignature timeSignature) {
        // The denominator is written as a power of two: 4 gives 2 and 8 gives 3, and any other
        // value falls back to 2. Example: 6/8 gives FF 58 04 06 03 18 08.
        final int timeSignatureReciprocal = timeSignature.beatUnit.reciprocal;
        int powBeatUnit;
        if (timeSignatureReciprocal == 4) {
            powBeatUnit = 2;
        } else if (timeSignatureReciprocal == 8) {
            powBeatUnit = 3;
        } else {
            powBeatUnit = 2;
        }

        return new byte[] {
            (byte) 0xFF, (byte) 0x58, (byte) 0x04,
            (byte) timeSignature.times, (byte) powBeatUnit, // 分母（2の累乗）
            (byte) 24, // メトロノーム単位
            (byte) 8 // 4分音符あたりの32分音符数
        };
    }

    public static SMF0 songToMidi(final Song song, final int startTick) {
        // A negative start is rejected; the message refers to it as fromTick.
        if (startTick < 0) {
            throw new IllegalArgumentException("fromTick must be 0 or positive.");
        }

        final SMFTrack track = new SMFTrack();
        final UtSortedLinkedList<Event> rawEventList = new UtSortedLinkedList<>();
        // The tempo is placed at the start tick, so the first delta written is 0.
        rawEventList.add(new RawEvent(startTick, makeTempoEventBytes(song.getInitialTempo())));
        for (int trackNum = 0; trackNum < song.getTrackCount(); ++trackNum) {
            // プログラムチェンジはグローバルのイベント集に登録
            final Track songTrack = song.getTrack(trackNum);

            // チャンネルメッセージ
            rawEventList.add(
                new RawEvent(startTick,
                    new byte[] {(byte) (MidiMessageDefine.ProgramChange | trackNum), (byte) songTrack.getProgramChange()}));

            final int trackNumber = trackNum;
            songTrack.eachEvents(startTick, Integer.MAX_VALUE, new UtConsumer<UtLinkedList.Node<Event>>() {
                @Override
                public void accept(UtLinkedList.Node<Event> node) {
                    if (node.elem instanceof NoteEvent) {
                        final NoteEvent noteEvent = (NoteEvent) node.elem;
                        UtLinkedList.Node<Event> noteOnNode;
                        // The note-on goes one tick after the note. Example: tick 0 with duration
                        // 120 puts the note-on at 1 and the note-off at 1+120-1 = 120.
                        noteOnNode = rawEventList.insert(new RawEvent(noteEvent.tick + 1,
                            new byte[]{
                                (byte) (MidiMessageDefine.NoteOn | trackNumber),
                                (byte) noteEvent.note,
                                (byte) noteEvent.velocity
                            }));

                        // The note-off is inserted relative to the note-on node just added.
                        rawEventList.insert(noteOnNode,
                            new RawEvent(noteEvent.tick + 1 + noteEvent.duration - 1,
                                new byte[]{
                                    (byte) (MidiMessageDefine.NoteOn | trackNumber),
                                    (byte) noteEvent.note,
                                    (byte) 0
                                }));
                    }
                }
            });
        }

        rawEventList.forEach(new UtConsumer<Event>() {
            // Deltas are measured from startTick. Example: events at 0, 1 and 120 with startTick 0
            // give deltas 0, 1 and 119.
            private int currentTick = startTick;

            @Override
            public void accept(Event event) {
                RawEvent rawEvent = (RawEvent) event;
                int deltaTick = rawEvent.tick - currentTick;
                track.addEvent(ByteUtil.getVariableRepresentationBytes(deltaTick));
                track.addEvent(rawEvent.rawBytes);
                currentTick = rawEvent.tick;
            }
        });

        return new SMF0(song.getTimeBase(), track);
    }

    public static SMF1 songToMidiFormat1(Song song, int startTick) {
        // A null exclusion array keeps every track.
        return songToMidiFormat1(song, startTick, null);
    }

    public static SMF1 songToMidiFormat1(final Song song, final int startTick, final boolean[] excludeTracks) {
        if (startTick < 0) {
            throw new IllegalArgumentException("fromTick must be 0 or positive.");
        }

        final int timeBase = song.getTimeBase();

        final List<SMFTrack> trackList = new ArrayList<>();
        SMFTrack conductorTrack = new SMFTrack();
        // The tempo sits at delta 0 in the conductor track, not in any note track.
        conductorTrack.addEvent(ByteUtil.getVariableRepresentationBytes(0));
        conductorTrack.addEvent(makeTempoEventBytes(song.getInitialTempo()));

        for (int trackNum = 0; trackNum < song.getTrackCount(); ++trackNum) {
            // A null array, or one shorter than the track count, keeps the tracks it does not
            // cover. An excluded track is left out entirely, and the others keep their own index
            // as channel.
            if (excludeTracks != null && trackNum < excludeTracks.length) {
                if (excludeTracks[trackNum]) {continue;}
            }
            final Track songTrack = song.getTrack(trackNum);
            final UtSortedLinkedList<Event> rawEventList = new UtSortedLinkedList<>();
            // Volume then program change at startTick, ahead of the notes.
            rawEventList.add(new RawEvent(startTick,
                new byte[]{(byte) (MidiMessageDefine.ControlChange | trackNum), MidiMessageDefine.CC_Volume, (byte) songTrack.getVolume()}));

            rawEventList.add(
                new RawEvent(startTick,
                    new byte[]{(byte) (MidiMessageDefine.ProgramChange | trackNum), (byte) songTrack.getProgramChange()}));

            final int trackNumber = trackNum;
            songTrack.eachEvents(startTick, Integer.MAX_VALUE, new UtConsumer<UtLinkedList.Node<Event>>() {
                // Remembers the last note-on inserted for this track, so the next insertion starts
                // from it.
                private UtLinkedList.Node<Event> currentNode = null;
                @Override
                public void accept(UtLinkedList.Node<Event> node) {
                    if (node.elem instanceof NoteEvent) {
                        final NoteEvent noteEvent = (NoteEvent) node.elem;
                        if (currentNode == null) {
                            currentNode = rawEventList.insert(
                                new RawEvent(noteEvent.tick + 1,
                                    new byte[]{
                                        (byte) (MidiMessageDefine.NoteOn | trackNumber),
                                        (byte) noteEvent.note,
                                        (byte) noteEvent.velocity
                                    }));
                        } else {
                            currentNode = rawEventList.insert(currentNode,
                                new RawEvent(noteEvent.tick + 1,
                                    new byte[]{
                                        (byte) (MidiMessageDefine.NoteOn | trackNumber),
                                        (byte) noteEvent.note,
                                        (byte) noteEvent.velocity
                                    }));
                        }
                        rawEventList.insert(currentNode,
                            new RawEvent(noteEvent.tick + 1 + noteEvent.duration - 1,
                                new byte[]{
                                    (byte) (MidiMessageDefine.NoteOn | trackNumber),
                                    (byte) noteEvent.note,
                                    (byte) 0
                                }));
                    }
                }
            });

            final SMFTrack smfTrack = new SMFTrack();
            // Each track measures its deltas from startTick on its own.
            int currentTick = startTick;
            for (final Event event : rawEventList) {
                final RawEvent rawEvent = (RawEvent) event;
                int deltaTick = rawEvent.tick - currentTick;
                smfTrack.addEvent(ByteUtil.getVariableRepresentationBytes(deltaTick));
                smfTrack.addEvent(rawEvent.rawBytes);
                currentTick = rawEvent.tick;
            }

            trackList.add(smfTrack);
        }

        // There are as many output tracks as included song tracks.
        return new SMF1(timeBase, conductorTrack, trackList.toArray(new SMFTrack[trackList.size()]));
    }

    public static SMF1 toSMF1(final Track.Chaser trackChaser, int bpm) {
        // Holds the conductor and one event track.
        List<SMFTrack> trackList = new ArrayList<>(2); // conductor と event のみ

        SMFTrack conductor = new SMFTrack();
        // A single zero byte is delta 0 as a variable-length quantity.
        conductor.addEvent(new byte[]{0}); // 常に位置指定は 0 であればいい
        conductor.addEvent(makeTempoEventBytes(bpm));
        trackList.add(conductor);

        // トラックのボリュームとプログラムチェンジを設定
        Track track = trackChaser.track;
        // The channel comes from track.getChannel() here, while the song-wide methods use the
        // track index.
        final int channel = track.getChannel();

        // The output starts at the chaser's current tick, and both setup events sit there.
        final int currentTick = trackChaser.currentTick();
        RawEventList rawEventList = new RawEventList(currentTick);
        rawEventList.insert(null, new RawEvent(currentTick, new byte[] {(byte) (MidiMessageDefine.ControlChange | channel), MidiMessageDefine.CC_Volume, (byte) track.getVolume()}));
        rawEventList.insert(null, new RawEvent(currentTick, new byte[] {(byte) (MidiMessageDefine.ProgramChange | channel), (byte) track.getProgramChange()}));

        // ボリュームとプログラムチェンジの後にノートを入れる
        mEventTaker.take(trackChaser, rawEventList);
        trackList.add(new SMFTrack(rawEventList));

        return new SMF1(track.song.getTimeBase(), trackList);
    }

    public static SMF1 toSMF1(Track track, final int fromTick, final int toTick, int bpm) {
        if (fromTick < 0) {
            throw new IllegalArgumentException("fromTick must be 0 or positive.");
        }

        List<SMFTrack> trackList = new ArrayList<>(2); // conductor と event のみ

        SMFTrack conductor = new SMFTrack();
        conductor.addEvent(new byte[]{0}); // 常に位置指定は 0 であればいい
        conductor.addEvent(makeTempoEventBytes(bpm));
        trackList.add(conductor);

        // トラックのボリュームとプログラムチェンジを設定
        final int channel = track.id;

        RawEventList rawEventList = new RawEventList(fromTick);
        rawEventList.insert(null, new RawEvent(fromTick, new byte[] {(byte) (MidiMessageDefine.ControlChange | channel), MidiMessageDefine.CC_Volume, (byte) track.getVolume()}));
        rawEventList.insert(null, new RawEvent(fromTick, new byte[] {(byte) (MidiMessageDefine.ProgramChange | channel), (byte) track.getProgramChange()}));

        // ボリュームとプログラムチェンジの後にノートを入れる
        track.eachEvents(fromTick, toTick, new UtConsumer<UtLinkedList.Node<Event>>() {
            private UtLinkedList.Node<Event> currentNode = null;

            @Override
            public void accept(UtLinkedList.Node<Event> eventNode) {
                if (eventNode.elem instanceof NoteEvent) {
                    NoteEvent noteEvent = (NoteEvent) eventNode.elem;
                    // Note-on bytes come from noteEvent.toByte(channel) one tick after the note;
                    // the note-off lands at tick + duration.
                    currentNode = rawEventList.insert(currentNode, new RawEvent(noteEvent.tick + 1,
                        noteEvent.toByte(channel)));

                    rawEventList.insert(currentNode, new RawEvent(noteEvent.tick + noteEvent.duration,
                        new byte[]{(byte) (MidiMessageDefine.NoteOn | channel), (byte) noteEvent.note, (byte) 0}));
                }
            }
        });

        // The list already holds the two setup events, so a range without notes yields only the
        // conductor track.
        if (2 < rawEventList.size()) { // 何か入っていたか
            trackList.add(new SMFTrack(rawEventList));
        }

        return new SMF1(track.song.getTimeBase(), trackList);
    }

    public static SMF1 toSMF1(Song song, final int fromTick, boolean[] excludeTracks) {
        if (fromTick < 0) {
            throw new IllegalArgumentException("fromTick must be 0 or positive.");
        }

        // Capacity only: 16 channels plus the conductor.
        List<SMFTrack> trackList = new ArrayList<>(17); // 最大チャンネル数 + conductor

        {
            SMFTrack conductor = new SMFTrack();
            conductor.addEvent(new byte[]{0}); // 常に位置指定は 0 であればいい
            conductor.addEvent(makeTempoEventBytes(song.getInitialTempo()));
            trackList.add(conductor);
        }

        for (int trackCount = 0; trackCount < song.getTrackCount(); ++trackCount) {
            // Exclusion follows the same rule as songToMidiFormat1: null or a short array keeps
            // the uncovered tracks.
            if (excludeTracks != null && trackCount < excludeTracks.length && excludeTracks[trackCount]) { continue; }
            final Track track = song.getTrack(trackCount);
            // トラックのボリュームとプログラムチェンジを設定
            final RawEventList rawEventList = new RawEventList(fromTick);
            rawEventList.insert(null, new RawEvent(fromTick, new byte[] {(byte) (MidiMessageDefine.ControlChange | trackCount), MidiMessageDefine.CC_Volume, (byte) track.getVolume()}));
            rawEventList.insert(null, new RawEvent(fromTick, new byte[] {(byte) (MidiMessageDefine.ProgramChange | trackCount), (byte) track.getProgramChange()}));
            // ボリュームとプログラムチェンジの後にノートを入れる

            final int trackId = trackCount;
            track.eachEvents(fromTick, Integer.MAX_VALUE, new UtConsumer<UtLinkedList.Node<Event>>() {
                private UtLinkedList.Node<Event> currentNode = null;

                @Override
                public void accept(UtLinkedList.Node<Event> eventNode) {
                    if (eventNode.elem instanceof NoteEvent) {
                        NoteEvent noteEvent = (NoteEvent) eventNode.elem;
                        currentNode = rawEventList.insert(currentNode, new RawEvent(noteEvent.tick + 1,
                            noteEvent.toByte(trackId)));

                        rawEventList.insert(currentNode, new RawEvent(noteEvent.tick + noteEvent.duration,
                            new byte[]{(byte) (MidiMessageDefine.NoteOn | trackId), (byte) noteEvent.note, (byte) 0}));
                    }
                }
            });

            // Every included track is added, even one with no notes in range.
            trackList.add(new SMFTrack(rawEventList));
        }

        return new SMF1(song.getTimeBase(), trackList);
    }




    /**
     * A single shared instance whose fields hold state only during take.
     */
    private final static EventTaker mEventTaker = new EventTaker();
    private static final class EventTaker implements UtConsumer<UtLinkedList.Node<Event>> {
        private RawEventList mRawEventList;
        private UtLinkedList.Node<Event> mCurrentNode;
        private int mChannel;

        /**
         * Sets the list, channel and start node, walks the chaser, then clears the fields so no
         * reference to the list is kept.
         */
        public void take(Track.Chaser chaser, RawEventList rawEventList) {
            mRawEventList = rawEventList;
            mChannel = chaser.track.getChannel();
            mCurrentNode = null;
            chaser.eachEvents(1, this);
            mRawEventList = null;
            mCurrentNode = null;
        }

        @Override
        public void accept(UtLinkedList.Node<Event> eventNode) {
            if (eventNode.elem instanceof NoteEvent) {
                NoteEvent noteEvent = (NoteEvent) eventNode.elem;
                mCurrentNode = mRawEventList.insert(mCurrentNode, new RawEvent(noteEvent.tick + 1,
                    noteEvent.toByte(mChannel)));

                mRawEventList.insert(mCurrentNode, new RawEvent(noteEvent.tick + noteEvent.duration,
                    new byte[]{(byte) (MidiMessageDefine.NoteOn | mChannel), (byte) noteEvent.note, (byte) 0}));
            }
        }
    }

    /**
     * Exports every track from tick 0, rescaled to toTimeBase, with tempo and time signature in
     * the conductor; isCountIn shifts all notes back by one measure.
     */
    public static SMF1 songToSMF1forExport(final Song song, final int toTimeBase, boolean isCountIn) {
        // 注意 event は処理しない

        final List<SMFTrack> trackList = new ArrayList<>();
        final SMFTrack conductorTrack = new SMFTrack();

        // Holds the song's lock for the whole conversion, the same lock EventSequencer_bk.process
        // takes.
        synchronized (song) {
            final int timeBase = song.getTimeBase();
            // Example: converting time base 480 to 96 gives a factor of 0.2.
            final float timeBaseFactor = (float) toTimeBase / timeBase;

            final TimeSignature timeSignature = song.getInitialTimeSignature();

            conductorTrack.addEvent(ByteUtil.getVariableRepresentationBytes(0));
            conductorTrack.addEvent(makeTempoEventBytes(song.getInitialTempo()));

            conductorTrack.addEvent(ByteUtil.getVariableRepresentationBytes(0));
            conductorTrack.addEvent(makeTimeSignatureBytes(timeSignature));

            int offsetTick = 0;
            if (isCountIn) {
                // Ticks per beat times beats per measure. Example: time base 480 in 3/4 gives
                // 480/4*4 = 480 per beat, so 1440; 6/8 gives 240*6 = 1440.
                final int oneMeasure = timeBase / timeSignature.beatUnit.reciprocal * 4;
                offsetTick = oneMeasure * timeSignature.times;
            }

            for (int trackNum = 0; trackNum < song.getTrackCount(); ++trackNum) {
                final UtSortedLinkedList<Event> rawEventList = new UtSortedLinkedList<>();

                final Track track = song.getTrack(trackNum);

                final int setupOffsetTick = offsetTick;
                final int trackNumber = trackNum;
                track.eachEvents(0, Integer.MAX_VALUE, new UtConsumer<UtLinkedList.Node<Event>>() {
                    @Override
                    public void accept(UtLinkedList.Node<Event> node) {
                        if (node.elem instanceof NoteEvent) {
                            final NoteEvent noteEvent = (NoteEvent) node.elem;

                            // No one-tick shift here. Example: tick 0 with duration 480 and no
                            // count-in puts the note-on at 0 and the note-off at 479.
                            rawEventList.add(new RawEvent(noteEvent.tick + setupOffsetTick,
                                new byte[]{ (byte) (MidiMessageDefine.NoteOn | trackNumber),
                                    (byte) noteEvent.note, (byte) noteEvent.velocity
                                }));
                            rawEventList.add(new RawEvent(noteEvent.tick + setupOffsetTick + noteEvent.duration - 1,
                                new byte[]{ (byte) (MidiMessageDefine.NoteOn | trackNumber),
                                    (byte) noteEvent.note, (byte) 0
                                }));
                        }
                    }
                });
                // Added after the notes: an event goes before those of the same tick, so the
                // program change and the volume come before the notes at tick 0.
                rawEventList.add(new RawEvent(0, new byte[] {(byte) (MidiMessageDefine.ControlChange | trackNum), MidiMessageDefine.CC_Volume, (byte) track.getVolume()}));
                rawEventList.add(new RawEvent(0, new byte[] {(byte) (MidiMessageDefine.ProgramChange | trackNum), (byte) track.getProgramChange()}));

                final SMFTrack smfTrack = new SMFTrack();
                rawEventList.forEach(new UtConsumer<Event>() {
                    private int currentTick = 0;

                    @Override
                    public void accept(Event event) {
                        final RawEvent rawEvent = (RawEvent) event;
                        int deltaTick = rawEvent.tick - currentTick;
                        // Each delta is scaled and truncated on its own. Example: delta 7 at
                        // factor 0.2 becomes 1.
                        smfTrack.addEvent(ByteUtil.getVariableRepresentationBytes((int)(deltaTick * timeBaseFactor)));
                        smfTrack.addEvent(rawEvent.rawBytes);
                        currentTick = rawEvent.tick;
                    }
                });

                trackList.add(smfTrack);
            }
        }

        // The array is sized to the track count, and every track was added, so the sizes match.
        return new SMF1(toTimeBase, conductorTrack, trackList.toArray(new SMFTrack[song.getTrackCount()]));
    }
}
