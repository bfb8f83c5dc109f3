/*
 * Builds small scripts with TestGame, runs each to its end, and reads results from
 * DataStreams.sharedValues. Each out(reg, i) step copies a register into sharedValues[i]. Labels
 * may be used before they are marked, because write() patches every to() and off() operand once
 * the whole script is known. The expected values follow the arithmetic in the scripts' own
 * comments.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Script logic: registers and locals, arithmetic, branches, tables, calls, global data. */
public class ScriptLogicTest {
    /**
     * Reads sharedValues[i] after the run.
     */
    static int out(int i) {
        return TestGame.out(i);
    }

    @Test
    public void sharedRegistersOwnLocalsAndTheTargetsLocals() throws Exception {
        TestGame g = new TestGame();
        g.op(0, 5, 7).op(0, 60, 9).op(0, 120, 3).op(0, 59, 4); // register 5, local 0, register 120 (= 51), register 59
        g.op(53).to("child").op(0, 0x80, 11);          // spawn; the target's local 0 = 11
        g.out(5, 0).out(60, 1).out(51, 3).out(59, 4).op(17).op(63, 24);
        g.at("child").out(60, 2).op(50);
        g.run();
        // Indices 1 and 2 both read operand 60, yet give 9 and 11, because 60 names the running
        // sprite's own local 0.
        assertArrayEquals(new int[] {7, 9, 11, 3, 4}, TestGame.outs(5));
    }

    @Test
    public void arithmeticAndCompares() throws Exception {
        TestGame g = new TestGame();
        g.op(3, 0, 0xE8, 0x03).op(10, 0, 24).op(12, 0, 4).op(23, 0, 3).op(24, 0, 4); // (1000+24-4)*3/4 = 765
        g.op(63, 97, 0, 100).op(30, 0, 2).op(31, 0, 1).out(0, 0);                   // 765%100 = 65, <<2 >>1 = 130
        g.op(63, 68, 0, 0x0F).op(63, 69, 0, 0x40).op(63, 166, 0, 3).op(20, 0).out(0, 1); // 2|0x40^3 = 0x41, -1
        g.op(0, 1, -5).op(63, 76, 1).op(0x4A, 0, 1).out(0, 2);                       // |-5| added from a register
        g.op(14, 1, 6).op(21, 2).out(2, 3).op(16, 1, 6).op(21, 2).out(2, 4).op(6, 1, 5).op(21, 2).out(2, 5);
        g.op(0, 3, 6).op(63, 167, 3, 2).op(21, 4).out(4, 6).op(63, 168, 3, 0, 1).out(3, 7); // bit 2 of 6; set bit 0
        g.op(24, 3, 0).out(3, 8).op(63, 24);                                              // / 0 leaves it
        g.run();
        // Index 2 is 69: the 0x40 left in register 0 plus 5, the absolute value of -5.
        assertArrayEquals(new int[] {130, 0x40, 69, 1, 0, 1, 4, 7, 7},
                new int[] {out(0), out(1), out(2), out(3), out(4), out(5), out(6), out(7), out(8)});
    }

    @Test
    public void branchesAndSwitchTables() throws Exception {
        TestGame g = new TestGame();
        // Adds 1 through 10 into register 0 in a loop, so index 0 is 55.
        g.op(0, 0, 0).op(0, 1, 0).op(22).op(11, 1).op(0x4A, 0, 1).op(6, 1, 10).op(1, 1, 2).op(13).out(0, 0); // 1+..+10
        for (int n = 0; n < 3; n++) {
            int[] value = {2, 9, 1};
            // The same switch over register 2 is built three times, with the values 2, 9 and 1.
            // Value 9 lies outside 1..3 and lands on d, so index 2 is 30.
            g.op(0, 2, value[n]).op(0xA5, 1, 2, 1, 0, 3, 0); // switch r2 in 1..3
            int base = g.here();
            // Four 16-bit offsets from base, patched by write(): d, a, b, d. By the results, 1
            // goes to a, 2 to b, and an out-of-range value to d.
            g.off("d" + n, base).off("a" + n, base).off("b" + n, base).off("d" + n, base);
            g.at("a" + n).op(0, 3, 10).op(5).to("end" + n);
            g.at("b" + n).op(0, 3, 20).op(5).to("end" + n);
            g.at("d" + n).op(0, 3, 30).at("end" + n).out(3, 1 + n);
        }
        g.op(0xBF, 1, 20, 2).op(2, 0); // 63/20: look r2 (1) up among 2 keys
        int base = g.here();
        // Key 5 leads to five and key 1 to one; register 2 still holds 1 from the last switch, so
        // index 4 reads 1.
        g.op(5, 0).off("five", base).op(1, 0).off("one", base).op(0, 4, 0).op(4, 4);
        g.at("five").op(0, 4, 5).op(63, 22, 4, 0).at("one").op(0, 4, 1).out(4, 4);
        // Index 5 ends as 1: the first branch to skip is not taken, so r5 = 1 runs, and the branch
        // at skip jumps to end, past r5 = 2.
        g.op(8, 3).op(63, 19, 3).to("skip").op(0, 5, 1).at("skip").op(63, 18, 3).to("end").op(0, 5, 2);
        g.at("end").out(5, 5).op(63, 24);
        g.run();
        assertArrayEquals(new int[] {55, 20, 30, 10, 1, 1},
                new int[] {out(0), out(1), out(2), out(3), out(4), out(5)});
    }

