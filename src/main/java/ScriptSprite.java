/*
 * Runs a bytecode interpreter that drives each active sprite. updateSprites walks the sprites in
 * sorted order each frame, culls those outside the view, and calls runScript. runScript decodes
 * opcodes from the shared code array until one yields or ends the sprite. Operands resolve to
 * shared registers, per-sprite locals or the target sprite's locals, and compare and arithmetic
 * results land in condResult for the branch opcodes. Subroutine calls push five-byte frames onto
 * the owning sprite's stack and can hand the turn to another sprite through jumpIndex, which
 * updateSprites follows until it is -1. After the scripts run, sprites are resorted by sortBias
 * plus posY when requested, the background is redrawn if the map changed, and the two buffers are
 * swapped and presented.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Image;

/**
 * Each instance is one script-driven sprite with its own program counter, locals, position,
 * bounding box and call stack; the static members hold the sprite table, the update order and the
 * registers every script shares.
 */
final class ScriptSprite extends DataStreams {
    /**
     * Image slot chosen by extended opcode 139 and used by the image load, draw and size opcodes;
     * it is shared by all sprites.
     */
    private static int imageIndex;
    /**
     * Current position in spriteOrder during updateSprites; spawnSprite lowers it when it removes
     * an earlier entry, so the running loop does not skip a sprite.
     */
    private static int iterIndex;
    /**
     * Opcode being run; extended opcodes shift their sub-opcode bytes into it, so the bytes 63
     * then 9 leave 63 << 8 | 9 = 16137.
     */
    private static int opcodeWord;
    /**
     * Bit queue telling each operand reader whether its operand is a register reference: bit 0
     * belongs to the next operand, and each reader shifts the queue right by one. A value of -1
     * stays -1 under >>, so every operand is resolved.
     */
    private static int argFlags;
    /**
     * Number of sprite slots handed out so far; slots below it may be null, and spawnSprite reuses
     * them before the count grows.
     */
    public static int spriteCount;
    /**
     * Sprite table indexed by selfIndex; a null entry is a free slot.
     */
    public static ScriptSprite[] sprites;
    /**
     * Number of valid entries at the front of spriteOrder.
     */
    public static int activeCount;
    /**
     * Update and draw order as indices into sprites; entries of -9999 are skipped by
     * updateSprites.
     */
    public static short[] spriteOrder;
    /**
     * Sort keys parallel to spriteOrder, rebuilt as sortBias + posY just before sorting.
     */
    public static int[] spriteSortKey;
    /**
     * Non-zero when spriteOrder must be resorted after this frame's scripts. It is reset at the
     * start of each updateSprites call and raised by opcode 49, by a finished script and by
     * extended opcode 73.
     */
    private static short sortRequest;
    /**
     * Size of each register bank; the operand ranges in resolveArg and storeArg are multiples of
     * it.
     */
    private static final int LOCALS = 60;
    /**
     * Registers shared by every sprite script, reached through operands 0-59 and 120-127.
     */
    private static int[] registers = new int[LOCALS];
    /**
     * Set by extended opcode 214; a locked sprite cannot be flagged for removal by markRemoved.
     */
    private boolean locked;
    /**
     * Block written by saveScene and read by loadScene, and accessed by extended opcodes 2 and 3
     * as 16-bit little-endian slots.
     */
    private static byte[] globalData = new byte[DataStreams.saveDataSize];
    /**
     * First string slot and number of slots stored after globalData by saveScene and read back by
     * loadScene; both are set by extended opcode 50/0.
     */
    private static int stringBase = 0;
    private static int stringCount = 0;
    /**
     * Index into code of the next byte to decode; it persists between frames, so a script resumes
     * where it yielded.
     */
    private int pc;
    /**
     * Loop start recorded by opcode 22 and jumped back to by opcode 13.
     */
    private int labelPc;
    /**
     * Result register for compares and arithmetic, tested by the conditional branch opcodes.
     */
    private int condResult;
    /**
     * Branch or call target; set by the jump opcodes and read by pushFrame as the address the
     * called sprite should run.
     */
    private int nextPc;
    /**
     * Culling rule read by updateSprites. -1 never culls, and -3 runs only while waitCounter is
     * non-zero. A positive value widens the view by that many tiles, and any other value culls
     * against the plain view.
     */
    public byte cullMargin;
    /**
     * Added to posY to form the sort key; the opcodes store a byte shifted left by 16, so one bias
     * step outweighs any posY below 65536.
     */
    private int sortBias;
    /**
     * Cell of the sprite's position and the pixel offset inside that cell; moveBy keeps them
     * consistent with posX/posY.
     */
    private short cellX;
    private short cellY;
    private short subX;
    private short subY;
    /**
     * Pixel position, in world coordinates for coordMode 0 and screen-relative otherwise; a posX
     * of -1 means not yet placed, and culling is skipped for such a sprite.
     */
    private short posX;
    private short posY;
    /**
     * Bounding box in the same space as posX/posY, taken from the current sequence or from the
     * last drawn text, shape or image; used for culling and hit tests.
     */
    private short clipX1;
    private short clipY1;
    private short clipX2;
    private short clipY2;
    /**
     * Screen position computed by isOnScreen for the next draw call.
     */
    private short screenX;
    private short screenY;
    /**
     * posX and posY with seven fractional bits, so posX equals fixedX >> 7 after every move.
     */
    private int fixedX;
    private int fixedY;
    /**
     * Screen offset applied in the non-zero coordinate modes to centre the cell grid in the view;
     * set by setScreenMode.
     */
    private short offsetX;
    private short offsetY;
    /**
     * Offset of the current animation frame's first sequence from the base kind, stepping by the
     * frame stride.
     */
    private short loopIndex;
    /**
     * Own slot in sprites, also used as the owner key for the call stack.
     */
    private short selfIndex;
    /**
     * Calls left before updateAnimation advances loopIndex.
     */
    private byte loopCounter;
    /**
     * Base sequence of the last updateAnimation call; a change restarts the animation.
     */
    private short lastKind;
    /**
     * Sprite whose locals are reached by operands 128 and above; -1 when none is chosen.
     */
    private short targetIndex;
    /**
     * Sprite tested by findHitSprite; spawnSprite sets it to the spawning sprite.
     */
    private short queryIndex;
    /**
     * 0 for world coordinates, 1-6 for the screen-anchored layouts chosen in setScreenMode.
     */
    private byte coordMode;
    /**
     * Sequence last set by setSequence, or -1 when the box does not come from a sequence; -1 also
     * exempts the sprite from culling.
     */
    private short currentSeq;
    /**
     * Set by markRemoved; updateSprites frees the slot the next time it reaches this sprite.
     */
    private boolean removed;
    /**
     * Direction of the last updateAnimation call, true for reverse.
     */
    private boolean wasNegative;
    /**
     * Per-sprite variables reached by operands 60-119, and by other sprites through operands 128
     * and above.
     */
    private int[] locals = new int[DataStreams.localCount];
    /**
     * Call stack of five-byte frames. Only the owner sprite's stack is used, and 100 bytes hold 20
     * nested frames.
     */
    private byte[] stack;
    private int stackTop;
    /**
     * Grid cell size used by setPositionCell and the overlay lookups; copied from
     * frameWidth/frameHeight at the start of each runScript call and by setScreenMode.
     */
    private short cellWidth;
    private short cellHeight;
    /**
     * Scratch values for the helper commands; they carry nothing from one opcode to the next.
     */
    private int tmpG;
    private int tmpF;
    private int tmpE;
    private int tmpD;
    private int tmpC;
    private int tmpB;
    private int tmpA;

    /**
     * Starts the script at startPc with tile-sized cells, no target and an empty stack; posX is
     * left at 0 here and set to -1 by spawnSprite.
     */
    ScriptSprite(int startPc, short index) {
        this.pc = startPc;
        this.frameWidth = (short)tileWidth;
        this.frameHeight = (short)tileHeight;
        this.targetIndex = -1;
        this.selfIndex = index;
        this.stack = new byte[100];
        this.stackTop = 0;
    }

    /**
     * Sorts spriteOrder[left..right] ascending by spriteSortKey with a Hoare-style quicksort,
     * swapping both arrays together so each key stays paired with its index. Example: keys 30, 10,
     * 20 with pivot 10 swap the first two entries, and the recursion on the last two then orders
     * 30 and 20.
     */
    private static void sortSprites(int left, int right) {
        int i = left;
        int j = right;
        int pivot = spriteSortKey[(left + right) / 2];

        while(i <= j) {
            while(spriteSortKey[i] < pivot) {
                ++i;
            }

            while(spriteSortKey[j] > pivot) {
                --j;
            }

            if(i <= j) {
                // Entries with equal keys are never exchanged, but i and j still move inward past
                // them.
                if(spriteSortKey[i] != spriteSortKey[j]) {
                    short swapIdx = spriteOrder[i];
                    spriteOrder[i] = spriteOrder[j];
                    spriteOrder[j] = swapIdx;
                    int  swapKey = spriteSortKey[i];
                    spriteSortKey[i] = spriteSortKey[j];
                    spriteSortKey[j] = swapKey;
                }

                ++i;
                --j;
            }
        }

        if(left < j) {
            sortSprites(left, j);
        }

        if(i < right) {
            sortSprites(i, right);
        }

    }

    /**
     * Runs one frame: each eligible sprite's script in spriteOrder order, then the optional
     * resort, the background redraw and the buffer swap. Returning early when CGame.running turns
     * false skips the sort, redraw and present for that frame.
     */
    public static void updateSprites() {
        sortRequest = 0;
        dirty = false;
        ++GameState.frameCounter;

        for(iterIndex = 0; iterIndex < activeCount; ++iterIndex) {
            short spriteIdx = spriteOrder[iterIndex];
            // -9999 marks an empty order entry; while filterEnabled is set, only the sprite at
            // filterIndex runs.
            boolean isActive = spriteIdx != -9999 && (!filterEnabled || spriteIdx == filterIndex);
            if(isActive) {
                if(!CGame.running) {
                    return;
                }

                if(sprites[spriteIdx] != null) {
                    // Removal is applied here, so a sprite flagged by markRemoved runs no further
                    // script and its slot becomes free for spawnSprite.
                    if(sprites[spriteIdx].removed) {
                        sprites[spriteIdx] = null;
                    } else {
                        byte margin = sprites[spriteIdx].cullMargin;
                        // A cullMargin of -3 idles the sprite while waitCounter is zero; otherwise
                        // the sprite runs as if it were never culled.
                        if(margin == -3) {
                            if(waitCounter == 0) {
                                continue;
                            }

                            margin = -1;
                        }

                        // Culling needs a placed sprite with a sequence box; any other sprite
                        // always runs.
                        if(margin != -1 && sprites[spriteIdx].posX != -1 && sprites[spriteIdx].currentSeq != -1) {
                            int extraCullMargin = 0;
                            int yCullMargin = 0;
                            // Example: margin 2 with 16-pixel tiles widens the view by 32 pixels
                            // on each side, so a box ending 20 pixels left of viewX still runs.
                            if(sprites[spriteIdx].cullMargin > 0) {
                                extraCullMargin = margin * tileWidth;
                                yCullMargin = margin * tileHeight;
                            }

                            if(sprites[spriteIdx].clipX2 < viewX - extraCullMargin || sprites[spriteIdx].clipX1 > viewX + viewWidth + extraCullMargin || sprites[spriteIdx].clipY1 > viewY + viewHeight + yCullMargin || sprites[spriteIdx].clipY2 < viewY - yCullMargin) {
                                continue;
                            }
                        }

                        // jumpIndex names the sprite to run next, and ownerIndex names the sprite
                        // whose stack holds the call frames. runScript resets jumpIndex to -1, and
                        // pushFrame or popFrame set it to pass the rest of this turn to another
                        // sprite.
                        jumpIndex = spriteIdx;
                        ownerIndex = spriteIdx;

                        do {
                            boolean done = sprites[jumpIndex].runScript(jumpIndex);
                            if(!CGame.running) {
                                return;
                            }

                            // A true result frees the slot that started this turn, even when the
                            // finishing script was running on a sprite reached through jumpIndex.
                            if(done) {
                                sprites[spriteIdx] = null;
                                sortRequest = 100;
                            }
                        } while(jumpIndex != -1);
                    }
                }
            }
        }

        int count;
        int spriteSystemIdx;
        // Keys are sortBias + posY. Empty entries, negative indices and sprites whose selfIndex is
        // -1 get Integer.MAX_VALUE, so they sort to the end. Example: a bias of 1 << 16 with posY
        // 40 gives 65576, which places that sprite after any unbiased sprite with posY under
        // 65536.
        if(sortRequest > 0) {
            for(spriteSystemIdx = 0; spriteSystemIdx < activeCount; ++spriteSystemIdx) {
                count = Integer.MAX_VALUE;
                short j;
                if((j = spriteOrder[spriteSystemIdx]) >= 0 && sprites[j] != null && sprites[j].selfIndex != -1) {
                    count = sprites[j].sortBias + sprites[j].posY;
                }

                spriteSortKey[spriteSystemIdx] = count;
            }

            sortSprites(0, activeCount - 1);
        }

        // A map edit during the scripts (dirty) triggers a background redraw unless noRedraw is
        // set.
        if(!noRedraw && dirty) {
            DataStreams.redrawBackground();
        }

        //swap the two buffers using a temp variable
        spriteSystemIdx = bufferA;
        bufferA = bufferB;
        bufferB = spriteSystemIdx;

        // After the swap, bufferB holds the buffer that was bufferA, and that buffer is presented.
        DataStreams.updateRange(0,31);
        DataStreams.updateRange(0,31);
        DataStreams.presentBuffer(bufferB);
    }

