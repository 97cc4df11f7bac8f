import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MIDletBasic extends MIDlet {
    static MIDletBasic midlet;
    private GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            midlet = this;
            screen = new GameScreen();
            Display.getDisplay(this).setCurrent(screen);
            new Thread(screen).start();
        } else {
            screen.hidden = false;
            // a screen that is still current is not set again: the phone would hide it after showing it
            Display display = Display.getDisplay(this);
            if (display.getCurrent() != screen) {
                display.setCurrent(screen);
            }
        }
    }

    protected void pauseApp() {
        screen.hidden = true;
        screen.needsReload = true;
    }

    protected void destroyApp(boolean unconditional) {
        screen.stopSound();
    }
}
