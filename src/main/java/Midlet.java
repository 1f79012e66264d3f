/*
 * Starts the game: the first startApp shows a new MainGameCanvas and runs it on its own thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Midlet extends MIDlet {
    public static Midlet instance;
    private MainGameCanvas canvas;

    protected void startApp() {
        // A later startApp, such as after a pause, skips this block, so no second canvas or thread
        // is made.
        if (instance == null) {
            instance = this;
            canvas = new MainGameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