    /**
     * Reads a zero-terminated byte string from code at pc and leaves pc just past the terminator.
     * Each byte becomes one char after sign extension, so bytes 128-255 map to chars
     * 0xFF80-0xFFFF.
     */
    private String readString() {
        StringBuffer buffer = new StringBuffer();

        while(code[this.pc] != 0) {
            buffer.append((char)code[this.pc++]);
        }

        this.pc++;
        return buffer.toString();
    }

    /**
     * Reads a signed byte operand; when the next argFlags bit is set, the byte is a register
     * reference and that register's value is returned. Each operand reader consumes one argFlags
     * bit whether or not it is set, so the order of operands must match the flag bits.
     */
    private int readByteArg() {
        int val = code[this.pc++];
        if ((argFlags & 1) != 0) {
            val = this.resolveArg(val);
        }
        argFlags >>= 1;
        return val;
    }

    private int readShortArg() {
        // Little-endian 16-bit value whose high byte is sign-extended: bytes 0x34, 0x12 give 4660,
        // and 0xFF, 0xFF give -1. With the flag bit set, only the low byte selects the register,
        // because resolveArg masks to 8 bits.
        int val = (code[this.pc+1] << 8) | (code[this.pc] & 0xFF);
        this.pc += 2;
        if ((argFlags & 1) != 0) {
            val = this.resolveArg(val);
        }
        argFlags >>= 1;
        return val;
    }

    private int readIntArg() {
        // Little-endian 32-bit value built from four bytes; the top byte supplies the sign.
        int val = ((code[this.pc+3] << 8 | code[this.pc+2] & 0xFF) 
                << 8 | code[this.pc+1] & 0xFF) << 8 | code[this.pc] & 0xFF;
        this.pc += 4;
        if ((argFlags & 1) != 0) {
            val = this.resolveArg(val);
        }
        argFlags >>= 1;
        return val;
    }

    private int readInt24Arg() {
        // Little-endian 24-bit value with the top byte sign-extended, used for code addresses:
        // bytes 0x10, 0x27, 0x00 give 10000.
        int val = (code[this.pc+2] << 8 | code[this.pc+1] & 0xFF) << 8 | code[this.pc] & 0xFF;
        this.pc += 3;
        if ((argFlags & 1) != 0) {
            val = this.resolveArg(val);
        }
        argFlags >>= 1;
        return val;
    }

