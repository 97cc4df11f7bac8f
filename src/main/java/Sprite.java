import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A picture cut into columns x rows frames of one size, drawn one frame at a time
final class Sprite {
    int width, height;
    private Image image;
    private int frameX, frameY;

    void load(String name, int columns, int rows) {
        image = Utils.loadImage(name);
        if (image != null) {
            width = image.getWidth() / columns;
            height = image.getHeight() / rows;
        }
    }

    void setFrame(int column, int row) {
        frameX = column * width;
        frameY = row * height;
    }

    void draw(Graphics g, int x, int y) {
        if (image != null) {
            g.drawRegion(image, frameX, frameY, width, height, 0, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }
}
