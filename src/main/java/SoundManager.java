/*
 * Loads a MIDI resource into a realized Player set to loop, then starts or stops it. A failed load
 * prints the stack trace and returns null. The static play and stop skip a null Player, so a
 * missing sound is simply silent.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {

    public static SoundManager create() {
        return new SoundManager();
    }

    public final Player load(String path) {
        try {
            Player player = Manager.createPlayer(this.getClass().getResourceAsStream(path), "audio/midi");
            player.realize();
            // -1 makes the player repeat without end once started, until stop is called.
            player.setLoopCount(-1);
            return player;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void play(Player player) {
        if (player != null) {
            try {
                player.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void stop(Player player) {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
