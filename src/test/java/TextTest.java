/*
 * Checks text by running scripts over a sheet with two fonts of solid glyphs, then reading
 * sharedValues, string slots and pixels. font() adds a space frame and 447 more. The first 223
 * after the space are solid w x h blocks and the rest are empty. Each test starts with slot 0
 * holding AB|CDE at capacity 16, after the 63/62 step.
 */
import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

/** String slots, fonts and the text opcodes. */
public class TextTest {
    static final int RED = 0xFF0000, GREEN = 0x00FF00;

    TestGame g = new TestGame();
    int dot = g.frame(60, 60, 1, 1, 0, 0, 0);
    int small = g.font(0, 8, 4, 8, 0xFFFF0000); // advances 3 px
    int wide = g.font(8, 8, 6, 8, 0xFF00FF00);  // advances 5 px

    {
        g.slot(16, "AB|CDE").op(63, 62, 11, 11);
    }

    @Test
    public void twoLinesDrawnCentredAreMeasuredAndHit() throws Exception {
        // Measuring AB|CDE gives width 9, the wider line CDE at 3 px per glyph, and height 20 for
        // the two lines.
        g.op(63, 14, small).op(18, 88, 50, 0).op(27, 2, 1, 0).op(63, 194, 12, 2, 0, 1).out(0, 0).out(1, 1);
        g.op(53).to("probe").op(17).op(63, 24);
        // The probe's 1-pixel frame hits the text at (91, 60) but not at (95, 60), as indices 2
        // and 3 show.
        g.at("probe").op(18, 91, 60, 0).op(63, 65, dot).op(21, 2).out(2, 2);
        g.op(18, 95, 60, 0).op(63, 65, dot).op(21, 3).out(3, 3).op(50);
        g.run();
        assertArrayEquals(new int[] {9, 20, 1, 0}, TestGame.outs(4));
        // Centred on x 88, AB spans 85 to 91 (3 + 4 px) on rows 50 to 57, and CDE spans 84 to 93
        // on rows 60 to 67.
        int[][] lit = {{85, 50}, {91, 57}, {84, 60}, {93, 67}}, dark = {{84, 50}, {92, 50}, {94, 60}, {85, 58}};
        for (int i = 0; i < lit.length; i++) {
            assertEquals(RED, TestGame.pixel(lit[i][0], lit[i][1]));
            assertEquals(0, TestGame.pixel(dark[i][0], dark[i][1]));
        }
    }

    @Test
    public void aCountOfCharactersIsDrawnRightAndBottomAlignedInTheChosenFont() throws Exception {
        g.op(63, 14, wide).op(18, 100, 100, 0).op(63, 31, 2, 2, 2, 2).op(17).op(63, 24);
        g.run();
        // Two wide glyphs advancing 5 px span 10 px, from 90 to 99, ending just left of x 100.
        assertEquals(GREEN, TestGame.pixel(90, 80));
        assertEquals(GREEN, TestGame.pixel(99, 87));
        assertEquals(0, TestGame.pixel(89, 80));
        assertEquals(0, TestGame.pixel(101, 80));
        assertEquals(0, TestGame.pixel(88, 92)); // the second line is past the count
    }

    @Test
    public void letterSpacingWidensTheMeasure() throws Exception {
        g.op(63, 14, small).op(63, 194, 12, 2, 0, 1).out(0, 0).op(63, 122, 2, small, 1);
        g.op(63, 194, 12, 2, 0, 1).out(0, 1).op(63, 24);
        g.run();
        // The spacing step widens AB|CDE's measured width from 9 to 15.
        assertArrayEquals(new int[] {9, 15}, TestGame.outs(2));
    }

    @Test
    public void slotOperationsKeepToTheirCapacity() throws Exception {
        g.slot(5, "xyz").slot(8, "").slot(3, "xyz");
        g.op(63, 13, 3, 4).op(63, 13, 3, 3);                            // "xyz|", then "xyz|xyz||" cut to 5
        g.op(63, 52, 0, 3, 1).op(63, 52, 1, 3, 9).op(63, 53, 'Q', 3, 0); // read 'y', read past the end, write
        g.op(63, 80, 4, 3).op(63, 177, 2, 4).op(63, 147, 1, 0, 3, 4, 0).op(21, 3);
        g.op(63, 80, 4, 5).op(63, 147, 1, 0, 5, 4, 0).op(21, 4).op(3, 5, 0x2E, 0xFB).op(0xBF, 2, 142, 0, 2, 5);
        g.op(63, 80, 5, 2).out(0, 0).out(1, 1).out(2, 2).out(3, 3).out(4, 4).op(63, 24); // "-1234" into the last slot
        g.run();
        // The read past the end of slot 3 gives 0, at index 1.
        assertArrayEquals(new int[] {'y', 0, 5, 1, 1}, TestGame.outs(5));
        assertEquals("-12", DataStreams.getString(3));
        assertEquals("Qyz|x", DataStreams.getString(1));
        assertEquals("xyz", DataStreams.getString(2));
        // Slot 0's AB|CDE is replaced by -1234; 0xFB2E, the value loaded into register 5, is -1234
        // as a signed 16-bit number.
        assertEquals("-1234", DataStreams.getString(0));
    }

    @Test
    public void dateFieldsLocaleAndTitle() throws Exception {
        for (int i = 0; i < 7; i++)
            g.slot(8, "");
        // The four bytes are 0x01E141CD little-endian, 31539661 seconds, which matches the Date
        // built below from 31539661000 ms.
        g.op(63, 120, 2).op(0xCD, 0x41, 0xE1, 0x01).op(3, 4, 5, 6, 7, 8).op(63, 120, 3, 9);
        g.op(63, 0).text("Hello").op(17).op(63, 24);
        g.run();
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(31539661000L));
        // Day, month, hour, minute and second get a leading 0, dropped again below when the value
        // already has two digits; the year is used as is, and the last slot holds en-US.
        String[] expected = {"0" + c.get(Calendar.DAY_OF_MONTH), "0" + (c.get(Calendar.MONTH) + 1), "" + c.get(Calendar.YEAR),
                "0" + c.get(Calendar.HOUR_OF_DAY), "0" + c.get(Calendar.MINUTE), "0" + c.get(Calendar.SECOND), "en-US"};
        for (int i = 0; i < 7; i++)
            assertEquals(expected[i].length() == 3 ? expected[i].substring(1) : expected[i], DataStreams.getString(1 + i));
        // The step 63/0 with the text Hello sets the title that the player listener reports.
        assertEquals("Hello", CGame.playerListener.getTitle());
    }
}
