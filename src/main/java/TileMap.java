/*
 * Keeps a level as a grid of cells whose collision and object data are packed into bit fields,
 * plus ten layers of Actor2 sprites, and moves sprites against both. The constructor reads
 * "/gameconfig" into the base collision frame, a section table and image-group start indices;
 * loadLevel must run next, since it reads "/config.pak" and fills the grid, sprite templates,
 * images and objects. moveSprite works in fixed point at 64 units per pixel and returns direction
 * bits for every contact. placeObject writes object footprints into the cell bits and invalidates
 * the affected cells on the renderer that createRenderer attaches, which paint then feeds with
 * every sprite layer.
 */
import javax.microedition.lcdui.Graphics;

public final class TileMap {
    public TileMapRenderer renderer = null;

    /**
     * High nibble of byte 12 of the level header; resetState sets it back to 0.
     */
    public byte scrollSpeedX;

    /**
     * Low nibble of byte 12 of the level header.
     */
    public byte scrollSpeedY;

    /**
     * High nibble of byte 13 of the level header.
     */
    public byte animFrameX;

    /**
     * Low nibble of byte 13 of the level header.
     */
    public byte animFrameY;

    /**
     * Byte 14 of the level header; sets how many columns to the left, counting the start column,
     * findBlockingCell scans.
     */
    public byte searchWidth;

    /**
     * Byte 15 of the level header; sets how many rows upward, counting the start row,
     * findBlockingCell scans.
     */
    public byte searchHeight;

    /**
     * Start indices of section groups inside "/config.pak": entry 1 is entity tile data, entry 2
     * is object data, and from entry 3 on come sprite data.
     */
    private short[] sectionOffsets;

    /**
     * Prefix sums of the per-group image counts, so entry g is the first global image index of
     * group g; counts 3 and 5 give 0 and 3.
     */
    private static short[] tileCodes;

    /**
     * Object records ordered by sortObjects; findObjectsInRect removes entries from its front.
     */
    private short[][] sortedObjects;

    /**
     * Slot 0 is the base collision frame read by the constructor; slots 1 to 3 are transformed
     * copies made by updateSlots, chosen per cell by its layer bits.
     */
    public Frame[] tileSets;

    /**
     * Per-cell short, indexed [col][row]: bit 15 marks an object anchor, bits 13-14 layer, bits
     * 9-12 collision kind, bits 7-8 variant (the layer to restore), bits 0-6 tile frame.
     */
    private short[][] cellFlags;

    /**
     * Per-cell byte, indexed [col][row]: bit 7 says an object is anchored here, bits 5-6 its bank,
     * bits 0-4 its object type.
     */
    private byte[][] cellTypes;

    /**
     * Images of the tile frames, added in the order the entity section lists them.
     */
    public ImageSet entities;

    /**
     * Collision kind of each tile frame, four bits per frame; setCellKind copies it into a cell
     * when the cell gets its frame.
     */
    private byte[] cellKinds;

    public short gridCountH, gridCountV;

    /**
     * Cell size in pixels; every pixel-to-cell conversion divides by these.
     */
    public byte gridWidth, gridHeight;

    /**
     * Level extent in pixels, the cell count times the cell size.
     */
    public int gridPixelWidth, gridPixelHeight;

    /**
     * Created with three entries on first use; placeObject sets the entry named by field 5 of the
     * placed object.
     */
    public boolean[] triggers;

    /**
     * Rows 1 to 3 hold four flags each and rows 0 and 4 are null; updateFlagMasks only touches
     * rows 1 to 3.
     */
    public boolean[][] flagMasks;

    /**
     * One image per object type, in the order of objectRecords; placeObject uses its size to find
     * the cells to redraw.
     */
    public ImageSet tileIds;

    /**
     * Nine fields per object type: image group, image offset, footprint width and height in cells,
     * vertical pixel offset, trigger index, collision kind, then two nibbles from the fourth level
     * section.
     */
    public byte[][] objectRecords;

    /**
     * Sprite templates of the level, indexed by their position among the sprite paks; only indices
     * listed by the level are filled.
     */
    public Actor2[] sprites;

    /**
     * Ten layers of live sprites; collision queries name layers by index, and paint draws layer 0
     * first.
     */
    public Actor2[][] spriteLayers;

    /**
     * Probe used by moveSprite to test single points at the corners of a moving sprite; it has one
     * collision box.
     */
    private Actor2 scratchSprite;

    /**
     * bgSlots bits 1 to 3 select which transformed copies of slot 0 exist; a copy is made only
     * when missing and stays as is while its bit remains set. The transform centre is half a cell
     * in fixed units, so a 16-pixel cell gives 512.
     */
    private void updateSlots(int bgSlots) {
        for (int i = 1; i < 4; i++) {
            if ((bgSlots & (1 << i)) != 0) {
                if (tileSets[i] == null) {
                    tileSets[i] = tileSets[0].copy();
                    tileSets[i].transform(i, (gridWidth << 6) >> 1, (gridHeight << 6) >> 1, false);
                }
            } else {
                tileSets[i] = null;
            }
        }
    }

    /**
     * Input is a short total count, then groups of a type byte (low six bits type, top two bits
     * direction), a repeat byte and that many (col, row, signed extra) triples. Each output row is
     * {type, col, row, direction, extra}; a group of type byte 0x45 with repeat 2 gives two rows
     * of type 5, direction 1.
     */
    private static short[][] readRecords(byte data[], int offset) {
        int count = Util.readShort(data, offset);
        offset += 2;
        int varCount = 0;
        short result[][] = new short[count][5];

        while (count > 0) {
            short type = (short) (data[offset] & 0x3f);
            short dir = (short) ((data[offset] >> 6) & 0x03);
            offset++;

            int repeat = data[offset++] & 0xFF;
            for (int i = 0; i < repeat; i++) {
                result[varCount][0] = type;
                result[varCount][3] = dir;
                result[varCount][1] = (short) (data[offset++] & 0xFF);
                result[varCount][2] = (short) (data[offset++] & 0xFF);
                result[varCount][4] = data[offset++];

                varCount++;
            }
            // The count drops by the size of each group, so it counts triples, not groups.
            count -= repeat;
        }
        return result;
    }

    /**
     * Bits 5-6 of the cell byte; 0xA3 gives bank 1.
     */
    public final int getCellBank(int col, int row) {
        return (cellTypes[col][row] & 0x60) >>> 5;
    }

