import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Makes a small game (/c.bin, the sheet /i.bin + /i0.png) in the test classes folder, which
 * comes first on the class path, and runs AppManager in MicroEmulator's headless launcher.
 */
class TestGame {
    int tileWidth = 8, tileHeight = 8, gridWidth = 4, gridHeight = 4, maxSprites = 8;
    byte[] cells = new byte[16];
    Vector slots = new Vector();
    ByteArrayOutputStream code = new ByteArrayOutputStream();
    // the sheet: one image, a cell (x, y, w, h) per frame, its hot spot (offX, offY)
    BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
    Vector frames = new Vector();
    Vector fonts = new Vector();

    {
        // Every map cell is 0, so frame 0 has no size and the map draws nothing.
        frame(0, 0, 0, 0, 0, 0, 0); // frame 0, the empty map cell
    }

    /**
     * write keeps the low 8 bits, so -5 goes out as 0xFB.
     */
    TestGame op(int... bytes) {
        for (int i = 0; i < bytes.length; i++)
            code.write(bytes[i]);
        return this;
    }

    int here() {
        return code.size();
    }

    Hashtable labels = new Hashtable();
    Vector fixups = new Vector();

    /** Marks a label here; to(label) writes its 24-bit address. */
    TestGame at(String label) {
        labels.put(label, new Integer(here()));
        return this;
    }

    TestGame to(String label) {
        // Three placeholder bytes that write() fills, so a label may be marked after it is used.
        fixups.addElement(new Object[] {label, new Integer(here()), null});
        return op(0, 0, 0);
    }

    /** The 16-bit offset of a label from base, as the switch tables (37, 63/20) read it. */
    TestGame off(String label, int base) {
        fixups.addElement(new Object[] {label, new Integer(here()), new Integer(base)});
        return op(0, 0);
    }

    /** sharedValues[index] = register reg (63/39/1), where the test reads it. */
    TestGame out(int reg, int index) {
        return op(0xBF, 1, 39, 1, reg, index);
    }

    static int out(int index) {
        return DataStreams.sharedValues[index];
    }

    /** sharedValues 0..n-1. */
    static int[] outs(int n) {
        int[] v = new int[n];
        for (int i = 0; i < n; i++)
            v[i] = out(i);
        return v;
    }

    TestGame slot(int capacity, String text) {
        slots.addElement(new Object[] {new Integer(capacity), text});
        return this;
    }

    /** A frame of the sheet; returns its index. A filled colour square when argb != 0. */
    int frame(int x, int y, int w, int h, int offX, int offY, int argb) {
        // With argb 0 the pixels stay as the new image left them, transparent.
        for (int i = x; i < x + w; i++)
            for (int j = y; j < y + h; j++)
                if (argb != 0)
                    image.setRGB(i, j, argb);
        frames.addElement(new int[] {x, y, w, h, offX, offY});
        return frames.size() - 1;
    }

    /** A font of solid w x h glyphs at (x, y) of the image; returns its index in DataStreams.glyphs. */
    int font(int x, int y, int w, int h, int argb) {
        // 448 frames per font: 0 the space, 1..223 w x h squares on the same cell, 224..447 of no
        // size.
        int base = frames.size();
        frame(x, y, 0, 0, 0, 0, 0); // the space
        for (int i = 1; i < 448; i++)
            frame(x, y, i < 224 ? w : 0, i < 224 ? h : 0, 0, 0, argb);
        fonts.addElement(new Integer(base));
        return fonts.size() - 1;
    }

    /** A 0-terminated text in the code, as opcodes that take a literal name read it. */
    TestGame text(String s) {
        // Each char goes out as one byte, so only chars below 256 survive.
        for (int i = 0; i < s.length(); i++)
            op(s.charAt(i));
        return op(0);
    }

