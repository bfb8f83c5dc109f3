/*
 * Fills map cells with solid 8×8 red, green and blue frames and reads screen pixels to check that
 * cells are drawn relative to the view, that a cell write shows up after a redraw, that the
 * attribute layer is not drawn, and that each frame shows only its own drawing over the map. The
 * instance initializer gives every test the same map and the same opening script that places the
 * view.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The map and the view: cells as the background, viewport, cell and attribute access. */
public class MapTest {
    static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF;

    TestGame g = new TestGame();
    /**
     * Each call defines a frame and returns its number, which is then stored as a cell byte.
     */
    int red = g.frame(0, 0, 8, 8, 0, 0, 0xFFFF0000);
    int green = g.frame(8, 0, 8, 8, 0, 0, 0xFF00FF00);
    int blue = g.frame(16, 0, 8, 8, 0, 0, 0xFF0000FF);

    {
        g.cells[0] = (byte) red;
        g.cells[1] = (byte) green;
        // The pixels checked below put cell 4 one tile under cell 0, so the map is four cells
        // wide.
        g.cells[4] = (byte) blue;
        g.op(63, 4, -1).op(63, 62, 0, 0).op(17); // view centred on the map's corner: it starts at (88, 88)
    }

    /** Waits until the script stops at opcode 52 and its frame is on show. */
    static void paused() throws Exception {
        // A cleared GameState.active marks the pause; the 150 ms that follow let the paused frame
        // reach the screen before pixels are read.
        TestGame.waitFor("the script to wait", new TestGame.Check() {
            public boolean done() {
                return !GameState.active;
            }
        });
        Thread.sleep(150);
    }

    @Test
    public void cellsAreDrawnFromTheViewport() throws Exception {
        g.op(52).op(17).op(63, 62, 1, 0).op(17).op(52).op(17).op(63, 24);
        g.start();
        paused();
        int[] expected = {RED, GREEN, BLUE, 0, 0};
        // With the view starting at (88, 88), cell 0 covers screen pixels 88–95, so (90, 90) is
        // red, (98, 90) is green in cell 1, and (90, 98) is blue in cell 4; (80, 80) is above and
        // left of the map, so it is black.
        int[][] at = {{90, 90}, {98, 90}, {90, 98}, {106, 90}, {80, 80}};
        for (int i = 0; i < at.length; i++)
            assertEquals(expected[i], TestGame.pixel(at[i][0], at[i][1]));
        TestGame.key('1', true);
        paused();
        // Moving the view 8 pixels right shifts cell 0 to screen x 80–87.
        assertEquals(RED, TestGame.pixel(82, 90)); // the view moved a cell right
        assertEquals(0, TestGame.pixel(90 + 16, 90));
        TestGame.key('1', true);
        TestGame.waitForEnd();
    }

    @Test
    public void cellsAreReadAndAWriteRedrawsThem() throws Exception {
        // out 0 reads green from cell 1; after red is written there, out 1 reads red and the pixel
        // at (98, 90) turns red.
        g.op(34, 1, 0, 0, 0).op(63, 77, 0).out(0, 0).op(63, 78, red).op(63, 77, 1).out(1, 1);
        g.op(17).op(17).op(63, 24);
        g.run();
        assertEquals(green, TestGame.out(0));
        assertEquals(red, TestGame.out(1));
        assertEquals(RED, TestGame.pixel(98, 90));
    }

    @Test
    public void theAttributeLayerIsKeptButNotDrawnAndTheViewIsTheScreen() throws Exception {
        // The attribute 7 is read back while the neighbouring cell reads 0, the view size equals
        // the screen, and the green cell still shows unchanged.
        g.op(63, 88, 1, 0, 7).op(63, 211, 1, 0, 2).out(2, 0).op(63, 211, 2, 0, 3).out(3, 1);
        g.op(63, 95, 4, 5).out(4, 2).out(5, 3).op(17).op(63, 24);
        g.run();
        assertArrayEquals(new int[] {7, 0, DataStreams.screenWidth, DataStreams.screenHeight},
                new int[] {TestGame.out(0), TestGame.out(1), TestGame.out(2), TestGame.out(3)});
        assertEquals(GREEN, TestGame.pixel(98, 90));
    }

    @Test
    public void aFrameHoldsTheMapAndOnlyItsOwnDrawing() throws Exception {
        int white = g.frame(24, 0, 4, 4, 0, 0, 0xFFFFFFFF);
        g.op(18, 92, 92, 0).op(26, white).op(18, 110, 110, 0).op(26, white).op(63, 24);
        g.run();
        // The white square drawn in the first frame is gone, and the map's red shows through at
        // (92, 92).
        assertEquals(RED, TestGame.pixel(92, 92));
        assertEquals(0xFFFFFF, TestGame.pixel(110, 110));
    }
}
