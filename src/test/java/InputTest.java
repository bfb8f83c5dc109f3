/*
 * Runs scripted games through TestGame with simulated keys, pointer events and real time, and
 * checks the GameState flags and counters and the values each script writes out. Each test builds
 * bytecode with the builder's op, at/to labels and out calls. It then either calls start and feeds
 * input while the game runs, or calls run and reads the outputs afterwards. Tests whose script
 * idles forever clear CGame.running so that the loop stops.
 */
import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Keys, the pointer, waiting for a key, time and waits. */
public class InputTest {
    /**
     * JUnit makes a new instance for each test, so each one gets a new builder.
     */
    TestGame g = new TestGame();

    /**
     * Polls through TestGame.waitFor until out(index) equals value; the label names what was being
     * waited for.
     */
    static void waitForOut(final int index, final int value) throws Exception {
        TestGame.waitFor("out " + index + " = " + value, new TestGame.Check() {
            public boolean done() {
                return TestGame.out(index) == value;
            }
        });
    }

    @Test
    public void keysSetFlagsAndCountersUntilReleased() throws Exception {
        g.at("idle").op(17).op(5).to("idle");
        g.start();
        int fire = CGame.playerListener.getKeyCode(Canvas.FIRE);
        TestGame.key(fire, true);
        TestGame.key('7', true);
        Thread.sleep(100);
        assertEquals(1, GameState.flags[Canvas.FIRE]);
        assertEquals(1, GameState.flags['7']);
        assertTrue(GameState.counters['7'] > 0 && GameState.counters['7'] <= GameState.frameCounter + 1);
        TestGame.key('7', false);
        Thread.sleep(100);
        assertEquals(0, GameState.flags['7']);
        assertEquals(1, GameState.flags[Canvas.FIRE]);
        CGame.running = false;
    }

    @Test
    public void scriptsJumpOnKeysAndConsumeThem() throws Exception {
        g.op(0, 0, 0).op(0, 1, 0).out(0, 0).out(0, 1).out(0, 2);
        // The 0 expected in out 3 shows that the jump on the negated code 53 skipped the step that
        // would set register 2 to 9.
        g.op(19, -53).to("notDown").op(0, 2, 9).at("notDown").out(2, 3);        // 19 on a key not down
        g.at("start").op(19, 53).to("down").op(17).op(5).to("start");
        g.at("down").op(0, 0, 1).out(0, 0).op(46, 53).to("counted").op(63, 24);
        g.at("counted").op(19, 53).to("end").op(0, 0, 2).out(0, 1);               // both consumed now
        g.at("wait").op(63, 54, Canvas.FIRE).to("sub").op(6, 1, 1).op(63, 18, 1).to("done").op(17).op(5).to("wait");
        g.at("sub").op(0, 1, 1).op(15);
        g.at("done").op(0, 0, 3).out(0, 2).at("end").op(63, 24);
        g.start();
        TestGame.key('5', true); // held for a frame at least
        waitForOut(1, 2);
        TestGame.key('5', false);
        // out 2 still 0 means the script is still in the "wait" loop, so "done" has not run yet.
        assertEquals(0, TestGame.out(2));
        TestGame.key(CGame.playerListener.getKeyCode(Canvas.FIRE), true);
        TestGame.waitForEnd();
        // 1 and 2 come from the "down" and "counted" branches and 3 from "done", after FIRE.
        assertArrayEquals(new int[] {1, 2, 3, 0}, new int[] {TestGame.out(0), TestGame.out(1), TestGame.out(2), TestGame.out(3)});
    }

    @Test
    public void thePointerIsReadByTheScript() throws Exception {
        g.at("loop").op(63, 87, 0, 1).out(0, 0).out(1, 1).op(6, 0, 50).op(63, 18, 1).to("end").op(17).op(5).to("loop");
        g.at("end").op(63, 24);
        g.start();
        // The emulator's display access delivers the press as a device would; the script then
        // writes the coordinates to out 0 and out 1.
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(30, 40);
        waitForOut(1, 40);
        assertEquals(30, TestGame.out(0));
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().pointerDragged(50, 60);
        TestGame.waitForEnd();
        assertEquals(60, TestGame.out(1));
    }

    @Test
    public void opcode52WaitsForTheNextKey() throws Exception {
        g.op(0, 0, 1).out(0, 0).op(52).op(17).op(0, 0, 2).out(0, 0).op(63, 24);
        g.start();
        int frame = GameState.frameCounter;
        Thread.sleep(300);
        assertEquals(frame, GameState.frameCounter);
        assertEquals(1, TestGame.out(0));
        TestGame.key('3', true);
        TestGame.waitForEnd();
        assertEquals(2, TestGame.out(0));
    }

    @Test
    public void timeSinceTheStartAndTheYearAndWaits() throws Exception {
        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int year = now.get(Calendar.YEAR);
        g.op(63, 120, 0).op(21, 0).out(0, 0);
        // The year is given as little-endian low and high bytes.
        g.op(63, 21, 1).op(year, year >> 8, 0, 0).op(0xBF, 1, 120, 1, 1).op(21, 2).out(2, 1);  // year in register 1
        g.op(0, 3, 0).op(0xBF, 1, 120, 1, 3).op(21, 4).out(4, 2);                     // year 0: before 1970
        g.op(63, 120, 0).op(21, 5).op(63, 11, 10).op(63, 120, 0).op(21, 6).op(0x4C, 6, 5).out(6, 3).op(63, 24);
        // The time is taken before run so that the script's clock and the computed minutes are at
        // most a minute apart.
        long before = System.currentTimeMillis();
        g.run();
        now.setTimeInMillis(before);
        // Minutes since the start of the UTC year; 1 February at 10:30 gives (31 × 24 + 10) × 60 +
        // 30 = 45270.
        int minutes = ((now.get(Calendar.DAY_OF_YEAR) - 1) * 24 + now.get(Calendar.HOUR_OF_DAY)) * 60 + now.get(Calendar.MINUTE);
        assertTrue(TestGame.out(0) >= 0 && TestGame.out(0) < 2000);
        assertTrue(Math.abs(TestGame.out(1) - minutes) <= 1);
        assertEquals(0, TestGame.out(2));
        // The two time readings around a 10-frame wait must differ by at least 450 and less than
        // 2000.
        assertTrue("10 frames' wait took " + TestGame.out(3), TestGame.out(3) >= 450 && TestGame.out(3) < 2000);
    }
}
