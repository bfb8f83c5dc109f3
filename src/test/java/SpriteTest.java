/*
 * Checks sprites by running scripts that spawn children with op 53 and a label, then reading
 * pixels and sharedValues. The sheet gets three 8 x 8 frames, red, green and blue, side by side.
 * The frames' indexes are passed as operands. The children keep drawing a frame after each op 17
 * step, so they are still there when the parent's checks or the end of the game come.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Sprites: spawn, place, move, draw, animate, screen modes, depth, removal, hit tests. */
public class SpriteTest {
    static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF;

    TestGame g = new TestGame();
    /**
     * Zero hot-spot offsets, so a frame's top-left pixel lands on the sprite's position.
     */
    int red = g.frame(0, 0, 8, 8, 0, 0, 0xFFFF0000);
    int green = g.frame(8, 0, 8, 8, 0, 0, 0xFF00FF00);
    int blue = g.frame(16, 0, 8, 8, 0, 0, 0xFF0000FF);

    @Test
    public void spawnedSpritesArePlacedMovedAndDrawn() throws Exception {
        g.op(63, 62, 11, 11).op(18, 10, 20, 0).op(53).to("a").op(26, red);    // the view's corner at (0, 0)
        g.op(9, 64, 0).op(53).to("b").op(26, red).op(63, 24);                  // 64/8 of a tile: 8 px right
        g.at("a").op(34, 3, 0, 5, 0).at("drawA").op(25, blue).op(17).op(5).to("drawA"); // cell (3, 5)
        g.at("b").op(35, 64, 0, 128, 0).at("drawB").op(25, green).op(17).op(5).to("drawB");
        g.run();
        // The parent was placed at (10, 20) and moved 8 px right, so red spans (18, 20) to (25,
        // 27).
        assertEquals(RED, TestGame.pixel(18, 20));
        assertEquals(RED, TestGame.pixel(25, 27));
        assertEquals(0, TestGame.pixel(12, 26));  // where it was
        // Cell (3, 5) on 8-pixel tiles starts at (24, 40), so the pixel (28, 44) falls inside the
        // blue frame.
        assertEquals(BLUE, TestGame.pixel(28, 44));
        // b moved by 64 and 128 eighths of a tile, 8 and 16 px from (0, 0).
        assertEquals(GREEN, TestGame.pixel(8, 16));
    }

    @Test
    public void aScreenModeSpriteStaysWhenTheViewMoves() throws Exception {
        g.op(63, 4, -1).op(63, 62, 11, 11).op(53).to("fixed").op(18, 40, 40, 0).op(17); // never culled
        g.op(63, 62, 12, 11).op(17).op(26, red).op(63, 24);
        g.at("fixed").op(63, 1, 1).op(34, 2, 0, 3, 0).at("draw").op(25, blue).op(17).op(5).to("draw");
        g.run();
        // Moving the view one tile, from 11 to 12, shifts the sprite drawn at (40, 40) to (32,
        // 40), 8 px left.
        assertEquals(RED, TestGame.pixel(32, 40));  // moved with the map
        assertEquals(BLUE, TestGame.pixel(55, 77)); // cell (2, 3) of an 8 x 8 screen grid
    }

    @Test
    public void depthBiasDrawsASpriteOverLaterOnes() throws Exception {
        g.op(63, 62, 11, 11).op(18, 20, 20, 0).op(63, 86, 1).op(49, 0).to("child").op(26, red);
        g.op(26, red).op(63, 24);
        g.at("child").op(18, 20, 20, 0).at("draw").op(25, blue).op(17).op(5).to("draw");
        g.run();
        // The child draws blue at the same spot on every frame, yet red stays on top.
        assertEquals(RED, TestGame.pixel(22, 22));
    }

    @Test
    public void lockedSpritesSurviveRemovalAndEndedOnesGo() throws Exception {
        g.op(53).to("idle").op(63, 214, 2, 1, 1).op(63, 27).op(17);
        g.op(63, 214, 2, 1, 0).op(21, 0).out(0, 0).op(63, 27).op(17);
        g.op(63, 214, 2, 1, 0).op(21, 0).out(0, 1).op(17);
        g.op(53).to("ender").op(63, 214, 2, 1, 0).op(21, 0).out(0, 2).op(17);
        g.op(63, 214, 2, 1, 0).op(21, 0).out(0, 3).op(63, 24);
        g.at("idle").op(17).op(5).to("idle");
        // ender's script is op 50 alone. It is counted at index 2 right after the spawn, and after
        // one op 17 step it is gone from index 3.
        g.at("ender").op(50);
        g.run();
        assertArrayEquals(new int[] {1, 0, 1, 0}, TestGame.outs(4));
    }

    @Test
    public void hitTestsSetTheTargetThatQueriesRead() throws Exception {
        g.op(63, 62, 11, 11).op(18, 20, 20, 0).op(25, red).op(53).to("child").op(17);
        g.op(0, 5, 1).op(63, 71, 5).op(63, 65, -1).op(21, 0).out(0, 5).op(63, 36, 1).out(1, 6);
        g.op(18, 100, 100, 0).op(63, 65, red).op(21, 0).out(0, 7).op(63, 36, 1).out(1, 8).op(63, 24);
        g.at("child").op(18, 24, 24, 0).op(63, 65, blue).op(21, 0).out(0, 0).op(63, 36, 1).out(1, 1);
        g.op(63, 89, 2).out(2, 2).op(63, 90, 3).out(3, 3).op(63, 131, 4).out(4, 4);
        g.op(0, 6, 5).op(45, 6).op(63, 36, 1).out(1, 9).at("idle").op(17).op(5).to("idle");
        g.run();
        // A hit sets the target that 63/36 reads. Index 5 is 1 from the test with -1, and index 8
        // is -1 after the miss at (100, 100).
        assertArrayEquals(new int[] {1, 0, 160, 160, 0, 1, 1, 0, -1, 5}, TestGame.outs(10));
    }

    @Test
    public void animationsStepThroughFrames() throws Exception {
        g.op(63, 62, 11, 11).op(18, 20, 20, 0).op(0, 7, 0);
        // Five passes with register 7 counting 0 to 4. The stored 1, 2, 0, 1, 2 show the
        // three-frame animation stepping once per pass and wrapping.
        g.at("loop").op(43, red, 3, 1, 1, 1).op(63, 238, 5).op(0xBF, 3, 39, 1, 5, 7);
        g.op(11, 7).op(6, 7, 5).op(63, 19, 1).to("loop");
        g.op(63, 118, 2).op(63, 123, red, 3, 1, 1, 1).op(17).op(63, 24);
        g.run();
        assertArrayEquals(new int[] {1, 2, 0, 1, 2}, TestGame.outs(5));
        // The final steps leave frame red + 2, the blue one, at (20, 20).
        assertEquals(BLUE, TestGame.pixel(20, 20));
    }
}
