/*
 * Checks the tile-map engine directly on the shipped level: how cells and records load, how moves
 * stop and report contact bits, landing on the z axis, how objects mark and unmark cells, the
 * record sort modes, and sprite layers. Before each test a new TileMap loads level 0 while holding
 * the canvas lock, and the map's sprites 0 and 1 become the player and the other actor. The move
 * helper places the player, sets its speeds and runs one moveSprite, so most checks compare the
 * returned bits with the position the map leaves.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The engine's rules on the shipped level: 24 x 16 cells of 16 pixels inside a wall border, a
 * wall cell at 5, 6, a left-half wall at 14, 3 and its mirror at 15, 3, triggers at 8, 12 and
 * 9, 12, a 2 x 2 object anchored at 10, 6, and two actors. The player's box is 12 x 12 at 2, 4.
 */
public class TileMapTest {
    /**
     * Rebuilt before each test, so placed objects and sprite-layer changes never carry over from
     * one test to the next.
     */
    private TileMap map;

    /**
     * One row per actor. The second and third values are its cell, as in { 1, 18, 10, 0, 0 } for
     * the actor at column 18.
     */
    private short records[][];

    private Actor2 player, other;

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Before
    public void load() {
        // Loading holds the canvas lock, so no game update runs against the map at the same time.
        Phone.between(() -> {
            map = new TileMap();
            records = map.loadLevel(0, 0, 0);
        });
        player = map.sprites[0];
        other = map.sprites[1];
    }

    /**
     * A speed of 256 moves 4 pixels in one call, which is 64 units per pixel: 48 becomes 52 in the
     * first move check.
     */
    private int move(int x, int y, int speedX, int speedY, int[] layers) {
        player.setPosition(x, y);
        player.speedX = speedX;
        player.speedY = speedY;
        // With null layers only cells stop the move. Passing { 0 } also tests the sprites of layer
        // 0, as the other-actor case shows.
        return map.moveSprite(player, layers, false);
    }

    @Test
    public void theLevelLoadsItsCellsObjectsAndRecords() {
        assertArrayEquals(new short[][] { { 0, 3, 3, 0, 0 }, { 1, 18, 10, 0, 0 } }, records);
        // The border cell has kind 1, and the floor inside has kind 0.
        assertEquals(1, map.getCellKind(0, 0));
        assertEquals(0, map.getCellKind(1, 1));
        // bit 7 mirrors a cell: variant and layer 2; a trigger turns it upside down: 1
        assertEquals(2, map.getCellFrame(15, 3));
        assertEquals(2, map.getCellVariant(15, 3));
        assertEquals(2, map.getCellLayer(15, 3));
        assertEquals(1, map.getCellVariant(8, 12));
        assertEquals(1, map.getCellLayer(9, 12));
        // The object anchored at 10, 6 flags its anchor cell, which holds index 0 in bank 0.
        assertTrue(map.isCellFlagged(10, 6));
        assertEquals(0, map.getCellIndex(10, 6));
        assertEquals(0, map.getCellBank(10, 6));
        assertArrayEquals(new byte[] { 1, 0, 2, 2, 0, 1, 1, 1, 2 }, map.objectRecords[0]);
        assertEquals(12, player.frame.getWidth(0));
        assertEquals(4, player.frame.getY(0));
    }

    @Test
    public void wallsAndActorsStopMovesWithTheirContactBits() {
        // A free move returns no bits, goes the full 4 pixels and keeps its speed.
        assertEquals(0, move(48, 48, 256, 0, null));
        assertEquals(52, player.x);
        assertEquals(256, player.speedX);

        // two pixels from the border on each side, moving four
        assertEquals(1, move(352, 48, 256, 0, null));
        // Right is bit 1. The box's right edge, x + 14, stops at the border at 368, and the
        // blocked speed drops to 0.
        assertEquals(368 - 14, player.x);
        assertEquals(0, player.speedX);
        // Left is bit 2, with the box's left edge at x + 2 meeting 16. Down is bit 4, with the
        // bottom at y + 16 meeting 240. Up is bit 8, with the top at y + 4 meeting 16.
        assertEquals(2, move(16, 48, -256, 0, null));
        assertEquals(16 - 2, player.x);
        assertEquals(4, move(48, 222, 0, 256, null));
        assertEquals(240 - 16, player.y);
        assertEquals(8, move(48, 14, 0, -256, null));
        assertEquals(16 - 4, player.y);

        map.addSprite(0, other);
        other.setPosition(100, 48);
        // Once layer 0 is tested, the actor stops the player like a wall and sets bit 1. The
        // player halts at x 86, with its box edge at 100.
        assertEquals(1, move(84, 48, 256, 0, new int[] { 0 }));
        assertEquals(100 - 14, player.x);
        // Without layers, the same move passes through the actor.
        assertEquals(0, move(84, 48, 256, 0, null));

        // the mirrored half wall is solid on its right half only
        player.setPosition(232, 48);
        // At x 232 the box spans 234 to 246. It misses the solid left half of cell 14 (224 to 232)
        // and the solid right half of cell 15 (248 to 256). A 4-pixel step would reach 250, so the
        // player stops with its edge at 248, at x 234.
        assertEquals(0, map.findCellsOverlapping(player, 0, -1, true, false).length);
        assertEquals(1, move(232, 48, 256, 0, null));
        assertEquals(248 - 14, player.x);
    }