    private void setCellBank(int col, int row, int value) {
        cellTypes[col][row] = (byte) Util.setBits(cellTypes[col][row], value, 0x60, 5);
    }

    /**
     * Bits 0-4 of the cell byte, an index into objectRecords; 0xA3 gives 3.
     */
    public final int getCellIndex(int col, int row) {
        return cellTypes[col][row] & 0x1f;
    }

    private void setCellIndex(int col, int row, int value) {
        cellTypes[col][row] = (byte) Util.setBits(cellTypes[col][row], value, 0x1f, 0);
    }

    /**
     * Bit 15 is set on the cells of a footprint whose object kind collides, so placeObject only
     * restores footprint cells that were marked.
     */
    private boolean isCellMarked(int col, int row) {
        if ((cellFlags[col][row] & 0x8000) != 0)
            return true;
        return false;
    }

    private void setCellMarked(int col, int row, boolean value) {
        cellFlags[col][row] = (short) Util.setFlag(cellFlags[col][row], value, 0x8000);
    }

    private void setCellLayer(int col, int row, int value) {
        cellFlags[col][row] = (short) Util.setBits(cellFlags[col][row], value, 0x6000, 13);
    }

    private void setCellKind(int col, int row, int value) {
        cellFlags[col][row] = (short) Util.setBits(cellFlags[col][row], value, 0x1e00, 9);
    }

    /**
     * Bits 7-8; loadLevel sets them along with the layer bits, so they keep the cell's own layer
     * while an object overrides it.
     */
    public final int getCellVariant(int col, int row) {
        return (cellFlags[col][row] & 0x180) >>> 7;
    }

    public final int getCellFrame(int col, int row) {
        return cellFlags[col][row] & 0x7f;
    }

    private void setCellFrame(int col, int row, int value) {
        cellFlags[col][row] = (short) Util.setBits(cellFlags[col][row], value, 0x7f, 0);
    }

    public final int getCellLayer(int col, int row) {
        return (cellFlags[col][row] & 0x6000) >>> 13;
    }

    public final int getCellKind(int col, int row) {
        return (cellFlags[col][row] & 0x1e00) >>> 9;
    }

    /**
     * Bit 7 of the cell byte, set while an object is anchored at this cell.
     */
    public final boolean isCellFlagged(int col, int row) {
        if ((cellTypes[col][row] & 0x80) != 0)
            return true;
        return false;
    }

