package dev.pages.slgrace_bass_guitar.twa;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** MidiFile.read gives back what MidiFile.write wrote, and reads ordinary MIDI files. */
public class MidiFileTest {

    private static String describe(List<MidiFile.Ev> evs) {
        List<String> out = new ArrayList<>();
        for (MidiFile.Ev e : evs) out.add(e.tMs + (e.on ? " on " : " off ") + e.midi + (e.on ? " " + Math.round(e.vel * 127) : ""));
        return String.join(", ", out);
    }

    @Test public void readGivesBackWhatWriteWrote() throws Exception {
        File f = File.createTempFile("line", ".mid");
        List<MidiFile.Ev> line = Arrays.asList(
                new MidiFile.Ev(750, 31, true, 0.5f), new MidiFile.Ev(0, 28, true, 1f),
                new MidiFile.Ev(480, 28, false, 0f), new MidiFile.Ev(1230, 31, false, 0f),
                new MidiFile.Ev(60000, 40, true, 0.25f));
        MidiFile.write(f, line, 125);
        assertEquals("0 on 28 127, 480 off 28, 750 on 31 64, 1230 off 31, 60000 on 40 32", describe(MidiFile.read(f)));
    }

    @Test public void readsAnOrdinaryFormatOneFile() throws Exception {
        byte[] smf = {
                'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 1, 0, 2, 0, 96,
                // tempo track: a name, a one-second quarter note, a sysex, half-second quarters
                // from the second beat, end
                'M', 'T', 'r', 'k', 0, 0, 0, 30,
                0, (byte) 0xFF, 0x03, 3, 'B', 'a', 's',
                0, (byte) 0xFF, 0x51, 3, 0x0F, 0x42, 0x40,
                0, (byte) 0xF0, 2, 0x7E, (byte) 0xF7,
                0x60, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20,
                0, (byte) 0xFF, 0x2F, 0,
                // notes: a program change, a note-on, then running status with velocity 0 as its
                // note-off a quarter later, a controller, and an 0x80 note-off
                'M', 'T', 'r', 'k', 0, 0, 0, 22,
                0, (byte) 0xC0, 33,
                0, (byte) 0x90, 40, 100,
                0x60, 40, 0,
                0, (byte) 0xB0, 7, 100,
                0x30, (byte) 0x80, 43, 64,
                0, (byte) 0xFF, 0x2F, 0};
        File f = File.createTempFile("ordinary", ".mid");
        Files.write(f.toPath(), smf);
        assertEquals("0 on 40 100, 1000 off 40, 1250 off 43", describe(MidiFile.read(f)));
    }
}
