import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game. Game calls enterState each time Game.state is set, then update and paint
 * once a frame.
 */
public interface Screen {
    void enterState();

    void update();

    /**
     * Called from GameCanvas.paint on the event thread, outside the canvas lock.
     */
    void paint(Graphics g);
}
