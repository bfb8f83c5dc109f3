/*
 * Checks drawing by running scripts and reading pixels of the presented frame. Each instance gets
 * a fresh TestGame whose sheet holds square, a 20 x 20 red block. The initializer puts the 63/62
 * step ahead of each test's own steps. check() compares points against expected colours and names
 * the point that fails.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Colours, rectangles, the clip region and images, read off the frame's pixels. */
public class ShapeTest {
    /**
     * Colours as pixel() returns them, without alpha; the asserts expect 0 where nothing was
     * drawn.
     */
    static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, WHITE = 0xFFFFFF;

    TestGame g = new TestGame();
    int square = g.frame(0, 0, 20, 20, 0, 0, 0xFFFF0000);

    {
        // Runs for every test; SpriteTest notes that this step puts the view's corner at (0, 0).
        g.op(63, 62, 11, 11);
    }

    static void check(int[][] points, int[] colours) {
        for (int i = 0; i < points.length; i++)
            assertEquals("at " + points[i][0] + "," + points[i][1], colours[i], TestGame.pixel(points[i][0], points[i][1]));
    }

    @Test
    public void filledAndOutlinedRectanglesInTheColourSet() throws Exception {
        // The size operands 80 and 64 come out as 10 by 8 pixels, so (29, 27) is the last red
        // pixel and (30, 27) lies outside.
        g.op(18, 20, 20, 0).op(32, 255, 0, 0).op(33, 1, 0, 80, 0, 64, 0, 0, 0, 0, 0);       // 10 x 8 px from (20, 20)
        g.op(18, 60, 60, 0).op(32, 0, 0, 255).op(63, 100, 3, 0, 0, 10, 0, 8, 0, 1, 0, 1, 0); // outline, centred
        g.op(17).op(63, 24);
        g.run();
        // The outline is 10 by 8 around (60, 60): x runs from 60 - 5 = 55 to 64 and y from 56 to
        // 63, and its inside stays 0.
        check(new int[][] {{20, 20}, {29, 27}, {30, 27}, {55, 56}, {64, 63}, {60, 60}, {65, 63}},
                new int[] {RED, RED, 0, BLUE, BLUE, 0, 0});
    }

    @Test
    public void theClipRegionCutsSpritesAndShapesUntilCleared() throws Exception {
        g.op(18, 40, 40, 0).op(63, 194, 11, 10, 0, 10, 0, 0, 0, 0, 0).op(18, 35, 35, 0).op(25, square);
        g.op(18, 100, 100, 0).op(63, 176, 80, 0, 80, 0, 0, 0, 0, 0).op(18, 95, 95, 0).op(32, 0, 255, 0);
        g.op(33, 1, 0, 160, 0, 160, 0, 0, 0, 0, 0).op(63, 194, 11, 0, 0, 5, 0, 0, 0, 0, 0);  // then clear it
        g.op(18, 100, 20, 0).op(25, square).op(17).op(63, 24);
        g.run();
        // The first clip shows the square from (35, 35) only between (40, 40) and (49, 49), and
        // the green rectangle only between (100, 100) and (109, 109). After the clip is cleared,
        // the square at (100, 20) shows whole, out to (119, 39).
        check(new int[][] {{36, 36}, {40, 40}, {49, 49}, {50, 50}, {96, 96}, {100, 100}, {109, 109}, {110, 110}, {100, 20}, {119, 39}},
                new int[] {0, RED, RED, 0, 0, GREEN, GREEN, 0, RED, RED});
    }

    @Test
    public void imagesAreLoadedByNameOrSlotSelectedMeasuredAndDrawn() throws Exception {
        BufferedImage pic = new BufferedImage(6, 4, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 6; x++)
            for (int y = 0; y < 4; y++)
                pic.setRGB(x, y, 0xFFFFFFFF);
        // A 6 x 4 white PNG in the test classes folder, where the game can load it by name.
        ImageIO.write(pic, "png", new File(TestGame.folder(), "pic.png"));
        g.slot(16, "nothere.png").op(63, 134, 2).op(63, 139, 0).op(63, 136, 0).text("pic.png").op(21, 0).out(0, 0);
        g.op(63, 139, 1).op(63, 136, 1, 2).op(21, 1).out(1, 1).op(63, 151, 2, 3).out(2, 2).out(3, 3);
        g.op(63, 139, 0).op(63, 151, 2, 3).out(2, 4).out(3, 5).op(18, 30, 30, 0).op(63, 138, 1, 1);
        g.op(17).op(63, 135).op(63, 24);
        g.run();
        // The named load gives 1, the load through slot 2 gives 0, and measuring that failed image
        // gives 0 by 0. Selecting image 0 again measures 6 by 4.
        assertArrayEquals(new int[] {1, 0, 0, 0, 6, 4}, TestGame.outs(6));
        // Drawn at (30, 30), the image covers (27, 28) to (32, 31): 6 by 4 pixels centred on the
        // position.
        check(new int[][] {{27, 28}, {32, 31}, {26, 28}, {33, 31}, {27, 32}}, new int[] {WHITE, WHITE, 0, 0, 0});
        // No image list is left after the script's last image step.
        assertNull(DataStreams.images);
    }
}