    /**
     * Applies Z, then X and Y speed in fixed point and returns contact bits: 1 right, 2 left, 4
     * down, 8 up, 32 floor. Larger moves are split into steps no longer than the sprite box; each
     * step pushes the sprite out of tiles and of sprites in the given layers, probes one pixel
     * further to record contacts, and recurses with the leftover speed so it can slide along
     * walls. Speeds are zeroed on blocked axes, or entirely when stopOnContact is set and any
     * contact occurred.
     */
    public final int moveSprite(Actor2 sprite, int[] flags, boolean stopOnContact) {
        int nCollisionFlags = 0;
        // Z is clamped at 0; only downward speed is cancelled there, and the floor bit 32 is
        // reported even when moving up from below 0.
        if (sprite.speedZ != 0) {
            sprite.fixedZ += sprite.speedZ;
            if (sprite.fixedZ < 0) {
                sprite.fixedZ = 0;
                if (sprite.speedZ < 0) {
                    sprite.speedZ = 0;
                }
                nCollisionFlags = 32;
            }

            sprite.z = (short) MathUtil.fromFixed(sprite.fixedZ);
        }
        if (sprite.speedX == 0 && sprite.speedY == 0)
            return nCollisionFlags;
        // When the move stays inside the current pixel no new overlap can arise, so only the
        // fixed-point values advance.
        if (MathUtil.fromFixed(sprite.fixedX + sprite.speedX) == sprite.x
                && MathUtil.fromFixed(sprite.fixedY + sprite.speedY) == sprite.y) {

            sprite.fixedX = sprite.fixedX + sprite.speedX;
            sprite.fixedY = sprite.fixedY + sprite.speedY;

            sprite.x = (short) MathUtil.fromFixed(sprite.fixedX);
            sprite.y = (short) MathUtil.fromFixed(sprite.fixedY);
        } else {
            // Corner sliding applies only to pure horizontal or pure vertical moves and is skipped
            // in stopOnContact mode.
            if (!stopOnContact) {
                int dirX = sprite.speedX == 0 ? 0 : sprite.speedX > 0 ? 1 : -1;
                int dirY = sprite.speedY == 0 ? 0 : sprite.speedY > 0 ? 1 : -1;
                int nudge;
                if ((dirX == 0 && dirY != 0) || (dirX != 0 && dirY == 0)) {
                    // The probe takes the sprite's box flags because findCellsOverlapping returns
                    // nothing for a box whose flags are zero.
                    scratchSprite.frame.flags = sprite.frame.flags;

                    // Probe the leading edge at one corner, then at the opposite corner
                    if (dirX != 0) {
                        scratchSprite.setPosition(dirX >= 0 ? sprite.x + sprite.frame.getRight(0) : (sprite.x + sprite.frame.getX(0)) - 1,
                                sprite.y + sprite.frame.getY(0));
                    } else {
                        scratchSprite.setPosition(sprite.x + sprite.frame.getX(0),
                                dirY >= 0 ? sprite.y + sprite.frame.getBottom(0) : (sprite.y + sprite.frame.getY(0)) - 1);
                    }

                    boolean collision = hasCollision(scratchSprite, 0, -1, true)
                            || hasCollisionInLayers(scratchSprite, 0, flags, 0, -1, true);

                    // The second probe sits at the far end of the same leading edge, one pixel
                    // inside the box.
                    if (dirX != 0) {
                        scratchSprite.setPosition(scratchSprite.x, sprite.y + sprite.frame.getBottom(0) - 1);
                    } else {
                        scratchSprite.setPosition(sprite.x + sprite.frame.getRight(0) - 1, scratchSprite.y);
                    }

                    // Only one corner is blocked: slide sideways around the obstacle
                    if (collision ^ (hasCollision(scratchSprite, 0, -1, true)
                            || hasCollisionInLayers(scratchSprite, 0, flags, 0, -1, true))) {
                        // Set when the sideways path is itself obstructed; the nudge is then
                        // dropped and the speed across the motion stays as it was.
                        boolean blocked = false;
                        if (dirX != 0) {
                            // The sideways nudge is half the forward speed, directed away from the
                            // blocked corner. With speedX 128 and the first corner blocked, nudge
                            // is +64, one pixel.
                            nudge = (collision ? 1 : -1) * Math.abs(sprite.speedX >> 1);

                            // Scans the pixels between the nudged position and the current one; on
                            // a hit it checks the next pixel outward and, if that is free,
                            // shortens the nudge to land exactly on it.
                            int target = MathUtil.fromFixed(sprite.fixedY + nudge);
                            if (sprite.y != target) {
                                int n = nudge > 0 ? 1 : -1;
                                for (int i = target - n; n > 0 ? i >= sprite.y : i <= sprite.y; i -= n) {
                                    scratchSprite.y = (short) ((n < 0 ? i + sprite.frame.getBottom(0) - 1
                                            : i + sprite.frame.getY(0)));

                                    if (hasCollision(scratchSprite, 0, -1, true)
                                            || hasCollisionInLayers(scratchSprite, 0, flags, 0, -1, true)) {
                                        scratchSprite.y = (short) ((n > 0 ? i + n + sprite.frame.getBottom(0) - 1
                                                : i + n + sprite.frame.getY(0)));
                                        if (!hasCollision(scratchSprite, 0, -1, true)
                                                && !hasCollisionInLayers(scratchSprite, 0, flags, 0, -1, true)) {
                                            // Converts the landing pixel back to fixed units
                                            // relative to the current position; fixedY 640 (pixel
                                            // 10) and a landing pixel of 11 give 64.
                                            nudge = ((i + n) << 6) - sprite.fixedY;
                                            break;
                                        }
                                        blocked = true;
                                        break;
                                    }
                                }
                            }
                            if (!blocked)
                                sprite.speedY = nudge;
                        } else {
                            // Mirror of the horizontal case: a vertical move nudges X away from
                            // the blocked corner by half the vertical speed.
                            nudge = (collision ? 1 : -1) * Math.abs(sprite.speedY >> 1);

                            int target = MathUtil.fromFixed(sprite.fixedX + nudge);
                            if (sprite.x != target) {
                                int n = nudge > 0 ? 1 : -1;
                                for (int i = target - n; n > 0 ? i > sprite.x : i < sprite.x; i -= n) {
                                    scratchSprite.x = (short) ((n < 0 ? i + sprite.frame.getRight(0) - 1
                                            : i + sprite.frame.getX(0)));

                                    if (hasCollision(scratchSprite, 0, -1, true)
                                            || hasCollisionInLayers(scratchSprite, 0, flags, 0, -1, true)) {

                                        scratchSprite.x = (short) ((n > 0 ? i + n + sprite.frame.getRight(0) - 1
                                                : i + n + sprite.frame.getX(0)));
                                        if (!hasCollision(scratchSprite, 0, -1, true)
                                                && !hasCollisionInLayers(scratchSprite, 0, flags, 0, -1, true)) {
                                            nudge = ((i + n) << 6) - sprite.fixedX;
                                            break;
                                        }
                                        blocked = true;
                                        break;
                                    }
                                }
                            }
                            if (!blocked)
                                sprite.speedX = nudge;
                        }
                    }
                }
            }

            // Kept so the original speed can be put back on axes that ended with no contact.
            int nMoveX = sprite.speedX, nMoveY = sprite.speedY;

            // Shift binds looser than addition, so this is (63 + ratio) >> 6, a ceiling division
            // by 64, with at least one step. Speed 2048 (32 pixels) on a 16-pixel-wide box gives
            // ratio 128 and two 16-pixel steps.
            int nSteps = Math.max(0x40 - 1 + Math.max(Math.abs(nMoveX) / sprite.frame.getWidth(0), Math.abs(nMoveY) / sprite.frame.getHeight(0)) >> 6, 1);

            // Integer division drops the remainder, so a step can travel slightly less than its
            // share of the move.
            int nStepX = nMoveX / nSteps, nStepY = nMoveY / nSteps;

            while (--nSteps >= 0) {
                int oX = sprite.fixedX, oY = sprite.fixedY;
                short oCellX = sprite.x, oCellY = sprite.y;
                // An axis gets a direction only when this step crosses into a new pixel; otherwise
                // no push-back is done along it.
                int Xdirection = nStepX == 0 ? 0 : (MathUtil.fromFixed(oX + nStepX) == oCellX ? 0 : nStepX > 0 ? 1 : -1);
                int Ydirection = nStepY == 0 ? 0 : (MathUtil.fromFixed(oY + nStepY) == oCellY ? 0 : nStepY > 0 ? 1 : -1);

                sprite.translate(nStepX, nStepY);

                boolean overlapped = false;
                // Each pass resolves one overlap, taking the first overlapping tile cell before
                // any sprite, and repeats until nothing overlaps or a diagonal case stops it.
                while (true) {
                    int nX, nY;
                    Frame obstacle = null;
                    int cellX = 0, cellY = 0, box = 0;
                    short[][] cells = findCellsOverlapping(sprite, 0, -1, true, true);
                    if (cells.length > 0) {
                        // A tile obstacle uses the frame of the cell's layer, its collision kind
                        // as box index and the cell's pixel origin.
                        int col = cells[0][0], row = cells[0][1];
                        obstacle = tileSets[getCellLayer(col, row)];
                        cellX = col * gridWidth;
                        cellY = row * gridHeight;
                        box = getCellKind(col, row);
                    } else {
                        byte[][] records = findCollisionsInLayers(sprite, 0, flags, 0, -1, true, true);
                        if (records.length > 0) {
                            // A sprite obstacle uses its own frame with box 0 at its position.
                            Actor2 other = spriteLayers[records[0][0]][records[0][1]];
                            obstacle = other.frame;
                            cellX = other.x;
                            cellY = other.y;
                        }
                    }

                    if (obstacle == null)
                        break;
                    overlapped = true;

                    // Penetration depth along each moving axis
                    if (Xdirection == 0) {
                        nX = 0;
                    } else {
                        // Moving right with the sprite's right edge at 35 and the obstacle's left
                        // edge at 32 gives a depth of 3 pixels.
                        nX = Xdirection > 0
                                ? (sprite.x + sprite.frame.getRight(0)) - (cellX + obstacle.getX(box))
                                : (cellX + obstacle.getRight(box)) - (sprite.x + sprite.frame.getX(0));
                    }
                    if (Ydirection == 0) {
                        nY = 0;
                    } else {
                        nY = Ydirection > 0
                                ? (sprite.y + sprite.frame.getBottom(0)) - (cellY + obstacle.getY(box))
                                : (cellY + obstacle.getBottom(box)) - (sprite.y + sprite.frame.getY(0));
                    }

                    // Subtraction binds tighter than the shift, so the sprite is moved back by the
                    // depth and snapped to a whole pixel in fixed units.
                    if (Xdirection == 0) {
                        sprite.setFixedPosition(sprite.fixedX, sprite.y - Ydirection * nY << 6);

                    } else if (Ydirection == 0) {
                        sprite.setFixedPosition(sprite.x - Xdirection * nX << 6, sprite.fixedY);

                    } else if (Math.abs(nStepY) * nX == Math.abs(nStepX) * nY) {
                        sprite.setFixedPosition(sprite.x - Xdirection * nX << 6, sprite.y - Ydirection * nY << 6);

                    } else if (Math.abs(nStepY) * nX < Math.abs(nStepX) * nY) {
                        int nXX = (sprite.x - Xdirection * nX) << 6;
                        int cY = Util.clamp(sprite.fixedY + ((nStepY * (nXX - sprite.fixedX)) / nStepX),
                                sprite.y - nY << 6, sprite.y + nY << 6);

                        if ((Ydirection == 0) || (Ydirection > 0 ? cY >= oY : cY <= oY)) {
                            sprite.setFixedPosition(nXX, cY);
                            continue;
                        }
                        sprite.setFixedPosition(nXX, oY);
                        break;
                    } else {
                        // Mirror of the previous case with the Y face crossed more recently.
                        int nYY = (sprite.y - Ydirection * nY) << 6;
                        int cX = Util.clamp(sprite.fixedX + ((nStepX * (nYY - sprite.fixedY)) / nStepY),
                                sprite.x - nX << 6, sprite.x + nX << 6);

                        if ((Xdirection == 0) || (Xdirection > 0 ? cX >= oX : cX <= oX)) {
                            sprite.setFixedPosition(cX, nYY);
                            continue;
                        }
                        sprite.setFixedPosition(oX, nYY);
                        break;
                    }
                }

                // Probes one pixel further on each moving axis from the resolved spot to set or
                // clear contact bits, restoring the position after each probe. Y goes first, and a
                // blocked Y zeroes its direction so the X probe moves straight rather than
                // diagonally.
                if (overlapped) {
                    int oX2 = sprite.fixedX, oY2 = sprite.fixedY;
                    if (Ydirection != 0) {
                        sprite.translate(0, Ydirection << 6);
                        if (hasCollision(sprite, 0, -1, true) || hasCollisionInLayers(sprite, 0, flags, 0, -1, true)) {
                            nCollisionFlags |= (Ydirection > 0 ? 4 : 8);
                            Ydirection = 0;
                        } else {
                            nCollisionFlags &= ~0xc;
                        }
                        sprite.setFixedPosition(oX2, oY2);
                    }
                    if (Xdirection != 0) {
                        sprite.translate(Xdirection << 6, Ydirection << 6);
                        if (hasCollision(sprite, 0, -1, true) || hasCollisionInLayers(sprite, 0, flags, 0, -1, true)) {
                            nCollisionFlags |= (Xdirection > 0 ? 1 : 2);
                            Xdirection = 0;
                        } else {
                            nCollisionFlags &= ~3;
                        }
                        sprite.setFixedPosition(oX2, oY2);
                    }
                }

                if (stopOnContact && nCollisionFlags != 0) {
                    break;
                }

                // Leftover speed is this step minus the distance actually travelled, only on axes
                // still free; the recursive call below spends it.
                sprite.speedX = (Xdirection == 0 ? 0 : (nStepX - (sprite.fixedX - oX)));
                sprite.speedY = (Ydirection == 0 ? 0 : (nStepY - (sprite.fixedY - oY)));

                // Z was applied at the top of this call, so the recursion runs with Z at 0 and the
                // speed is restored afterwards.
                int oldSpeedZ = sprite.speedZ;
                sprite.speedZ = 0;

                nCollisionFlags |= moveSprite(sprite, flags, stopOnContact);
                sprite.speedZ = oldSpeedZ;

                if (stopOnContact && nCollisionFlags != 0)
                    break;
            }

            // In stopOnContact mode, any contact zeroes both speeds. Otherwise the original speed
            // is kept on each axis that had no contact.
            sprite.speedX = stopOnContact && nCollisionFlags != 0 ? (sprite.speedY = 0)
                    : ((nCollisionFlags & (1 | 2)) == 0 ? nMoveX : 0);
            sprite.speedY = stopOnContact && nCollisionFlags != 0 ? (sprite.speedX = 0)
                    : ((nCollisionFlags & (4 | 8)) == 0 ? nMoveY : 0);

        }
        return nCollisionFlags;
    }

