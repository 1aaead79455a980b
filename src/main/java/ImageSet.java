/*
 * Keeps images in adding order and draws one by its index, either with its top left at a point or
 * turned and anchored inside a rectangle through Util.drawImage.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A numbered set of images. */
public final class ImageSet {
    public Image images[] = new Image[0];

    public final void add(Image image) {
        // Each add copies the array into one a slot longer, with the gap at the end, so earlier
        // images keep their indices.
        images = (Image[]) Util.insertGap(images, images.length, new Image[images.length + 1],
                images.length, 1);
        images[images.length - 1] = image;
    }

    public final int getWidth(int i) {
        return images[i].getWidth();
    }

    public final int getHeight(int i) {
        return images[i].getHeight();
    }

    public final void draw(Graphics g, int i, int x, int y) {
        g.drawImage(images[i], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws image i turned by mode and placed inside the rectangle by anchor. */
    public final void drawInRect(Graphics g, int i, int x, int y, int width, int height, int mode,
            int anchor) {
        Util.drawImage(g, images[i], x, y, width, height, mode, anchor);
    }
}
