/*
 * Loads the game resource /c.bin into static tables and renders map cells and script drawing into
 * an off-screen image. loadGame must run first: it reads four ints for tile size and grid, a flag
 * that picks one-byte or two-byte cells, the sprite limit, fixed-capacity string slots and the
 * bytecode, all with the little-endian helpers below. It then builds the sprite sheet, two buffers
 * and a background image, and creates sprite 0. redrawBackground paints the visible cells into the
 * background, and updateRange copies rows of it into the buffer at index bufferA, where the draw
 * methods also paint in the current color. String slots sit packed in one byte array, with a width
 * cache that every write resets to -1.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base class of ScriptSprite: the game's data (bytecode, map, string slots, sheet), the
 * display buffers and the little-endian stream helpers. All state is static but the
 * frame size of each sprite.
 */
class DataStreams {
    short frameWidth;
    short frameHeight;

    static final int saveDataSize = 256;
    static final int localCount = 60;

    // the game (/c.bin)
    static byte[] code;
    /**
     * Pixel size of one map cell; redrawBackground uses it to find the visible rows and columns,
     * and updateRange uses it to turn row numbers into pixel rows.
     */
    static int tileWidth;
    static int tileHeight;
    static int gridWidth;
    /**
     * gridWidth times the fourth int of /c.bin, so the map's row count is cellCountLimit /
     * gridWidth; for example, 20 columns and 15 rows give 300 cells.
     */
    static int cellCountLimit;
    /**
     * True only when the flag byte after the grid size is exactly 1; cells are then one unsigned
     * byte each in cellBytes, otherwise two bytes each in cellValues, and only one of the two
     * arrays is allocated.
     */
    static boolean cellArrayReady;
    static byte[] cellBytes;
    static short[] cellValues;
    /**
     * One byte per map cell, allocated zero-filled by loadGame.
     */
    static byte[] overlayCells;
    static int maxSprites;

    // the sprite sheet (/i.bin) and its fonts
    static SpriteSheet spriteBank;
    /**
     * loadGame sets this to the same SpriteSheet object as spriteBank.
     */
    static SpriteSheet glyphSheet;
    /**
     * Indexed by textStyle when text is measured or drawn; clearGlyphs nulls its entries but keeps
     * the array.
     */
    static GlyphRenderer[] glyphs;
    static boolean imageLoadActive;
    static boolean imageLoadFlag;
    static boolean imageLoadPending;

    // the scripts
    static int jumpIndex;
    static int ownerIndex;
    static boolean filterEnabled;
    static int filterIndex;
    static boolean noRedraw;
    static Random random = new Random();
    static int[] sharedValues = new int[256];
    static int waitCounter;
    static int x;
    static int y;

    // the display
    static int screenWidth;
    static int screenHeight;
    /**
     * Map pixel drawn at the screen's top-left corner; it may be negative, which is why
     * redrawBackground uses floorDiv.
     */
    static int viewX;
    static int viewY;
    static int viewWidth;
    static int viewHeight;
    static boolean viewportSet;
    static boolean dirty;
    static boolean needsRepaint;
    /**
     * Indices into buffers; every draw method and updateRange paint into buffers[bufferA].
     */
    static int bufferA = 0;
    static int bufferB = 1;
    static Image[] buffers = new Image[2];
    static int presented;
    /**
     * Holds only the map cells, on black; updateRange copies from it, so it must be repainted
     * before any copy.
     */
    private static Image background;
    /**
     * The region set by drawShape shape 13, with right and bottom exclusive; all four zero means
     * no region is set.
     */
    static int clipLeft;
    static int clipRight;
    static int clipTop;
    static int clipBottom;
    static int cameraTargetX;
    static int cameraTargetY;
    static int cameraX;
    static int cameraY;
    static int cameraSpeedX;
    static int cameraSpeedY;
    /**
     * Set by updateCamera to the view size times 64.
     */
    static int cameraOffsetX;
    static int cameraOffsetY;
    /**
     * target() applies these three to each Graphics it hands out.
     */
    static short colorRed;
    static short colorGreen;
    static short colorBlue;
    static Image[] images;

