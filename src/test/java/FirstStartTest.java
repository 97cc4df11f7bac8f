/*
 * On a fresh phone, checks the first start: six languages, then the sound menu, then the splash,
 * task 2, then the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FirstStartTest {
    @Test
    public void languagesThenSoundThenSplashesThenMainMenu() throws Exception {
        Phone phone = new Phone();
        assertArrayEquals(new String[]{"English", "Français", "Deutsch", "Italiano", "Español", "Русский"},
                phone.items());
        phone.choose("English");
        // The low 16 bits of the third action slot index a string; it must be string 18 while the
        // sound menu is up.
        assertEquals(Phone.s(18), Phone.s(((int[]) phone.get("actions"))[2] & 0xffff));
        phone.choose("Off");
        assertEquals(2, phone.task());
        phone.waitFor("the main menu", new Phone.Condition() {
            public boolean holds() throws Exception {
                return phone.task() == 1;
            }
        });
        assertArrayEquals(new String[]{"Play", "Records", "Settings", "Help", "About", "Exit"}, phone.items());
    }
}
