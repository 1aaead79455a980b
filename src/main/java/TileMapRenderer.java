import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a TileMap: its cells and objects into an image of the whole map, redrawn only where it is
 * invalidated, and over it the actors added for each paint.
 */
public final class TileMapRenderer {
    private final TileMap map;

    private Image image;

    private final Vector sprites = new Vector();

    public TileMapRenderer(TileMap map) {
        this.map = map;
        // One mutable image holds the whole map, gridPixelWidth by gridPixelHeight pixels.
        image = Image.createImage(map.gridPixelWidth, map.gridPixelHeight);
        // The whole map is drawn once here; later changes redraw only the cells passed to
        // invalidate.
        invalidate(0, 0, map.gridCountH - 1, map.gridCountV - 1);
    }

    /** Redraws the cells from (col1, row1) to (col2, row2), and the objects over them. */
    public final void invalidate(int col1, int row1, int col2, int row2) {
        final Graphics g = image.getGraphics();
        final int width = map.gridWidth, height = map.gridHeight;
        // The clip confines drawing to the given cells. The object loop below visits every cell,
        // so objects from outside cells still draw whatever part of them lies inside.
        g.setClip(col1 * width, row1 * height, (col2 - col1 + 1) * width,
                (row2 - row1 + 1) * height);
        for (int row = row1; row <= row2; row++) {
            for (int col = col1; col <= col2; col++) {
                // The variant is the Sprite.TRANS_* value of the cell's flip: 1 upside down, 2
                // mirrored, 3 both, as tile set copies 1-3 flip the boxes.
                map.entities.drawInRect(g, map.getCellFrame(col, row), col * width, row * height,
                        width, height, map.getCellVariant(col, row), Graphics.TOP | Graphics.LEFT);
            }
        }
        // Each object's image stands where placeObject computes it: centred over its footprint,
        // its bottom obj[4] pixels above the footprint's bottom.
        for (int row = 0; row < map.gridCountV; row++) {
            for (int col = 0; col < map.gridCountH; col++) {
                if (map.isCellFlagged(col, row)) {
                    final int type = map.getCellIndex(col, row);
                    final byte obj[] = map.objectRecords[type];
                    map.tileIds.draw(g, type,
                            col * width + ((obj[2] * width - map.tileIds.getWidth(type)) >> 1),
                            (row + obj[3]) * height - map.tileIds.getHeight(type) - obj[4]);
                }
            }
        }
    }

    public final void release() {
        // After release, paint must not run, since drawImage needs an image.
        image = null;
    }

    public final void clearSprites() {
        sprites.removeAllElements();
    }

    public final void addSprite(Actor2 actor) {
        sprites.addElement(actor);
    }

    /** Draws the map at 0, 0 and each actor's image at x, y - z. */
    public final void paint(Graphics g) {
        // The map goes first, then the actors in the order added, so later ones cover earlier
        // ones.
        g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
        for (int i = 0; i < sprites.size(); i++) {
            final Actor2 actor = (Actor2) sprites.elementAt(i);
            // A larger z raises the actor on screen.
            g.drawImage(actor.image, actor.x, actor.y - actor.z, Graphics.TOP | Graphics.LEFT);
        }
    }
}
