/*
 * Swaps the emulator's record store manager for one that reports no free space, so leaving
 * Settings brings up a dialog instead of the menu. Choosing Continue must return to the unchanged
 * main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

public class StorageFullTest {
    @Test
    public void aFullRecordStoreShowsTheDialogAndContinueGoesBack() throws Exception {
        Phone phone = new Phone();
        phone.firstStart();
        String[] menu = phone.items();
        // Only getSizeAvailable is overridden, and returning 0 makes every store look full.
        MemoryRecordStoreManager full = new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return 0;
            }
        };
        // The manager is initialised with the running emulator before it is installed in its
        // place.
        full.init(MIDletBridge.getMicroEmulator());
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(full);

        phone.choose("Settings");
        phone.press(Phone.RIGHT_SOFT);
        // The test polls until the label matches instead of asserting at once.
        phone.waitFor("the storage full dialog", new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.s(88).equals(phone.get("label"));
            }
        });
        assertArrayEquals(new String[]{"Exit", "Continue"}, phone.items());
        phone.choose("Continue");
        assertArrayEquals(menu, phone.items());
        assertEquals(1, phone.task());
    }
}
