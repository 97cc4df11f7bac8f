/*
 * Starts the MIDlet with properties from an upsell JAD, which adds a More games entry to the main
 * menu; choosing it must end the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpsellTest {
    @Test
    public void moreGamesEndsTheMIDlet() throws Exception {
        Phone phone = new Phone("--propertiesjad", "target/upsell.jad");
        phone.firstStart();
        assertArrayEquals(new String[]{"Play", "More games", "Records", "Settings", "Help", "About", "Exit"},
                phone.items());
        phone.choose("More games");
        assertTrue(phone.ended());
    }
}