    public final int moveSpriteRestoring(Actor2 sprite, int[] colLayers, boolean stopOnContact,
                                         boolean restoreX, boolean restoreY, boolean restoreSpeed) {
        // moveSprite zeroes the speed of blocked axes; the flags pick which original speeds are
        // put back.
        int origX = sprite.speedX;
        int origY = sprite.speedY;
        int origSpeed = sprite.speedZ;

        int result = moveSprite(sprite, colLayers, stopOnContact);

        if (restoreX) sprite.speedX = origX;
        if (restoreY) sprite.speedY = origY;
        if (restoreSpeed) sprite.speedZ = origSpeed;

        return result;
    }

    public final int moveSpriteTo(Actor2 sprite, int[] colLayers, boolean stopOnContact,
                                  int x, int y, int speed) {
        // The given speeds are used for this move only; all three original speeds are restored
        // whatever moveSprite left.
        int origX = sprite.speedX;
        int origY = sprite.speedY;
        int origSpeed = sprite.speedZ;

        sprite.speedX = x;
        sprite.speedY = y;
        sprite.speedZ = speed;

        int result = moveSprite(sprite, colLayers, stopOnContact);

        sprite.speedX = origX;
        sprite.speedY = origY;
        sprite.speedZ = origSpeed;

        return result;
    }

