/*
 * Starts the app on the first startApp call by creating a GEngine, making it the current screen
 * and starting a thread that runs it; the null checks stop a later resume from doing this again.
 * Pausing sets needsRedraw, and destroying clears the display before notifying.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SeventhSpace extends MIDlet {
    private Display display = null;
    private Thread t = null;
    private GEngine engine = null;

    protected void startApp() {
        if (display == null) {
            engine = new GEngine(this);
            display = Display.getDisplay(this);
            display.setCurrent(engine);
        }
        if (t == null) {
            t = new Thread(engine);
            t.start();
        }
    }

    protected void pauseApp() {
        engine.needsRedraw = 1;
    }

    protected void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }
}