    @Test
    public void aMoveAlongOneAxisSlidesPastACornerThatBlocksOneSide() {
        // falling onto the right corner of the wall cell 5, 6, whose right edge is at x 96
        move(91, 80, 0, 1024, null);
        // Starting at x 91, the box covers 93 to 105 and overlaps the wall, which ends at 96, by 3
        // pixels. The 16-pixel fall slides the player 3 pixels right, to x 94.
        assertEquals(96, player.x + 2);
        // running into its bottom corner, whose bottom edge is at y 112
        move(66, 105, 1024, 0, null);
        // Starting at y 105, the box top is at 109, 3 pixels above the wall's bottom at 112. The
        // run slides the player down to y 108.
        assertEquals(112, player.y + 4);
    }

    @Test
    public void landingStopsAtHeightZeroAndTheOtherMovesKeepSpeeds() {
        player.setPosition(48, 48);
        // z uses the same 6 fraction bits: height 5 falling 10 per call would pass below 0. The
        // move returns bit 32 and sets both z and speedZ to 0.
        player.fixedZ = 5 << 6;
        player.speedZ = -(10 << 6);
        assertEquals(32, map.moveSprite(player, null, false));
        assertEquals(0, player.z);
        assertEquals(0, player.speedZ);
        player.speedZ = 2 << 6;
        assertEquals(0, map.moveSprite(player, null, false));
        assertEquals(2, player.z);

        player.speedX = 0;
        player.speedZ = 0;
        // The speed given as an argument moves the player 4 pixels, but its own speedX stays 0.
        assertEquals(0, map.moveSpriteTo(player, null, false, 256, 0, 0));
        assertEquals(52, player.x);
        assertEquals(0, player.speedX);
        player.setPosition(352, 48);
        player.speedX = 256;
        // The border still returns bit 1 here, yet speedX keeps 256, whereas moveSprite zeroed it
        // in the same spot.
        assertEquals(1, map.moveSpriteRestoring(player, null, false, true, false, false));
        assertEquals(256, player.speedX);
    }

    @Test
    public void anObjectMarksItsFootprintUntilItIsRemoved() {
        // Cell 11, 7 lies in the 2 x 2 footprint, so it reads as kind 1 and points back to the
        // anchor. Cells 12, 7 and 9, 6 are outside the footprint.
        assertEquals(1, map.getCellKind(11, 7));
        assertArrayEquals(new short[] { 10, 6 }, map.findBlockingCell(11, 7));
        assertNull(map.findBlockingCell(12, 7));
        assertNull(map.findBlockingCell(9, 6));

        // A renderer must exist before paint. The image is the map's full pixel size, so map and
        // image coordinates match.
        map.createRenderer();
        final Image image = Image.createImage(map.gridPixelWidth, map.gridPixelHeight);
        final int rgb[] = new int[1];
        map.paint(image.getGraphics());
        // Pixel 176, 100 lies in cell 11, 6, inside the object.
        image.getRGB(rgb, 0, 1, 176, 100, 1, 1);
        assertEquals(0xa0522d, rgb[0] & 0xffffff);
        // the mirrored half wall is drawn flipped, its blue half on the right
        image.getRGB(rgb, 0, 1, 15 * 16 + 12, 3 * 16 + 8, 1, 1);
        assertEquals(0x4060ff, rgb[0] & 0xffffff);

        // Placing index -1 removes the object. The anchor loses its flag and the footprint goes
        // back to kind 0 and to floor colour.
        map.placeObject(10, 6, -1, 0);
        assertFalse(map.isCellFlagged(10, 6));
        assertEquals(0, map.getCellKind(11, 7));
        assertNull(map.findBlockingCell(11, 7));
        map.paint(image.getGraphics());
        image.getRGB(rgb, 0, 1, 176, 100, 1, 1);
        assertEquals(0x404040, rgb[0] & 0xffffff);

        // placed over the trigger row in bank 2, then removed: the cells get back their variant
        map.placeObject(8, 12, 0, 2);
        // In bank 2 the covered cells take layer 2 and the footprint becomes kind 1.
        assertEquals(2, map.getCellLayer(8, 12));
        assertEquals(2, map.getCellLayer(9, 13));
        assertEquals(1, map.getCellKind(9, 13));
        assertTrue(map.triggers[1]);
        // After removal, 8, 12 returns to layer 1 as a trigger, and 9, 13 to layer 0.
        map.placeObject(8, 12, -1, 0);
        assertEquals(1, map.getCellLayer(8, 12));
        assertEquals(0, map.getCellLayer(9, 13));
        map.releaseRenderer();
        assertNull(map.renderer);
    }

