/*
 * Writes a temporary JAD whose MIDlet-Version is 2.3.4 and starts the game on it. It then opens
 * About and checks that the text page begins with the MIDlet's name and that version, so the page
 * must read the attribute.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class AboutTest {
    @Test
    public void showsTheVersionOfTheMIDletVersionAttribute() throws Exception {
        File jad = File.createTempFile("about", ".jad");
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-Name: Event Cup\nMIDlet-Version: 2.3.4\nMIDlet-1: Event Cup, , MIDletBasic\n");
        w.close();
        Phone phone = new Phone("--propertiesjad", jad.getPath());
        phone.firstStart();
        phone.choose("About");
        // Task 4 is the text page that About opens.
        phone.untilTask(4);
        assertEquals("About", phone.get("lastPanelTitle"));
        assertTrue((String) phone.get("label"), ((String) phone.get("label")).startsWith("Event Cup\nVersion 2.3.4\n"));
    }
}
