/**
 * A list of boxes, each with its flags. A box is six bytes: x, y, z, width, height and depth, in
 * pixels from its owner's position.
 */
public final class Frame {
    public int count;

    public int flags[] = new int[0];

    private byte boxes[][] = new byte[0][];

    /** Appends a box. */
    public final void put(int boxFlags, byte[] box) {
        // Flags and boxes grow together by one slot, so index count is new in both arrays.
        flags = (int[]) Util.insertGap(flags, count, new int[count + 1], count, 1);
        boxes = Util.resizeByteRows(boxes, count, 1);
        flags[count] = boxFlags;
        boxes[count++] = box;
    }

    public final int getX(int i) {
        return boxes[i][0];
    }

    public final int getY(int i) {
        return boxes[i][1];
    }

    public final int getWidth(int i) {
        return boxes[i][3];
    }

    public final int getHeight(int i) {
        return boxes[i][4];
    }

    /** The first x past the box. */
    public final int getRight(int i) {
        return boxes[i][0] + boxes[i][3];
    }

    public final int getBottom(int i) {
        return boxes[i][1] + boxes[i][4];
    }

    public final Frame copy() {
        final Frame frame = new Frame();
        for (int i = 0; i < count; i++) {
            final byte box[] = new byte[6];
            // The copy gets new box arrays, so transforming it leaves this frame's boxes as they
            // are.
            System.arraycopy(boxes[i], 0, box, 0, 6);
            frame.put(flags[i], box);
        }
        return frame;
    }

    /**
     * Flips every box about (centreX, centreY), given in fixed units (64 a pixel). Mode is the
     * Sprite.TRANS_* value that the images get: 1 flips top to bottom, 2 left to right and 3
     * both. The engine passes false for the last argument, which the flips do not read.
     */
    public final void transform(int mode, int centreX, int centreY, boolean unused) {
        for (int i = 0; i < count; i++) {
            final byte box[] = boxes[i];
            if ((mode & 2) != 0) {
                // The new x is 2 * centre - x - width. With centreX 640 (10 px), a box at x 2 and
                // 4 wide moves to 20 - 2 - 4 = 14. The byte cast wraps results outside -128..127.
                box[0] = (byte) (MathUtil.fromFixed(centreX << 1) - box[0] - box[3]);
            }
            if ((mode & 1) != 0) {
                box[1] = (byte) (MathUtil.fromFixed(centreY << 1) - box[1] - box[4]);
            }
        }
    }
}
