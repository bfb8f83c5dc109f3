/*
 * Runs the MIDlet lifecycle: startApp builds the canvas once, registers it for media events, shows
 * it and starts its thread, and destroyApp clears the static link and stops that thread's loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game's canvas and starts its thread.
 */
public final class AppManager extends MIDlet {
    protected void startApp() {
        // startApp runs again when the MIDlet resumes from a pause, so this guard stops a second
        // canvas and thread from being created.
        if (CGame.appManager == this)
            return;
        CGame.appManager = this;
        CGame canvas = new CGame();
        CGame.playerListener = canvas;
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        CGame.appManager = null;
        CGame.running = false;
    }
}
