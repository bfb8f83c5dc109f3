/*
 * Runs the game on its own thread: it loads through DataStreams, then each 50 ms frame either
 * counts down a wait or updates sprites, repaints when GameState.updated is set, and syncs the
 * title. Key handlers write flags and press counters into GameState, and pointer handlers write
 * the position into DataStreams. The loop ends once running is cleared, for example by destroyApp.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The game's canvas and its thread: loads the game, runs the scripts once a frame and
 * shows the frame they drew; keys and the pointer go to GameState and DataStreams.
 */
final class CGame extends Canvas implements Runnable, PlayerListener {
    private static final int FRAME_PERIOD = 50;

    static boolean running;
    static AppManager appManager;
    static MidiPlayer midiPlayer;
    static CGame playerListener;

    static void initMidi() {
        midiPlayer = new MidiPlayer();
    }

    public void run() {
        GameState.startTime = System.currentTimeMillis();
        // If loading fails, running stays false, so the loop is skipped and the MIDlet destroys
        // itself at once.
        running = DataStreams.loadGame(getWidth(), getHeight());
        while (running) {
            long start = System.currentTimeMillis();
            // While a wait is pending, each frame only decrements it, and sprites are not updated.
            if (DataStreams.waitCounter > 0)
                DataStreams.waitCounter--;
            else if (GameState.active)
                ScriptSprite.updateSprites();
            if (GameState.updated) {
                GameState.updated = false;
                repaint();
            }
            if (DataStreams.textFlag && DataStreams.titleText != null && !DataStreams.titleText.equals(getTitle()))
                setTitle(DataStreams.titleText);
            // Keeps a steady period: a 30 ms frame sleeps 20 ms, while an overrun still sleeps 1
            // ms so the thread yields.
            long left = FRAME_PERIOD - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(left > 0 ? left : 1);
            } catch (InterruptedException e) {
            }
        }
        // A local copy is taken because destroyApp may null the field while this runs.
        AppManager manager = appManager;
        if (manager != null)
            manager.notifyDestroyed();
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (DataStreams.loading) {
            g.setColor(0xFFFFFF);
            g.drawRect(10, getHeight() / 2 - 5, getWidth() - 21, 10);
            // Scales the percentage to the bar: a 240-pixel screen at 50 gives 110 pixels, and 100
            // fills the 220-pixel outline.
            g.fillRect(10, getHeight() / 2 - 5, (getWidth() - 20) * DataStreams.progress / 100, 10);
        } else if (DataStreams.buffers[DataStreams.presented] != null) {
            g.drawImage(DataStreams.buffers[DataStreams.presented], 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static void setKey(int index, boolean down) {
        // Out-of-range indices are dropped so that no key code can overflow the 256-entry arrays.
        if (index < 0 || index >= GameState.flags.length)
            return;
        GameState.flags[index] = (byte) (down ? 1 : 0);
        if (down)
            GameState.counters[index] = GameState.frameCounter + 1;
    }

    protected void keyPressed(int keyCode) {
        setKey(getGameAction(keyCode), true);
        // Low key codes also mark their own slot, so one press can set two flags.
        if (keyCode < 128)
            setKey(keyCode, true);
        // Any key press turns sprite updates back on.
        GameState.setActive(true);
    }

    protected void keyReleased(int keyCode) {
        setKey(getGameAction(keyCode), false);
        if (keyCode < 128)
            setKey(keyCode, false);
    }

    protected void pointerPressed(int x, int y) {
        DataStreams.x = x;
        DataStreams.y = y;
    }

    protected void pointerDragged(int x, int y) {
        pointerPressed(x, y);
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        // Every player event only requests a repaint.
        GameState.updated = true;
    }
}
