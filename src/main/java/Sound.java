import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/** Plays the sounds /sound<id>.wav and the music /music<id>.wav. */
public final class Sound {
    /** The player last started for each resource. */
    private static final Hashtable players = new Hashtable();

    public static final void play(int id) {
        start("/sound" + id + ".wav", 100, 1);
    }

    /** Starts the resource from its beginning, in place of the one it may be playing already. */
    static final void start(String name, int volume, int loopCount) {
        // The entry is removed before closing, so a failed start leaves no player under the name.
        final Player old = (Player) players.remove(name);
        if (old != null) {
            old.close();
        }
        try {
            final Player player = Manager.createPlayer(Util.class.getResourceAsStream(name),
                    "audio/x-wav");
            player.realize();
            final VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            // A player with no volume control plays at its default level.
            if (control != null) {
                control.setLevel(volume);
            }
            // A count of 1 plays once; -1 loops until the player is closed.
            player.setLoopCount(loopCount);
            player.start();
            // A player is stored only after it started, so stopAll closes only started players.
            players.put(name, player);
        } catch (Exception e) {
            // A host with no audio device fails here; the game goes on without the sound.
        }
    }

    public static final void stopAll() {
        for (Enumeration e = players.elements(); e.hasMoreElements();) {
            ((Player) e.nextElement()).close();
        }
        // The table is emptied so a later start does not close these players again.
        players.clear();
    }
}