    public static boolean overlapsSprite(Actor2 s1, int f1, Actor2 s2, int f2, boolean pixel) {
        // A frame index beyond either frame's box count counts as no overlap instead of reaching
        // Actor2.collides.
        if ((f1 >= s1.frame.count) || (f2 >= s2.frame.count))
            return false;
        return Actor2.collides(s1, f1, s2, f2, pixel);
    }

    /**
     * Returns the indices of the sprites overlapping box f1 of s1. s1 itself is skipped, and in
     * pixel mode so is any sprite whose box f2 shares no flag bit with flags.
     */
    public final byte[] findCollidingSprites(Actor2 s1, int f1, Actor2[] sprites, int f2, int flags,
                                             boolean pixel, boolean findFirst) {
        byte result[] = new byte[0];
        if (f1 >= s1.frame.count)
            return result;

        byte i;
        // i is length minus one as a byte and then becomes the next length, so indices run from
        // the last sprite down to 0.
        for (int length = sprites.length; (i = (byte) (length - 1)) >= 0; length = i) {
            if ((s1 == sprites[i]) || (pixel && ((sprites[i].frame.flags[f2] & flags) == 0)))
                continue;
            if (overlapsSprite(s1, f1, sprites[i], f2, pixel)) {

                // Each hit is stored at the front, so the result is in ascending index order; with
                // findFirst it holds only the highest-index hit.
                result = Util.resizeBytes(result, 0, 1);
                result[0] = (byte) i;

                if (findFirst)
                    break;
            }
        }
        return result;
    }

    /**
     * Layers are checked from the last listed to the first, and the first hit returns true; a null
     * list means no sprite collisions.
     */
    private boolean hasCollisionInLayers(Actor2 sprite, int pos, int[] layers, int index, int mask,
                                         boolean op) {
        if (layers == null)
            return false;
        for (int c = layers.length - 1; c >= 0; c--) {

            byte intersects[] =
                    findCollidingSprites(sprite, pos, spriteLayers[layers[c]], index, mask, op, true);
            if (intersects.length > 0)
                return true;
        }
        return false;
    }

    /**
     * Each hit becomes a row {layer, index}. New rows are appended at the end of the result,
     * within a layer in reverse order of the hits; findFirst stops after the first layer that has
     * any.
     */
    private byte[][] findCollisionsInLayers(Actor2 sprite, int pos, int[] layers, int index,
                                            int mask, boolean op, boolean findFirst) {
        byte result[][] = new byte[0][];

        if (layers == null)
            return result;
        int c = layers.length;

        while (--c >= 0) {

            byte intersects[] =
                    findCollidingSprites(sprite, pos, spriteLayers[layers[c]], index, mask, op,
                            findFirst);
            if (intersects.length > 0) {

                result = Util.resizeByteRows(result, result.length, intersects.length);

                for (int i = intersects.length; --i >= 0; ) {
                    result[result.length - i - 1] = new byte[]{(byte) layers[c], intersects[i]};
                }
                if (findFirst)
                    break;
            }
        }
        return result;
    }

    /**
     * Maps the world-pixel rectangle of box pos to a cell range clamped to the grid, then tests
     * each cell whose collision kind has a flag in mask (-1 matches any) against the layer's frame
     * at the cell origin. With x 20, width 16 and 16-pixel cells, columns 1 and 2 are tested.
     */
    public final short[][] findCellsOverlapping(Actor2 sprite, int pos, int mask,
                                                boolean op, boolean findFirst) {
        short result[][] = new short[0][];

        // Returns no cells when the box index is out of range or the box has no flags.
        if (pos >= sprite.frame.count || sprite.frame.flags[pos] == 0)
            return result;

        int x = sprite.x + sprite.frame.getX(pos);
        int y = sprite.y + sprite.frame.getY(pos);

        int iStartCol = x / gridWidth;
        int iStartRow = y / gridHeight;
        int iEndCol = (x + sprite.frame.getWidth(pos) - 1) / gridWidth;
        int iEndRow = (y + sprite.frame.getHeight(pos) - 1) / gridHeight;

        iStartCol = iStartCol < 0 ? 0 : iStartCol;
        iEndCol = iEndCol >= gridCountH ? gridCountH - 1 : iEndCol;

        iStartRow = iStartRow < 0 ? 0 : iStartRow;
        iEndRow = iEndRow >= gridCountV ? gridCountV - 1 : iEndRow;

        int nY = iStartRow * gridHeight;
        for (int row = iStartRow; row <= iEndRow; row++) {
            int nX = iStartCol * gridWidth;

            for (int col = iStartCol; col <= iEndCol; col++) {
                int kind = getCellKind(col, row);

                if ((tileSets[0].flags[kind] & mask) != 0
                        && Actor2.collidesWith(sprite,
                        pos, tileSets[getCellLayer(col, row)], kind, nX, nY, op)) {

                    // Hits are stored at the front, so without findFirst the result runs opposite
                    // to the scan order.
                    result = Util.resizeShortRows(result, 0, 1);
                    result[0] = new short[]{(short) col, (short) row};
                    if (findFirst)
                        return result;

                }
                nX += gridWidth;
            }
            nY += gridHeight;
        }
        return result;
    }

    private boolean hasCollision(Actor2 sprite, int pos, int mask, boolean op) {
        if (findCellsOverlapping(sprite, pos, mask, op, true).length > 0)
            return true;
        return false;
    }

    private boolean hasCellFlag(int col, int row) {
        if ((cellTypes[col][row] & 0x80) != 0)
            return true;
        return false;
    }

    private void setCellFlag(int col, int row, boolean flag) {
        cellTypes[col][row] = (byte) Util.setFlag(cellTypes[col][row], flag, 0x80);
    }

    /**
     * Scans up to searchWidth by searchHeight cells ending at (col, row), row by row from the top
     * left, for an object anchor whose footprint reaches (col, row). With searchWidth 3, an anchor
     * at col - 1 of width 2 covers col. Returns the anchor's column and row, or null.
     */
    public final short[] findBlockingCell(int col, int row) {
        short result[] = null;

        for (int searchRow = Math.max(row - searchHeight + 1, 0); searchRow <= row;
             searchRow++) {
            for (int searchCol = Math.max(col - searchWidth + 1, 0); searchCol <= col;
                 searchCol++) {

                if (!hasCellFlag(searchCol, searchRow))
                    continue;

                byte[] obj = objectRecords[getCellIndex(searchCol, searchRow)];

                if ((searchCol + obj[2]) > col && (searchRow + obj[3]) > row) {
                    result = new short[]{(short) searchCol, (short) searchRow};
                    return result;
                }
            }
        }

        return result;
    }

