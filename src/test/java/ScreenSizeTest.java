import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScreenSizeTest {
    @Test
    public void anotherWidthPausesOnDualAndBackAt240ItGoesOn() throws Exception {
        Phone phone = new Phone();
        phone.firstStart();
        // as the phone does, each change of size is followed by a repaint
        phone.screen.sizeChanged(320, 240);
        phone.screen.repaint();
        assertEquals(0x808080, phone.pixel(120, 160));

        // Back at 240 wide the game goes on, so DOWN must move the selection.
        phone.screen.sizeChanged(240, 320);
        phone.screen.repaint();
        // Gives the repaint time before the pixel is read.
        Thread.sleep(300);
        assertEquals(0xc8d8e8, phone.pixel(120, 300));
        phone.press(Phone.DOWN);
        assertEquals(1, phone.get("selectedItem"));
    }
}