    @Test
    public void callsReturnAndCallsAsAnotherSprite() throws Exception {
        TestGame g = new TestGame();
        // sub adds to register 0 and returns, so two calls leave 2 at index 0.
        g.op(0, 0, 0).op(0, 60, 5).op(7).to("sub").op(7).to("sub").out(0, 0);
        // 63/85 runs asChild as the spawned sprite. It sets that sprite's local 60 to 42, which is
        // read here through 0x80, the target's local. This sprite's own local 60 stays 5.
        g.op(53).to("idle").op(63, 85, 1).to("asChild").out(0x80, 1).out(60, 2).op(17).op(63, 24);
        g.at("sub").op(11, 0).op(15);
        g.at("asChild").op(0, 60, 42).op(15);
        g.at("idle").op(17).op(5).to("idle");
        g.run();
        assertArrayEquals(new int[] {2, 42, 5}, new int[] {out(0), out(1), out(2)});
    }

    @Test
    public void tablesInTheCode() throws Exception {
        TestGame g = new TestGame();
        // The data the loads below read. As words it holds 0x1234, 0x5678, 0x00FF and 0x8000, so
        // word 1 is 0x5678, signed byte 4 is -1, and dword 1 is 0x800000FF.
        g.op(5).to("start").at("table").op(0x34, 0x12, 0x78, 0x56, 0xFF, 0, 0, 0x80);
        g.at("start").op(28, 0).to("table").op(1).op(29, 1).to("table").op(4).op(63, 66, 2).to("table").op(1);
        g.out(0, 0).out(1, 1).out(2, 2);
        // Stores 9, -2 and register 3's value 2 back into the table; the next line reads them into
        // registers 0, 1 and 2, and indices 3 to 5 expect those same values.
        g.op(38, 9).to("table").op(0).op(39, -2).to("table").op(1).op(0, 3, 2).op(0xBF, 1, 169, 3).to("table").op(1);
        g.op(29, 0).to("table").op(0).op(28, 1).to("table").op(1).op(63, 66, 2).to("table").op(1);
        g.out(0, 3).out(1, 4).out(2, 5).op(63, 24);
        g.run();
        assertArrayEquals(new int[] {0x5678, -1, 0x800000FF, 9, -2, 2},
                new int[] {out(0), out(1), out(2), out(3), out(4), out(5)});
    }

    @Test
    public void globalDataRandomAndSharedValues() throws Exception {
        TestGame g = new TestGame();
        g.op(63, 21, 0, 0x39, 0x30, 0, 0).op(0xBF, 1, 2, 0, 4).op(63, 3, 1, 4).out(1, 0); // 0x3039 through slot 4
        g.op(0, 2, 40).op(0xBF, 1, 39, 1, 2, 9).op(63, 39, 0, 3, 9).out(3, 1);                 // shared value 9
        for (int i = 0; i < 20; i++)
            g.op(63, 9, 4, 6).out(4, 10 + i);
        g.op(63, 24);
        g.run();
        assertEquals(0x3039, out(0));
        assertEquals(40, out(1));
        boolean differ = false;
        for (int i = 0; i < 20; i++) {
            assertTrue(out(10 + i) >= 0 && out(10 + i) < 6);
            differ |= out(10 + i) != out(10);
        }
        // Fails only when all twenty draws equal the first.
        assertTrue(differ);
    }
}