    // operands 0-59 and 120-127 are shared registers, 60-119 this sprite's locals, 128+ the target sprite's locals
    private int resolveArg(int operand) {
        // Masking makes a negative code byte address the upper ranges: byte -126 becomes 130,
        // which is local 2 of the target sprite, while operand 122 maps to registers[53].
        operand &= 255;
        if (operand < LOCALS) {
            return registers[operand];
        } else if (operand < LOCALS * 2) {
            return this.locals[operand - LOCALS];
        } else if (operand < LOCALS * 2 + 8) {
            return registers[operand - LOCALS * 2 + 51];
        } else {
            // With no valid target (targetIndex -1, a null slot or an index past the locals), the
            // failure is printed and the operand reads as 0.
            try {
                return sprites[this.targetIndex].locals[operand - 128];
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }
    }

    /**
     * Writes to the same place resolveArg reads from; a write through an invalid target sprite is
     * dropped without effect.
     */
    private void storeArg(int operand, int value) {
        operand &= 255;
        if (operand < LOCALS) {
            registers[operand] = value;
        } else if (operand < LOCALS * 2) {
            this.locals[operand - LOCALS] = value;
        } else if (operand < LOCALS * 2 + 8) {
            registers[operand - LOCALS * 2 + 51] = value;
        } else {
            try {
                sprites[this.targetIndex].locals[operand - 128] = value;
            } catch (Exception e) {
            }
        }
    }

    /**
     * Row-major cell index into the map, with gridWidth cells per row. In coordMode 0 it comes
     * from cellX/cellY: cell (3, 2) with gridWidth 20 gives 43. In the screen modes it is
     * recomputed from the pixel position plus the view scroll and screen offset, divided by the
     * tile size.
     */
    private int computeCellIndex() {
        return this.coordMode == 0 ? this.cellX + this.cellY * gridWidth : (viewX + this.posX + this.offsetX) / tileWidth + (viewY + this.posY + this.offsetY) / tileHeight * gridWidth;
    }

    /**
     * Converts script units to the 7-bit fixed-point position, where one cell is 64 units: value *
     * frameWidth * 2 >> 7 equals value * frameWidth / 64. Example: frameWidth 16 and value 4 give
     * 128, which is one pixel.
     */
    private int scaleX(int value) {
        return value * this.frameWidth << 1;
    }

    private int scaleY(int value) {
        return value * this.frameHeight << 1;
    }

    /**
     * Inverse of scaleY, from fixed point back to script units: 128 with frameHeight 16 gives 4.
     * The integer division truncates toward zero.
     */
    private int unscaleY(int value) {
        return (value >> 1) / this.frameHeight;
    }

    /**
     * Inverse of scaleX, truncating the same way.
     */
    private int unscaleX(int value) {
        return (value >> 1) / this.frameWidth;
    }

    /**
     * Selects a sequence and rebuilds the bounding box from the sprite bank's offset and size for
     * it, relative to posX/posY.
     */
    private void setSequence(short seq) {
        this.currentSeq = seq;
        this.clipX1 = (short)(this.posX + spriteBank.getOffsetX(this.currentSeq));
        this.clipY1 = (short)(this.posY + spriteBank.getOffsetY(this.currentSeq));
        this.clipX2 = (short)(this.clipX1 + spriteBank.getWidth(this.currentSeq));
        this.clipY2 = (short)(this.clipY1 + spriteBank.getHeight(this.currentSeq));
    }

    /**
     * Decides visibility and, as a side effect, sets screenX/screenY for the next draw. Nothing
     * counts as visible before a viewport is set. In coordMode 0 the box is tested against the
     * view rectangle; the screen-anchored modes skip the test and always report visible.
     */
    private boolean isOnScreen() {
        if(!viewportSet) {
            return false;
        } else {
            if(this.coordMode == 0) {
                short left = this.clipX1;
                // The screen position is stored before the tests, so it is updated even when the
                // result is false.
                this.screenX = (short)(this.posX - viewX);
                this.screenY = (short)(this.posY - viewY);
                if(left > viewX + viewWidth) {
                    return false;
                }

                if(this.clipY1 > viewY + viewHeight) {
                    return false;
                }

                // A box counts as off to the left only when both of its edges lie left of the
                // view; a box straddling the left edge is still visible.
                if(left < viewX && this.clipX2 < viewX) {
                    return false;
                }

                if(this.clipY1 < viewY && this.clipY2 < viewY) {
                    return false;
                }
            } else {
                this.screenX = (short)(this.posX + this.offsetX);
                this.screenY = (short)(this.posY + this.offsetY);
            }

            return true;
        }
    }

    /**
     * Draws the current sequence at the screen position found by isOnScreen; needsRepaint is
     * raised only when something was drawn.
     */
    private void drawSprite() {
        if(this.isOnScreen()) {
            DataStreams.drawSequence(this.coordMode != 0, this.currentSeq, this.screenX, this.screenY);
            needsRepaint = true;
        }
    }

    /**
     * Draws a string slot anchored at posX/posY. For subtypes 3 and 4 the box is first stretched
     * by the string's measured size according to the alignment codes, so culling and later hit
     * tests see the text's extent. Other subtypes keep a zero-size box at the anchor.
     */
    private void drawText(int subtype, int alignX, int alignY, int slot, int extra) {
        this.clipX1 = this.clipX2 = this.posX;
        this.clipY1 = this.clipY2 = this.posY;
        if(subtype == 4 || subtype == 3) {
            int textWidth = DataStreams.getStringWidth(slot);
            switch(alignX) {
                case 0:
                    this.clipX2 += textWidth;
                case 1:
                    this.clipX1 -= textWidth >> 1;
                    this.clipX2 += textWidth >> 1;
                    break;
                // Alignment 2 puts the anchor at the right edge, so the box runs from posX - width
                // to posX.
                case 2:
                    this.clipX1 -= textWidth;
                    break;
                default:
                    break;
            }

            int textHeight = DataStreams.getStringHeight(slot);
            switch(alignY) {
                case 0:
                    this.clipY2 += textHeight;
                    this.clipY1 -= textHeight >> 1;
                    this.clipY2 += textHeight >> 1;
                    break;
                case 1:
                    this.clipY1 -= textHeight >> 1;
                    this.clipY2 += textHeight >> 1;
                    break;
                // Alignment 2 puts the anchor at the bottom edge.
                case 2:
                    this.clipY1 -= textHeight;
                    break;
                default:
                    break;
            }
        }

        if(this.isOnScreen()) {
            DataStreams.drawString(this.coordMode != 0, subtype, this.screenX, this.screenY, alignX, alignY, slot, extra);
            needsRepaint = true;
        }
    }

    /**
     * Draws a shape of the given pixel size anchored at posX/posY: alignment 1 centres the box on
     * the anchor, 2 ends it at the anchor, and any other value starts it there. posX/posY are
     * moved to the box's top-left corner only for the isOnScreen call, so screenX/screenY name
     * that corner, and they are restored either way. Shape 13 is drawn even when the test fails.
     * Example: posX 100, width 20 and alignX 1 give a box from 90 to 110.
     */
    private void drawAligned(short shape, short width, short height, short alignX, short alignY) {
        short originalX = this.posX;
        short originalY = this.posY;
        this.clipX1 = this.clipX2 = this.posX;
        this.clipY1 = this.clipY2 = this.posY;
        if(alignX == 1) {
            this.clipX1 -= width >> 1;
        } else if(alignX == 2) {
            this.clipX1 -= width;
        }

        this.clipX2 = (short)(this.clipX1 + width);
        if(alignY == 1) {
            this.clipY1 -= height >> 1;
        } else if(alignY == 2) {
            this.clipY1 -= height;
        }

        this.clipY2 = (short)(this.clipY1 + height);
        this.posX = this.clipX1;
        this.posY = this.clipY1;
        boolean visible = this.isOnScreen();
        if(!visible && shape != 13) {
            this.posX = originalX;
            this.posY = originalY;
        } else {
            this.posX = originalX;
            this.posY = originalY;
            DataStreams.drawShape(this.coordMode != 0, shape, this.screenX, this.screenY, width, height);
            needsRepaint = true;
        }
    }

    /**
     * Draws an image with the same anchor rules as drawAligned, taking its box from the given
     * width and height. The position is restored before drawing, so only screenX/screenY carry the
     * aligned corner.
     */
    private void drawRegion(int imageIndex, int srcX, int srcY, int width, int height, int alignX, int alignY) {
        short originalX = this.posX;
        short originalY = this.posY;
        if(alignX == 1) {
            this.posX -= width >> 1;
        } else if(alignX == 2) {
            this.posX -= width;
        }

        if(alignY == 1) {
            this.posY -= height >> 1;
        } else if(alignY == 2) {
            this.posY -= height;
        }

        this.clipX1 = this.posX;
        this.clipY1 = this.posY;
        this.clipX2 = (short)(this.clipX1 + width);
        this.clipY2 = (short)(this.clipY1 + height);
        boolean visible = this.isOnScreen();
        this.posX = originalX;
        this.posY = originalY;
        if(visible) {
            DataStreams.drawImage(this.coordMode != 0, imageIndex, this.screenX, this.screenY);
            needsRepaint = true;
        }
    }

    /**
     * Moves by script units, accumulating in fixed point so fractions of a pixel carry over
     * between calls. The whole-pixel change is then applied to the box and folded into subX/subY,
     * carrying into cellX/cellY when the offset leaves the cell. Example: frameWidth 16, subX 15
     * and a two-pixel step right give subX 1 and cellX + 1.
     */
    private void moveBy(int deltaX, int deltaY) {
        if(deltaX != 0) {
            this.fixedX += this.scaleX(deltaX);
        }

        if(deltaY != 0) {
            this.fixedY += this.scaleY(deltaY);
        }

        short oldX = this.posX;
        this.posX = (short)(this.fixedX >> 7);
        // The diff is old minus new, so subtracting it shifts the box by the actual pixel
        // movement.
        short diffX = (short)(oldX - this.posX);
        short oldY = this.posY;
        this.posY = (short)(this.fixedY >> 7);
        short diffY = (short)(oldY - this.posY);
        this.clipX1 = (short)(this.clipX1 - diffX);
        this.clipX2 = (short)(this.clipX2 - diffX);
        this.clipY1 = (short)(this.clipY1 - diffY);
        this.clipY2 = (short)(this.clipY2 - diffY);
        this.subX = (short)(this.subX - diffX);

        // These are loops rather than single tests because one move can cross several cells.
        while(this.subX < 0) {
            this.subX += this.frameWidth;
            --this.cellX;
        }

        while(this.subX >= this.frameWidth) {
            this.subX -= this.frameWidth;
            ++this.cellX;
        }

        this.subY = (short)(this.subY - diffY);

        while(this.subY < 0) {
            this.subY += this.frameHeight;
            --this.cellY;
        }

        while(this.subY >= this.frameHeight) {
            this.subY -= this.frameHeight;
            ++this.cellY;
        }

    }

    /**
     * Loads globalData and the configured string slots from the record named by fileName,
     * lower-cased. globalData is zeroed first, so a missing record, a wrong header int or any read
     * error leaves it cleared and returns false. The three flags at the end are reset only on
     * success.
     */
    private static boolean loadScene(String fileName) {
        String name = fileName.toLowerCase();
        DataStreams.loading = true;
        DataStreams.setProgress(0);
        DataStreams.setProgress(5);
        DataStreams.setProgress(10);
        DataStreams.setProgress(15);

        for(int i = 0; i < globalData.length; ++i) {
            globalData[i] = 0;
        }

        // An empty name falls back to the same fixed default record name that saveScene uses.
        if(name.length() == 0) {
            name = "C4M" + 0;
        }

        try {
            byte[] data;
            if((data = AppStore.readRecord(name)) == null) {
                DataStreams.loading = false;
                return false;
            }

            // A non-zero saveDataSizeOverride, set through initGlobalData, replaces the default
            // block size.
            int dataSize = saveDataSize;
            if(saveDataSizeOverride != 0) {
                dataSize = saveDataSizeOverride;
            }

            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            // The record must start with this fixed int, which saveScene writes first.
            if(DataStreams.readInt(stream) != -559038737) {
                DataStreams.loading = false;
                return false;
            }

            stream.read(globalData, 0, dataSize);
            String str;
            // Strings follow the block in slot order starting at stringBase; progress is updated
            // every stringCount / 5 + 1 strings.
            if(stringCount != 0) {
                for(int i1 = 0; i1 < stringCount; ++i1) {
                    str = DataStreams.readString(stream, 2, 1);
                    DataStreams.setString(stringBase + i1, str);
                    if(i1 % (stringCount / 5 + 1) == 0) {
                        DataStreams.setProgress(50 + i1 * 0 / stringCount);
                    }
                }
            }

            DataStreams.setProgress(80);
        } catch (Exception e) {
            DataStreams.loading = false;
            return false;
        }

        DataStreams.setProgress(85);
        DataStreams.setProgress(90);
        DataStreams.setProgress(95);
        DataStreams.loading = false;
        interruptFlag = false;
        textLoaded = false;
        hasBox = false;
        return true;
    }

    /**
     * Writes a record in the layout loadScene expects: the fixed header int, the first dataSize
     * bytes of globalData, then stringCount strings starting at stringBase. Any exception yields
     * false, and the flags at the end are reset whether or not the save succeeded.
     */
    private static boolean saveScene(String fileName) {
        String name = fileName.toLowerCase();
        DataStreams.loading = true;
        DataStreams.setProgress(0);
        DataStreams.setProgress(5);
        DataStreams.setProgress(10);
        DataStreams.setProgress(15);
        if(name.length() == 0) {
            name = "C4M" + 0;
        }

        boolean result;
        try {
            int dataSize = saveDataSize;
            if(saveDataSizeOverride != 0) {
                dataSize = saveDataSizeOverride;
            }

            int globalStringSize = 0;

            int j;
            for(j = 0; j < stringCount; ++j) {
                globalStringSize += getString(stringBase + j).length();
            }

            // Capacity estimate: the block size plus the characters of every string, two more
            // bytes per string, and four for the header. Example: a 64-byte block and strings of 3
            // and 5 chars give 64 + 8 + 4 + 4 = 80.
            j = dataSize + (globalStringSize + (stringCount << 1));
            j += 4;
            ByteArrayOutputStream stream = new ByteArrayOutputStream(j);
            DataStreams.writeInt(stream, -559038737);
            stream.write(globalData, 0, dataSize);
            int progress;
            int i;
            for(i = 0; i < stringCount; ++i) {
                DataStreams.writeString(stream, getString(stringBase + i), 2, 1);
                if(i % (stringCount / 5 + 1) == 0) {
                    progress = 50 + i * 0 / stringCount;
                    DataStreams.setProgress(progress);
                }
            }
            byte[] saveBuffer = stream.toByteArray();
            AppStore.saveRecord(name, saveBuffer, 0, saveBuffer.length, true);
            result = true;
            DataStreams.setProgress(80);
        } catch (Exception e) {
            result = false;
        }

        DataStreams.setProgress(85);
        DataStreams.setProgress(90);
        DataStreams.setProgress(95);
        DataStreams.loading = false;
        interruptFlag = false;
        textLoaded = false;
        hasBox = false;
        return result;
    }

    /**
     * Places the sprite at the horizontal centre of cellX and clears the sequence, so the old box
     * is no longer used for culling. Example: cellX 3 and frameWidth 16 give subX 8, posX 56 and
     * fixedX 7168.
     */
    private void resetPositionX() {
        this.currentSeq = -1;
        this.subX = (short)(this.frameWidth >> 1);
        this.posX = (short)(this.cellX * this.frameWidth + this.subX);
        this.fixedX = this.posX << 7;
    }

    /**
     * Does the same for the vertical axis, using cellY and frameHeight.
     */
    private void resetPositionY() {
        this.currentSeq = -1;
        this.subY = (short)(this.frameHeight >> 1);
        this.posY = (short)(this.cellY * this.frameHeight + this.subY);
        this.fixedY = this.posY << 7;
    }

    /**
     * Pops the frame pushed by pushFrame, always from the owner sprite's stack, so nested calls
     * across sprites unwind in order. The bytes are read in the reverse of the push order: the
     * three return-pc bytes from low to high, then the two caller-index bytes, leaving stackTop
     * five lower. The return pc goes back to the popping sprite. When the caller is a different
     * sprite, jumpIndex names the caller and true tells runScript to yield, so updateSprites
     * continues with the caller. Popping an empty stack indexes below zero, which runScript's
     * catch turns into stopping the game.
     */
    private boolean popFrame(int spriteIndex) {
        if(ownerIndex != this.selfIndex) {
            return sprites[ownerIndex].popFrame(spriteIndex);
        } else {
            --this.stackTop;
            int val1 = this.stack[this.stackTop--] & 255;
            int val2 = val1 | (this.stack[this.stackTop--] & 255) << 8;
            int val3 = val2 | (this.stack[this.stackTop--] & 255) << 16;
            val1 = this.stack[this.stackTop--] & 255;
            val2 = val1 | (this.stack[this.stackTop] & 255) << 8;
            sprites[spriteIndex].pc = val3 & 16777215;
            if(val2 == spriteIndex) {
                return false;
            } else {
                jumpIndex = val2;
                return true;
            }
        }
    }

    /**
     * Pushes a five-byte frame, high bytes first, onto the owner sprite's stack: callerIndex and
     * the current pc of spriteIndex. It then points spriteIndex at the caller's nextPc, so that
     * sprite runs the called code. When spriteIndex differs from the caller, jumpIndex hands the
     * rest of this turn to it and the method returns true. A 21st nested frame overflows the
     * 100-byte stack, and runScript then stops the game.
     */
    private boolean pushFrame(int spriteIndex, int callerIndex) {
        if(ownerIndex != this.selfIndex) {
            return sprites[ownerIndex].pushFrame(spriteIndex, callerIndex);
        } else {
            this.stack[this.stackTop++] = (byte)(callerIndex >> 8);
            this.stack[this.stackTop++] = (byte)callerIndex;
            int returnPc = sprites[spriteIndex].pc;
            this.stack[this.stackTop++] = (byte)(returnPc >> 16);
            this.stack[this.stackTop++] = (byte)(returnPc >> 8);
            this.stack[this.stackTop++] = (byte)returnPc;
            sprites[spriteIndex].pc = sprites[callerIndex].nextPc;
            if(spriteIndex == callerIndex) {
                return false;
            } else {
                jumpIndex = spriteIndex;
                return true;
            }
        }
    }

    /**
     * Creates a sprite that runs from pcOffset with the given sort bias and stores its slot in
     * targetIndex, which stays -1 if no slot is found. The scan keeps the highest free slot below
     * spriteCount. Without a free slot the table grows by one, unless spriteCount has reached
     * maxSprites - 1. The new sprite starts unplaced (posX -1) and uses its creator as queryIndex.
     */
    private void spawnSprite(int pcOffset, int sortBias) {
        this.targetIndex = -1;

        short lastValidIndex;
        for(lastValidIndex = 0; lastValidIndex < spriteCount; ++lastValidIndex) {
            if(sprites[lastValidIndex] == null) {
                this.targetIndex = lastValidIndex;
            }
        }

        if(this.targetIndex == -1) {
            if(spriteCount >= maxSprites - 1) {
                return;
            }

            this.targetIndex = (short)spriteCount;
            spriteOrder[this.targetIndex] = this.targetIndex;
            ++spriteCount;
        }

        sprites[this.targetIndex] = new ScriptSprite(pcOffset, this.targetIndex);
        sprites[this.targetIndex].posX = -1;
        sprites[this.targetIndex].queryIndex = this.selfIndex;
        sprites[this.targetIndex].sortBias = sortBias;
        lastValidIndex = this.targetIndex;

        // Drops the new index and the entries of freed slots from spriteOrder, keeping negative
        // markers, then appends the new index at the end. iterIndex is lowered when an earlier
        // entry is removed, because this runs inside updateSprites' loop. That loop re-reads
        // activeCount on each pass, so the new sprite can still run later in the same frame.
        for(int i = 0; i < activeCount; ++i) {
            short currentIndex;
            if((currentIndex = spriteOrder[i]) == lastValidIndex || currentIndex >= 0 && sprites[currentIndex] == null) {
                int length = activeCount - i - 1;
                System.arraycopy(spriteOrder, i + 1, spriteOrder, i, length);
                spriteOrder[--activeCount] = 0;
                if(iterIndex > i) {
                    --iterIndex;
                }

                --i;
            }
        }

        spriteOrder[activeCount++] = (short)lastValidIndex;
    }

    /**
     * Positions the sprite relative to the view. Bits 0-1 of alignment choose the horizontal
     * anchor (1 centre, 2 or 3 right edge), and bits 2-3 choose the vertical one (4 middle, 8 or
     * 12 bottom). In coordMode 0 the view scroll is added to get world coordinates. The screen
     * offset is subtracted so that isOnScreen's later addition of it cancels out. Example:
     * alignment 5 with a 176 by 208 view maps (0, 0) to (88, 104) before scroll and offset.
     */
    private void setPosition(int x, int y, int alignment) {
        int alignX = alignment & 3;
        switch(alignX) {
            case 1:
                x += viewWidth >> 1;
                break;
            case 2:
            case 3:
                x += viewWidth;
                break;
        }

        int alignY = alignment & 12;
        switch(alignY) {
            case 4:
                y += viewHeight >> 1;
                break;
            case 8:
            case 12:
                y += viewHeight;
                break;
        }

        if(this.coordMode == 0) {
            x += viewX;
            y += viewY;
        }

        x -= this.offsetX;
        y -= this.offsetY;
        this.posX = (short)x;
        this.posY = (short)y;
        this.fixedX = this.posX << 7;
        this.fixedY = this.posY << 7;
        // Cell coordinates are refreshed only when the cell size is positive, which avoids
        // dividing by zero; otherwise they keep their old values.
        if(this.frameWidth > 0 && this.frameHeight > 0) {
            this.cellX = (short)(this.posX / this.frameWidth);
            this.cellY = (short)(this.posY / this.frameHeight);
            this.subX = (short)(this.posX % this.frameWidth);
            this.subY = (short)(this.posY % this.frameHeight);
        }

    }

    /**
     * Plays an animation of frames groups, each group being step consecutive sequences from kind,
     * holding each group for speed calls; a negative speed runs it backwards. The countdown
     * restarts when kind or direction changes or when the last countdown ran out, but loopIndex
     * resets only on a change of kind or direction. Bits of mask pick which sequences of the group
     * are drawn, and the box becomes their union. Example: kind 10, frames 3, step 2 and speed 4
     * show 10-11, 12-13 and 14-15 for four calls each, then repeat.
     */
    private void updateAnimation() {
        short minX = 0;
        short maxX = 0;
        short minY = 0;
        short maxY = 0;
        short kind = (short)this.readByteArg();
        short frames = (short)this.readByteArg();
        short step = (short)this.readByteArg();
        boolean first = false;
        boolean reverse = false;
        int speed;
        if((speed = this.readByteArg()) < 0) {
            reverse = true;
            speed = -speed;
        }

        if(kind != this.lastKind || this.wasNegative != reverse || this.loopCounter <= 0) {
            this.loopCounter = (byte)speed;
            if(kind != this.lastKind || this.wasNegative != reverse) {
                this.loopIndex = (short)(reverse ? (frames - 1) * step : 0);
            }
        }

        this.wasNegative = reverse;
        int mask = this.readByteArg();
        this.lastKind = kind;
        // The sequences to draw are taken before advancing, so a group is still shown on the call
        // where its countdown reaches zero.
        short currentKind = (short)(this.loopIndex + kind);
        --this.loopCounter;
        if(this.loopCounter == 0) {
            if(reverse) {
                this.loopIndex = (short)(this.loopIndex - step);
            } else {
                this.loopIndex = (short)(this.loopIndex + step);
            }
        }

        // Wraps forward past the last group to 0, and backward below 0 to the last group at
        // (frames - 1) * step.
        if(this.loopIndex >= frames * step) {
            this.loopIndex = 0;
        }

        if(this.loopIndex < 0) {
            this.loopIndex = (short)((frames - 1) * step);
        }

        for(int i = 0; i < step; ++i) {
            if((mask & 1) == 1) {
                this.setSequence(currentKind);
                this.drawSprite();
                if(!first) {
                    minX = this.clipX1;
                    maxX = this.clipX2;
                    minY = this.clipY1;
                    maxY = this.clipY2;
                    first = true;
                } else {
                    if(minX > this.clipX1) {
                        minX = this.clipX1;
                    }

                    if(maxX < this.clipX2) {
                        maxX = this.clipX2;
                    }

                    if(minY > this.clipY1) {
                        minY = this.clipY1;
                    }

                    if(maxY < this.clipY2) {
                        maxY = this.clipY2;
                    }
                }
            }

            ++currentKind;
            mask >>>= 1;
        }

        // If mask selects nothing, the box collapses to (0, 0, 0, 0).
        this.clipX1 = minX;
        this.clipX2 = maxX;
        this.clipY1 = minY;
        this.clipY2 = maxY;
    }

    /**
     * Executes this sprite's script from pc until an opcode yields. false means the sprite
     * continues next frame, or, when jumpIndex is set, that another sprite continues this turn.
     * true means the script ended, and updateSprites frees the slot unless the game has stopped.
     * Any exception stops the game and also returns true.
     */
    private boolean runScript(int spriteIndex) {
        try {
            this.cellWidth = this.frameWidth;
            this.cellHeight = this.frameHeight;
            // Cleared so that updateSprites stops after this call unless a call or return names
            // another sprite.
            jumpIndex = -1;

            while(true) {
                // top two bits select how the operands are read, the low six bits are the opcode
                opcodeWord = code[this.pc++];
                argFlags = (opcodeWord & 192) >> 6;
                opcodeWord &= 63;
                // Flag mode 1 resolves every operand (-1 keeps all bits set under >>), mode 2
                // takes a mask byte from the code, and mode 3 resolves the first two operands.
                if(argFlags == 1) {
                    argFlags = -1;
                } else if(argFlags == 2) {
                    argFlags = code[this.pc++] & 255;
                }

                int val;
                int addr;
                byte offset;
                int extendedOpcode;
                int regIdx;
                int count;
                int base;
                switch(opcodeWord) {
                    // Opcodes 0 and 3 store a byte or a 16-bit value into a destination operand;
                    // the destination byte itself is never resolved, only the source.
                    case 0:
                        val = code[this.pc++];
                        addr = argFlags != 0 ? this.resolveArg(code[this.pc++]) : code[this.pc++];
                        this.storeArg(val, addr);
                        break;
                    // Opcodes 1 and 2 branch when condResult equals or differs from the operand.
                    // The signed offset byte counts from its own position, so offset 5 at position
                    // 100 lands on 105; when the branch is not taken, only the offset byte is
                    // skipped.
                    case 1:
                        val = code[this.pc++];
                        if(argFlags != 0) {
                            val = this.resolveArg(val);
                        }

                        offset = code[this.pc];
                        if(this.condResult == val) {
                            this.nextPc = this.pc += offset;
                        } else {
                            ++this.pc;
                        }
                        break;
                    case 2:
                        val = code[this.pc++];
                        if(argFlags != 0) {
                            val = this.resolveArg(val);
                        }

                        offset = code[this.pc];
                        if(this.condResult != val) {
                            this.nextPc = this.pc += offset;
                        } else {
                            ++this.pc;
                        }
                        break;
                    case 3:
                        val = code[this.pc++];
                        addr = this.readShortArg();
                        this.storeArg(val, addr);
                        break;
                    // Relative jump by an unsigned offset byte, counted from its own position; any
                    // flag bits make it a backward jump, so byte 0xF0 moves 240 bytes in either
                    // direction.
                    case 4:
                        offset = code[this.pc];
                        addr = offset & 255;
                        if(argFlags != 0) {
                            addr = -addr;
                        }

                        this.nextPc = this.pc += addr;
                        break;
                    // Absolute jump to a 24-bit code address.
                    case 5:
                        this.nextPc = this.readInt24Arg();
                        this.pc = this.nextPc;
                        break;
                    // The compare opcodes 6, 14 and 16 set condResult to 1 or 0 for equal, less
                    // and greater. The left operand is always a register, and the right one is a
                    // register only when flagged.
                    case 6:
                        val = this.resolveArg(code[this.pc++]);
                        addr = argFlags != 0 ? this.resolveArg(code[this.pc++]) : code[this.pc++];
                        if(val == addr) {
                            this.condResult = 1;
                        } else {
                            this.condResult = 0;
                        }
                        break;
                    // Calls a subroutine on this sprite: the return pc is pushed, and execution
                    // continues at the 24-bit target.
                    case 7:
                        this.nextPc = this.readInt24Arg();
                        this.pushFrame(this.selfIndex, this.selfIndex);
                        break;
                    // Loads condResult directly, from a register when flagged.
                    case 8:
                        val = code[this.pc++];
                        this.condResult = argFlags != 0 ? this.resolveArg(val) : val;
                        break;
                    // Moves by two script-unit operands through moveBy.
                    case 9:
                        val = this.readByteArg();
                        addr = this.readByteArg();
                        this.moveBy(val, addr);
                        break;
                    // The arithmetic opcodes 10, 11, 12 and 20 write the result back and also
                    // leave it in condResult for a following branch.
                    case 10:
                        val = code[this.pc++];
                        addr = argFlags != 0 ? this.resolveArg(code[this.pc++]) : code[this.pc++];
                        this.condResult = this.resolveArg(val) + addr;
                        this.storeArg(val, this.condResult);
                        break;
                    case 11:
                        val = code[this.pc++];
                        this.condResult = this.resolveArg(val) + 1;
                        this.storeArg(val, this.condResult);
                        break;
                    case 12:
                        val = code[this.pc++];
                        addr = argFlags != 0 ? this.resolveArg(code[this.pc++]) : code[this.pc++];
                        this.condResult = this.resolveArg(val) - addr;
                        this.storeArg(val, this.condResult);
                        break;
                    // Opcode 22 records the pc after itself and opcode 13 jumps back to it,
                    // forming a loop; labelPc belongs to the sprite and persists across frames.
                    case 13:
                        this.pc = this.labelPc;
                        break;
                    case 14:
                        val = this.resolveArg(code[this.pc++]);
                        addr = argFlags != 0 ? this.resolveArg(code[this.pc++]) : code[this.pc++];
                        if(val < addr) {
                            this.condResult = 1;
                        } else {
                            this.condResult = 0;
                        }
                        break;
                    // Return from a subroutine; when the caller is another sprite, this turn ends
                    // here and updateSprites resumes the caller.
                    case 15:
                        if(this.popFrame(this.selfIndex)) {
                            return false;
                        }
                        break;
                    case 16:
                        val = this.resolveArg(code[this.pc++]);
                        addr = argFlags != 0 ? this.resolveArg(code[this.pc++]) : code[this.pc++];
                        if(val > addr) {
                            this.condResult = 1;
                        } else {
                            this.condResult = 0;
                        }
                        break;
                    // Yield: the next frame resumes after this opcode.
                    case 17:
                        return false;
                    // Places the sprite relative to the view using an alignment code; see
                    // setPosition.
                    case 18: {
                        val = this.readByteArg();
                        addr = this.readByteArg();
                        int align = this.readByteArg();
                        align &= 255;
                        this.setPosition(val, addr, align);
                        break;
                    }
                    // Jumps on a one-shot GameState flag; see conditionalJump.
                    case 19:
                        this.conditionalJump(false);
                        break;
                    case 20:
                        val = code[this.pc++];
                        this.condResult = this.resolveArg(val) - 1;
                        this.storeArg(val, this.condResult);
                        break;
                    case 21:
                        val = code[this.pc++];
                        this.storeArg(val, this.condResult);
                        break;
                    // Stores condResult into a destination.
                    case 22:
                        this.labelPc = this.pc;
                        break;
                    // Multiply. Division by a zero operand in opcode 24 is skipped and leaves the
                    // destination unchanged.
                    case 23:
                        val = code[this.pc++];
                        addr = argFlags != 0 ? this.resolveArg(code[this.pc++]) : code[this.pc++];
                        this.storeArg(val, this.resolveArg(val) * addr);
                        break;
                    case 24:
                        val = code[this.pc++];
                        addr = code[this.pc++];
                        if(argFlags != 0) {
                            addr = this.resolveArg(addr);
                        }

                        if(addr != 0) {
                            this.storeArg(val, this.resolveArg(val) / addr);
                        }
                        break;
                    // Sets and draws a sequence; opcode 26 does the same and then yields for this
                    // frame.
                    case 25:
                        addr = (short)(argFlags != 0 ? this.resolveArg(code[this.pc++]) : code[this.pc++]);
                        this.setSequence((short)addr);
                        this.drawSprite();
                        break;
                    case 26:
                        addr = (short)(argFlags != 0 ? this.resolveArg(code[this.pc++]) : code[this.pc++]);
                        this.setSequence((short)addr);
                        this.drawSprite();
                        return false;
                    // String-slot operands are stored biased by 2, hence the - 2 here and in the
                    // other string opcodes.
                    case 27: {
                        int slot = this.readByteArg() - 2;
                        int alignX = this.readByteArg();
                        regIdx = this.readByteArg();
                        this.drawText(3, alignX, regIdx, slot, -32768);
                        break;
                    }
                    // Table reads from code: opcode 28 takes the little-endian 16-bit entry at
                    // address + 2 * index with a signed high byte, and opcode 29 takes the signed
                    // byte at address + index.
                    case 28:
                        val = code[this.pc++];
                        addr = this.readInt24Arg();
                        regIdx = this.readByteArg() << 1;
                        count = (code[addr + regIdx] & 255) + (code[addr + regIdx + 1] << 8);
                        this.storeArg(val, count);
                        break;
                    case 29:
                        val = code[this.pc++];
                        addr = this.readInt24Arg();
                        regIdx = this.readByteArg();
                        count = code[addr + regIdx];
                        this.storeArg(val, count);
                        break;
                    // Shift opcodes 30 and 31; >> keeps the sign.
                    case 30:
                        val = code[this.pc++];
                        addr = code[this.pc++];
                        if(argFlags != 0) {
                            addr = this.resolveArg(addr);
                        }

                        this.storeArg(val, this.resolveArg(val) << addr);
                        break;
                    case 31:
                        val = code[this.pc++];
                        addr = code[this.pc++];
                        if(argFlags != 0) {
                            addr = this.resolveArg(addr);
                        }

                        this.storeArg(val, this.resolveArg(val) >> addr);
                        break;
                    // Sets the shared drawing colour, with each channel masked to 0-255.
                    case 32:
                        colorRed = (short)(this.readByteArg() & 255);
                        colorGreen = (short)(this.readByteArg() & 255);
                        colorBlue = (short)(this.readByteArg() & 255);
                        break;
                    case 33:
                        this.readRectCommand();
                        break;
                    // Places the sprite at the centre of a cell given as two 16-bit operands.
                    case 34:
                        this.cellX = (short)this.readShortArg();
                        this.cellY = (short)this.readShortArg();
                        this.resetPositionX();
                        this.resetPositionY();
                        break;
                    case 35:
                        this.setPositionCell();
                        break;
                    // Range switch: a value in min..max selects a 16-bit offset from a table at
                    // base + 2, and any other value uses the default offset at base. Both offsets
                    // count from base, the pc after the range fields. Example: min 1, max 3 and
                    // value 2 read the entry at base + 4.
                    case 37: {
                        int value = this.readByteArg();
                        int min = this.readShortArg();
                        int max = this.readShortArg();
                        base = this.pc;
                        if(value >= min && value <= max) {
                            this.pc = base + 2 + (value - min << 1);
                            this.pc = base + this.readShortArg();
                            this.nextPc = this.pc;
                        } else {
                            this.pc = base + this.readShortArg();
                        }
                        break;
                    }
                    // Opcodes 38 and 39 write a byte or a little-endian 16-bit value into the code
                    // array, where opcodes 28 and 29 can read it back.
                    case 38:
                        addr = this.readByteArg();
                        val = this.readInt24Arg();
                        regIdx = this.readByteArg();
                        code[val + regIdx] = (byte)addr;
                        break;
                    case 39:
                        addr = this.readByteArg();
                        val = this.readInt24Arg();
                        regIdx = this.readByteArg();
                        code[val + (regIdx << 1)] = (byte)addr;
                        code[val + (regIdx << 1) + 1] = (byte)(addr >> 8);
                        break;
                    // Builds a 32-bit offset from four little-endian bytes and stores it made
                    // absolute by adding the position of its last byte.
                    case 42:
                        val = code[this.pc++];
                        addr = code[this.pc++] & 255;
                        regIdx = code[this.pc++];
                        addr |= (regIdx & 255) << 8;
                        regIdx = code[this.pc++];
                        addr |= (regIdx & 255) << 16;
                        regIdx = code[this.pc++] << 24;
                        addr |= regIdx;
                        addr += this.pc - 1;
                        this.storeArg(val, addr);
                        break;
                    // Animates and yields; extended opcode 123 animates without yielding.
                    case 43:
                        this.updateAnimation();
                        return false;
                    case 45:
                        addr = code[this.pc++];
                        this.targetIndex = (short)this.resolveArg(addr);
                        break;
                    // Selects the target sprite whose locals are addressed by operands 128 and
                    // above.
                    case 46:
                        this.conditionalJumpByTable(false);
                        break;
                    // Opcodes 48, 51, 54 and 55 read inline strings into shared text fields; for
                    // opcode 54 the string "*" clears the selection instead of raising the text
                    // flags.
                    case 48:
                        labelString = this.readString();
                        break;
                    // Spawns a sprite with a sort bias of the byte operand shifted left by 16 and
                    // requests a resort; opcode 53 spawns with bias 0 and requests no resort.
                    case 49:
                        addr = this.readByteArg();
                        val = this.readInt24Arg();
                        this.spawnSprite(val, addr << 16);
                        sortRequest = 1000;
                        break;
                    // Ends this sprite; updateSprites then frees the slot it started with.
                    case 50:
                        return true;
                    case 51:
                        textData = this.readString();
                        textFlag = true;
                        break;
                    case 52:
                        GameState.setActive(false);
                        break;
                    case 53:
                        this.spawnSprite(this.readInt24Arg(), 0);
                        break;
                    case 54:
                        stringArg = this.readString();
                        if(stringArg.equals("*")) {
                            selectedName = null;
                            stringFlag = false;
                        } else {
                            textFlag = true;
                            stringFlag = true;
                        }
                        break;
                    case 55:
                        nameArg = this.readString();
                        break;
                    // Extended opcodes: the next byte selects the operation and is appended to
                    // opcodeWord.
                    case 63:
                        extendedOpcode = code[this.pc++] & 255;
                        opcodeWord = opcodeWord << 8 | extendedOpcode;
                        switch(extendedOpcode) {
                            case 0:
                                titleText = this.readString();
                                textFlag = true;
                                break;
                            case 1:
                                this.setScreenMode();
                                break;
                            // Extended opcodes 2 and 3 write and read 16-bit little-endian slots
                            // of globalData at index * 2, so slot 5 uses bytes 10 and 11; the read
                            // sign-extends the high byte.
                            case 2: {
                                int value = this.readByteArg();
                                int index = this.readByteArg() << 1;
                                globalData[index++] = (byte)value;
                                globalData[index] = (byte)(value >> 8);
                                break;
                            }
                            case 3: {
                                val = code[this.pc++];
                                int index = this.readByteArg() << 1;
                                this.storeArg(val, (globalData[index] & 255) + (globalData[index + 1] << 8));
                                break;
                            }
                            case 4:
                                this.cullMargin = (byte)this.readByteArg();
                                break;
                            // Logical OR, NOT and AND (6, 7 and 8) reduce the result to 1 or 0,
                            // store it and leave it in condResult.
                            case 6:
                                val = code[this.pc++];
                                this.condResult = (argFlags != 0 ? this.resolveArg(code[this.pc++]) : code[this.pc++]) == 0 && this.resolveArg(val) == 0 ? 0 : 1;
                                this.storeArg(val, this.condResult);
                                break;
                            case 7:
                                val = code[this.pc++];
                                this.condResult = this.resolveArg(val) == 0 ? 1 : 0;
                                this.storeArg(val, this.condResult);
                                break;
                            case 8:
                                val = code[this.pc++];
                                this.condResult = (argFlags != 0 ? this.resolveArg(code[this.pc++]) : code[this.pc++]) != 0 && this.resolveArg(val) != 0 ? 1 : 0;
                                this.storeArg(val, this.condResult);
                                break;
                            // Random value in 0..n-1, with the sign bit masked off before the %;
                            // an operand of 0 raises an arithmetic exception, which runScript's
                            // catch handles.
                            case 9:
                                this.storeArg(code[this.pc++], (random.nextInt() & 0x7fffffff) % this.readByteArg());
                                break;
                            // Starts a wait of the given length and yields.
                            case 11:
                                setWait(this.readByteArg());
                                return false;
                            // Appends the second slot's text and a "|" separator to the first
                            // slot.
                            case 13: {
                                regIdx = this.readByteArg() - 2;
                                count = this.readByteArg() - 2;
                                StringBuffer buffer = new StringBuffer(getString(regIdx));
                                String appended;
                                if((appended = new String(getString(count))) != "|") {
                                    appended = new StringBuffer().append(appended).append("|").toString();
                                }

                                buffer.append(appended);
                                setString(regIdx, buffer.toString());
                                break;
                            }
                            case 14:
                                textStyle = (byte)(argFlags != 0 ? this.resolveArg(code[this.pc++]) : code[this.pc++]);
                                break;
                            case 16:
                                referenceName = this.readString();
                                break;
                            // Absolute branches taken when condResult equals (18) or differs from
                            // (19) the operand.
                            case 18:
                                val = this.readByteArg();
                                addr = this.readInt24Arg();
                                if(this.condResult == val) {
                                    this.pc = addr;
                                    this.nextPc = this.pc;
                                }
                                break;
                            case 19:
                                val = this.readByteArg();
                                addr = this.readInt24Arg();
                                if(this.condResult != val) {
                                    this.pc = addr;
                                    this.nextPc = this.pc;
                                }
                                break;
                            // Lookup switch over entries pairs of a 16-bit value and an offset,
                            // with offsets counted from base, the pc after the count. When nothing
                            // matches, pc ends just past the table. Example: entries 2, table 7,
                            // 10, 9, 20 and value 9 jump to base + 20.
                            case 20: {
                                int value = this.readByteArg();
                                int entries = this.readShortArg();
                                base = this.pc;
                                for(int k = 0; k < entries; ++k) {
                                    if(value == this.readShortArg()) {
                                        this.pc = base + this.readShortArg();
                                        this.nextPc = this.pc;
                                        break;
                                    }

                                    this.pc += 2;
                                }
                                break;
                            }
                            // Stores a 32-bit immediate.
                            case 21:
                                this.storeArg(code[this.pc++], this.readIntArg());
                                break;
                            // Relative jump by a signed 16-bit offset, counted from the position
                            // of its high byte.
                            case 22:
                                addr = (code[this.pc++] & 255) | code[this.pc] << 8;
                                this.pc += addr;
                                this.nextPc = this.pc;
                                break;
                            // Stops the whole game loop.
                            case 24:
                                CGame.running = false;
                                return true;
                            case 27:
                                this.markRemoved();
                                break;
                            // Reports the sprite's own position in script units.
                            case 28:
                                this.storeArg(code[this.pc++], this.unscaleX(this.fixedX));
                                break;
                            case 29:
                                this.storeArg(code[this.pc++], this.unscaleY(this.fixedY));
                                break;
                            case 30:
                                renderMode = code[this.pc++];
                                break;
                            case 31: {
                                int textIdx = this.readByteArg() - 2;
                                int extra = this.readByteArg();
                                this.drawText(4, this.readByteArg(), this.readByteArg(), textIdx, extra);
                                break;
                            }
                            // Reports the cell coordinates and also copies them to condResult.
                            case 33:
                                this.storeArg(code[this.pc++], this.condResult = this.cellX);
                                break;
                            case 34:
                                this.storeArg(code[this.pc++], this.condResult = this.cellY);
                                break;
                            case 36:
                                this.storeArg(code[this.pc++], this.targetIndex);
                                break;
                            case 38:
                                this.initGlobalData();
                                break;
                            case 39:
                                this.readSharedValueCommand();
                                break;
                            // Sets the range of string slots saved and loaded together with
                            // globalData.
                            case 50:
                                count = code[this.pc++] & 255;
                                opcodeWord = opcodeWord << 8 | count;
                                switch(count) {
                                    case 0:
                                        stringBase = this.readByteArg() - 2;
                                        stringCount = this.readByteArg();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            // Reads the character at an index of a string slot, or 0 when the
                            // index is negative or not below the length.
                            case 52:
                                val = code[this.pc++];
                                regIdx = this.readByteArg() - 2;
                                count = this.readByteArg();
                                if(getStringLength(regIdx) > count && count >= 0) {
                                    this.storeArg(val, stringChars[stringOffsets[regIdx] + count]);
                                } else {
                                    this.storeArg(val, 0);
                                }
                                break;
                            // Writes a character into a string slot; the operands are read as
                            // character, slot, index.
                            case 53: {
                                char ch = (char)this.readByteArg();
                                setChar(this.readByteArg() - 2, this.readByteArg(), ch);
                                break;
                            }
                            case 54:
                                this.conditionalJump(true);
                                break;
                            // Snaps the view to a tile position; extended opcode 178 is the
                            // variant with the alternate shift.
                            case 62:
                                this.setViewport(false);
                                break;
                            case 65:
                                this.findHitSprite();
                                break;
                            case 66:
                                this.readIntFromArray();
                                break;
                            case 68:
                                val = code[this.pc++];
                                addr = argFlags != 0 ? this.resolveArg(code[this.pc++]) : code[this.pc++];
                                this.condResult = this.resolveArg(val) & addr;
                                this.storeArg(val, this.condResult);
                                break;
                            case 69:
                                val = code[this.pc++];
                                addr = argFlags != 0 ? this.resolveArg(code[this.pc++]) : code[this.pc++];
                                this.condResult = this.resolveArg(val) | addr;
                                this.storeArg(val, this.condResult);
                                break;
                            // Chooses the sprite that findHitSprite tests against.
                            case 71:
                                addr = this.resolveArg(code[this.pc++]);
                                this.queryIndex = (short)addr;
                                break;
                            // Adds to the pending resort request; any positive total makes
                            // updateSprites resort this frame.
                            case 73:
                                sortRequest = (short)(sortRequest + (code[this.pc++] & 255));
                                break;
                            case 76:
                                val = code[this.pc++];
                                this.storeArg(val, Math.abs(this.resolveArg(val)));
                                break;
                            // Opcodes 77 and 78 read and write the map cell under the sprite,
                            // ignoring indices outside 0..cellCountLimit-1. Storage is the byte
                            // array when cellArrayReady is set, and the short array otherwise. A
                            // write marks the frame dirty so the background is redrawn.
                            case 77:
                                val = code[this.pc++];
                                addr = this.computeCellIndex();
                                if(addr < cellCountLimit && addr >= 0) {
                                    short cellValue;
                                    if(cellArrayReady) {
                                        cellValue = cellBytes[addr];
                                    } else {
                                        cellValue = cellValues[addr];
                                    }

                                    this.condResult = cellValue;
                                    this.storeArg(val, cellValue);
                                }
                                break;
                            case 78:
                                addr = this.readByteArg();
                                regIdx = this.computeCellIndex();
                                if(regIdx < cellCountLimit && regIdx >= 0) {
                                    if(cellArrayReady) {
                                        cellBytes[regIdx] = (byte)addr;
                                    } else {
                                        cellValues[regIdx] = (short)addr;
                                    }

                                    dirty = true;
                                }
                                break;
                            // Copies one string slot into another without going past the
                            // destination's capacity, which ends where the next slot's offset
                            // begins. The copy stops at the source's end or at a 0 char. A
                            // terminator is written only if room remains, and the destination's
                            // cached string is invalidated.
                            case 80: {
                                regIdx = this.readByteArg() - 2;
                                count = this.readByteArg() - 2;
                                int strEnd = stringOffsets[count + 1];
                                int dest = stringOffsets[regIdx];

                                for(int src = stringOffsets[count]; src < strEnd && dest < stringOffsets[regIdx + 1] && stringChars[src] != 0; ++src) {
                                    stringChars[dest] = stringChars[src];
                                    ++dest;
                                }

                                if(dest < stringOffsets[regIdx + 1]) {
                                    stringChars[dest] = 0;
                                }

                                stringCache[regIdx] = -1;
                                break;
                            }
                            // Calls a subroutine on another sprite: that sprite runs the code at
                            // the target, and on return control comes back here. When that sprite
                            // differs from this one, this turn ends so updateSprites can run it.
                            case 85:
                                addr = this.readByteArg();
                                this.nextPc = this.readInt24Arg();
                                if(this.pushFrame(addr, this.selfIndex)) {
                                    return false;
                                }
                                break;
                            // Sets the layering bias; one step outweighs any posY below 65536.
                            case 86:
                                this.sortBias = this.readByteArg() << 16;
                                break;
                            // Copies the values of x and y into two destination operands.
                            case 87:
                                val = code[this.pc++];
                                addr = code[this.pc++];
                                this.storeArg(val, x);
                                this.storeArg(addr, y);
                                break;
                            case 88:
                                this.writeOverlayCell();
                                break;
                            // Reads the target sprite's position in script units, scaled by this
                            // sprite's frame size. With no valid target, the destination is left
                            // unchanged, but pc still moves past its byte.
                            case 89:
                                try {
                                    this.storeArg(code[this.pc++], this.unscaleX(sprites[this.targetIndex].fixedX));
                                } catch (Exception e) {
                                }
                                break;
                            case 90:
                                try {
                                    this.storeArg(code[this.pc++], this.unscaleY(sprites[this.targetIndex].fixedY));
                                } catch (Exception e) {
                                }
                                break;
                            // Stores the slot index that updateSprites passed in for this run.
                            case 91:
                                this.storeArg(code[this.pc++], spriteIndex);
                                break;
                            // Reports the view size in pixels.
                            case 95:
                                val = code[this.pc++];
                                addr = code[this.pc++];
                                this.storeArg(val, viewWidth);
                                this.storeArg(addr, viewHeight);
                                break;
                            // Advances past one operand, resolving it if flagged, and keeps
                            // nothing.
                            case 96:
                                this.readByteArg();
                                break;
                            // Remainder; a zero divisor skips the store.
                            case 97:
                                val = code[this.pc++];
                                addr = this.readByteArg();
                                if(addr != 0) {
                                    this.storeArg(val, this.resolveArg(val) % addr);
                                }
                                break;
                            // Draws a rectangle of pixel size with alignment codes, using shape 7
                            // when the first operand is 0 and shape 6 otherwise.
                            case 100:
                                count = code[this.pc++] & 255;
                                opcodeWord = opcodeWord << 8 | count;
                                switch(count) {
                                    case 3: {
                                        addr = this.readShortArg();
                                        val = this.readShortArg();
                                        regIdx = this.readShortArg();
                                        int alignX = this.readShortArg();
                                        int alignY = this.readShortArg();
                                        int shape;
                                        if(addr == 0) {
                                            shape = 7;
                                        } else {
                                            shape = 6;
                                        }

                                        this.drawAligned((short)shape, (short)val, (short)regIdx, (short)alignX, (short)alignY);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            // Sets the animation group offset directly.
                            case 118:
                                this.loopIndex = (short)this.readByteArg();
                                break;
                            case 120:
                                this.readTimeCommand();
                                break;
                            case 122:
                                this.readSpacingCommand();
                                break;
                            case 123:
                                this.updateAnimation();
                                break;
                            case 124:
                                openMedia(selectedMedia = this.readString());
                                break;
                            case 131:
                                this.storeArg(code[this.pc++], this.queryIndex);
                                break;
                            // Opcodes 134-139 manage the image slots: 134 allocates the array, 135
                            // drops it, 136 loads into the selected slot, 138 draws that slot with
                            // alignment, and 139 selects the slot.
                            case 134:
                                images = new Image[this.readByteArg()];
                                break;
                            case 135:
                                images = null;
                                break;
                            case 136:
                                this.loadImageCommand();
                                break;
                            case 138:
                                regIdx = imageIndex;
                                val = this.readByteArg();
                                addr = this.readByteArg();
                                if(images[regIdx] != null) {
                                    this.drawRegion(regIdx, 0, 0, images[regIdx].getWidth(), images[regIdx].getHeight(), val, addr);
                                }
                                break;
                            case 139:
                                imageIndex = this.readByteArg();
                                break;
                            // Writes a number's decimal text into a string slot.
                            case 142:
                                this.readNumberCommand();
                                break;
                            case 147:
                                this.readCompareCommand();
                                break;
                            // Reports the selected image's size, or 0 by 0 when the slot is empty.
                            case 151:
                                val = code[this.pc++];
                                addr = code[this.pc++];
                                if(images[imageIndex] != null) {
                                    this.storeArg(val, images[imageIndex].getWidth());
                                    this.storeArg(addr, images[imageIndex].getHeight());
                                } else {
                                    this.storeArg(val, 0);
                                    this.storeArg(addr, 0);
                                }
                                break;
                            // Sets a custom box relative to the position from four script-unit
                            // edges; the box is ignored when an end lies before its start.
                            case 154: {
                                int xs = this.scaleX(this.readByteArg()) >> 7;
                                int ys = this.scaleY(this.readByteArg()) >> 7;
                                int xe = this.scaleX(this.readByteArg()) >> 7;
                                int ye = this.scaleY(this.readByteArg()) >> 7;
                                if(xe >= xs && ye >= ys) {
                                    this.clipX1 = (short)(this.posX + xs);
                                    this.clipY1 = (short)(this.posY + ys);
                                    this.clipX2 = (short)(this.posX + xe);
                                    this.clipY2 = (short)(this.posY + ye);
                                }
                                break;
                            }
                            case 166:
                                val = code[this.pc++];
                                addr = argFlags != 0 ? this.resolveArg(code[this.pc++]) : code[this.pc++];
                                this.condResult = this.resolveArg(val) ^ addr;
                                this.storeArg(val, this.condResult);
                                break;
                            // Tests one bit into condResult without storing; the result is
                            // non-zero only when bit addr is set.
                            case 167:
                                val = code[this.pc++];
                                addr = argFlags != 0 ? this.resolveArg(code[this.pc++]) : code[this.pc++];
                                this.condResult = this.resolveArg(val) & 1 << addr;
                                break;
                            // Clears bit addr when the third operand is 0, and otherwise ORs in
                            // that operand shifted by addr; for example, 1 with addr 3 sets bit 3.
                            case 168:
                                val = code[this.pc++];
                                addr = this.readByteArg();
                                regIdx = this.readByteArg();
                                if(regIdx == 0) {
                                    this.condResult = this.resolveArg(val) & ~(1 << addr);
                                } else {
                                    this.condResult = this.resolveArg(val) | regIdx << addr;
                                }

                                this.storeArg(val, this.condResult);
                                break;
                            // Writes a little-endian 32-bit value into the code array at address +
                            // 4 * index.
                            case 169:
                                val = this.readByteArg();
                                addr = this.readInt24Arg();
                                regIdx = this.readByteArg() << 2;
                                code[addr + regIdx] = (byte)val;
                                code[addr + regIdx + 1] = (byte)(val >> 8);
                                code[addr + regIdx + 2] = (byte)(val >> 16);
                                code[addr + regIdx + 3] = (byte)(val >>> 24);
                                break;
                            // Draws shape 13 with a size given in script units.
                            case 176:
                                this.drawAligned((short)13, (short)(this.scaleX(this.readShortArg()) >> 7), (short)(this.scaleY(this.readShortArg()) >> 7), (short)this.readShortArg(), (short)this.readShortArg());
                                break;
                            // Stores the length of a string slot.
                            case 177:
                                this.storeArg(code[this.pc++], getStringLength(this.readByteArg() - 2));
                                break;
                            case 178:
                                this.setViewport(true);
                                break;
                            case 187:
                                this.readSystemCommand();
                                break;
                            case 188:
                                this.skipByte();
                                break;
                            case 189:
                                this.skipByteB();
                                break;
                            case 190:
                                this.readOpExt();
                                break;
                            case 194:
                                this.readExtCommand();
                                break;
                            // Skips a single operand byte.
                            case 195:
                                ++this.pc;
                                break;
                            case 198:
                                this.playMedia();
                                break;
                            // Loads a fixed constant into condResult.
                            case 202:
                                this.condResult = 168;
                                break;
                            // Reads an overlay cell given in grid coordinates. In the screen
                            // modes, the view scroll is added in whole cells rounded to nearest
                            // with halves rounded up: it is computed in half cells, and an odd
                            // count adds one more. Example: a scroll of 24 pixels with 16-pixel
                            // cells is 3 half cells, which adds 1 + 1 = 2 columns.
                            case 211: {
                                int column = this.readByteArg();
                                int row = this.readByteArg();
                                int register = code[this.pc++];
                                if(this.coordMode != 0) {
                                    int scrollCells = (viewX + this.offsetX << 1) / this.cellWidth;
                                    column += scrollCells >> 1;
                                    if((scrollCells & 1) != 0) {
                                        ++column;
                                    }

                                    scrollCells = (viewY + this.offsetY << 1) / this.cellHeight;
                                    row += scrollCells >> 1;
                                    if((scrollCells & 1) != 0) {
                                        ++row;
                                    }
                                }

                                int sum = column + row * gridWidth;
                                if(sum < cellCountLimit && sum >= 0) {
                                    this.condResult = overlayCells[sum];
                                    this.storeArg(register, this.condResult);
                                }
                                break;
                            }
                            // Locks or unlocks a sprite; see setSpriteFlag.
                            case 214:
                                this.setSpriteFlag();
                                break;
                            // Reports loopIndex and also copies it to condResult.
                            case 238:
                                this.storeArg(this.readByteArg(), this.loopIndex);
                                this.condResult = this.loopIndex;
                                break;
                            // Sub-op 125 copies an application property into a string slot,
                            // setting condResult to 1 if the property exists and 0 if not; sub-op
                            // 126 launches the resource named by a string slot and yields.
                            case 240:
                                count = code[this.pc++] & 255;
                                switch(count) {
                                    case 125: {
                                        String propertyName = this.readString();
                                        int arrayVar = this.readByteArg() - 2;
                                        String propertyValue;
                                        if((propertyValue = CGame.appManager.getAppProperty(propertyName)) != null) {
                                            setString(arrayVar, propertyValue);
                                            this.condResult = 1;
                                        } else {
                                            this.condResult = 0;
                                        }
                                        break;
                                    }
                                    case 126:
                                        launchResource(getString(this.readByteArg() - 2));
                                        return false;
                                    default:
                                        break;
                                }
                                break;
                            case 255:
                                this.readCommand255();
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // Any runtime error, such as an out-of-range code, stack or table index, stops the
            // game; updateSprites then returns without freeing the slot.
            e.printStackTrace();
            CGame.running = false;
            return true;
        }
    }

    /**
     * Branches or calls on a GameState flag. A negative operand -n acts when flags[n] is 0 and
     * leaves the flag alone. A non-negative n acts when flags[n] is set and then clears it, so the
     * event fires once. Example: operand -3 jumps while flags[3] is 0.
     */
    private void conditionalJump(boolean call) {
        this.tmpA = this.readByteArg();
        this.nextPc = this.readInt24Arg();
        if(this.tmpA < 0) {
            if(GameState.flags[-this.tmpA] == 0) {
                if(call) {
                    this.pushFrame(this.selfIndex, this.selfIndex);
                } else {
                    this.pc = this.nextPc;
                }
            }
        } else if(GameState.flags[this.tmpA] != 0) {
            if(call) {
                this.pushFrame(this.selfIndex, this.selfIndex);
            } else {
                this.pc = this.nextPc;
            }

            GameState.flags[this.tmpA] = 0;
        }

    }

    /**
     * Jumps on a GameState counter. A negative operand -n jumps while counters[n] is 0 or still
     * above frameCounter. A non-negative n jumps when counters[n] is non-zero and then clears it.
     */
    private void conditionalJumpByTable(boolean call) {
        this.tmpA = this.readByteArg();
        this.nextPc = this.readInt24Arg();
        if(this.tmpA < 0) {
            if(GameState.counters[-this.tmpA] == 0 || GameState.counters[-this.tmpA] > GameState.frameCounter) {
                this.pc = this.nextPc;
            }
        } else if(GameState.counters[this.tmpA] != 0) {
            this.pc = this.nextPc;
            GameState.counters[this.tmpA] = 0;
        }

    }

    /**
     * Draws a rectangle sized in script units, rounding a positive size that scales to under one
     * pixel up to one pixel. Example: frameWidth 16 and width 3 give 96 >> 7 = 0, so the rectangle
     * is drawn 1 pixel wide. Shape 7 is used when the first operand is 0 and shape 6 otherwise;
     * non-positive sizes draw nothing.
     */
    private void readRectCommand() {
        this.tmpA = this.readShortArg();
        this.tmpD = this.readShortArg();
        this.tmpC = this.scaleX(this.tmpD) >> 7;
        this.tmpB = this.tmpC == 0 && this.tmpD > 0 ? 1 : this.tmpC;
        this.tmpD = this.readShortArg();
        this.tmpC = this.scaleY(this.tmpD) >> 7;
        this.tmpC = this.tmpC == 0 && this.tmpD > 0 ? 1 : this.tmpC;
        this.tmpD = this.readShortArg();
        this.tmpE = this.readShortArg();
        if(this.tmpA == 0) {
            this.tmpA = 7;
        } else {
            this.tmpA = 6;
        }

        if(this.tmpC > 0 && this.tmpB > 0) {
            this.drawAligned((short)this.tmpA, (short)this.tmpB, (short)this.tmpC, (short)this.tmpD, (short)this.tmpE);
        }

    }

    /**
     * Places the sprite at a position in script units and derives the cell and in-cell offset from
     * cellWidth/cellHeight; the sequence is cleared as in resetPositionX.
     */
    private void setPositionCell() {
        this.currentSeq = -1;
        this.fixedX = this.scaleX(this.readShortArg());
        this.fixedY = this.scaleY(this.readShortArg());
        this.posX = (short)(this.fixedX >> 7);
        this.posY = (short)(this.fixedY >> 7);
        this.cellX = (short)(this.posX / this.cellWidth);
        this.cellY = (short)(this.posY / this.cellHeight);
        this.subX = (short)(this.posX - this.cellX * this.cellWidth);
        this.subY = (short)(this.posY - this.cellY * this.cellHeight);
    }

    /**
     * Chooses the coordinate layout, and any non-zero mode turns culling off. Mode 0 is world
     * space with tile-size cells. Modes 1, 2 and 3 split the view into 8, 16 and 15 cells per axis
     * and centre the leftover pixels with the offset; a width of 180 in mode 1 gives 22-pixel
     * cells and offset 2. Modes 4, 5 and 6 use tile-size cells centred horizontally and centred
     * vertically on the top edge, the middle or the bottom edge.
     */
    private void setScreenMode() {
        this.coordMode = (byte)this.readByteArg();
        if(this.coordMode != 0) {
            this.cullMargin = -1;
        }

        // An unknown mode keeps the previous cell size and offset.
        switch(this.coordMode) {
            case 0:
                this.frameWidth = (short)tileWidth;
                this.frameHeight = (short)tileHeight;
                this.offsetX = 0;
                this.offsetY = 0;
                break;
            case 1:
                this.frameWidth = (short)(viewWidth >> 3);
                this.frameHeight = (short)(viewHeight >> 3);
                this.offsetX = (short)((viewWidth - (this.frameWidth << 3)) >> 1);
                this.offsetY = (short)((viewHeight - (this.frameHeight << 3)) >> 1);
                break;
            case 2:
                this.frameWidth = (short)(viewWidth >> 4);
                this.frameHeight = (short)(viewHeight >> 4);
                this.offsetX = (short)((viewWidth - (this.frameWidth << 4)) >> 1);
                this.offsetY = (short)((viewHeight - (this.frameHeight << 4)) >> 1);
                break;
            case 3:
                this.frameWidth = (short)(viewWidth / 15);
                this.frameHeight = (short)(viewHeight / 15);
                this.offsetX = (short)((viewWidth - this.frameWidth * 15) >> 1);
                this.offsetY = (short)((viewHeight - this.frameHeight * 15) >> 1);
                break;
            case 4:
                this.frameWidth = (short)tileWidth;
                this.frameHeight = (short)tileHeight;
                this.offsetX = (short)((viewWidth - tileWidth) >> 1);
                this.offsetY = (short)((-tileHeight) >> 1);
                break;
            case 5:
                this.frameWidth = (short)tileWidth;
                this.frameHeight = (short)tileHeight;
                this.offsetX = (short)((viewWidth - tileWidth) >> 1);
                this.offsetY = (short)((viewHeight - tileHeight) >> 1);
                break;
            case 6:
                this.frameWidth = (short)tileWidth;
                this.frameHeight = (short)tileHeight;
                this.offsetX = (short)((viewWidth - tileWidth) >> 1);
                this.offsetY = (short)(viewHeight - (tileHeight >> 1));
                break;
            default:
                break;
        }

        this.cellWidth = this.frameWidth;
        this.cellHeight = this.frameHeight;
    }

    /**
     * Flags the target sprite for removal unless it is this sprite, out of range, empty or locked;
     * updateSprites frees the slot when it next reaches that sprite.
     */
    private void markRemoved() {
        if(this.selfIndex != this.targetIndex && this.targetIndex >= 0 && this.targetIndex < spriteCount && sprites[this.targetIndex] != null && !sprites[this.targetIndex].locked) {
            sprites[this.targetIndex].removed = true;
        }
    }

    /**
     * Sub-op 2 replaces globalData with a new block of the given size, discarding the old
     * contents, and records the size as the override used by saveScene and loadScene.
     */
    private void initGlobalData() {
        tmpE = code[pc++];
        opcodeWord = opcodeWord << 8 | tmpE;
        switch(tmpE) {
            case 2:
                globalData = new byte[saveDataSizeOverride = this.readByteArg()];
                break;
            default:
                break;
        }

    }

    /**
     * Sub-op 0 reads sharedValues[index] into a destination, and sub-op 1 writes a value to it.
     */
    private void readSharedValueCommand() {
        tmpE = code[pc++];
        opcodeWord = opcodeWord << 8 | tmpE;
        switch (tmpE) {
            case 0:
                tmpA = code[pc++];
                tmpB = readByteArg();
                storeArg(tmpA, sharedValues[tmpB]);
                return;
            case 1:
                tmpA = readByteArg();
                tmpB = readByteArg();
                sharedValues[tmpB] = tmpA;
                break;
            default:
                break;
        }
    }

    /**
     * Moves the camera to a tile position and snaps to it at once: the speeds are zeroed, and the
     * view origin is the camera minus its offset, shifted down by 7. Example: tile width 16 and
     * column 2 give cameraTargetX 32 << 7 = 4096. Setting viewportSet enables isOnScreen, and
     * dirty forces a background redraw.
     */
    private void setViewport(boolean haveEffect) {
        tmpA = readByteArg();
        tmpB = readByteArg();
        tmpC = 7;
        if (haveEffect)
            tmpC = 1;
        cameraTargetX = tmpA * tileWidth << tmpC;
        cameraTargetY = tmpB * tileHeight << tmpC;
        updateCamera();
        cameraX = cameraTargetX;
        cameraY = cameraTargetY;
        cameraSpeedX = 0;
        cameraSpeedY = 0;
        viewX = cameraX - cameraOffsetX >> 7;
        viewY = cameraY - cameraOffsetY >> 7;
        viewportSet = true;
        dirty = true;
    }

    /**
     * Tests this sprite's box against the box of the queryIndex sprite, counting touching edges as
     * overlap, after optionally selecting a sequence (-1 keeps the current box). A hit sets
     * condResult to 1 and makes the other sprite the target; otherwise targetIndex becomes -1.
     * Removed or missing sprites never hit.
     */
    private void findHitSprite() {
        tmpA = readByteArg();
        if (tmpA != -1)
            setSequence((short)tmpA);
        this.condResult = 0;
        this.targetIndex = -1;
        if (sprites[this.queryIndex] != null && !sprites[this.queryIndex].removed &&
                sprites[this.queryIndex].clipX1 <= this.clipX2 &&
                sprites[this.queryIndex].clipX2 >= this.clipX1 &&
                sprites[this.queryIndex].clipY1 <= this.clipY2 &&
                sprites[this.queryIndex].clipY2 >= this.clipY1) {
            this.condResult = 1;
            this.targetIndex = this.queryIndex;
        }
    }

    /**
     * Reads the little-endian 32-bit entry at address + 4 * index from code and stores it,
     * mirroring the write done by extended opcode 169.
     */
    private void readIntFromArray() {
        tmpA = code[pc++];
        tmpB = readInt24Arg();
        tmpC = readByteArg() << 2;
        tmpD = code[tmpB + tmpC];
        tmpD &= 255;
        tmpE = code[tmpB + tmpC + 1];
        tmpE &= 255;
        tmpD += tmpE << 8;
        tmpE = code[tmpB + tmpC + 2];
        tmpE &= 255;
        tmpD += tmpE << 16;
        tmpE = code[tmpB + tmpC + 3] << 24;
        tmpD += tmpE;
        storeArg(tmpA, tmpD);
    }

    /**
     * Writes an overlay cell at grid coordinates, adding the view scroll in the screen modes with
     * the same rounding as extended opcode 211; out-of-range indices are ignored.
     */
    private void writeOverlayCell() {
        tmpA = readByteArg();
        tmpB = readByteArg();
        tmpC = readByteArg();
        if (coordMode != 0) {
            int scrollX = (viewX + offsetX << 1) / cellWidth;
            tmpA += scrollX >> 1;
            if ((scrollX & 1) == 1)
                ++tmpA;
            int scrollY = (viewY + offsetY << 1) / cellHeight;
            tmpB += scrollY >> 1;
            if ((scrollY & 1) == 1)
                ++tmpB;
        }
        tmpD = tmpA + tmpB * gridWidth;
        if (tmpD < cellCountLimit && tmpD >= 0)
            overlayCells[tmpD] = (byte)tmpC;
    }

    /**
     * Sub-op 11 draws shape 13 with pixel sizes, and 12 reports a string slot's width and height.
     * Sub-ops 13 and 14 save and load by an inline name, 49 and 50 by a name held in a string
     * slot, and condResult gets 1 on success.
     */
    private boolean readExtCommand() {
        int i = code[pc++] & 0xff;
        opcodeWord = (opcodeWord << 8 | i);
        switch (i) {
            case 11:
                tmpA = 13;
                tmpB = readShortArg();
                tmpC = readShortArg();
                tmpD = readShortArg();
                tmpE = readShortArg();
                drawAligned((short)tmpA, (short)tmpB, (short)tmpC, (short)tmpD, (short)tmpE);
                break;
            case 12:
                tmpA = readByteArg() - 2;
                tmpB = code[pc++];
                tmpC = code[pc++];
                storeArg(tmpB, getStringWidth(tmpA));
                storeArg(tmpC, getStringHeight(tmpA));
                break;
            case 13:
                condResult = saveScene(readString()) ? 1 : 0;
                break;
            case 14:
                condResult = loadScene(readString()) ? 1 : 0;
                break;
            case 49:
                condResult = saveScene(getString(readByteArg() - 2)) ? 1 : 0;
                break;
            case 50:
                condResult = loadScene(getString(readByteArg() - 2)) ? 1 : 0;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Music control. Sub-op 0 plays a track, creating the player on first use. Sub-op 3 sets
     * looping only when a player exists: 0 or 1 give a loop count of 1 and any other value gives
     * -1. Sub-op 4 with 0 stops playback and unmutes, and otherwise mutes. Sub-op 151 closes (-2),
     * initialises (-1) or starts (0) the player, then sets the volume to 100.
     */
    private void playMedia() {
        tmpE = code[pc++] & 0xff;
        opcodeWord = opcodeWord << 8 | tmpE;
        switch (tmpE) {
            case 0:
                tmpA = readByteArg();
                if (CGame.midiPlayer == null)
                    CGame.initMidi();
                CGame.midiPlayer.play(tmpA);
                return;
            case 3:
                tmpA = readByteArg();
                if (CGame.midiPlayer != null) {
                    if (tmpA == 0)
                        tmpA = 1;
                    if (tmpA != 1)
                        tmpA = -1;
                    MidiPlayer.setLoopCount(tmpA);
                    return;
                }
                break;
            case 4:
                tmpA = readByteArg();
                if (tmpA == 0) {
                    if (CGame.midiPlayer != null)
                        CGame.midiPlayer.stopAll();
                    MidiPlayer.muted = false;
                    return;
                }
                MidiPlayer.muted = true;
                return;
            case 151:
                tmpA = readByteArg();
                if (CGame.midiPlayer == null)
                    CGame.initMidi();
                switch (tmpA) {
                    case -2: MidiPlayer.closeMidi(); break;
                    case -1: MidiPlayer.initMidi(); break;
                    case 0:  CGame.midiPlayer.startPlayback(tmpA); break;
                    default: break;
                }
                MidiPlayer.setVolume(100);
                break;
            default:
                break;
        }
    }

    /**
     * Time queries. Sub-op 0 gives the milliseconds since GameState.startTime, masked to stay
     * non-negative. Sub-op 1 gives minutes counted from the start of a given year, or 0 for years
     * before 1970. Sub-op 2 splits a timestamp in seconds into six string slots, and sub-op 3
     * copies the platform locale.
     */
    private void readTimeCommand() {
        tmpE = code[pc++] & 0xff;
        opcodeWord = opcodeWord << 8 | tmpE;
        switch (tmpE) {
            case 0:
                condResult = (int)((System.currentTimeMillis() - GameState.startTime) & Integer.MAX_VALUE);
                return;
            case 1: {
                tmpA = readByteArg();
                if (tmpA < 1970) {
                    condResult = 0;
                    return;
                }
                // days since 1970, counting leap years
                int years = tmpA - 1970;
                long leapYears = years / 4 - (years + 65) / 127 + years / 400;
                condResult = (int)((System.currentTimeMillis() / 1000L - (leapYears * 86400L * 366L + (years - leapYears) * 86400L * 365L)) / 60L);
                return;
            }
            // Day, month, hour, minute and second are zero-padded to two digits, but the year is
            // not; the calendar uses the default time zone. A negative timestamp leaves the slots
            // unchanged.
            case 2: {
                long seconds = readIntArg();
                tmpB = readByteArg() - 2;
                tmpC = readByteArg() - 2;
                tmpD = readByteArg() - 2;
                tmpE = readByteArg() - 2;
                tmpF = readByteArg() - 2;
                tmpG = readByteArg() - 2;
                long millis;
                if ((millis = seconds * 1000L) >= 0L) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date(millis));
                    int value = cal.get(Calendar.DAY_OF_MONTH);
                    String dStr = value < 10 ?
                            (new StringBuffer()).append("0").append(Integer.toString(value)).toString() :
                            Integer.toString(value);
                    setString(tmpB, dStr);
                    value = cal.get(Calendar.MONTH) + 1;
                    String m = value < 10 ?
                            (new StringBuffer()).append("0").append(Integer.toString(value)).toString() :
                            Integer.toString(value);
                    setString(tmpC, m);
                    setString(tmpD, Integer.toString(cal.get(Calendar.YEAR)));
                    value = cal.get(Calendar.HOUR_OF_DAY);
                    String hStr = value < 10 ?
                            (new StringBuffer()).append("0").append(Integer.toString(value)).toString() :
                            Integer.toString(value);
                    setString(tmpE, hStr);
                    value = cal.get(Calendar.MINUTE);
                    String minStr = value < 10 ?
                            (new StringBuffer()).append("0").append(Integer.toString(value)).toString() :
                            Integer.toString(value);
                    setString(tmpF, minStr);
                    value = cal.get(Calendar.SECOND);
                    String secStr = value < 10 ?
                            (new StringBuffer()).append("0").append(Integer.toString(value)).toString() :
                            Integer.toString(value);
                    setString(tmpG, secStr);
                    return;
                }
                break;
            }
            case 3: {
                tmpA = readByteArg() - 2;
                String sysLocale = System.getProperty("microedition.locale");
                setString(tmpA, sysLocale);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sub-op 2 sets a font's letter spacing and shifts glyphSpacing entries 1-223 by the
     * difference between getLetterSpacing(-1) and the new spacing, then refreshes the grids;
     * invalid font indices are ignored.
     */
    private void readSpacingCommand() {
        int subopcode = code[pc++] & 255;
        switch(subopcode) {
            case 2:
                tmpA = this.readByteArg();
                this.tmpB = this.readByteArg();
                if(tmpA >= 0 && tmpA < glyphs.length && glyphs[tmpA] != null) {
                    GlyphRenderer font = glyphs[tmpA];
                    int spacing = this.tmpB;
                    int shift = font.getLetterSpacing(-1) - spacing;
                    font.letterSpacing = spacing;

                    for(int k = 1; k < 224; ++k) {
                        font.glyphSpacing[k] -= shift;
                    }

                    DataStreams.refreshGrids();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads an image resource into the selected slot, named inline (sub-op 0, falling through) or
     * taken from a string slot (sub-op 1). A leading "/" is added to the name, and condResult is 1
     * when the load produced an image.
     */
    private void loadImageCommand() {
        tmpA = imageIndex;
        String imgName = "";
        this.tmpE = code[this.pc++] & 255;
        switch(this.tmpE) {
            case 0:
                imgName = "/" + this.readString();
                // fall through
            case 1:
                if(this.tmpE == 1) {
                    this.tmpB = this.readByteArg() - 2;
                    imgName = "/" + getString(this.tmpB);
                }

                images[tmpA] = null;
                images[tmpA] = loadImage(imgName, null);
                this.condResult = images[tmpA] == null ? 0 : 1;
                this.condResult = images[tmpA] != null ? 1 : 0;
                break;
            default:
                break;
        }
    }

    /**
     * Sub-op 0 writes a number's decimal text into a string slot.
     */
    private void readNumberCommand() {
        int subopcode = code[pc++] & 255;
        switch(subopcode) {
            case 0:
                tmpA = readByteArg() - 2;
                tmpB = readByteArg();
                setString(tmpA, Integer.toString(tmpB));
                break;
            default:
                break;
        }
    }

    /**
     * Sub-op 1 compares text through compareText, with operands read in order as a byte, two
     * string slots and a byte.
     */
    private void readCompareCommand() {
        int subopcode = code[pc++] & 255;
        switch(subopcode) {
            case 1:
                this.condResult = compareText(this.readByteArg(), this.readByteArg() - 2, this.readByteArg() - 2, this.readByteArg());
                break;
            default:
                break;
        }
    }

    /**
     * Consumes one operand byte.
     */
    private void skipByte() {
        ++this.pc;
    }

    /**
     * Reads a sub-op byte into opcodeWord and does nothing else.
     */
    private void readOpExt() {
        this.tmpE = code[this.pc++] & 255;
        opcodeWord = opcodeWord << 8 | this.tmpE;
    }

    private void skipByteB() {
        ++this.pc;
    }

    /**
     * Sub-op 2 locks (non-zero) or unlocks a sprite; condResult is 1 only if the sprite exists.
     */
    private void setSpriteFlag() {
        int subopcode = code[pc++];
        switch(subopcode) {
            case 2:
                tmpA = this.readByteArg();
                tmpB = this.readByteArg();
                this.condResult = 0;
                if(tmpA < sprites.length && sprites[tmpA] != null && sprites[tmpA].selfIndex != -1) {
                    sprites[tmpA].locked = tmpB != 0;
                    this.condResult = 1;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sub-op 0 raises interruptFlag. Sub-op 1 stores scene parameters and anchors them at this
     * sprite's screen position, or at the view centre when the sprite is off screen. Sub-op 2
     * stores three box values. Sub-op 3 reads the same operands as sub-op 1 and refreshes
     * screenX/screenY without storing scene values.
     */
    private void readSystemCommand() {
        int subopcode = code[this.pc++] & 255;
        switch(subopcode) {
            case 0:
                interruptFlag = true;
                return;
            case 1:
                textLoaded = true;
                sceneName = this.readString();
                sceneX = this.readByteArg();
                sceneY = this.readByteArg();
                sceneW = this.readByteArg();
                tmpA = this.readByteArg();
                sceneFlag = (tmpA != 0);
                if(this.isOnScreen()) {
                    sceneOriginX = this.screenX;
                    sceneOriginY = this.screenY;
                    return;
                }

                sceneOriginX = viewWidth >> 1;
                sceneOriginY = viewHeight >> 1;
                return;
            case 2:
                hasBox = true;
                boxArgA = (short)this.readByteArg();
                boxArgB = (short)this.readByteArg();
                boxArgC = (short)this.readByteArg();
                return;
            case 3:
                this.readString();
                this.readByteArg();
                this.readByteArg();
                this.readByteArg();
                tmpA = this.readByteArg();
                isOnScreen();
                break;
            default:
                break;
        }
    }

    /**
     * Sub-op 2 skips an inline string, and sub-op 3 reads one operand into tmpA.
     */
    private void readCommand255() {
        int subopcode = code[pc++] & 255;
        switch(subopcode) {
            case 2:
                this.readString();
                return;
            case 3:
                tmpA = this.readByteArg();
                break;
            default:
                break;
        }
    }

}
