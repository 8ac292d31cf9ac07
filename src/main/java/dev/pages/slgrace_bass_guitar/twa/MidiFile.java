package dev.pages.slgrace_bass_guitar.twa;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A tiny SMF (Standard MIDI File) reader/writer — just enough to
 * export what the app records as a normal .mid file (one track with
 * a tempo event plus the notes) and to read MIDI files back.
 *
 * Timing: we map milliseconds to a fixed 480 PPQ at a chosen BPM,
 * so note durations survive the round trip. Velocity is stored as 1..127
 * from our 0..1 float. Stream-parsing handles the byte layout we
 * emit plus ordinary MIDI in general (tempo read, other meta and sysex
 * skipped, running status handled) — enough for files other tools export too.
 */
public final class MidiFile {

  /** Ticks per quarter we write. */
  public static final int PPQ = 480;

  private MidiFile(){}

  // ===================================================================
  // Writing
  // ===================================================================

  /** A timed note for export/import: absolute millisecond time, the
   *  MIDI note number, on/off, and 0..1 velocity. */
  public static final class Ev {
    public long tMs;      // absolute time from start, ms
    public int midi;    // 0..127
    public boolean on;  // true = note-on, false = note-off
    public float vel; // 0..1, only meaningful for note-on

    public Ev(long tMs, int midi, boolean on, float vel){
      this.tMs = tMs; this.midi = midi; this.on = on; this.vel = vel;
    }
  }

