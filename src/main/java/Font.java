import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game's bitmap font. Its glyphs stand side by side in the picture name.png, as tall as the font;
// the resource name holds its table: height, padding, the width of each glyph, then for each character
// of the ranges, in their order, its width, how many parts it is drawn from and each part's glyph and x offset.
final class Font {
    static final int RIGHT = 2;

    int height, baseline, padding;
    byte[] charIndex;
    byte[] charWidths;
    byte[] glyphCount;
    short[] glyphIndex;
    int[] glyphOffset;
    byte[] glyphEnabled;
    private short[] glyphX;
    private byte[] glyphWidth;
    private Image image;

    // ranges: pairs of first and last characters. image and table would give the font's picture and table;
    // every caller passes null for both, and they are read from the resources name.png and name
    Font(String name, String ranges, Image image, byte[] table) {
        this.image = Utils.loadImage(name);
        int last = 0;
        for (int i = 1; i < ranges.length(); i += 2) {
            last = Math.max(last, ranges.charAt(i));
        }
        charIndex = new byte[last + 1];
        int entries = 0;
        for (int i = 0; i < ranges.length(); i += 2) {
            for (int c = ranges.charAt(i); c <= ranges.charAt(i + 1); c++) {
                charIndex[c] = (byte) entries++;
            }
        }
        DataInputStream dis = Utils.openStream(name);
        try {
            height = dis.readByte();
            padding = dis.readByte();
            int glyphs = dis.readShort();
            glyphX = new short[glyphs];
            glyphWidth = new byte[glyphs];
            glyphEnabled = new byte[glyphs];
            for (int g = 0, x = 0; g < glyphs; g++) {
                glyphX[g] = (short) x;
                glyphWidth[g] = dis.readByte();
                glyphEnabled[g] = (byte) (glyphWidth[g] > 0 ? 1 : 0);
                x += glyphWidth[g];
            }
            charWidths = new byte[entries];
            glyphCount = new byte[entries];
            glyphIndex = new short[entries * 2];
            glyphOffset = new int[entries * 2];
            for (int e = 0; e < entries; e++) {
                charWidths[e] = dis.readByte();
                glyphCount[e] = dis.readByte();
                for (int k = 0; k < glyphCount[e]; k++) {
                    glyphIndex[(e << 1) + k] = dis.readShort();
                    glyphOffset[(e << 1) + k] = dis.readByte();
                }
            }
            dis.close();
        } catch (Exception e) {
        }
    }

    // The entry of c; a character outside the ranges is the first entry, the space
    private int entry(char c) {
        return c < charIndex.length ? charIndex[c] & 0xff : 0;
    }

    int charWidth(char c) {
        return charWidths[entry(c)];
    }

    int stringWidth(String s) {
        return lineWidth(s, s.length());
    }

    int lineWidth(String text, int line) {
        int w = 0;
        for (int i = line >> 16; i < (line & 0xffff); i++) {
            w += charWidth(text.charAt(i));
        }
        return w;
    }

    void drawString(Graphics g, String s, int x, int y) {
        drawLine(g, s.length(), s, x, y);
    }

    // anchor RIGHT makes x the right end of the text
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawLine(g, s.length(), s, anchor == RIGHT ? x - stringWidth(s) : x, y);
    }

    void drawLine(Graphics g, int line, String text, int x, int y) {
        y += baseline;
        for (int i = line >> 16; i < (line & 0xffff); i++) {
            int e = entry(text.charAt(i));
            for (int k = 0; k < glyphCount[e]; k++) {
                int glyph = glyphIndex[(e << 1) + k];
                if (glyphEnabled[glyph] != 0) {
                    g.drawRegion(image, glyphX[glyph], 0, glyphWidth[glyph], image.getHeight(), 0,
                            x + glyphOffset[(e << 1) + k], y, Graphics.LEFT | Graphics.TOP);
                }
            }
            x += charWidths[e];
        }
    }

    // clipped: the line is drawn inside the clip that the caller has set, and skipped where it lies wholly outside
    void drawLine(Graphics g, int line, String text, int x, int y, boolean clipped) {
        if (clipped && (y + baseline + height <= g.getClipY() || y + baseline >= g.getClipY() + g.getClipHeight())) {
            return;
        }
        drawLine(g, line, text, x, y);
    }
}