    static File folder() throws Exception {
        // The test classes folder; resources there are found before others on the class path.
        return new File(TestGame.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    static void writeInt(ByteArrayOutputStream out, int v) {
        // Little-endian: 300 goes out as 44, 1, 0, 0.
        for (int i = 0; i < 32; i += 8)
            out.write(v >> i);
    }

    static void save(String name, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(folder(), name));
        out.write(data);
        out.close();
    }

    void write() throws Exception {
        ByteArrayOutputStream c = new ByteArrayOutputStream();
        writeInt(c, tileWidth);
        writeInt(c, tileHeight);
        writeInt(c, gridWidth);
        writeInt(c, gridHeight);
        c.write(1);
        c.write(cells);
        writeInt(c, maxSprites);
        writeInt(c, slots.size());
        for (int i = 0; i < slots.size(); i++) {
            Object[] s = (Object[]) slots.elementAt(i);
            writeInt(c, ((Integer) s[0]).intValue());
            String text = (String) s[1];
            // A 16-bit little-endian length; ISO-8859-1 has one byte per char, so it equals the
            // byte count.
            c.write(text.length());
            c.write(text.length() >> 8);
            c.write(text.getBytes("ISO-8859-1"));
        }
        byte[] bytes = code.toByteArray();
        // Absolute fixups get 24 bits, 0x012345 as 0x45, 0x23, 0x01; offsets get the low 16 bits,
        // negative ones as two's complement. An unmarked label throws NullPointerException.
        for (int i = 0; i < fixups.size(); i++) {
            Object[] f = (Object[]) fixups.elementAt(i);
            int at = ((Integer) f[1]).intValue(), address = ((Integer) labels.get(f[0])).intValue();
            if (f[2] != null)
                address -= ((Integer) f[2]).intValue();
            bytes[at] = (byte) address;
            bytes[at + 1] = (byte) (address >> 8);
            if (f[2] == null)
                bytes[at + 2] = (byte) (address >> 16);
        }
        writeInt(c, bytes.length);
        c.write(bytes);
        save("c.bin", c.toByteArray());

        ByteArrayOutputStream s = new ByteArrayOutputStream();
        s.write(0);
        s.write(5);
        writeInt(s, frames.size());
        writeInt(s, frames.size());
        s.write(1);
        s.write(0);
        writeInt(s, 0);
        s.write(fonts.size());
        for (int i = 0; i < fonts.size(); i++)
            writeInt(s, ((Integer) fonts.elementAt(i)).intValue());
        // Five one-byte columns per frame: x, y, w, h, then 0; a value over 255 would be cut.
        for (int k = 0; k < 5; k++)
            for (int i = 0; i < frames.size(); i++)
                s.write(k < 4 ? ((int[]) frames.elementAt(i))[k] : 0);
        // Four more columns: the negated hot spot x and y, the index's low byte, then its high
        // bits with 0x40 and 0x80 when the hot spot is positive.
        for (int k = 0; k < 4; k++)
            for (int i = 0; i < frames.size(); i++) {
                int[] f = (int[]) frames.elementAt(i);
                // Frame 300 writes 44 in the third column and 1 in the fourth.
                s.write(k == 0 ? -f[4] : k == 1 ? -f[5] : k == 2 ? i : (i >> 8) | (f[4] > 0 ? 0x40 : 0) | (f[5] > 0 ? 0x80 : 0));
            }
        save("i.bin", s.toByteArray());
        ImageIO.write(image, "png", new File(folder(), "i0.png"));
    }

    /** Writes the game and starts the MIDlet as the phone does. */
    void start(String... more) throws Exception {
        write();
        launch(new Check() {
            public boolean done() {
                return true;
            }
        }, more);
    }

    /** Writes and starts the game and waits for its end. */
    void run() throws Exception {
        start();
        waitForEnd();
    }

    /**
     * Starts AppManager as a new phone would, with a fresh game state, and waits for the
     * first frame and then for ready; more are the launcher's further arguments.
     */
    static void launch(Check ready, String... more) throws Exception {
        // Two games running at once would share the same static state.
        waitFor("the last game's thread to end", new Check() {
            public boolean done() {
                return MIDletBridge.getMIDletContext(CGame.appManager) == null;
            }
        });
        // Taken before the launch so the wait below sees a frame of the new game.
        final int frame = GameState.frameCounter;
        GameState.active = true; // as on a phone that starts afresh
        CGame.midiPlayer = null;
        // Resets statics the last game left behind.
        DataStreams.viewX = DataStreams.viewY = DataStreams.waitCounter = 0;
        DataStreams.clipLeft = DataStreams.clipRight = DataStreams.clipTop = DataStreams.clipBottom = 0;
        // --rms memory keeps record stores in memory, not in files.
        Vector args = new Vector(java.util.Arrays.asList("--appclassloader", "system", "--rms", "memory", "AppManager"));
        args.addAll(java.util.Arrays.asList(more));
        Headless.main((String[]) args.toArray(new String[0]));
        waitFor("the first frame", new Check() {
            public boolean done() {
                return GameState.frameCounter > frame;
            }
        });
        waitFor("the game", ready);
    }

    interface Check {
        boolean done() throws Exception;
    }

    static void waitFor(String what, Check check) throws Exception {
        // Polls every 10 ms for at most 10 s.
        for (long end = System.currentTimeMillis() + 10000; !check.done(); Thread.sleep(10))
            if (System.currentTimeMillis() > end) {
                CGame.running = false; // and let its thread end before another game starts
                Thread.sleep(200);
                throw new AssertionError("timed out waiting for " + what + " frame " + GameState.frameCounter + " active " + GameState.active + " running " + CGame.running + " manager " + CGame.appManager);
            }
    }

    static void waitForFrames(int n) throws Exception {
        final int target = GameState.frameCounter + n;
        waitFor(n + " frames", new Check() {
            public boolean done() {
                // A game that has stopped draws no more frames, so stop waiting.
                return GameState.frameCounter >= target || !CGame.running;
            }
        });
    }

    static void waitForEnd() throws Exception {
        waitFor("the game to end", new Check() {
            public boolean done() {
                return !CGame.running;
            }
        });
    }

    static void key(int keyCode, boolean down) {
        if (down)
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        else
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /** The colour (0xRRGGBB) of a pixel of the frame on show. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        // Reads the buffer on show, not the one being drawn.
        DataStreams.buffers[DataStreams.presented].getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is dropped, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }
}
