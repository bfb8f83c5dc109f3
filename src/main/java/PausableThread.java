/**
 * Calls step() repeatedly until finish(), then runs cleanup() once; subclasses override both. The
 * paused flag is checked before the first step and after each step, and the thread waits until
 * wakeUp or finish clears it. A thread built paused waits before its first step.
 */
public class PausableThread extends Thread {
    boolean finished;
    private boolean paused;

    public PausableThread() {
        this(false);
    }

    public PausableThread(boolean pause) {
        this.finished = false;
        this.paused = pause;
    }

    public void step() {
    }

    protected void cleanup() {
    }

    public final synchronized void finish() {
        this.finished = true;
        this.wakeUp();
    }

    synchronized void wakeUp() {
        // Only a paused thread is notified.
        if (!this.paused) return;
        this.paused = false;
        this.notify();
    }

    public final synchronized void pause() {
        // Ignored after finish, so a pause cannot undo finish's wake-up and block the thread
        // forever.
        if (this.finished) return;
        this.paused = true;
    }

    public final void run() {
        synchronized (this) {
            while (this.paused) {
                try {
                    this.wait();
                } catch (InterruptedException ignored) {}
            }
        }

        while (!this.finished) {
            this.step();
            synchronized (this) {
                while (this.paused) {
                    try {
                        this.wait();
                    } catch (InterruptedException ignored) {}
                }
            }
        }
        this.cleanup();
    }
}