    // the string slots
    static byte[] stringChars;
    /**
     * slots + 1 running totals of the capacities; capacities 32 and 64 give 0, 32, 96.
     */
    static int[] stringOffsets;
    /**
     * Pixel width of each slot's widest line, or -1 when it must be measured again.
     */
    static int[] stringCache;
    static byte textStyle;
    static int charGap;
    static String titleText;

    // save games, progress
    static boolean loading;
    static int progress;
    static int saveDataSizeOverride;

    // platform
    static boolean netActive;
    static String userAgent;
    static String selectedMedia;
    /**
     * Created on the first launchResource call and then reused for every later URL.
     */
    private static HttpTask httpTask;

    // set by scripts, read by nothing here
    static String labelString;
    static String textData;
    static boolean textFlag;
    static String stringArg;
    static String selectedName;
    static boolean stringFlag;
    static String nameArg;
    static String referenceName;
    static byte renderMode;
    static boolean interruptFlag;
    static boolean textLoaded;
    static boolean hasBox;
    static short boxArgA;
    static short boxArgB;
    static short boxArgC;
    static String sceneName;
    static int sceneX;
    static int sceneY;
    static int sceneW;
    static boolean sceneFlag;
    static int sceneOriginX;
    static int sceneOriginY;

    /** Loads /c.bin and the sheet /i.bin, reads the app list and makes sprite 0 at pc 0. */
    static boolean loadGame(int width, int height) {
        screenWidth = viewWidth = width;
        screenHeight = viewHeight = height;
        userAgent = System.getProperty("microedition.platform");
        try {
            InputStream in = openResource("/c.bin");
            tileWidth = readInt(in);
            tileHeight = readInt(in);
            gridWidth = readInt(in);
            // The fourth int is the row count, and it is never kept on its own.
            cellCountLimit = gridWidth * readInt(in);
            // Any other flag value, including -1 at end of stream, selects two-byte cells.
            cellArrayReady = in.read() == 1;
            if (cellArrayReady) {
                readFully(in, cellBytes = new byte[cellCountLimit], 0, cellCountLimit);
            } else {
                cellValues = new short[cellCountLimit];
                for (int i = 0; i < cellCountLimit; i++)
                    cellValues[i] = (short) (in.read() | in.read() << 8);
            }
            overlayCells = new byte[cellCountLimit];
            maxSprites = readInt(in);
            int slots = readInt(in);
            int[] capacity = new int[slots];
            String[] text = new String[slots];
            stringOffsets = new int[slots + 1];
            for (int i = 0; i < slots; i++) {
                capacity[i] = readInt(in);
                // Each slot's initial text has a two-byte length and one byte per character.
                text[i] = readString(in, 2, 1);
                stringOffsets[i + 1] = stringOffsets[i] + capacity[i];
            }
            stringChars = new byte[stringOffsets[slots]];
            stringCache = new int[slots];
            // Must come after stringCache is allocated, since setString writes to it; text longer
            // than its slot is cut to the slot's capacity.
            for (int i = 0; i < slots; i++)
                setString(i, text[i]);
            // Four-byte length, then exactly that many bytecode bytes.
            readFully(in, code = new byte[readInt(in)], 0, code.length);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        spriteBank = glyphSheet = new SpriteSheet("/i", false);
        AppStore.refreshStoreList();
        AppStore.loadAppList();
        buffers[0] = Image.createImage(width, height);
        buffers[1] = Image.createImage(width, height);
        background = Image.createImage(width, height);
        // The sprite arrays are sized by the count read from /c.bin; only sprite 0 exists at the
        // start, so both counts are 1.
        ScriptSprite.sprites = new ScriptSprite[maxSprites];
        ScriptSprite.spriteOrder = new short[maxSprites];
        ScriptSprite.spriteSortKey = new int[maxSprites];
        ScriptSprite.sprites[0] = new ScriptSprite(0, (short) 0);
        ScriptSprite.spriteCount = ScriptSprite.activeCount = 1;
        // The background must be painted before updateRange, which copies from it; rows 0 to 31
        // cover pixel rows 0 to 32 × tileHeight of the buffer.
        redrawBackground();
        updateRange(0, 31);
        return true;
    }

    // ---- binary data, little-endian ----

    static int readInt(InputStream in) throws IOException {
        // Bytes 0x10 0x00 0x00 0x00 read as 16.
        return readNumber(in, 4);
    }

    static void writeInt(ByteArrayOutputStream out, int value) {
        writeNumber(out, value, 4);
    }

    /**
     * Each byte is shifted by i × 8 bits; with four bytes the last one lands in the sign bit, so
     * FF FF FF FF gives -1. Throwing at end of stream keeps -1 from being merged into the value.
     */
    private static int readNumber(InputStream in, int bytes) throws IOException {
        int value = 0;
        for (int i = 0; i < bytes; i++) {
            int b = in.read();
            if (b < 0)
                throw new IOException("end of stream");
            value |= b << (i << 3);
        }
        return value;
    }

    /**
     * ByteArrayOutputStream.write keeps only the low 8 bits, so each shift emits the next byte,
     * lowest first.
     */
    private static void writeNumber(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++)
            out.write(value >> (i << 3));
    }

