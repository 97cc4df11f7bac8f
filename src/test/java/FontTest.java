/*
 * Checks on the game's small font that wrapped text stays within its width and loses no
 * characters, that digits share one width, that unknown characters measure as the space, and that
 * RIGHT anchoring ends the ink at x.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FontTest {
    @Test
    public void wrappingDigitsAnchorAndUnknownCharacters() throws Exception {
        Font font = new Phone().screen.smallFont;

        String text = "Ça déjà vu: Müller à Zürich. Съешь же ещё этих мягких французских булок, да выпей чаю!\nЁлка";
        // Each line comes back as (start << 16) | end, the form that lineWidth and drawLine read.
        int[] lines = Utils.wrapText(text, 220, 100, font)[0];
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(font.lineWidth(text, lines[i]) <= 220);
            // The one character at the previous line's end, here a space or the newline, belongs
            // to neither line, so it is put back to rebuild the text.
            joined.append(i > 0 ? text.charAt((lines[i - 1] & 0xffff)) : "").append(
                    text.substring(lines[i] >> 16, lines[i] & 0xffff));
        }
        assertEquals(text, joined.toString());
        assertEquals("Ёлка", text.substring(lines[lines.length - 1] >> 16));

        for (char d = '0'; d <= '9'; d++) {
            assertEquals(font.charWidth('0'), font.charWidth(d));
        }
        // The euro sign lies past every range, so entry() falls back to entry 0 and it takes the
        // space's width.
        assertEquals(font.charWidth(' '), font.charWidth('\u20ac'));

        // a right-anchored number ends at x
        Image image = Image.createImage(240, 40);
        Graphics g = image.getGraphics();
        font.drawString(g, "1234", 200, 5, Font.RIGHT);
        int[] row = new int[240 * 40];
        image.getRGB(row, 0, 240, 0, 0, 240, 40);
        int left = 240, right = -1;
        for (int i = 0; i < row.length; i++) {
            if ((row[i] & 0xffffff) != 0xffffff) {
                left = Math.min(left, i % 240);
                right = Math.max(right, i % 240);
            }
        }
        // The ink must stop left of x = 200 and within half the width of '4' from it. Text drawn
        // from x instead would fail this.
        assertTrue(right < 200 && right >= 200 - font.charWidth('4') / 2);
        assertTrue(left >= 200 - font.stringWidth("1234"));
    }
}
