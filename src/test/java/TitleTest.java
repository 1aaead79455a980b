/*
 * Works the title screen end to end with keys and taps: the blinking prompt, the wrapping menu,
 * the save-slot list, starting or continuing a game, wiping slots, going back, and the record
 * stores underneath. Game.state gives the stage: 0 is the prompt, 1 the menu and 2 the slot list.
 * Setting 2 holds the chosen slot, and record 1 is read and written for that slot. Record 0 keeps
 * the chosen slot across starts. Before each test, all three slots are cleared and saved. The save
 * helper writes values into one slot and then shows the title again, because the list reads
 * records only when the screen is built.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TitleTest {
    /**
     * Read again after each changeScreen so the checks look at the screen being shown.
     */
    private SaveSlotScreen title;

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    /** Each test begins at the title with three empty slots and the first one chosen. */
    @Before
    public void toTheTitle() {
        Phone.between(() -> {
            for (int i = 0; i < 3; i++) {
                // Every slot must be made the current one in turn, because clearRecord and
                // saveRecord act only on the slot that setting 2 names.
                Game.setSetting(2, i);
                Game.clearRecord(1);
                Game.saveRecord(1);
            }
            Game.setSetting(2, 0);
            Game.menuCursor = 0;
        });
        Phone.changeScreen(2);
        title = (SaveSlotScreen) Game.screen;
    }

    /**
     * Any key opens the menu. LEFT wraps from label 0 to label 3, Start, and FIRE opens the slots.
     */
    private static void toTheSlots() {
        Phone.press(Canvas.KEY_NUM7);
        Phone.action(Canvas.LEFT);
        Phone.action(Canvas.FIRE);
        assertEquals(2, Game.state);
    }

    /** Fills a slot's record, then shows the title again so that the list reads it. */
    private void save(int slot, int[] values) {
        Phone.between(() -> {
            Game.setSetting(2, slot);
            for (int i = 0; i < values.length; i++) {
                Game.setSaveValue(i, values[i]);
            }
            Game.saveRecord(1);
            Game.setSetting(2, 0);
        });
        Phone.changeScreen(2);
        title = (SaveSlotScreen) Game.screen;
    }

    @Test
    public void aKeyOpensTheMenuWhoseFourthLabelOpensTheEmptySlots() {
        // the prompt blinks over the backdrop: shown for 7 frames in 10
        for (int i = 0; i < 10; i++) {
            // The check runs under the lock, so the frame count and the painted frame agree. The
            // prompt shows while frameCount % 10 is below 7.
            Phone.between(() -> assertEquals(Util.frameCount % 10 < 7 ? 0xffffff : 0x1e1e5a,
                    Phone.pixel(Game.screenWidth / 2, 185)));
            Phone.frames(1);
        }
        Phone.press(Canvas.KEY_NUM7);
        assertEquals(1, Game.state);
        assertArrayEquals(new String[] { "Options", "Help", "About", "Start" }, Game.menuItems);
        // FIRE on label 0 leaves the menu open.
        Phone.action(Canvas.FIRE);
        assertEquals(1, Game.state);

        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.FIRE);
        assertEquals(2, Game.state);
        // Three null rows mean three empty slots.
        assertArrayEquals(new String[3][], title.slots);
        // the first row is chosen: yellow corners; every row shows the empty mark
        assertEquals(0xffdc00, Phone.pixel(1, 2));
        assertEquals(0x5a5a5a, Phone.pixel(Game.screenWidth / 2, 2 + 33));
        // the confirm widget stands bottom-centre, just above widget 0
        final Widget confirm = Game.widgets[2];
        assertEquals(Widget.kindConfirm, confirm.kind);
        // The confirm widget's bottom edge sits where widget 0's height begins, measured from the
        // screen's bottom.
        assertEquals(Game.screenHeight - Game.widgets[0].height, confirm.y + confirm.height);
        assertEquals(Game.screenWidth / 2, confirm.x + confirm.width / 2);
    }

    @Test
    public void theMenuAndTheSlotsWrapBothWays() {
        Phone.press(Canvas.KEY_NUM7);
        Phone.action(Canvas.LEFT);
        // Both ways wrap. LEFT takes the cursor from 0 to 3, KEY_NUM6 moves it right from 3 to 0,
        // and KEY_NUM4 moves it left from 0 to 3.
        assertEquals(3, Game.menuCursor);
        Phone.press(Canvas.KEY_NUM6);
        assertEquals(0, Game.menuCursor);
        Phone.press(Canvas.KEY_NUM4);
        assertEquals(3, Game.menuCursor);
        Phone.action(Canvas.RIGHT);
        assertEquals(0, Game.menuCursor);

        Phone.action(Canvas.LEFT);
        Phone.action(Canvas.FIRE);
        // In the slot list, UP wraps from slot 0 to slot 2 and DOWN wraps back. KEY_NUM8 steps
        // down and KEY_NUM2 steps up.
        Phone.action(Canvas.UP);
        assertEquals(2, Game.getSetting(2));
        Phone.action(Canvas.DOWN);
        assertEquals(0, Game.getSetting(2));
        Phone.press(Canvas.KEY_NUM8);
        assertEquals(1, Game.getSetting(2));
        Phone.press(Canvas.KEY_NUM2);
        assertEquals(0, Game.getSetting(2));
    }

    @Test
    public void aNewGameFillsTheStartingValuesAndTheTitleThenShowsThem() {
        toTheSlots();
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.FIRE);
        assertTrue(Game.screen instanceof LevelScreen);
        // DOWN chose slot 1, so a new game fills that slot with these nine values.
        final int start[] = { 0, 0, 150, 2, 0, 0, 1, 15, 20 };
        for (int i = 0; i < start.length; i++) {
            assertEquals(start[i], Game.getSaveValue(i));
        }

        // Leaving the level saves the slot, and the rebuilt title lists it.
        Phone.press(Phone.SOFT_RIGHT);
        title = (SaveSlotScreen) Game.screen;
        assertEquals(0, Game.state);
        assertNull(title.slots[0]);
        // The second text is save value 3 and the third is save value 5.
        assertArrayEquals(new String[] { "8", "2", "0" }, title.slots[1]);
        assertNull(title.slots[2]);
        // the chosen slot is kept in record 0 for the next start
        Phone.between(() -> {
            Game.setSetting(2, 0);
            assertTrue(Game.loadRecord(0));
            assertEquals(1, Game.getSetting(2));
        });
    }

    @Test
    public void aTappedRowContinuesWithItsValues() {
        save(0, new int[] { 11, 0, 0, 0, 0, 0, 0, 0, 0 });
        save(2, new int[] { 0, 1, 99, 4, 0, 7, 1, 15, 20 });
        assertArrayEquals(new String[] { "100", "0", "0" }, title.slots[0]);
        assertArrayEquals(new String[] { "8", "4", "7" }, title.slots[2]);
        toTheSlots();

        // The tap lands 5 pixels into the third row. Its y is list[0] plus two rows of height
        // list[1], each followed by a 2-pixel gap, laid out above frame 5's height.
        final int list[] = Util.layoutList(Game.screenHeight - title.frames.getHeight(5), 3, 2, 1);
        Phone.tap(Game.screenWidth / 2, list[0] + 2 * (list[1] + 2) + 5);
        assertEquals(2, Game.getSetting(2));
        Phone.tap(Game.widgets[0].x + 1, Game.widgets[0].y + 1);
        assertTrue(Game.screen instanceof LevelScreen);
        // Continuing loads slot 2's stored values, not the starting ones.
        assertEquals(1, Game.getSaveValue(1));
        assertEquals(99, Game.getSaveValue(2));
    }

    @Test
    public void zeroOrTheConfirmWidgetWipesTheChosenSlot() {
        save(0, new int[] { 2, 0, 0, 5, 0, 0, 0, 0, 0 });
        save(1, new int[] { 4, 0, 0, 6, 0, 0, 0, 0, 0 });
        toTheSlots();

        // KEY_NUM0 wipes the chosen slot 0 at once and leaves slot 1 as it was.
        Phone.press(Canvas.KEY_NUM0);
        assertNull(title.slots[0]);
        assertArrayEquals(new String[] { "40", "6", "0" }, title.slots[1]);
        Phone.action(Canvas.DOWN);
        // the confirm button's bottom row, below the last slot's row
        final Widget confirm = Game.widgets[2];
        Phone.tap(confirm.x + confirm.width / 2, confirm.y + confirm.height - 1);
        assertNull(title.slots[1]);
        Phone.between(() -> {
            assertTrue(Game.loadRecord(1));
            // A wiped slot's record loads with value 0 set to -1, the same mark a cleared slot
            // has.
            assertEquals(-1, Game.getSaveValue(0));
        });
    }

    @Test
    public void backLeavesTheSlotsForTheMenuAndTheMenuForThePrompt() {
        toTheSlots();
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, Game.state);
        // Back from the slots returns to the menu with its cursor at 0.
        assertEquals(0, Game.menuCursor);

        Phone.action(Canvas.LEFT);
        Phone.action(Canvas.FIRE);
        final Widget back = Game.widgets[1];
        // Tapping the back widget's last pixel does the same as SOFT_RIGHT, returning to the menu.
        // SOFT_RIGHT from the menu then returns to the prompt.
        Phone.tap(back.x + back.width - 1, back.y + back.height - 1);
        assertEquals(1, Game.state);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(0, Game.state);
    }

    @Test
    public void recordsRoundTripAndAnUnreadableOneLoadsFalse() throws Exception {
        Phone.between(() -> {
            // Record 0 round-trips the chosen slot and is set back to 0, so later tests start from
            // slot 0.
            Game.setSetting(2, 2);
            Game.saveRecord(0);
            Game.setSetting(2, 0);
            assertTrue(Game.loadRecord(0));
            assertEquals(2, Game.getSetting(2));
            Game.setSetting(2, 0);
            Game.saveRecord(0);
        });

        // Slot 1's record is replaced with 3 bytes too short to load, and slot 2's store is
        // deleted. Both make loadRecord return false.
        final RecordStore store = RecordStore.openRecordStore("slot1", false);
        store.setRecord(1, new byte[3], 0, 3);
        store.closeRecordStore();
        RecordStore.deleteRecordStore("slot2");
        Phone.between(() -> {
            Game.setSetting(2, 1);
            assertFalse(Game.loadRecord(1));
            Game.setSetting(2, 2);
            assertFalse(Game.loadRecord(1));
            Game.setSetting(2, 0);
        });

        // the title writes both back as empty slots
        Phone.changeScreen(2);
        Phone.between(() -> {
            Game.setSetting(2, 1);
            assertTrue(Game.loadRecord(1));
            assertEquals(-1, Game.getSaveValue(0));
            Game.setSetting(2, 0);
        });
    }

    @Test
    public void keysAndTapsSetTheirBitsForOneUpdate() {
        final int codes[] = { Canvas.KEY_NUM0, Canvas.KEY_NUM9, Game.canvas.getKeyCode(Canvas.UP),
                Game.canvas.getKeyCode(Canvas.DOWN), Game.canvas.getKeyCode(Canvas.LEFT),
                Game.canvas.getKeyCode(Canvas.RIGHT), Game.canvas.getKeyCode(Canvas.FIRE),
                Phone.SOFT_RIGHT, Phone.SOFT_LEFT };
        // Each code sets a single bit: keys 0 to 9 take bits 0 to 9, then come the four arrows,
        // fire, and the right and left soft keys. Key -1 matches any key.
        final int bits[] = { 1, 0x200, 0x1000, 0x2000, 0x4000, 0x8000, 0x10000, 0x20000, 0x40000 };
        Phone.between(() -> {
            for (int i = 0; i < codes.length; i++) {
                // Cleared before each press, so keys holds only that press's bit.
                Game.canvas.keys = 0;
                Game.canvas.keyPressed(codes[i]);
                assertEquals(bits[i], Game.canvas.keys);
                assertTrue(Game.isKeyPressed(-1));
            }
            Game.canvas.pointerPressed(10, 20);
            // The rectangle includes its x and y, while x + width and y + height fall outside: a
            // box at 0, 0 sized 10 by 20 misses 10, 20.
            assertTrue(Game.isPointerIn(10, 20, 1, 1));
            assertFalse(Game.isPointerIn(11, 20, 5, 5));
            assertFalse(Game.isPointerIn(0, 0, 10, 20));
        });
        // After the next update, the key bits and the tap are gone.
        Phone.frames(1);
        assertFalse(Game.isKeyPressed(-1));
        assertFalse(Game.isPointerIn(10, 20, 1, 1));
    }
}
