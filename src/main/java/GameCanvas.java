import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas. It paints the current screen and its widgets, and gathers the keys
 * and taps of each frame for Game under its own lock.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Keys pressed since the last update: bits 0-9 are '0'-'9', 0x1000 UP, 0x2000 DOWN, 0x4000
     * LEFT, 0x8000 RIGHT, 0x10000 FIRE, 0x20000 the right soft key and 0x40000 the left one.
     */
    int keys;

    int pointerX, pointerY;

    boolean tapped;

    private static boolean loading;

    protected synchronized void keyPressed(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // '0'-'9' set bits 0-9, so '5' sets 0x20.
            keys |= 1 << (keyCode - KEY_NUM0);
        } else if (keyCode == -6 || keyCode == -7) {
            // The soft keys have no game action; -6 and -7 are their codes.
            keys |= keyCode == -6 ? 0x40000 : 0x20000;
        } else {
            final int action = getGameAction(keyCode);
            // Keys with no mapped action add no bit.
            keys |= action == UP ? 0x1000 : action == DOWN ? 0x2000 : action == LEFT ? 0x4000
                    : action == RIGHT ? 0x8000 : action == FIRE ? 0x10000 : 0;
        }
    }

    protected synchronized void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        tapped = true;
    }

    protected void paint(Graphics g) {
        if (loading) {
            // The bar fills from the left as Util.progress goes from 0 to 100.
            Game.fillScreen(g, 0xff000000);
            final int width = Game.screenWidth - 20;
            final int y = Game.screenY + (Game.screenHeight >> 1) - 4;
            g.setColor(0xffffff);
            g.drawRect(Game.screenX + 10, y, width, 8);
            // Multiplying before dividing keeps precision: width 220 at progress 50 fills 110
            // pixels.
            g.fillRect(Game.screenX + 10, y, width * Util.progress / 100, 8);
            return;
        }
        Game.screen.paint(g);
        final Widget widgets[] = Game.widgets;
        for (int i = 0; i < widgets.length; i++) {
            widgets[i].paint(g);
        }
    }

    /**
     * Shows the loading bar. The game thread is busy loading, so a thread of its own repaints the
     * bar until Util.progress reaches 100.
     */
    public static final void startLoading() {
        Util.progress = 0;
        loading = true;
        // The canvas is the Runnable, so the new thread runs the run loop below.
        new Thread(Game.canvas).start();
    }

    public void run() {
        while (Util.progress < 100) {
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        // The bar shows until progress reaches 100. Until then this thread keeps repainting it.
        loading = false;
    }
}
