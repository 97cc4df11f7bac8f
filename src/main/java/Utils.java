/*
 * Static helpers shared by the game: opening and reading resources, loading pictures, reading a
 * manifest property, sleeping, and wrapping text into lines measured with a Font's character
 * widths.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

final class Utils {
    static DataInputStream openStream(String name) {
        return new DataInputStream(Utils.class.getResourceAsStream("/" + name));
    }

    // The picture name.png, or null where there is none
    static Image loadImage(String name) {
        try {
            return Image.createImage("/" + name + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    static byte[] readResource(String name) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            InputStream is = Utils.class.getResourceAsStream("/" + name);
            byte[] buffer = new byte[256];
            int n;
            // A read that returns 0 or -1 ends the loop; on an exception, the bytes copied so far
            // are returned, possibly none.
            while ((n = is.read(buffer)) > 0) {
                bos.write(buffer, 0, n);
            }
            is.close();
        } catch (Exception e) {
        }
        return bos.toByteArray();
    }

    static String manifestValue(String key) {
        // Needs MIDletBasic.midlet, which startApp sets before the game screen exists.
        return MIDletBasic.midlet.getAppProperty(key);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    // Breaks text into lines of at most width pixels, at spaces where it can and at each '\n';
    // [0] holds the lines, each (start << 16) | end in text
    static int[][] wrapText(String text, int width, int maxLines, Font font) {
        Vector found = new Vector();
        int length = text.length();
        int start = 0;
        // Text beyond maxLines is dropped.
        while (start < length && found.size() < maxLines) {
            int end = start;
            int space = -1;
            int w = 0;
            while (end < length && text.charAt(end) != '\n') {
                char c = text.charAt(end);
                if (c == ' ') {
                    space = end;
                }
                w += font.charWidth(c);
                // The end > start test keeps at least one character on each line, so a character
                // wider than width still moves the wrap forward.
                if (w > width && end > start) {
                    // Breaks at the last space after start; with none, the word is cut before the
                    // character that overflowed.
                    if (space > start) {
                        end = space;
                    }
                    break;
                }
                end++;
            }
            found.addElement(new Integer((start << 16) | end));
            start = end;
            // Skips the one space or newline that ended the line. Example: "ab cd", width 10, each
            // character 3 wide: c makes 12, so end = 2, the line is 2, and the next line is (3 <<
            // 16) | 5.
            if (end < length && (text.charAt(end) == ' ' || text.charAt(end) == '\n')) {
                start++;
            }
        }
        int[] lines = new int[found.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = ((Integer) found.elementAt(i)).intValue();
        }
        return new int[][]{lines};
    }
}
