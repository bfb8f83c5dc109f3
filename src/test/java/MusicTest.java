/*
 * Writes a track map and two audio resources into the test folder, then steps a script through the
 * music opcodes, checking the single player through reflection on MidiPlayer. The tests run in
 * name order, so the test with no map or track runs first. step presses and releases '1', then
 * waits for a later frame in which the script has paused again at its next key wait.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The music: /s.map maps tracks to /0, /1…; here track 1 is the MIDI /0 and track 0 the WAV /1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicTest {
    TestGame g = new TestGame();

    /**
     * Reads MidiPlayer's private static field; it is null until some track has started.
     */
    static Player player() throws Exception {
        Field f = MidiPlayer.class.getDeclaredField("midiPlayer");
        f.setAccessible(true);
        return (Player) f.get(null);
    }

    static void writeMusic() throws Exception {
        TestGame.save("s.map", new byte[] {2, 1, 0, 2, 6, 7}); // tracks 0, 1 -> /1, /0; /0 MIDI, /1 WAV
        Sequence midi = new Sequence(Sequence.PPQ, 24); // a quarter of a second
        midi.createTrack().add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
        midi.getTracks()[0].add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 12));
        MidiSystem.write(midi, 0, new File(TestGame.folder(), "0"));
        // 4000 signed 8-bit mono samples at 8000 Hz make half a second of silence.
        byte[] samples = new byte[4000];
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), new AudioFormat(8000, 8, 1, true, false), samples.length),
                AudioFileFormat.Type.WAVE, new File(TestGame.folder(), "1"));
    }

    /** Runs to the next wait for a key (52, 17). */
    static void step() throws Exception {
        // The frame is taken before the key, so a pause that was already in place does not end the
        // wait.
        final int frame = GameState.frameCounter;
        TestGame.key('1', true);
        TestGame.key('1', false);
        TestGame.waitFor("the next step", new TestGame.Check() {
            public boolean done() {
                return GameState.frameCounter > frame && !GameState.active;
            }
        });
    }

    static void waitForState(final int state) throws Exception {
        TestGame.waitFor("player state " + state, new TestGame.Check() {
            public boolean done() throws Exception {
                return player().getState() == state;
            }
        });
    }

    @Test
    public void aGameWithoutAMapOrTrackPlaysNothingAndGoesOn() throws Exception {
        new File(TestGame.folder(), "s.map").delete();
        g.op(63, 198, 0, 0).op(63, 198, 151, 0).op(3, 1, 7, 0).out(1, 0).op(63, 24);
        g.run();
        assertEquals(7, TestGame.out(0));
        assertNull(player());
        TestGame.save("s.map", new byte[] {1, 0, 1, 6}); // track 0 -> /0, which is missing
        new File(TestGame.folder(), "0").delete();
        DataStreams.sharedValues[0] = 0;
        g.run();
        assertEquals(7, TestGame.out(0));
        assertNull(player());
    }

    @Test
    public void tracksPlayTheirOwnResourceOnceOrLoopedUntilStoppedOrMuted() throws Exception {
        writeMusic();
        g.op(52, 17).op(63, 198, 0, 1).op(52, 17).op(63, 198, 3, 2).op(63, 198, 0, 1).op(52, 17).op(63, 198, 0, -1);
        g.op(52, 17).op(63, 198, 151, 0).op(52, 17).op(63, 198, 4, 1).op(63, 198, 0, 1).op(52, 17).op(63, 24);
        g.start();
        step();
        assertEquals("audio/midi", player().getContentType());    // track 1 is /0
        assertEquals(Player.STARTED, player().getState());
        // The quarter-second MIDI plays to its end and the player closes.
        waitForState(Player.CLOSED);                               // played once, to its end
        step();
        // 600 ms is well past the MIDI's length, so a player still STARTED shows that it loops.
        Thread.sleep(600);
        assertEquals(Player.STARTED, player().getState());         // looped
        step();
        assertEquals(Player.PREFETCHED, player().getState());      // stopped
        step();
        Player wav = player();
        assertEquals("audio/x-wav", wav.getContentType());         // 151 starts track 0, /1
        step();
        // The same player object afterwards shows that muting kept the next play from creating
        // one.
        assertSame(wav, player());                                 // muted: nothing new plays
        assertTrue(MidiPlayer.muted);
        // Stops the loop and closes the player, so no sound is left playing after the test.
        CGame.running = false;
        MidiPlayer.closeMidi();
    }
}
