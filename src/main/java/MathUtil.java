public final class MathUtil {
    /** Fixed point has 64 units a pixel, so a fixed value is turned into pixels by v >> 6. */
    public static final int fromFixed(int v) {
        // The arithmetic shift rounds toward minus infinity: -64 gives -1, and -65 gives -2.
        return v >> 6;
    }
}