    @Test
    public void sortModesOrderTheRecordsThatFindObjectsInRectThenTakes() {
        // The first value names each row. Mode 2 orders by the second value ascending (2, 5, 5, 9)
        // and mode 6 by it descending. Mode 4 orders by the third value ascending (0, 1, 2, 3) and
        // mode 0 by it descending. Mode 1 keeps the given order.
        final short rows[][] = { { 0, 5, 1 }, { 1, 2, 3 }, { 2, 5, 0 }, { 3, 9, 2 } };
        final int modes[] = { 2, 6, 0, 4, 1 };
        final int orders[][] = { { 1, 2, 0, 3 }, { 3, 2, 0, 1 }, { 1, 3, 0, 2 }, { 2, 0, 3, 1 },
                { 0, 1, 2, 3 } };
        for (int m = 0; m < modes.length; m++) {
            map.sortObjects(rows, modes[m]);
            final short found[][] = map.findObjectsInRect(0, 0, map.gridPixelWidth,
                    map.gridPixelHeight);
            for (int i = 0; i < 4; i++) {
                assertEquals(orders[m][i], found[i][0]);
            }
        }

        map.sortObjects(rows, 2);
        // Rows with second values 2, 5 and 5 fall inside a rect 6 cells wide. Row 3, at 9, falls
        // only inside the 10-cell rect.
        final short first[][] = map.findObjectsInRect(0, 0, 6 * 16, map.gridPixelHeight);
        assertEquals(3, first.length);
        // A row that has been returned is taken and not returned again, so repeating the same rect
        // finds none.
        assertEquals(0, map.findObjectsInRect(0, 0, 6 * 16, map.gridPixelHeight).length);
        assertEquals(3, map.findObjectsInRect(0, 0, 10 * 16, map.gridPixelHeight)[0][0]);
    }

    @Test
    public void spriteLayersInsertAppendAndRemove() {
        final Actor2 third = new Actor2();
        // Sharing the other actor's frame gives the third sprite a box to collide with.
        third.frame = other.frame;
        map.addSprite(1, player);
        map.addSprite(1, other);
        // insertSprite puts the sprite at the front of the layer, addSprite appends, and each sets
        // the sprite's layer field.
        map.insertSprite(1, third);
        assertArrayEquals(new Actor2[] { third, player, other }, map.spriteLayers[1]);
        assertEquals(1, third.layer);

        player.setPosition(100, 100);
        other.setPosition(105, 105);
        third.setPosition(110, 90);
        // The result holds the layer indices of the sprites that collide: third at 0 and other at
        // 2. The player itself, at 1, is left out.
        assertArrayEquals(new byte[] { 0, 2 },
                map.findCollidingSprites(player, 0, map.spriteLayers[1], 0, -1, true, false));
        assertFalse(TileMap.overlapsSprite(player, 1, other, 0, true));

        // removeSprite finds the sprite by reference, and removeSpriteAt removes by index. Either
        // one closes the gap in the layer.
        map.removeSprite(1, player);
        assertArrayEquals(new Actor2[] { third, other }, map.spriteLayers[1]);
        map.removeSpriteAt(1, 0);
        assertArrayEquals(new Actor2[] { other }, map.spriteLayers[1]);
    }
}
