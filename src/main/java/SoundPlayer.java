import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The game's sounds on the phone's media players: 0 the title tune, 1 the sample, 2 the level's sound,
// 3 the win tune, 4 the lose tune. A sound that cannot be made or played is skipped.
final class SoundPlayer {
    private static final String[] names = {"title", "sample", "level", "win", "lose"};
    private final Player[] players = new Player[names.length];
    private Player playing;

    void load() {
        for (int i = 0; i < players.length; i++) {
            player(i);
        }
    }

    // Makes the player where it is missing, or closed since its media ended
    private Player player(int index) {
        if (players[index] == null || players[index].getState() == Player.CLOSED) {
            try {
                Player p = Manager.createPlayer(getClass().getResourceAsStream("/" + names[index] + ".mid"),
                        "audio/midi");
                p.realize();
                p.prefetch();
                players[index] = p;
            } catch (Exception e) {
            }
        }
        return players[index];
    }

    void play(int index) {
        stop();
        playing = player(index);
        if (playing != null) {
            try {
                playing.setMediaTime(0);
                playing.start();
            } catch (Exception e) {
            }
        }
    }

    void stop() {
        if (playing != null) {
            try {
                playing.stop();
            } catch (Exception e) {
            }
            playing = null;
        }
    }

    // Frees the players; a later play makes them again
    void release() {
        stop();
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                players[i].close();
                players[i] = null;
            }
        }
    }
}
