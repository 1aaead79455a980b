import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts GameMIDlet once in MicroEmulator's headless phone, with the game's manifest, and works its
 * keys and screen. The game runs on its own thread; the tests wait for its frames.
 */
final class Phone {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static synchronized void start() {
        // Every test class calls this, but the phone starts once per JVM and later classes share
        // the running game.
        if (Util.midlet == null) {
            Headless.main(new String[] { "--appclassloader", "system", "GameMIDlet",
                    "--propertiesjad", "src/main/midlet.mf" });
        }
        // Waits for a first update so that the game loop is running before any test acts.
        waitFor(() -> Util.frameCount > 0);
    }

    static void waitFor(BooleanSupplier condition) {
        // Ten seconds turns a hung game into a failed test.
        final long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until n updates have run from now. */
    static void frames(int n) {
        // Counts from the frame current now, read before the wait begins.
        final int target = Util.frameCount + n;
        waitFor(() -> Util.frameCount >= target);
    }

    /** Presses a key as the phone delivers it, then waits for the update that takes it. */
    static void press(int keyCode) {
        // The call runs on the test thread, and the key's bit waits for the next update.
        Game.canvas.keyPressed(keyCode);
        frames(1);
    }

    /** Presses the key of a game action: the arrows and the select key. */
    static void action(int gameAction) {
        press(Game.canvas.getKeyCode(gameAction));
    }

    static void tap(int x, int y) {
        Game.canvas.pointerPressed(x, y);
        frames(1);
    }

    /** Runs the change between two updates of the game thread. */
    static void between(Runnable change) {
        synchronized (Game.canvas) {
            change.run();
        }
    }

    static void changeScreen(int id) {
        between(() -> Game.changeScreen(id));
    }

    /** Paints the current screen as the canvas does and returns the colour at (x, y). */
    static int pixel(int x, int y) {
        // Each call paints into a fresh image, and painting under the lock never shows a half-done
        // update.
        final Image image = Image.createImage(Game.screenWidth, Game.screenHeight);
        between(() -> Game.canvas.paint(image.getGraphics()));
        final int rgb[] = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so that colours compare as plain 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }
}
