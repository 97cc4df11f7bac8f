/*
 * Toggles sound and vibration, switches the language to French, then exits and restarts to check
 * that all three choices were kept.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SettingsTest {
    @Test
    public void soundVibrationAndLanguageAreKeptAcrossARestart() throws Exception {
        Phone phone = new Phone();
        phone.firstStart();
        phone.choose("Settings");
        phone.choose("Sound: Off");
        phone.choose("Vibration: On");
        // Choosing an item flips its label, so Sound: Off becomes Sound: On.
        assertArrayEquals(new String[]{"Sound: On", "Vibration: Off", "Language", "Reset records"}, phone.items());
        phone.choose("Language");
        phone.choose("Français");
        String[] french = {"Son : Oui", "Vibreur : Non", "Langue", "Effacer les records"};
        assertArrayEquals(french, phone.items());
        phone.press(Phone.RIGHT_SOFT);
        phone.untilMainMenu();
        phone.exit();

        phone.restart();
        assertEquals(3, phone.get("lastSplash"));
        assertEquals("Jouer", phone.items()[0]);
        // After the restart the menu is in French, so Settings is reached as Options, and its
        // items keep the translated labels.
        phone.choose("Options");
        assertArrayEquals(french, phone.items());
    }
}