    /**
     * A type of 0 or more anchors that object at (col, row); a negative type removes the object
     * anchored there. Either way the cells under the object's image are invalidated afterwards, so
     * objectRecords and tileIds must already be loaded.
     */
    public final void placeObject(int col, int row, int type, int bank) {
        byte[] obj = null;
        if (type >= 0) {
            setCellFlag(col, row, true);
            setCellIndex(col, row, type);
            setCellBank(col, row, bank);

            obj = objectRecords[type];
            int idx = obj[6], width = obj[2], height = obj[3];

            // Only object kinds with collision flags override the footprint cells; the footprint
            // is clipped at the grid edge.
            if (tileSets[0].flags[idx] != 0) {
                width = Math.min(col + width, gridCountH);
                height = Math.min(row + height, gridCountV);

                for (int footRow = height; --footRow >= row; ) {

                    for (int footCol = width; --footCol >= col; ) {

                        setCellMarked(footCol, footRow, true);

                        setCellLayer(footCol, footRow, bank);
                        setCellKind(footCol, footRow, idx);

                    }
                }
            }
            // flagMasks must already exist here; loadLevel creates it before placing objects.
            setTrigger(obj[5]);
            updateFlagMasks(obj[5]);
        } else {
            type = getCellIndex(col, row);

            setCellFlag(col, row, false);

            obj = objectRecords[type];

            // Each footprint cell gets back the layer kept in its variant bits and the kind of its
            // own tile frame.
            if (isCellMarked(col, row)) {
                int width = obj[2], height = obj[3];

                width = Math.min(col + width, gridCountH);
                height = Math.min(row + height, gridCountV);

                for (int footRow = height; --footRow >= row; ) {

                    for (int footCol = width; --footCol >= col; ) {

                        setCellMarked(footCol, footRow, false);

                        setCellLayer(footCol, footRow, getCellVariant(footCol, footRow));

                        setCellKind(footCol, footRow, cellKinds[getCellFrame(footCol, footRow)]);

                    }
                }
            }
        }

        // The image is centred on the footprint and its bottom sits obj[4] pixels above the
        // footprint bottom. Column 2, 16-pixel cells, footprint 2 by 1 at row 3, image 20 by 40
        // and obj[4] 4 give x 38 and y 20, so cells 2 to 3 and rows 1 to 3 are invalidated.
        int width = tileIds.getWidth(type), height = tileIds.getHeight(type);

        int x = ((col * gridWidth) + ((obj[2] * gridWidth - width) >> 1)),
                y = ((row + obj[3]) * gridHeight) - height - obj[4];

        int iX1 = Math.max(x / gridWidth, 0), iY1 = Math.max(y / gridHeight, 0);

        int iX2 = Math.min((x + width - 1) / gridWidth, gridCountH - 1),
                iY2 = Math.min((y + height - 1) / gridHeight, gridCountV - 1);

        refreshRegion(iX1, iY1, iX2, iY2);
    }

    /**
     * Does nothing without a renderer, as during loadLevel.
     */
    private void refreshRegion(int iX1, int iY1, int iX2, int iY2) {
        if (renderer != null) {
            renderer.invalidate(iX1, iY1, iX2, iY2);
        }
    }

    /**
     * Appends the sprite at the end of the layer and records the layer on it.
     */
    public final void addSprite(int layer, Actor2 sprite) {
        int length = spriteLayers[layer].length;
        spriteLayers[layer] = Actor2.resize(spriteLayers[layer], length, 1);
        sprite.layer = (byte) layer;
        spriteLayers[layer][length] = sprite;
    }

    /**
     * Puts the sprite at the front of the layer, so it is visited first in paint and last in
     * collision searches.
     */
    public final void insertSprite(int layer, Actor2 sprite) {
        spriteLayers[layer] = Actor2.resize(spriteLayers[layer], 0, 1);
        sprite.layer = (byte) layer;
        spriteLayers[layer][0] = sprite;
    }

    public final void removeSpriteAt(int layer, int index) {
        spriteLayers[layer] = Actor2.resize(spriteLayers[layer], index, -1);
    }

    /**
     * Searches from the end and removes only the last occurrence; a sprite not in the layer leaves
     * it unchanged.
     */
    public final void removeSprite(int layer, Actor2 sprite) {
        int c = spriteLayers[layer].length;

        while (--c >= 0) {
            if (sprite == spriteLayers[layer][c]) {
                removeSpriteAt(layer, c);
                return;
            }
        }
    }

    private void releaseObjects() {
        tileIds = null;
        objectRecords = null;

    }

    private void allocateObjects(int len) {
        objectRecords = new byte[len][9];
    }

    /**
     * Converts the pixel rectangle to a cell range and counts the sorted objects whose column and
     * row lie inside it. That many entries are then taken from the front of sortedObjects and
     * removed, so each is returned once.
     */
    public final short[][] findObjectsInRect(int x1, int y1, int width, int height) {

        int startCol = x1 / gridWidth;
        int startRow = y1 / gridHeight;
        int endCol = (x1 + width - 1) / gridWidth;
        int endRow = (y1 + height - 1) / gridHeight;

        int count = 0;
        for (int i = 0; i < sortedObjects.length; i++) {
            short[] obj = sortedObjects[i];

            if (Util.inRect(obj[1], obj[2], startCol, startRow, endCol, endRow))
                count++;

        }

        short[][] result = new short[count][];

        if (count > 0) {
            System.arraycopy(sortedObjects, 0, result, 0, count);
            sortedObjects = Util.resizeShortRows(sortedObjects, 0, -count);
        }
        return result;
    }

    public final TileMapRenderer createRenderer() {
        renderer = new TileMapRenderer(this);
        return renderer;
    }

    public final void releaseRenderer() {
        if (renderer != null) {
            renderer.release();
            renderer = null;
        }
    }

    /**
     * Rebuilds the renderer's sprite list from layers 0 to 9 in order on every call, then draws.
     */
    public final void paint(Graphics g) {
        if (renderer == null)
            return;

        renderer.clearSprites();

        for (int i = 0; i < spriteLayers.length; i++) {
            Actor2 layer[] = spriteLayers[i];
            for (int j = 0; j < layer.length; j++) {
                Actor2 s = layer[j];
                renderer.addSprite(s);
            }
        }
        renderer.paint(g);
    }

