/*
 * Builds the game and runs its main loop on its own thread, destroying the MIDlet when that loop
 * returns; pausing stops all sound and flags the game paused.
 */
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
    public Game game;

    public GameMIDlet() {
        Util.midlet = this;
        game = new Game();
        new Thread(this).start();
    }

    public void startApp() {
    }

    public void pauseApp() {
        Sound.stopAll();
        Game.paused = true;
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public void run() {
        game.mainLoop();
        destroyApp(true);
    }
}
