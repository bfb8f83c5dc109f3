/*
 * Measures per-character advance widths from a sprite sheet that holds two frames per character,
 * one at base+slot and one 224 frames higher, and draws byte strings with both frames overlaid.
 * Widths are computed once in the constructor, and drawing, spacing and line height read the
 * shared DataStreams.glyphSheet.
 */
import javax.microedition.lcdui.Graphics;

final class GlyphRenderer {
    byte[] glyphSpacing;
    int letterSpacing;
    private boolean fixedPitch;
    private int baseIndex;

    /**
     * Bit 0x8000 of glyphCode selects fixed pitch, and the low 15 bits give the base frame. A
     * slot's width is the union of both frames' extents minus one, or the first frame alone when
     * the second is empty or pitch is fixed. Slots 0 and 128 get two thirds of slot 33 ('A') minus
     * one; for example, 9 gives 18/3-1=5.
     */
    GlyphRenderer(SpriteSheet sheet, int glyphCode) {
        this.fixedPitch = (glyphCode & 32768) != 0;
        this.baseIndex = glyphCode & 32767;
        
        this.glyphSpacing = new byte[224];
        
        // MAX_VALUE marks spacing as unset, and getLetterSpacing returns -1 for it.
        this.letterSpacing = Integer.MAX_VALUE;
        
        for (int i = 1; i < 224; ++i) {
            int idx = i + baseIndex;

            int xL = sheet.getOffsetX(idx);
            int xU = sheet.getOffsetX(224 + idx);
            int rL = xL + sheet.getWidth(idx);
            int rU = xU + sheet.getWidth(224 + idx);

            if (xU == rU || this.fixedPitch) {
                this.glyphSpacing[i] = (byte)(rL - xL - 1);
            } else {
                int minX = (xL < xU) ? xL : xU;
                int maxR = (rL > rU) ? rL : rU;
                this.glyphSpacing[i] = (byte)(maxR - minX - 1);
            }
        }

        this.glyphSpacing[128] = this.glyphSpacing[0] = (byte)((this.glyphSpacing[33] << 1) / 3 - 1);
    }

    public final int getLetterSpacing(int buffer_index) {
        if (this.letterSpacing == Integer.MAX_VALUE) return -1;
        return this.letterSpacing;
    }

    /**
     * Maps bytes 32..255 to slots 0..223 and control codes to slot 0; for example, 'A' (65) gives
     * 33.
     */
    static int charIndex(int charCode) {
        int c = charCode & 0xFF;
        int idx = c - 32;
        if (c < 32) idx = 0;
        return idx;
    }

    /**
     * Shifts the pen left by the first glyph's leftmost offset, using 'A' for a space or control
     * character. Drawing stops at a zero byte; slot 124 is neither drawn nor advanced. Fixed mode
     * uses slot 16 ('0') for every advance. Returns the pen position without the shift.
     */
    public final int drawText(Graphics g, byte[] str, int offset, int length, int x, int y, boolean fixed) {
        int gap = DataStreams.charGap;
        int firstChar = str[offset] & 0xFF;

        int firstCharIdx = charIndex(firstChar);
        int leftBearing;

        if (firstCharIdx == 0) {
            int referenceIdx = charIndex(65);
            leftBearing = DataStreams.glyphSheet.getOffsetX(this.baseIndex + referenceIdx);
        } else {
            int upper = DataStreams.glyphSheet.getOffsetX(this.baseIndex + firstCharIdx);
            if (this.fixedPitch) {
                leftBearing = upper;
            } else {
                int lower = DataStreams.glyphSheet.getOffsetX(this.baseIndex + firstCharIdx + 224);
                leftBearing = (upper < lower) ? upper : lower;
            }
        }

        int dx = -leftBearing;
        int limit = offset + length;

        for (int i = offset; i < limit; i++) {
            if (str[i] == 0) break;

            int charCode = str[i] & 0xFF;
            int idx = charIndex(charCode);

            if (idx != 124) {
                int realIdx = idx + this.baseIndex;

                if (DataStreams.glyphSheet.getWidth(realIdx) != 0) {
                    DataStreams.glyphSheet.drawFrame(g, realIdx, x + dx, y);
                    DataStreams.glyphSheet.drawFrame(g, 224 + realIdx, x + dx, y);
                }

                int advance = fixed ? this.glyphSpacing[16] : this.glyphSpacing[idx];
                x += advance + gap;
            }
        }
        return x;
    }

    public final int charSpacing(int c) {
        return this.glyphSpacing[charIndex(c)] + DataStreams.charGap;
    }

    public final int getLineHeight() {
        // Height of the 'A' frame times 10/8; for example, 16 gives 20.
        return (DataStreams.glyphSheet.getHeight(this.baseIndex + 65 - 32) * 10) >> 3;
    }
}
