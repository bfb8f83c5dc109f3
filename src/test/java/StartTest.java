/*
 * Runs the whole start path in MicroEmulator's headless launcher and checks frame timing. The
 * first test deletes c.bin, i.bin and i0.png so the bundled game loads, not a generated one. It
 * waits until GameState.active is false, checks pixels, and ends the MIDlet with key 5. The second
 * test times 20 frames of a script loop.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/** The start: AppManager -> CGame -> DataStreams, a frame at a fixed period, the end. */
public class StartTest {
    @Test
    public void bundledGameShowsItsSpriteUntilAKeyEndsIt() throws Exception {
        new File(TestGame.folder(), "c.bin").delete();
        new File(TestGame.folder(), "i.bin").delete();
        new File(TestGame.folder(), "i0.png").delete();
        TestGame.launch(new TestGame.Check() {
            public boolean done() {
                return !GameState.active;
            }
        });
        // Gives a few more frames time to draw before pixels are read.
        Thread.sleep(200);
        int cx = DataStreams.screenWidth / 2, cy = DataStreams.screenHeight / 2;
        // 0xF8FCF8 keeps the top 5, 6 and 5 bits of red, green and blue, so small colour rounding
        // does not fail the compare.
        assertEquals(0xF0D028, TestGame.pixel(cx, cy) & 0xF8FCF8);          // the sprite, at the centre
        assertEquals(0x289438, TestGame.pixel(cx - 20, cy - 20) & 0xF8FCF8); // the map around it
        assertTrue(CGame.running);
        TestGame.key('5', true);
        TestGame.waitFor("the MIDlet to be destroyed", new TestGame.Check() {
            public boolean done() {
                return org.microemu.MIDletBridge.getMIDletContext(CGame.appManager) == null;
            }
        });
        assertFalse(CGame.running);
    }

    @Test
    public void framesComeAtAFixedPeriod() throws Exception {
        TestGame g = new TestGame();
        // Counts register 0 up to 20 with one op 17 step per pass, then leaves through end.
        g.op(3, 0, 0, 0).at("loop").op(11, 0).op(6, 0, 20).op(63, 18, 1).to("end").op(17).op(5).to("loop");
        g.at("end").op(63, 120, 0).op(21, 1).out(1, 0).op(63, 24);
        g.run();
        // 900 ms over 20 frames is a floor of 45 ms per frame; 3 s bounds slow machines.
        assertTrue("20 frames took " + TestGame.out(0) + " ms", TestGame.out(0) >= 900 && TestGame.out(0) < 3000);
    }
}
