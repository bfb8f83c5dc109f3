/**
 * Thread that checks the owning HttpTask once a second for a stalled connection.
 */
final class Watchdog extends Thread {
	boolean stopRequested;

	private final HttpTask owner;

	Watchdog(HttpTask owner) {
		this.owner = owner;
	}

	/**
	 * stopRequested is checked after each 1 s sleep, so stopping takes up to a second.
	 */
	public final void run() {
		do {
			try {
				Thread.sleep(1000L);
				owner.checkTimeout();
			} catch (InterruptedException ex) {}
		} while (!stopRequested);
	}
}