    /**
     * With one-byte characters each char is 0–255; the length field's own width is set by
     * lengthBytes.
     */
    static String readString(InputStream in, int lengthBytes, int charBytes) throws IOException {
        int length = readNumber(in, lengthBytes);
        StringBuffer buffer = new StringBuffer(length);
        for (int i = 0; i < length; i++)
            buffer.append((char) readNumber(in, charBytes));
        return buffer.toString();
    }

    /**
     * The mirror of readString; with charBytes 1, characters above 255 lose their high byte.
     */
    static void writeString(ByteArrayOutputStream out, String s, int lengthBytes, int charBytes) {
        writeNumber(out, s.length(), lengthBytes);
        for (int i = 0; i < s.length(); i++)
            writeNumber(out, s.charAt(i), charBytes);
    }

    /**
     * Loops because read may return fewer bytes than asked for; a len of 0 reads nothing.
     */
    static void readFully(InputStream in, byte[] buf, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(buf, off, len);
            if (n < 0)
                throw new IOException("end of stream");
            off += n;
            len -= n;
        }
    }

    static InputStream openResource(String name) {
        return DataStreams.class.getResourceAsStream(name);
    }

    /**
     * Returns null on any failure, including a missing resource; the second argument is not used.
     */
    static Image loadImage(String name, Object unused) {
        try {
            InputStream in = openResource(name);
            Image image = Image.createImage(in);
            in.close();
            return image;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Keeps the array, so its length stays valid for later indexing.
     */
    static void clearGlyphs() {
        if (glyphs != null)
            for (int i = 0; i < glyphs.length; i++)
                glyphs[i] = null;
    }

    static void setWait(int frames) {
        waitCounter = frames;
    }

    /**
     * The repaint is asked for only once the player listener exists.
     */
    static void setProgress(int percent) {
        progress = percent;
        if (CGame.playerListener != null)
            CGame.playerListener.repaint();
    }

    // ---- the map and the view ----

    static void updateCamera() {
        cameraOffsetX = viewWidth << 6;
        cameraOffsetY = viewHeight << 6;
    }

    /**
     * Clears to black, then draws each cell that overlaps the screen at its screen position; cells
     * outside the grid are skipped, so they stay black. With viewY = -88, tileHeight 8 and
     * screenHeight 176, rows -11 through 10 are visited and the negative ones are skipped.
     */
    static void redrawBackground() {
        Graphics g = background.getGraphics();
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // The clip fields are zeroed only for this pass and restored afterwards, so the script's
        // region is kept.
        int left = clipLeft, right = clipRight, top = clipTop, bottom = clipBottom;
        clipLeft = clipRight = clipTop = clipBottom = 0;
        int rows = cellCountLimit / gridWidth;
        for (int row = floorDiv(viewY, tileHeight); row * tileHeight < viewY + screenHeight; row++) {
            for (int col = floorDiv(viewX, tileWidth); col * tileWidth < viewX + screenWidth; col++) {
                if (row < 0 || col < 0 || row >= rows || col >= gridWidth)
                    continue;
                int i = col + row * gridWidth;
                // Masking keeps frame numbers unsigned, so a byte 0xC8 is frame 200 and not -56.
                int v = cellArrayReady ? cellBytes[i] & 0xFF : cellValues[i] & 0xFFFF;
                spriteBank.drawFrame(g, v, col * tileWidth - viewX, row * tileHeight - viewY);
            }
        }
        clipLeft = left; clipRight = right; clipTop = top; clipBottom = bottom;
    }

    /**
     * Rounds toward negative infinity where / rounds toward zero: floorDiv(-90, 8) = -(97 / 8) =
     * -12, while -90 / 8 is -11. b must be positive.
     */
    private static int floorDiv(int a, int b) {
        return a >= 0 ? a / b : -((-a + b - 1) / b);
    }

    /**
     * The whole background is drawn, but the clip limits it to tile rows first to last; with
     * tileHeight 8, rows 2 to 4 copy pixels 16 to 39.
     */
    static void updateRange(int first, int last) {
        Graphics g = buffers[bufferA].getGraphics();
        g.setClip(0, first * tileHeight, screenWidth, (last - first + 1) * tileHeight);
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    static void presentBuffer(int index) {
        presented = index;
        if (CGame.playerListener != null)
            CGame.playerListener.repaint();
    }

    // ---- drawing into the buffer being drawn ----

    private static Graphics target() {
        Graphics g = buffers[bufferA].getGraphics();
        g.setColor(colorRed, colorGreen, colorBlue);
        return g;
    }

    static void drawSequence(boolean screen, short seq, short x, short y) {
        spriteBank.drawFrame(target(), seq, x, y);
    }

    /**
     * Shape 13 only records a region and draws nothing; a zero width or height clears it. Shape 6
     * fills and shape 7 outlines, with w - 1 and h - 1 because drawRect covers one pixel more than
     * its size. Other shapes draw nothing. The screen argument is not read.
     */
    static void drawShape(boolean screen, short shape, short x, short y, short w, short h) {
        if (shape == 13) {
            if (w == 0 || h == 0) {
                clipLeft = clipRight = clipTop = clipBottom = 0;
            } else {
                clipLeft = x;
                clipTop = y;
                clipRight = x + w;
                clipBottom = y + h;
            }
            return;
        }
        Graphics g = target();
        if (!SpriteSheet.clipToRegion(g, x, y, w, h))
            return;
        if (shape == 6)
            g.fillRect(x, y, w, h);
        else if (shape == 7)
            g.drawRect(x, y, w - 1, h - 1);
    }

    static void drawImage(boolean screen, int i, short x, short y) {
        Graphics g = target();
        if (SpriteSheet.clipToRegion(g, x, y, images[i].getWidth(), images[i].getHeight()))
            g.drawImage(images[i], x, y, Graphics.TOP | Graphics.LEFT);
    }

    // ---- string slots and text ----

    static String getString(int slot) {
        StringBuffer buffer = new StringBuffer();
        for (int i = stringOffsets[slot]; i < stringOffsets[slot + 1] && stringChars[i] != 0; i++)
            buffer.append((char) (stringChars[i] & 0xFF));
        return buffer.toString();
    }

    /**
     * Capacity 4 with "hello" stores "hell" with no terminator; "hi" stores h, i, 0, and the old
     * bytes after the 0 are no longer read.
     */
    static void setString(int slot, String s) {
        int start = stringOffsets[slot];
        int length = Math.min(s.length(), stringOffsets[slot + 1] - start);
        for (int i = 0; i < length; i++)
            stringChars[start + i] = (byte) s.charAt(i);
        if (start + length < stringOffsets[slot + 1])
            stringChars[start + length] = 0;
        stringCache[slot] = -1;
    }

    static int getStringLength(int slot) {
        return getString(slot).length();
    }

    /**
     * A pos outside the slot is ignored. Writing past the terminator does not lengthen the text,
     * so "ab" with a char at pos 3 still reads "ab", while writing 0 shortens it.
     */
    static void setChar(int slot, int pos, char ch) {
        if (pos >= 0 && stringOffsets[slot] + pos < stringOffsets[slot + 1]) {
            stringChars[stringOffsets[slot] + pos] = (byte) ch;
            stringCache[slot] = -1;
        }
    }

    /**
     * Returns 1 for equal and 0 otherwise. n > 0 compares only the first n characters, and a
     * nonzero mode ignores case: "Hello" and "help" with n = 3 give 0 in mode 0 and 1 in mode 1.
     */
    static int compareText(int mode, int a, int b, int n) {
        String first = getString(a);
        String second = getString(b);
        if (n > 0) {
            first = first.substring(0, Math.min(n, first.length()));
            second = second.substring(0, Math.min(n, second.length()));
        }
        if (mode != 0) {
            first = first.toLowerCase();
            second = second.toLowerCase();
        }
        return first.equals(second) ? 1 : 0;
    }

    /**
     * Marks every slot's width as stale, so each getStringWidth measures it again with the current
     * textStyle.
     */
    static void refreshGrids() {
        for (int i = 0; i < stringCache.length; i++)
            stringCache[i] = -1;
    }

    private static int lineWidth(String line) {
        int width = 0;
        for (int i = 0; i < line.length(); i++)
            width += glyphs[textStyle].charSpacing(line.charAt(i));
        return width;
    }

    /**
     * '|' splits lines and the result is the widest one. Because the loop runs while start <=
     * length, a trailing '|' adds an empty last line and an empty string measures 0. The result is
     * cached until a write or refreshGrids.
     */
    static int getStringWidth(int slot) {
        if (stringCache[slot] < 0) {
            String s = getString(slot);
            int width = 0;
            for (int start = 0; start <= s.length(); ) {
                int end = s.indexOf('|', start);
                if (end < 0)
                    end = s.length();
                width = Math.max(width, lineWidth(s.substring(start, end)));
                start = end + 1;
            }
            stringCache[slot] = width;
        }
        return stringCache[slot];
    }

    /**
     * One line more than there are '|' characters, so "a|b|c" is 3 × the line height.
     */
    static int getStringHeight(int slot) {
        String s = getString(slot);
        int lines = 1;
        for (int i = s.indexOf('|'); i >= 0; i = s.indexOf('|', i + 1))
            lines++;
        return lines * glyphs[textStyle].getLineHeight();
    }

    /**
     * alignY 1 centres the block on y and 2 puts its bottom there; alignX works the same way, line
     * by line. extra limits the characters drawn, counting each '|' as one, and -32768 means all
     * of them. With "ab|cd" and extra 4, "ab" uses 2, the '|' uses 1, and only "c" is drawn. The
     * text is drawn straight from stringChars at the slot offset plus the line start.
     */
    static void drawString(boolean screen, int subtype, int x, int y, int alignX, int alignY, int slot, int extra) {
        String s = getString(slot);
        int left = extra == -32768 ? s.length() : extra;
        Graphics g = target();
        GlyphRenderer font = glyphs[textStyle];
        int lineHeight = font.getLineHeight();
        if (alignY == 1)
            y -= getStringHeight(slot) >> 1;
        else if (alignY == 2)
            y -= getStringHeight(slot);
        for (int start = 0; start <= s.length() && left > 0; ) {
            int end = s.indexOf('|', start);
            if (end < 0)
                end = s.length();
            String line = s.substring(start, end);
            int lineX = x;
            if (alignX == 1)
                lineX -= lineWidth(line) >> 1;
            else if (alignX == 2)
                lineX -= lineWidth(line);
            int count = Math.min(left, line.length());
            if (count > 0)
                font.drawText(g, stringChars, stringOffsets[slot] + start, count, lineX, y, false);
            left -= count + 1;
            y += lineHeight;
            start = end + 1;
        }
    }

    // ---- platform ----

    static void launchResource(String url) {
        if (httpTask == null)
            httpTask = new HttpTask();
        httpTask.send(url);
    }

    /**
     * Any exception from platformRequest is dropped.
     */
    static void openMedia(String name) {
        try {
            CGame.appManager.platformRequest(name);
        } catch (Exception e) {
        }
    }
}
