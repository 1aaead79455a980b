/*
 * Drives the running game in the headless phone through the splash pages, the version text on the
 * title, pausing, and the pak loader. Three tests switch to screen 1 and then read Game's state,
 * painted pixels and Util's fields after the game thread has updated. The fourth test calls Util's
 * pak methods directly, holding the canvas lock. All tests share one running game, so the test
 * that edits the JAD attribute restores it in a finally block.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.jar.Attributes;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.JadProperties;

public class SplashTest {
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void pagesAdvanceOnAKeyAndOnTimeThenTheTitleShowsTheModelsVersion() {
        Phone.changeScreen(1);
        assertEquals(0, Game.state);
        assertEquals(0x102030, Phone.pixel(0, 0));
        assertEquals(0xffffff, Phone.pixel(Game.screenWidth / 2, Game.screenHeight / 2));

        // Any key leaves page 0 at once. Page 1 then ends on its own, and the frame count taken at
        // pageStart shows it lasted at least 15 updates.
        Phone.press(Canvas.KEY_NUM5);
        assertEquals(1, Game.state);
        assertEquals(0x301060, Phone.pixel(0, 0));

        final int pageStart = Util.frameCount;
        Phone.waitFor(() -> Game.screen instanceof SaveSlotScreen);
        assertTrue(Util.frameCount - pageStart >= 15);
        assertEquals("Version 1.41.0 beta", Game.infoText);
        // Once the title shows, no pak is left open.
        assertNull(Util.pakEntries);
    }

    @Test
    public void anUnlistedModelShowsAsItIs() throws Exception {
        // The parsed JAD sits in a private field of Common, so reflection is the only way this
        // test can change an attribute the running MIDlet reads.
        final Field jadField = Common.class.getDeclaredField("jad");
        jadField.setAccessible(true);
        final Attributes jad = ((JadProperties) jadField.get(MIDletBridge.getMicroEmulator()))
                .getMainAttributes();
        final String description = jad.getValue("MIDlet-Description");
        jad.putValue("MIDlet-Description", "A tile-map game, made for XT9");
        try {
            Phone.changeScreen(1);
            // Jumping straight to page 1 lets a single key end the splash, which builds the info
            // text from the edited description.
            Phone.between(() -> Game.setState(1));
            Phone.press(Canvas.KEY_NUM5);
            assertEquals("Version XT9 beta", Game.infoText);
        } finally {
            jad.putValue("MIDlet-Description", description);
        }
    }

    @Test
    public void pauseHoldsTheGameUntilAKeyResumesIt() {
        Phone.changeScreen(1);
        // Frames keep counting while the game is paused, but 25 of them leave both the screen and
        // the page unchanged.
        Util.midlet.pauseApp();
        Phone.frames(25);
        assertTrue(Game.screen instanceof SplashScreen);
        assertEquals(0, Game.state);

        // The first key only resumes, clearing paused while page 0 stays. The second key then
        // advances the page.
        Phone.press(Canvas.KEY_NUM1);
        assertFalse(Game.paused);
        assertEquals(0, Game.state);
        Phone.press(Canvas.KEY_NUM1);
        assertEquals(1, Game.state);
    }

    @Test
    public void paksReadFromTheirResourceOrFromTheCache() {
        Phone.between(() -> {
            Util.openPak("/cover.pak");
            assertEquals(16, Util.pakEntries.length);
            assertEquals(48, Util.loadImage(5).getWidth());
            assertArrayEquals(new String[] { "Options", "Help", "About", "Start" },
                    Util.split(Util.loadString(15), '\n'));
            Util.closePak();
            assertNull(Util.pakEntries);

            // While a pak is cached, loadPak returns the same array every time. After releasePak
            // the next load reads it again into a new array with equal contents.
            Util.cachePak("/logo.pak", 0, 0, 0);
            final byte cached[][] = Util.loadPak("/logo.pak");
            assertSame(cached, Util.loadPak("/logo.pak"));
            Util.releasePak("/logo.pak");
            final byte read[][] = Util.loadPak("/logo.pak");
            assertNotSame(cached, read);
            assertArrayEquals(cached, read);
            assertEquals(96, Util.getImage(0).getWidth());
            Util.releasePak();
        });
    }
}
