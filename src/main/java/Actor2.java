import javax.microedition.lcdui.Image;

/**
 * A moving sprite: an image and the boxes it collides with. Its position is kept in fixed point,
 * 64 units a pixel, and in whole pixels in x, y and z.
 */
public final class Actor2 {
    public Frame frame;

    public Image image;

    public short x, y, z;

    public int fixedX, fixedY, fixedZ;

    public int speedX, speedY, speedZ;

    /** The sprite layer of the map that holds the actor. */
    public byte layer;

    /** In pixels. */
    public final void setPosition(int newX, int newY) {
        // One pixel is 64 fixed units, so 10 pixels becomes 640.
        setFixedPosition(newX << 6, newY << 6);
    }

    /** By fixed units. */
    public final void translate(int dx, int dy) {
        // dx and dy are fixed units, so translate(64, 0) moves one pixel right.
        setFixedPosition(fixedX + dx, fixedY + dy);
    }

    public final void setFixedPosition(int newFixedX, int newFixedY) {
        fixedX = newFixedX;
        fixedY = newFixedY;
        // fromFixed rounds toward minus infinity, so a fixed x of -1 gives pixel -1, not 0. The
        // short cast keeps only the low 16 bits.
        x = (short) MathUtil.fromFixed(fixedX);
        y = (short) MathUtil.fromFixed(fixedY);
    }

    /**
     * Whether box f1 of a overlaps box f2 of b, each at its actor's pixel position. Boxes meet on
     * x and y; every caller passes true for pixel, which is not read.
     */
    public static final boolean collides(Actor2 a, int f1, Actor2 b, int f2, boolean pixel) {
        return collidesWith(a, f1, b.frame, f2, b.x, b.y, pixel);
    }

    /** Whether box f of a overlaps the given box of frame placed at (x, y). */
    public static final boolean collidesWith(Actor2 a, int f, Frame frame, int box, int x, int y,
            boolean pixel) {
        final int ax = a.x + a.frame.getX(f), ay = a.y + a.frame.getY(f);
        final int bx = x + frame.getX(box), by = y + frame.getY(box);
        // The tests are strict, so boxes that only touch do not collide. A box at x 0 and 8 wide
        // misses one at x 8.
        return ax < bx + frame.getWidth(box) && bx < ax + a.frame.getWidth(f)
                && ay < by + frame.getHeight(box) && by < ay + a.frame.getHeight(f);
    }

    /** Returns a copy of the array with gap slots inserted (or removed, if negative) at index. */
    public static final Actor2[] resize(Actor2[] array, int index, int gap) {
        return (Actor2[]) Util.insertGap(array, array.length, new Actor2[array.length + gap],
                index, gap);
    }

    /**
     * A definition holds the image's group and number within it, a box count, and then for each
     * box an int of flags and its six bytes, as /gameconfig holds tile set 0. The image comes from
     * the img.pak loaded, at tileCodes[group] + number.
     */
    public static final Actor2 load(byte[] def, short[] tileCodes) {
        final Actor2 actor = new Actor2();
        // def[0] and def[1] are signed bytes, so values above 127 read as negative.
        actor.image = Util.getImage(tileCodes[def[0]] + def[1]);
        actor.frame = new Frame();
        // Boxes start at byte 3 and take 10 bytes each: a 4-byte flags int, then the 6 box bytes.
        // Box i starts at 3 + 10i, and its box bytes at 7 + 10i.
        for (int i = 0, offset = 3; i < def[2]; i++, offset += 10) {
            final byte box[] = new byte[6];
            System.arraycopy(def, offset + 4, box, 0, 6);
            actor.frame.put(Util.readInt(def, offset), box);
        }
        return actor;
    }
}