    private void releaseTiles() {
        entities = null;
        cellKinds = null;

    }

    /**
     * Clears the grid arrays and header values; loadLevel calls it before reading a new level.
     */
    private void resetState() {

        cellFlags = null;
        cellTypes = null;

        scrollSpeedY = scrollSpeedX = animFrameY = animFrameX = searchWidth = searchHeight = 0;
        triggers = null;
        flagMasks = null;

        gridWidth = gridHeight = 0;

        gridPixelWidth = gridPixelHeight = 0;
        gridCountV = gridCountH = 0;

    }

    private void setTrigger(int i) {
        if (triggers == null)
            triggers = new boolean[3];
        triggers[i] = true;
    }

    private void initFlagMasks() {
        flagMasks =
                new boolean[][]{null, {false, true, true, false}, {false, true, true, false},
                        {false, false, true, false}, null,

                };
    }

    /**
     * f[i] &= true leaves f[i] unchanged, so in each of rows 1 to 3 f[3] becomes true when f[i] is
     * true. With i 1, rows 1 and 2 get f[3] set and row 3 does not.
     */
    private void updateFlagMasks(int i) {
        for (int j = 1; j <= 3; j++) {
            boolean f[] = flagMasks[j];
            f[3] |= (f[i] &= true);
        }
    }

    /**
     * Insertion sort: each record goes before the first existing entry that meets the mode's test,
     * so mode 2 orders by field 1 ascending, mode 6 by field 1 descending, mode 4 by field 2
     * ascending and mode 0 by field 2 descending. Any other mode keeps the input order.
     */
    public final void sortObjects(short[][] arr, int mode) {
        sortedObjects = new short[0][];
        for (int i = 0; i < arr.length; i++) {
            short[] obj = arr[i];
            int j = 0;
            // At this point sortedObjects holds exactly i entries.
            while (j < i) {
                if (((mode == 2) && (obj[1] <= sortedObjects[j][1]))
                        || ((mode == 0) && (obj[2] >= sortedObjects[j][2]))
                        || ((mode == 4) && (obj[2] <= sortedObjects[j][2]))
                        || ((mode == 6) && (obj[1] >= sortedObjects[j][1])))
                    break;
                j++;
            }
            sortedObjects = Util.resizeShortRows(sortedObjects, j, 1);
            sortedObjects[j] = obj;
        }
    }

    private void initLayers() {
        spriteLayers = new Actor2[10][0];
    }

    /**
     * Arrays are indexed [col][row], matching every cell accessor.
     */
    private void initGrid(int w, int h, int cw, int ch) {
        gridCountH = (short) w;
        gridCountV = (short) h;
        gridWidth = (byte) cw;
        gridHeight = (byte) ch;

        gridPixelWidth = gridCountH * gridWidth;
        gridPixelHeight = gridCountV * gridHeight;

        cellFlags = new short[gridCountH][gridCountV];

        cellTypes = new byte[gridCountH][gridCountV];
        // Grid summary text; built but not output
        new StringBuffer(" map_GridCountH:").append(gridCountH).append(" map_GridCountV:").append(gridCountV)
                .append(" map_GridWidth:").append(gridWidth).append(" map_GridHeight:").append(gridHeight)
                .toString();
    }

    /**
     * "/gameconfig" holds a count byte with that many ten-byte records (a four-byte key and six
     * bytes of box data for tileSets[0]), then a counted table of one-byte section starts, then a
     * counted table of per-group image counts.
     */
    public TileMap() {

        byte pak[] = Util.loadBytes("/gameconfig");
        int i, offset = 0;

        int len = pak[offset++] & 0xff;

        tileSets = new Frame[4];
        tileSets[0] = new Frame();
        for (i = 0; i < len; i++) {
            tileSets[0].put(Util.readInt(pak, offset), new byte[]{pak[offset + 4], pak[offset + 5],
                    pak[offset + 6], pak[offset + 7], pak[offset + 8], pak[offset + 9]});

            offset += 10;
        }

        len = pak[offset++] & 0xff;
        sectionOffsets = new short[len];
        for (i = 0; i < len; i++) {
            sectionOffsets[i] = (short) (pak[offset++] & 0xff);
        }

        len = pak[offset++] & 0xff;
        // tileCodes is static, so each new TileMap replaces it for all instances.
        tileCodes = new short[len];
        int cCount = 0;
        for (i = 0; i < len; i++) {
            tileCodes[i] = (short) cCount;
            cCount += pak[offset++] & 0xff;
        }

        initLayers();

        scratchSprite = new Actor2();
        scratchSprite.frame = new Frame();
        scratchSprite.frame.put(0, new byte[]{0, 0, 0, 1, 1, 1});

    }