  /** Write a format-0 MIDI file with a single track: a tempo event
   *  (from {@code bpm}) followed by the note on/off events. Saves to {@code out}. */
  public static void write(File out, List<Ev> events, int bpm)
      throws IOException {
    // Build the track bytes (note on/off deltas), then assemble the file.
    List<Ev> sorted = new ArrayList<>(events);
    Collections.sort(sorted, (a,b)->Long.compare(a.tMs, b.tMs));

    ByteArrayOutputStream tr = new ByteArrayOutputStream();
    // tempo meta (microseconds per quarter note)
    int usPerQ = 60000000 / Math.max(20, bpm);
    // delta 0, FF 51 03, tttttt
    writeVarLen(tr, 0);
    tr.write(0xFF); tr.write(0x51); tr.write(0x03);
    tr.write((usPerQ >> 16) & 0xFF);
    tr.write((usPerQ >> 8) & 0xFF);
    tr.write(usPerQ & 0xFF);

    long lastTick = 0;
    for (Ev e : sorted){
      long tick = (e.tMs * PPQ * Math.max(20, bpm)) / 60000L;
      long delta = Math.max(0, tick - lastTick);
      writeVarLen(tr, delta);
      if (e.on){
        tr.write(0x90); // note on, channel 0
        tr.write(e.midi & 0x7F);
        tr.write(Math.max(1, Math.min(127, Math.round(e.vel * 127f))));
      } else {
        tr.write(0x80); // note off, velocity 0
        tr.write(e.midi & 0x7F);
        tr.write(0);
      }
      lastTick = tick;
    }
    // end of track
    writeVarLen(tr, 0);
    tr.write(0xFF); tr.write(0x2F); tr.write(0x00);

    byte[] trackBytes = tr.toByteArray();

    try (FileOutputStream fos = new FileOutputStream(out)){
      // MThd: header length 6, format 0, one track, PPQ division
      fos.write(new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1,
          (byte) (PPQ >> 8), (byte) (PPQ & 0xFF)});
      // MTrk with the track length
      fos.write(new byte[]{'M', 'T', 'r', 'k',
          (byte) (trackBytes.length >>> 24), (byte) (trackBytes.length >>> 16),
          (byte) (trackBytes.length >>> 8), (byte) trackBytes.length});
      fos.write(trackBytes);
    }
  }

  // ===================================================================
  // Reading
  // ===================================================================

  /** Parse a MIDI file (format 0 or 1) into absolute-time events. */
  public static List<Ev> read(File in) throws IOException {
    byte[] data;
    try (FileInputStream fis = new FileInputStream(in)){
      ByteArrayOutputStream all = new ByteArrayOutputStream();
      byte[] b = new byte[65536]; int n;
      while ((n = fis.read(b)) > 0) all.write(b, 0, n);
      data = all.toByteArray();
    }
    if (data.length < 18 || data[0]!='M'||data[1]!='T'||data[2]!='h'||data[3]!='d')
      throw new IOException("Not a MIDI file");
    // parse header
    int ntracks = ((data[10]&0xFF)<<8)|(data[11]&0xFF);
    int division = ((data[12]&0xFF)<<8)|(data[13]&0xFF);
    if ((division & 0x8000) != 0) throw new IOException("SMPTE timing not supported");
    int ppq = division != 0 ? division : PPQ;
    // Tempo map of {tick, microseconds per quarter}: default 120 BPM until a tempo meta appears.
    // Format 1 keeps its tempo changes in the first track, so they are all known before the notes.
    List<long[]> tempos = new ArrayList<>();
    tempos.add(new long[]{0, 500000L});

    List<Ev> out = new ArrayList<>();
    int pos = 14;
    for (int t = 0; t < ntracks; t++){
      if (pos+8 > data.length) break;
      if (data[pos]!='M'||data[pos+1]!='T'||data[pos+2]!='r'||data[pos+3]!='k') break;
      long len = ((long)(data[pos+4]&0xFF)<<24)|((data[pos+5]&0xFF)<<16)
               |((data[pos+6]&0xFF)<<8)|(data[pos+7]&0xFF);
      pos += 8;
      int end = (int) Math.min(data.length, pos + len);
      int i = pos;
      long tick = 0;
      int running = 0;
      while (i < end){
        // delta time (variable-length)
        long delta = 0;
        while (true){
          int b = data[i++] & 0xFF;
          delta = (delta << 7) | (b & 0x7F);
          if ((b & 0x80) == 0 || i >= end) break;
        }
        tick += delta;
        if (i >= end) break;
        int status = data[i] & 0xFF;
        if (status >= 0x80){ running = status; i++; }
        long tMs = usAt(tempos, tick, ppq) / 1000L;
        if (running == 0xFF){
          // meta event
          int type = data[i++] & 0xFF;
          long mv = 0;
          while (true){ int b = data[i++]&0xFF; mv=(mv<<7)|(b&0x7F); if((b&0x80)==0||i>=end) break; }
          if (type == 0x51 && mv == 3){
            tempos.add(new long[]{tick, ((data[i]&0xFF)<<16)|((data[i+1]&0xFF)<<8)|(data[i+2]&0xFF)});
          }
          i = (int) (i + mv);
        } else if (running == 0xF0 || running == 0xF7){
          // sysex: variable length then data
          long mv = 0;
          while (true){ int b = data[i++]&0xFF; mv=(mv<<7)|(b&0x7F); if((b&0x80)==0||i>=end) break; }
          i = (int) (i + mv);
        } else {
          int type = running & 0xF0;
          int d1 = data[i++] & 0xFF;
          int d2 = (type==0xC0 || type==0xD0) ? 0 : (data[i++] & 0xFF);
          if (type == 0x90){
            if (d2 == 0) out.add(new Ev(tMs, d1, false, 0));
            else out.add(new Ev(tMs, d1, true, d2/127f));
          } else if (type == 0x80){
            out.add(new Ev(tMs, d1, false, 0));
          }
        }
      }
      pos = end;
    }
    Collections.sort(out, (a,b)->Long.compare(a.tMs, b.tMs));
    return out;
  }

  // ===================================================================
  // Helpers
  // ===================================================================

  /** Microseconds from the start to tick, each span at the tempo in force over it. */
  private static long usAt(List<long[]> tempos, long tick, int ppq){
    long us = 0;
    for (int k = 0; k < tempos.size() && tempos.get(k)[0] < tick; k++){
      long spanEnd = k + 1 < tempos.size() ? Math.min(tick, tempos.get(k + 1)[0]) : tick;
      us += (spanEnd - tempos.get(k)[0]) * tempos.get(k)[1] / ppq;
    }
    return us;
  }

  private static void writeVarLen(ByteArrayOutputStream os, long value){
    if (value < 0) value = 0;
    byte[] buf = new byte[8];
    int n = 0;
    buf[n++] = (byte)(value & 0x7F); value >>= 7;
    while (value > 0){
      buf[n++] = (byte)(0x80 | (value & 0x7F)); value >>= 7;
    }
    for (int i = n-1; i >= 0; i--) os.write(buf[i]);
  }
}
