/*
 * Robolectric tests that drive StudioActivity through its recordings screen and check the Takes,
 * WavFile and ShareProvider rules beneath it. Tests write their own takes as WAV files into
 * Takes.dir with take(), then open the activity through Rig and tap buttons by their visible text.
 * They then assert on files on disk, shown text, toasts and started intents. setUp supplies a
 * BassEngine whose metronomeOn and isTapping state the recording tests read. The helpers trim,
 * newTake and sharedStream wrap the dialog, save-wait and share-chooser steps that several tests
 * repeat.
 */
package dev.pages.slgrace_bass_guitar.twa;

import static dev.pages.slgrace_bass_guitar.twa.Rig.click;
import static dev.pages.slgrace_bass_guitar.twa.Rig.text;
import static dev.pages.slgrace_bass_guitar.twa.Rig.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The recordings screen and the file rules under it. */
@RunWith(RobolectricTestRunner.class)
public class StudioRecordingsTest {

    private Application app;
    private BassEngine engine;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The recording tests read metronomeOn and isTapping on this engine to tell the count-in
        // apart from capture.
        engine = Rig.quietEngine(app);
    }

    /** A stereo take of a 110 Hz tone at half level. */
    private File take(String name, int frames) throws Exception {
        // Stereo is interleaved, two shorts per frame, so 44100 frames take 88200 shorts and last
        // one second at 44100 Hz.
        short[] pcm = new short[frames * 2];
        for (int i = 0; i < frames; i++)
            pcm[2 * i] = pcm[2 * i + 1] = (short) (16000 * Math.sin(2 * Math.PI * 110 * i / 44100.0));
        File f = new File(Takes.dir(app), name + ".wav");
        WavFile.write(f, pcm, 44100, 2);
        return f;
    }

    /** Sets the open trim dialog to keep from one percentage to another, and trims. */
    private static void trim(int from, int to) {
        // The first SeekBar sets the kept start and the second the end, both in percent. trim(10,
        // 60) on 44100 frames keeps frames 4410 to 26460.
        List<SeekBar> bars = Rig.all(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), SeekBar.class);
        bars.get(0).setProgress(from); bars.get(1).setProgress(to);
        Rig.answer();
    }

    /** Waits for Stop & save to finish and returns the newest take. */
    private File newTake(StudioActivity a) throws Exception {
        // String.valueOf turns a missing toast into "null", so the check fails quietly rather than
        // throwing before any toast appears.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Saved: "));
        // Index 0 is taken as the newest take. The rename test relies on the same ordering by
        // modification time.
        return Takes.list(a).get(0);
    }

    @Test public void recordWithPauseAndResumeSavesTheCapturedTake() throws Exception {
        StudioActivity a = Rig.open(StudioActivity.class);
        click(a, "\u25CF Record");
        // The first tap starts a count-in with metronome clicks, not capture.
        assertTrue("count-in clicks", engine.metronomeOn);
        assertFalse(engine.isTapping());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        click(a, "\u25CF Record");                      // a second tap during the count-in starts nothing
        // Idling 2608 ms is enough for the count-in to end in each test here, after which capture
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2608));
        assertFalse(engine.metronomeOn);
        assertTrue(engine.isTapping());
        assertNotNull(text(a, "Recording... play your bass."));

        engine.noteOn(40, 1f);
        // The sleep gives real-time capture time to write the held note before pausing.
        Thread.sleep(40);
        click(a, "Pause");
        assertFalse("nothing is captured while paused", engine.isTapping());
        // While paused, the captured audio sits in exactly one .pcm segment in the takes folder.
        File[] segs = Takes.dir(app).listFiles((d, n) -> n.endsWith(".pcm"));
        assertEquals(1, segs.length);
        byte[] first = Files.readAllBytes(segs[0].toPath());
        click(a, "Resume");
        assertTrue(engine.isTapping());
        Thread.sleep(20);
        click(a, "Stop & save");
        assertFalse(engine.isTapping());

        File wav = newTake(a);
        assertTrue(wav.getName().startsWith("Take "));
        assertNotNull(text(a, wav.getName().replace(".wav", "")));
        byte[] saved = Files.readAllBytes(wav.toPath());
        // The saved WAV's data, after its 44-byte header, begins with exactly the bytes of the
        // first segment.
        assertArrayEquals(first, Arrays.copyOfRange(saved, 44, 44 + first.length));
        assertTrue("the resumed segment follows", saved.length > 44 + first.length);
        assertTrue("the note was captured", Rig.peak(Takes.readMono(wav)) > 0.05f);
        assertEquals(engine.sampleRate, Takes.sampleRateOf(wav));
        // Saving leaves no .pcm segments behind.
        assertEquals(0, Takes.dir(app).listFiles((d, n) -> n.endsWith(".pcm")).length);

        click(a, "Choose a backing take");
        Rig.choose(1);
        click(a, "\u25CF Record");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2608));
        // Without this reset, newTake would match the first save's "Saved: " toast and return
        // before the second save finishes.
        ShadowToast.reset();
        click(a, "Stop & save");
        File second = newTake(a);
        assertEquals("a take saved in the same minute is kept apart", 2, Takes.list(app).size());
        assertNotNull(text(a, second.getName().replace(".wav", "")));
        // Recording over a backing take writes a new file and leaves the chosen one byte for byte
        // as it was.
        assertArrayEquals("the backing take is unchanged", saved, Files.readAllBytes(wav.toPath()));
    }

    @Test public void aChosenBackingTakePlaysUnderTheRecording() throws Exception {
        take("Backing", 44100);
        StudioActivity a = Rig.open(StudioActivity.class);
        click(a, "Choose a backing take");
        Rig.choose(1);
        assertNotNull(text(a, "Backing: Backing.wav will play while you record (layering)."));
        click(a, "\u25CF Record");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2608));
        Thread.sleep(20);
        click(a, "Stop & save");
        File recorded = newTake(a);
        assertTrue(recorded.getName().startsWith("Take "));
        // No note is played in this test, so any peak above 0.05 must come from the backing take
        // mixed into the recording.
        assertTrue("the backing is heard in the take", Rig.peak(Takes.readMono(recorded)) > 0.05f);
    }

    @Test public void listShowsEachTakeWithSecondsAndSize() throws Exception {
        take("Groove one", 66150);
        StudioActivity a = Rig.open(StudioActivity.class);
        assertNotNull(text(a, "Groove one"));
        // 66150 frames at 44100 Hz is 1.5 s. The size is 66150 × 4 = 264600 data bytes plus a
        // 44-byte header, 264644 bytes, which is 258 KB when divided by 1024.
        assertNotNull(text(a, "1.5 s - 258 KB"));
    }

    @Test public void playThenStopATake() throws Exception {
        File f = take("Solo", 44100);
        // ShadowMediaPlayer needs media info registered for a data source before it can prepare
        // it. Here it gets a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        StudioActivity a = Rig.open(StudioActivity.class);
        click(a, "Play");
        assertNotNull(text(a, "Stop"));
        click(a, "Stop");
        assertNotNull(text(a, "Play"));
        // No toast means playing and stopping raised no error message.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test public void trimKeepsTheChosenShareAsANewTake() throws Exception {
        take("Long", 44100);
        StudioActivity a = Rig.open(StudioActivity.class);
        click(a, "Trim");
        trim(10, 60);
        File trimmed = new File(Takes.dir(app), "Long (trimmed).wav");
        waitFor(() -> text(a, "Long (trimmed)") != null);
        float[] s = Takes.readMono(trimmed);
        // 60% of 44100 is 26460 and 10% is 4410, so 22050 samples remain.
        assertEquals(26460 - 4410, s.length);
        // The trimmed take starts on the original's sample 4410.
        assertEquals(Takes.readMono(new File(Takes.dir(app), "Long.wav"))[4410], s[0], 1e-6);
    }

    @Test public void trimRefusesATooShortTakeOrSpan() throws Exception {
        File shortTake = take("Tiny", 999);
        StudioActivity a = Rig.open(StudioActivity.class);
        click(a, "Trim");
        // A 999-frame take is refused as soon as Trim is tapped, before any dialog opens.
        assertEquals("That take is too short to trim.", ShadowToast.getTextOfLatestToast());
        // Deleting it keeps the next screen's first Trim button on the Long take.
        shortTake.delete();

        take("Long", 44100);
        a = Rig.open(StudioActivity.class);
        click(a, "Trim");
        // A 50% to 51% span is only 441 frames, so the trim is refused.
        trim(50, 51);
        assertEquals("That trim is too short.", ShadowToast.getTextOfLatestToast());
        // A refused trim writes no new take.
        assertEquals(1, Takes.list(app).size());
    }

    @Test public void renameDropsUnsafeCharactersAndIgnoresAnEmptyName() throws Exception {
        take("Old", 2000);
        StudioActivity a = Rig.open(StudioActivity.class);
        click(a, "Rename");
        // The slash and the exclamation mark are dropped, leaving "MyTake".
        Rig.answer("My/Take!");
        assertTrue(new File(Takes.dir(app), "MyTake.wav").exists());
        assertNotNull(text(a, "MyTake"));

        click(a, "Rename");
        // Every character is unsafe, so the name would be empty and the rename is ignored.
        Rig.answer("/!?");
        assertEquals(Arrays.asList(new File(Takes.dir(app), "MyTake.wav")), Takes.list(app));

        File other = take("Other", 3000);
        other.setLastModified(1000);                     // listed last: the first Rename is MyTake's
        byte[] kept = Files.readAllBytes(other.toPath());
        a = Rig.open(StudioActivity.class);
        click(a, "Rename");
        Rig.answer("Other");
        // A clash with an existing take is refused with a toast, and neither file changes.
        assertEquals("A take with that name already exists.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, Takes.list(app).size());
        assertArrayEquals(kept, Files.readAllBytes(other.toPath()));
    }

    private Uri sharedStream(StudioActivity a) throws Exception {
        // A one-element array lets the lambda below store the intent it finds.
        Intent[] chooser = new Intent[1];
        waitFor(() -> (chooser[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The receiving app can read the stream only through this read-permission grant.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    @Test public void shareWavStreamsTheTakesBytes() throws Exception {
        File f = take("Share me", 3000);
        StudioActivity a = Rig.open(StudioActivity.class);
        click(a, "Share WAV");
        Uri uri = sharedStream(a);
        // The content type comes from the provider that serves the shared URI.
        assertEquals("audio/x-wav", app.getContentResolver().getType(uri));
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(f.toPath()), in.readAllBytes());
        }
    }

    @Test public void exportM4aWritesTheFileAndSharesIt() throws Exception {
        take("Export me", 22050);
        StudioActivity a = Rig.open(StudioActivity.class);
        // 22050 frames is half a second of audio to encode.
        click(a, "Export M4A");
        Uri uri = sharedStream(a);
        File m4a = new File(Takes.dir(app), "Export me.m4a");
        assertEquals("Export me.m4a", uri.getLastPathSegment());
        assertTrue(m4a.length() > 0);
        assertEquals("audio/mp4", app.getContentResolver().getType(uri));
        // The .m4a is written into the same folder, yet the list still counts only the WAV.
        assertEquals("the list holds WAV takes only", 1, Takes.list(app).size());
    }

    @Test public void deleteRemovesTheTakeFromFolderAndList() throws Exception {
        File f = take("Gone", 2000);
        StudioActivity a = Rig.open(StudioActivity.class);
        click(a, "Delete");
        assertFalse(f.exists());
        assertNull(text(a, "Gone"));
        // With the last take gone, the empty-list message shows instead.
        assertNotNull(text(a, "Nothing recorded yet. Your takes will live here - play them, trim them, export and share them."));
    }

    @Test public void readMonoAveragesChannelsAndRefusesWhatIsNotAWav() throws Exception {
        File stereo = new File(Takes.dir(app), "lr.wav");
        WavFile.write(stereo, new short[]{16384, 0, -16384, -16384}, 22050, 2);
        // Frame one averages 0.5 and 0 to 0.25. Frame two averages -0.5 and -0.5 to -0.5, with
        // 16384 read as 0.5 of full scale.
        assertArrayEquals(new float[]{0.25f, -0.5f}, Takes.readMono(stereo), 1e-6f);
        assertEquals(22050, Takes.sampleRateOf(stereo));

        File notWav = new File(Takes.dir(app), "notes.wav");
        Files.write(notWav.toPath(), "RIFF....WAVE but nothing else".getBytes());
        // A file with a WAV-like header and no usable audio yields no samples and zero seconds
        // rather than an exception.
        assertEquals(0, Takes.readMono(notWav).length);
        assertEquals(0, Takes.secondsOf(notWav), 0);
    }

    @Test public void shareProviderServesOnlyFilesOfTheTakesFolder() throws Exception {
        File outside = new File(app.getFilesDir(), "secret.txt");
        Files.write(outside.toPath(), "private".getBytes());
        take("In", 100);
        // The first URI climbs out of the takes folder and the second names a take under another
        // root. Both must be refused.
        for (Uri u : new Uri[]{ShareProvider.uriFor(app, "takes", "../secret.txt"), ShareProvider.uriFor(app, "files", "In.wav")}) {
            try (InputStream in = app.getContentResolver().openInputStream(u)) {
                // This line is reached only if opening succeeded. The expected
                // FileNotFoundException skips it.
                throw new AssertionError("served " + u);
            } catch (FileNotFoundException expected) {}
        }
    }
}