    /**
     * indx selects the level section in "/config.pak". When pEnd is greater than pStart,
     * Util.progress advances by 5, 10, 50 and 20 percent of the range and ends at pEnd; with 0 to
     * 100 it reads 5, 15, 65, 85, 100. Returns the records of the third section.
     */
    public final short[][] loadLevel(int indx, int pStart, int pEnd) {

        boolean bUseLoading = false;
        int pLen = 0;
        if ((bUseLoading = (pLen = pEnd - pStart) > 0)) {

            if (pStart == 0)
                GameCanvas.startLoading();
            Util.progress += ((pLen * 5) / 100);
        }

        // The renderer is dropped first, so placeObject calls below only change cells and
        // invalidate nothing.
        releaseRenderer();
        initLayers();
        resetState();
        sprites = null;

        if (bUseLoading)
            Util.progress += ((pLen * 10) / 100);

        byte pak[][] = Util.loadPak("/config.pak");
        Util.releasePak();

        int i, j;
        sprites = new Actor2[pak.length - sectionOffsets[3]];

        byte section_1[] = pak[indx];

        // The level header starts with five unsigned short offsets to its sections; bytes 10 to 19
        // hold pak ids and grid settings, and cell bytes begin at 20.
        int section_1_offset = Util.readShort(section_1, 0) & 0xffff;
        int section_2_offset = Util.readShort(section_1, 2) & 0xffff;
        int section_3_offset = Util.readShort(section_1, 4) & 0xffff;
        int section_4_offset = Util.readShort(section_1, 6) & 0xffff;
        int section_5_offset = Util.readShort(section_1, 8) & 0xffff;

        // Low five bits of byte 10 select the entity pak; the upper bits feed updateSlots below.
        byte entity_pak_id = (byte) (section_1[10] & 0x1F);
        releaseTiles();
        byte section_2[] = pak[sectionOffsets[1] + entity_pak_id];

        byte obj_pak_id = section_1[11];
        releaseObjects();
        byte section_3[] = obj_pak_id != -1 ? pak[sectionOffsets[2] + obj_pak_id] : null;

        byte sprite_paks[][] = new byte[pak.length - sectionOffsets[3]][];

        System.arraycopy(pak, sectionOffsets[3], sprite_paks, 0, sprite_paks.length);

        if (bUseLoading)
            Util.progress += ((pLen * 50) / 100);

        int l_pos = section_5_offset, sprite_count = section_1[l_pos++];

        int index;
        // Sprite and tile images are fetched while "/img.pak" is loaded; it is released once the
        // object images are read.
        Util.loadPak("/img.pak");
        for (i = 0; i < sprite_count; i++) {
            index = section_1[l_pos++] & 0xff;
            sprites[index] = Actor2.load(sprite_paks[index], tileCodes);
        }

        int cell_index = 0, count =
                section_2[0] & 0xff, offset = i = 1;
        entities = new ImageSet();

        // Each three-byte run is an image group, an offset in it and a length; group 2 with
        // tileCodes[2] 8, offset 3 and length 2 adds images 11 and 12.
        while (cell_index < count) {
            for (j = 0; j < (section_2[i + 2] & 0xff); j++) {
                entities.add(Util.getImage(
                        tileCodes[section_2[i] & 0xff] + (section_2[i + 1] & 0xff) + j));
                cell_index++;
            }
            i += 3;
        }

        // Packed cell kinds follow the image runs, two per byte
        offset = i;
        cellKinds = new byte[count];
        for (i = 0; i < count; i++) {
            // Even frames take the high nibble without advancing and odd frames the low nibble, so
            // 0x52 yields kinds 5 and 2.
            cellKinds[i] =
                    (byte) (((i & 1) == 0) ? ((section_2[offset] & 0xff) >>> 4) : section_2[offset++] & 0xf);
        }

        if (section_3 != null) {

            int obj_count = section_3[0];

            allocateObjects(obj_count);

            tileIds = new ImageSet();

            i = 1;
            index = 0;
            int j_index;
            while (index < obj_count) {
                // Each object is one four-byte int: bits 27-30 group, 19-26 offset, 16-18 width,
                // 13-15 height, 7-12 vertical offset, 5-6 trigger, 0-4 kind.
                j_index = Util.readInt(section_3, i);
                objectRecords[index][0] = (byte) ((j_index & 0x78000000) >>> 27);
                objectRecords[index][1] = (byte) ((j_index & 0x07F80000) >>> 19);
                objectRecords[index][2] = (byte) ((j_index & 0x00070000) >>> 16);
                objectRecords[index][3] = (byte) ((j_index & 0x0000E000) >>> 13);
                objectRecords[index][4] = (byte) ((j_index & 0x00001F80) >>> 7);
                objectRecords[index][5] = (byte) ((j_index & 0x00000060) >>> 5);
                objectRecords[index][6] = (byte) (j_index & 0x0000001F);
                tileIds.add(Util.getImage(
                        tileCodes[objectRecords[index][0]] + objectRecords[index][1]));

                index++;
                i += 4;
            }
        }

        Util.releasePak();

        scrollSpeedX = (byte) ((section_1[12] & 0xf0) >>> 4);
        scrollSpeedY = (byte) (section_1[12] & 0x0f);

        animFrameX = (byte) ((section_1[13] & 0xf0) >>> 4);
        animFrameY = (byte) (section_1[13] & 0x0f);

        searchWidth = section_1[14];
        searchHeight = section_1[15];

        initGrid(section_1[16] & 0xff, section_1[17] & 0xff, section_1[18], section_1[19]);

        // Byte 10 shifted right four; bits 1 to 3 of the result pick the transformed slots, so bit
        // 4 of the byte is ignored.
        updateSlots(section_1[10] >>> 4);
        if (bUseLoading)
            Util.progress += ((pLen * 20) / 100);
        // Must precede object placement, which updates these masks.
        initFlagMasks();

        l_pos = 20;

        // Cell bytes run from the last row and column backwards, so byte 20 is the bottom-right
        // cell.
        for (i = gridCountV - 1; i >= 0; i--) {
            for (j = gridCountH - 1; j >= 0; j--) {

                setCellFrame(j, i, section_1[l_pos] & 0x7f);
                if ((section_1[l_pos++] & 0x80) != 0)
                    cellFlags[j][i] |= 0x4100;
                setCellKind(j, i, cellKinds[getCellFrame(j, i)]);
            }
        }

        l_pos = section_1_offset;

        int trigger_count = Util.readShort(section_1, l_pos);
        for (i = l_pos + 2; --trigger_count >= 0; i += 2)
            cellFlags[section_1[i] & 0xff][section_1[i + 1] & 0xff] |= 0x2080;

        int n = section_2_offset;
        int objectCount = Util.readShort(section_1, n);
        n += 2;

        // Each record: type/bank byte, optional repeat count, then col/row pairs
        for (i = 0; i < objectCount; ) {
            int record = section_1[n++];
            // Bit 7 of the record byte says a repeat count follows, bits 5-6 give the bank and
            // bits 0-4 the type; 0xA4 means a count byte, bank 1, type 4.
            int length = (record & 0x80) == 0 ? 1 : section_1[n++] & 0xff;
            int bank = record >> 5 & 3;
            for (j = 0; j < length; j++) {
                placeObject(section_1[n] & 0xff, section_1[n + 1] & 0xff, record & 0x1f, bank);
                n += 2;
            }
            i += length;
        }

        short[][] result = readRecords(section_1, section_3_offset);

        if (objectRecords != null) {
            n = section_4_offset;
            // One byte per object type, split into fields 7 and 8.
            for (i = 0; i < objectRecords.length; i++) {

                objectRecords[i][7] = (byte) ((section_1[n] >> 4) & 0xf);
                objectRecords[i][8] = (byte) (section_1[n] & 0xf);

                ++n;
            }
        }
        if (bUseLoading)
            Util.progress = pEnd;
        return result;
    }

}
