import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

// Needs a sound device: the build gives the tests ALSA's null device (src/test/home/.asoundrc)
public class SoundTest {
    @Test
    public void theSampleIsMadeAgainAfterItHasEnded() throws Exception {
        Phone phone = new Phone();
        phone.firstStart();
        phone.choose("Settings");
        phone.choose("Sound: Off");
        // The choice labelled Sound: Off turns sound on and must leave a player for the sample.
        Player first = sample(phone);
        assertNotNull("no player for the sample", first);
        untilEnded(phone, first);

        // Turning sound off and on again must build a new player, since the first closed when it
        // ended.
        phone.choose("Sound: On");
        phone.choose("Sound: Off");
        Player second = sample(phone);
        assertNotSame(first, second);
        untilEnded(phone, second);
    }

    private static Player sample(Phone phone) throws Exception {
        Field f = SoundPlayer.class.getDeclaredField("players");
        f.setAccessible(true);
        // The sample is the second entry of the private players array.
        return ((Player[]) f.get(phone.screen.sound))[1];
    }

    // A player closes when its media ends, so only one that was started and played gets there
    private static void untilEnded(Phone phone, final Player player) throws Exception {
        phone.waitFor("the sample to play to its end", new Phone.Condition() {
            public boolean holds() {
                return player.getState() == Player.CLOSED;
            }
        });
    }
}
