import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelTest {
    private static final int WALL = 0x4060ff, FLOOR = 0x404040, PLAYER = 0xffff00;

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void aNewSlotShowsTheLevelWhereThePlayerWalksUntilAWallStopsIt() {
        // Empties slot 0's record and resets the menu cursor between updates, so the title lists
        // an empty first slot.
        Phone.between(() -> {
            Game.setSetting(2, 0);
            Game.clearRecord(1);
            Game.saveRecord(1);
            Game.menuCursor = 0;
        });
        Phone.changeScreen(2);
        // Any key opens the menu, and 4 wraps the cursor from 0 to 3, the Start label.
        Phone.press(Canvas.KEY_NUM1);
        Phone.press(Canvas.KEY_NUM4);
        Phone.press(Phone.SOFT_LEFT);
        Phone.press(Phone.SOFT_LEFT);
        final LevelScreen level = (LevelScreen) Game.screen;
        assertEquals(100, Util.progress);
        Phone.frames(2);

        // the player stands at cell 3, 3, inside the wall border; the view is at the map's corner
        assertEquals(WALL, Phone.pixel(0, 0));
        assertEquals(FLOOR, Phone.pixel(20, 20));
        assertEquals(PLAYER, Phone.pixel(3 * 16 + 8, 3 * 16 + 8));

        assertEquals(1, level.map.spriteLayers[0].length);
        final Actor2 player = level.player;
        Phone.action(Canvas.RIGHT);
        // 41 frames of 4 pixels reach the half-solid cell 14, 3; it stops the player's box, 2 to
        // 14 pixels right of its x, and the player pushes on against it
        Phone.frames(50);
        // Cell 14 starts at x 224 and the box's right edge is x + 14, so x is 224 - 14 = 210.
        assertEquals(14 * 16 - 14, player.x);
        // The view centres on the player's middle, x + 8.
        assertEquals(player.x + 8 - Game.screenWidth / 2, level.viewX);
        assertEquals(PLAYER, Phone.pixel(player.x - level.viewX + 8, player.y + 8));
        // the other actor, at column 18, joined the sprite layer as it came into view
        assertEquals(2, level.map.spriteLayers[0].length);

        // walking down onto the left corner of the wall cell 5, 6 slides the player left, past
        // the corner, and on down to the bottom border
        Phone.between(() -> player.setPosition(72, 48));
        Phone.action(Canvas.DOWN);
        // The bottom border row starts at y 240, and the box ends at y + 16.
        Phone.waitFor(() -> player.y == 240 - 16);
        // The box's right edge, x + 14, rests on x 80, the wall cell's left edge.
        assertEquals(80 - 14, player.x);

        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Game.screen instanceof SaveSlotScreen);
    }
}
