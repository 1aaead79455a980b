import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Util {
    public static GameMIDlet midlet;

    public static int frameCount;

    /** Loading progress from 0 to 100, shown by GameCanvas while a level loads. */
    public static int progress;

    public static int musicVolume = 100;

    public static Font font = Font.getDefaultFont();

    /** The entries of the pak last opened or loaded. */
    public static byte[][] pakEntries;

    private static final Hashtable cachedPaks = new Hashtable();

    /**
     * A pak starts with a short entry count and an int length for each entry, followed by the
     * entries' bytes one after another.
     */
    private static byte[][] readPak(String name) {
        final byte data[] = loadBytes(name);
        // The count is a signed short, so a pak holds at most 32767 entries.
        final byte entries[][] = new byte[readShort(data, 0)][];
        // The data starts after the 2-byte count and one 4-byte length per entry: with 3 entries
        // it starts at byte 14.
        int offset = 2 + (entries.length << 2);
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new byte[readInt(data, 2 + (i << 2))];
            System.arraycopy(data, offset, entries[i], 0, entries[i].length);
            offset += entries[i].length;
        }
        return entries;
    }

    /**
     * Keeps the whole pak in memory until releasePak(name), so that opening it reads no resource.
     * The game caches whole paks only: the three range arguments are always 0 and are not read.
     */
    public static final void cachePak(String name, int first, int count, int flags) {
        // The whole resource is read and split now.
        cachedPaks.put(name, readPak(name));
    }

    public static final void releasePak(String name) {
        cachedPaks.remove(name);
    }

    public static final void openPak(String name) {
        final byte entries[][] = (byte[][]) cachedPaks.get(name);
        // A pak that is not cached is read again from its resource on every open.
        pakEntries = entries != null ? entries : readPak(name);
    }

    public static final void closePak() {
        pakEntries = null;
    }

    /** Opens the pak and returns all its entries; getImage reads from it until releasePak(). */
    public static final byte[][] loadPak(String name) {
        openPak(name);
        return pakEntries;
    }

    public static final void releasePak() {
        closePak();
    }

    public static final Image getImage(int i) {
        return loadImage(i);
    }

    public static final Image loadImage(int i) {
        // Each call decodes a new Image from the entry bytes.
        return Image.createImage(pakEntries[i], 0, pakEntries[i].length);
    }

    public static final String loadString(int i) {
        return bytesToString(pakEntries[i]);
    }

    public static final byte[] loadBytes(int i) {
        return pakEntries[i];
    }

    /** Reads a whole resource. */
    public static final byte[] loadBytes(String name) {
        try {
            final InputStream in = Util.class.getResourceAsStream(name);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte buffer[] = new byte[1024];
            // The loop ends when read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    public static final String bytesToString(byte[] data) {
        try {
            // If the platform lacks UTF-8, the platform's default encoding is used.
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(data);
        }
    }

    /** Splits s at each c. Empty pieces are kept, so n separators always give n + 1 pieces. */
    public static final String[] split(String s, char c) {
        final Vector pieces = new Vector();
        int start = 0;
        // "a,,b" gives "a", "" and "b". An empty string gives one empty piece.
        for (int end; (end = s.indexOf(c, start)) >= 0; start = end + 1) {
            pieces.addElement(s.substring(start, end));
        }
        pieces.addElement(s.substring(start));
        final String result[] = new String[pieces.size()];
        pieces.copyInto(result);
        return result;
    }

    public static final void setFontSize(int size) {
        font = Font.getFont(font.getFace(), font.getStyle(), size);
    }

    /**
     * Bits 0-8 of flags are the 3x3 offsets around the text, row by row from the top left, bit 4
     * being the centre. The text is drawn in bgColor at each set offset, then in textColor at the
     * centre, so 495 (every bit but the centre) gives an outline.
     */
    public static final void drawText(Graphics g, String text, int textColor, int bgColor, int x,
            int y, int width, int height, int flags, int anchor) {
        g.setFont(font);
        final int textX = alignX(font.stringWidth(text), x, width, anchor);
        final int textY = alignY(font.getHeight(), y, height, anchor);
        // Both colours are ARGB; the alpha byte is masked off.
        g.setColor(bgColor & 0xffffff);
        for (int i = 0; i < 9; i++) {
            if ((flags & (1 << i)) != 0) {
                // Bit i draws at (i % 3 - 1, i / 3 - 1): bit 0 is up-left, and bit 8 is
                // down-right.
                g.drawString(text, textX + i % 3 - 1, textY + i / 3 - 1, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setColor(textColor & 0xffffff);
        g.drawString(text, textX, textY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the image turned by mode, a Sprite.TRANS_* value, and placed inside the rectangle by
     * anchor. Modes 4-7 turn it a quarter, so its width and height change places.
     */
    public static final void drawImage(Graphics g, Image image, int x, int y, int width,
            int height, int mode, int anchor) {
        final int w = image.getWidth(), h = image.getHeight();
        // Quarter turns swap the drawn width and height, so the alignment uses the turned sizes.
        g.drawRegion(image, 0, 0, w, h, mode, alignX(mode < 4 ? w : h, x, width, anchor),
                alignY(mode < 4 ? h : w, y, height, anchor), Graphics.TOP | Graphics.LEFT);
    }

    /** Fills the rectangle with copies of the image turned by mode, from its top left. */
    public static final void tileImage(Graphics g, Image image, int x, int y, int width,
            int height, int mode) {
        final int w = image.getWidth(), h = image.getHeight();
        // The steps are the turned image's size, so quarter-turned tiles butt together.
        final int stepX = mode < 4 ? w : h, stepY = mode < 4 ? h : w;
        final int clipX = g.getClipX(), clipY = g.getClipY();
        final int clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
        // clipRect intersects with the caller's clip, so a tile that crosses the rectangle is cut
        // at its edge. The clip is restored after the loop.
        g.clipRect(x, y, width, height);
        for (int tileY = y; tileY < y + height; tileY += stepY) {
            for (int tileX = x; tileX < x + width; tileX += stepX) {
                g.drawRegion(image, 0, 0, w, h, mode, tileX, tileY, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws text with one glyph a character, glyph 0 standing for the character first, spacing
     * pixels apart, and places the whole line inside the rectangle by anchor.
     */
    public static final void drawGlyphs(Graphics g, ImageSet glyphs, char first, int spacing,
            String text, int x, int y, int width, int height, int anchor) {
        // Starting at -spacing gives n glyphs n - 1 gaps. Three 5-wide glyphs with spacing 1 are
        // 17 wide. Empty text measures -spacing.
        int lineWidth = -spacing, lineHeight = 0;
        for (int i = 0; i < text.length(); i++) {
            // The glyph index is the character minus first; a character below first gives a
            // negative index.
            lineWidth += glyphs.getWidth(text.charAt(i) - first) + spacing;
            lineHeight = Math.max(lineHeight, glyphs.getHeight(text.charAt(i) - first));
        }
        int glyphX = alignX(lineWidth, x, width, anchor);
        final int glyphY = alignY(lineHeight, y, height, anchor);
        for (int i = 0; i < text.length(); i++) {
            glyphs.draw(g, text.charAt(i) - first, glyphX, glyphY);
            glyphX += glyphs.getWidth(text.charAt(i) - first) + spacing;
        }
    }

    /**
     * Lays count rows, gap pixels apart, into height, keeping margin pixels free above and below.
     * Returns the list's top offset, which centres it, and the row height.
     */
    public static final int[] layoutList(int height, int count, int gap, int margin) {
        // Height 100, 4 rows, gap 2 and margin 10 give (100 - 20 - 6) / 4 = 18 per row, and a top
        // of (100 - 72 - 6) >> 1 = 11. count must not be 0.
        final int rowHeight = (height - (margin << 1) - gap * (count - 1)) / count;
        return new int[] { (height - rowHeight * count - gap * (count - 1)) >> 1, rowHeight };
    }

    /** The x of a width placed inside the area from x of areaWidth: left, centred or right. */
    public static final int alignX(int width, int x, int areaWidth, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            // An odd leftover rounds down: width 5 in an area of 10 starts at x + 2.
            return x + ((areaWidth - width) >> 1);
        }
        return (anchor & Graphics.RIGHT) != 0 ? x + areaWidth - width : x;
    }

    public static final int alignY(int height, int y, int areaHeight, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y + ((areaHeight - height) >> 1);
        }
        return (anchor & Graphics.BOTTOM) != 0 ? y + areaHeight - height : y;
    }

    /** Big-endian. */
    public static final short readShort(byte[] data, int offset) {
        // The high byte keeps its sign and the low byte is masked, so 0xff 0xfe reads as -2.
        return (short) ((data[offset] << 8) | (data[offset + 1] & 0xff));
    }

    public static final int readInt(byte[] data, int offset) {
        // The top byte needs no mask; the shift by 24 pushes its sign bits out.
        return (data[offset] << 24) | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    /** Puts bits, shifted left by shift, into the part of v that mask selects. */
    public static final int setBits(int v, int bits, int mask, int shift) {
        // Bits outside mask are dropped. v 0xff with bits 2, mask 0x30 and shift 4 gives 0xef.
        return (v & ~mask) | ((bits << shift) & mask);
    }

    public static final int setFlag(int v, boolean on, int mask) {
        return on ? v | mask : v & ~mask;
    }

    public static final int clamp(int v, int min, int max) {
        return v < min ? min : v > max ? max : v;
    }

    /** Whether (x, y) lies between (x1, y1) and (x2, y2), both corners included. */
    public static final boolean inRect(int x, int y, int x1, int y1, int x2, int y2) {
        return x >= x1 && x <= x2 && y >= y1 && y <= y2;
    }

    /**
     * Copies the first length slots of array into newArray with gap slots inserted at index, or
     * removed there when gap is negative, as Widget.insertGap does.
     */
    static final Object insertGap(Object array, int length, Object newArray, int index, int gap) {
        System.arraycopy(array, 0, newArray, 0, index);
        // length 5, index 2, gap 1 moves 3 slots from 2 to 3. gap -1 moves the 2 slots after index
        // 2 down to 2, dropping slot 2.
        System.arraycopy(array, gap > 0 ? index : index - gap, newArray,
                gap > 0 ? index + gap : index, gap > 0 ? length - index : length + gap - index);
        return newArray;
    }

    public static final byte[] resizeBytes(byte[] array, int index, int gap) {
        // The new array is gap slots longer, or shorter when gap is negative.
        return (byte[]) insertGap(array, array.length, new byte[array.length + gap], index, gap);
    }

    public static final byte[][] resizeByteRows(byte[][] array, int index, int gap) {
        return (byte[][]) insertGap(array, array.length, new byte[array.length + gap][], index, gap);
    }

    public static final short[][] resizeShortRows(short[][] array, int index, int gap) {
        return (short[][]) insertGap(array, array.length, new short[array.length + gap][], index,
                gap);
    }
}
