/*
 * Loads a sprite sheet from a name + ".bin" table plus numbered PNG images, and draws its frames.
 * Each frame holds four values (x offset, y offset, cell index, flag bits) pointing to a cell of
 * five (source x, source y, width, height, image index). The format byte selects byte storage (5)
 * or 16-bit storage for both tables. drawFrame resolves a frame to its cell through getCellBase,
 * trims the target to the screen and the DataStreams clip region, and blits the cell's area of its
 * image, flipped when the flags say so. Loading can also rebuild the shared DataStreams glyph
 * list.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
	private byte[] cells;
	private byte[] offsets;

	private short[] cellsShort;
	private short[] offsetsShort;

	private int cellCount;

	private int frameCount;

	private Image[] images;

	private String baseName;
	private int imageCount;
	private short format;

	/**
	 * Load sheet data from the resource stream name + ".bin". File format:
	 *   header byte, format byte (5=byte cells, else short cells),
	 *   cellCount, frameCount, imageCount (1B),
	 *   1 reserved byte, imageCount ints (ignored), glyphCount (1B, 0x7F mask),
	 *   glyphCount ints (glyph ids), cell data arrays,
	 *   offset data arrays.
	 */
	private boolean load(String name, boolean skipGlyphs) {
		int[] glyphCodes = null;
		int glyphCount = 0;

		try {
			baseName = name;

			InputStream stream;
			if ((stream = DataStreams.openResource(name + ".bin")) != null) {
				stream.read(); // header byte (ignored)
				format = (short) (stream.read() & 0xFF);
				cellCount = DataStreams.readInt(stream);
				frameCount = DataStreams.readInt(stream);
				imageCount = stream.read();
				stream.read(); // reserved

				// skip per-image ints (ignored by renderer)
				for (int s = 0; s < imageCount; s++)
					DataStreams.readInt(stream);

				// The top bit of the count byte is masked off, so at most 127 glyph codes are
				// read.
				if ((glyphCount = stream.read() & 0x7F) != 0) {
					glyphCodes = new int[glyphCount];
					for (int g = 0; g < glyphCount; g++)
						glyphCodes[g] = DataStreams.readInt(stream);
				}

				int bufSize;
				if (format == 5) {
					// The file stores each of the five cell fields as its own column of cellCount
					// values; the loops below interleave them so cell i's fields sit at i*5
					// through i*5+4. Frame values are interleaved the same way, four per frame.
					cells = new byte[cellCount * 5];
					offsets = new byte[frameCount << 2];

					bufSize = frameCount;
					if (cellCount > bufSize)
						bufSize = cellCount;
					// One buffer, sized for the longer column, is reused for every column.
					byte[] buf = new byte[bufSize];

					for (int c = 0; c < 5; c++) {
						DataStreams.readFully(stream, buf, 0, cellCount);
						for (int i = 0; i < cellCount; i++)
							cells[(i * 5) + c] = buf[i];
					}
					for (int o = 0; o < 4; o++) {
						DataStreams.readFully(stream, buf, 0, frameCount);
						for (int i = 0; i < frameCount; i++)
							offsets[(i << 2) | o] = buf[i];
					}
				} else {
					cellsShort = new short[cellCount * 5];
					offsetsShort = new short[frameCount << 2];

					// Short columns take two bytes per value, so the buffer is twice the larger
					// count.
					bufSize = frameCount << 1;
					if (cellCount << 1 > bufSize)
						bufSize = cellCount << 1;
					byte[] buf = new byte[bufSize];

					for (int c = 0; c < 5; c++) {
						DataStreams.readFully(stream, buf, 0, cellCount << 1);
						for (int i = 0; i < cellCount; i++) {
							// Values are little-endian: bytes 0x34 then 0x12 give 0x1234.
							cellsShort[(i * 5) + c] = (short) (buf[i << 1] & 0xFF);
							cellsShort[(i * 5) + c] |= (short)((buf[(i << 1) + 1] & 0xFF) << 8);
						}
					}
					for (int o = 0; o < 4; o++) {
						DataStreams.readFully(stream, buf, 0, frameCount << 1);
						for (int i = 0; i < frameCount; i++) {
							offsetsShort[(i << 2) | o] = (short) (buf[i << 1] & 0xFF);
							offsetsShort[(i << 2) | o] |= (short)((buf[(i << 1) + 1] & 0xFF) << 8);
						}
					}
				}

				stream.close();

				// Unless skipped, the global glyph list is replaced by one GlyphRenderer per code
				// read above, each given this sheet.
				if (!skipGlyphs) {
					DataStreams.clearGlyphs();
					DataStreams.glyphs = null;
					DataStreams.glyphs = new GlyphRenderer[glyphCount];
					for (int g = 0; g < glyphCount; g++)
						DataStreams.glyphs[g] = new GlyphRenderer(this, glyphCodes[g]);
				}

				return true;
			}
		} catch (Exception e) {}

		return false;
	}

	public SpriteSheet(String baseName, boolean skipGlyphs) {
		if (!load(baseName, skipGlyphs))
			return;
		images = new Image[imageCount];
		loadImages();
	}

	private void loadImages() {
		boolean ownSequence = false;

		// Only the call that switched imageLoadActive on clears it and the two related flags, so a
		// load nested inside an outer sequence leaves them for that outer call.
		if (!DataStreams.imageLoadActive) {
			DataStreams.imageLoadActive = true;
			ownSequence = true;
		}

		for (int i = 0; i < images.length; i++) {
			// Image i is read from the base name plus i: base "ui" and i 2 give "ui2.png". Slots
			// already filled are kept.
			String path = baseName + i + ".png";

			if (images[i] == null)
				images[i] = DataStreams.loadImage(path, null);
		}

		if (ownSequence) {
			 DataStreams.imageLoadActive = false;
			 DataStreams.imageLoadFlag = false;
			 DataStreams.imageLoadPending = false;
		}
	}

	/**
	 * Returns where the frame's cell starts in the cell array, i.e. cell index * 5. In byte format
	 * the index is 12 bits, the low byte at pos+2 and the rest in the low nibble of pos+3, which
	 * masks off the flag bits: 0x10 and 0x41 give 0x110 = 272, so the base is 1360. In short
	 * format pos+2 holds the index, and the product is masked to 16 bits.
	 */
	private int getCellBase(int index) {
		int pos = index << 2;

		if (format == 5)
			return (256 * (255 & offsets[pos + 3]) + (255 & offsets[pos + 2]) & 4095) * 5;
		else
			return 65535 & (65535 & offsetsShort[pos + 2]) * 5;
	}

	/**
	 * In byte format the stored byte is sign-extended when flag 0x40 is set, so 0xFB becomes -5
	 * and the result is 5; without the flag, 0x0A gives -10. Short format uses flag bit 0x2 the
	 * same way.
	 */
	public final int getOffsetX(int index) {
		int pos = index << 2;

		int value;
		if (format == 5) {
			value = offsets[pos] & 0xFF;
			if ((offsets[pos + 3] & 0x40) != 0)
				value |= -256;
		} else {
			value = offsetsShort[pos] & 0xFFFF;
			if ((offsetsShort[pos + 3] & 0x2) != 0)
				value |= 0xFFFF0000;
		}
		return -value;
	}

	/**
	 * Mirrors getOffsetX for y, with sign flag 0x80 in byte format and 0x1 in short format.
	 */
	public final int getOffsetY(int index) {
		int pos = index << 2;

		int value;
		if (format == 5) {
			value = offsets[pos + 1] & 0xFF;
			if ((offsets[pos + 3] & 0x80) != 0)
				value |= -256;
		} else {
			value = offsetsShort[pos + 1] & 0xFFFF;
			if ((offsetsShort[pos + 3] & 0x1) != 0)
				value |= 0xFFFF0000;
		}
		return -value;
	}

	public final int getWidth(int index) {
		int cellOffset = getCellBase(index);

		if (format == 5)
			return cells[cellOffset + 2] & 0xFF;
		else
			return 65535 & cellsShort[cellOffset + 2];
	}

	public final int getHeight(int index) {
		int cellOffset = getCellBase(index);

		if (format == 5)
			return cells[cellOffset + 3] & 0xFF;
		else
			return 65535 & cellsShort[cellOffset + 3];
	}

	/**
	 * When all four DataStreams clip bounds are 0, no region applies and the rectangle becomes the
	 * clip unchanged. Otherwise it is intersected with the region, whose right and bottom are
	 * exclusive: clipLeft 10 and clipRight 20 turn x 4, w 20 into x 10, w 10. A false result
	 * leaves the Graphics clip untouched.
	 */
	public static boolean clipToRegion(Graphics g, int x, int y, int w, int h) {
		if (DataStreams.clipLeft != 0 || DataStreams.clipRight != 0 || DataStreams.clipTop != 0 || DataStreams.clipBottom != 0) {
			if (DataStreams.clipLeft > x) {
				w -= DataStreams.clipLeft - x;
				x = DataStreams.clipLeft;
			}

			if (DataStreams.clipTop > y) {
				h -= DataStreams.clipTop - y;
				y = DataStreams.clipTop;
			}

			if (DataStreams.clipRight < x + w)
				w = DataStreams.clipRight - x;

			if (DataStreams.clipBottom < y + h)
				h = DataStreams.clipBottom - y;

			if (w <= 0 || h <= 0)
				return false;
		}

		g.setClip(x, y, w, h);
		return true;
	}

	/**
	 * Draw a sprite frame at (x, y), clipped to the screen and the clip region.
	 * Offsets are negated so that a negative offset shifts the sprite left/up.
	 */
	public final void drawFrame(Graphics g, int frameIndex, int x, int y) {
		if (frameIndex >= 0 && frameIndex < frameCount) {
			int screenW = DataStreams.screenWidth;
			int screenH = DataStreams.screenHeight;

			int cellOffset = getCellBase(frameIndex);

			int frameW;
			int frameH;
			if (format == 5) {
				frameW = cells[cellOffset + 2] & 0xFF;
				frameH = cells[cellOffset + 3] & 0xFF;
			} else {
				frameW = 65535 & cellsShort[cellOffset + 2];
				frameH = 65535 & cellsShort[cellOffset + 3];
			}

			// The flip code is bits 4-5 of the flag byte in byte format and bits 2-3 in short
			// format.
			int flip;
			if (format == 5)
				flip = (offsets[(frameIndex << 2) + 3] >> 4) & 3;
			else
				flip = (offsetsShort[(frameIndex << 2) + 3] >> 2) & 3;

			// A zero-width frame draws nothing; height is checked only after screen trimming.
			if (frameW <= 0)
				return;

			int origW = frameW;
			int origH = frameH;

			int offsetX = getOffsetX(frameIndex);
			int offsetY = getOffsetY(frameIndex);

			int imageIdx;
			if (format == 5)
				imageIdx = cells[cellOffset + 4] & 0xFF;
			else
				imageIdx = 65535 & cellsShort[cellOffset + 4];
			Image img = images[imageIdx];

			int drawX = x + offsetX;
			int drawY = y + offsetY;

			int clipX = drawX;
			int clipY = drawY;

			// Screen trimming narrows only the clip rectangle; drawX and drawY keep the unclipped
			// position where the image is placed.
			if (drawX < 0) {
				frameW += drawX;
				clipX = 0;
			}

			if (drawY < 0) {
				frameH += drawY;
				clipY = 0;
			}

			if (clipY + frameH > screenH)
				frameH = screenH - clipY;

			if (clipX + frameW > screenW)
				frameW = screenW - clipX;

			if (frameW > 0 && frameH > 0) {
				if (!clipToRegion(g, clipX, clipY, frameW, frameH))
					return;

				int srcX;
				if (format == 5)
					srcX = cells[cellOffset] & 0xFF;
				else
					srcX = 65535 & cellsShort[cellOffset];

				int srcY;
				if (format == 5)
					srcY = cells[cellOffset + 1] & 0xFF;
				else
					srcY = 65535 & cellsShort[cellOffset + 1];

				// An unflipped frame draws the whole sheet image, shifted so the cell's source
				// corner lands at (drawX, drawY); the clip set above hides everything outside the
				// cell.
				if (flip == 0) {
					g.drawImage(img, drawX - srcX, drawY - srcY, 0);
				} else {
					// Stored codes map to Sprite transforms: 1 becomes TRANS_MIRROR (2), 2 becomes
					// TRANS_MIRROR_ROT180 (1), and 3 passes through as TRANS_ROT180. drawRegion
					// gets the untrimmed size and relies on the clip for trimming.
					switch (flip) {
					case 1:
						flip = 2;
						break;
					case 2:
						flip = 1;
					}
					g.drawRegion(img, srcX, srcY, origW, origH, flip, drawX, drawY, 0);
				}
			}
		}
	}
}
