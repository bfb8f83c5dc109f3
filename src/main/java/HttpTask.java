/*
 * Runs HTTP POST requests on a pausable worker thread. send stores the URL and moves the state
 * from idle (1) to connecting (30). step then opens the connection, applies the queued headers,
 * reads the response body only to count its bytes, records the response code and follows
 * 301/302/307 redirects. The Watchdog started by the constructor calls checkTimeout once a second,
 * so a request with no activity for 20 seconds is reset to idle. DataStreams.netActive is raised
 * by send and lowered by reset or a failed open, and GameState.updated is set after each open
 * attempt.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpTask extends PausableThread {
	private static boolean busy = false;

	private HttpConnection connection;
	private int responseCode = -1;
	private int statusCode = -1;

	private String url;

	private int contentLength;
	private int bytesRead;

	private boolean connecting;

	private int state;

	/**
	 * Parallel lists of header names and values, matched by index; step sends them with the next
	 * request and then empties both.
	 */
	private Vector headerNames = new Vector();
	private Vector headerValues = new Vector();

	private Watchdog watchdog;
	/**
	 * Time of the last network activity in milliseconds; 0 means no request is running, and
	 * checkTimeout then does nothing.
	 */
	private long lastActivityTime = 0;

	public HttpTask() {
		super(true);

		state = 1;  // HTTP_IDLE

		connection = null;
		connecting = false;

		watchdog = new Watchdog(this);
		watchdog.start();
		start();
	}

	/**
	 * step does work only while state is 30, so setting it here before wakeUp is what makes the
	 * next step connect.
	 */
	final synchronized void send(String url) {
		this.url = url;
		state = 30;  // HTTP_CONNECTING
		DataStreams.netActive = true;
		wakeUp();
	}

	protected final void cleanup() {
		if (watchdog != null) {
			watchdog.stopRequested = true;
			watchdog = null;
		}
	}

	/**
	 * Aborts the running request: closes the connection ignoring errors, returns to idle and
	 * pauses. Clearing lastActivityTime last keeps the watchdog from firing again.
	 */
	private void reset() {
		try {
			if (connection != null)
				connection.close();
		} catch (Throwable ex) {}

		connection = null;
		statusCode = -1;
		DataStreams.netActive = false;
		state = 1;  // HTTP_IDLE
		pause();
		lastActivityTime = 0;
	}

	/**
	 * Called by the Watchdog every second and by step between reads. Example: last activity at
	 * 1000 ms and now 21500 ms gives 20500 > 20000, so the request is reset and true tells step to
	 * stop.
	 */
	final boolean checkTimeout() {
		long now = System.currentTimeMillis();
		long elapsed = now - lastActivityTime;
		if (lastActivityTime == 0)
			return false;
		if (elapsed > 20000L) {
			reset();
			return true;
		}
		return false;
	}

	public final void step() {
		int redirectCount = 0;

		// Each pass issues one request. A redirect continues with the new URL and state still 30,
		// so a step runs at most five requests.
		while (redirectCount < 5) {
			url = url.replace(' ', '+');

			switch (state) {
			case 30:  // HTTP_CONNECTING
				responseCode = -1;

				if (connection != null) {
					try {
						connection.close();
					} catch (Exception ignored) {}
				}
				try {
					connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
				} catch (SecurityException ex) {
					DataStreams.netActive = false;
					reset();
					connection = null;
					GameState.updated = true;
					break;
				} catch (Throwable ex) {
					DataStreams.netActive = false;
					reset();
					connection = null;
					GameState.updated = true;
					break;
				}

				GameState.updated = true;
				// Starts the 20 second timeout for this request.
				lastActivityTime = System.currentTimeMillis();

				try {
					if (DataStreams.userAgent != null)
						connection.setRequestProperty("User-Agent", DataStreams.userAgent);

					connection.setRequestMethod("POST");

					connection.setRequestProperty("Connection", "Close");

					// Spaces in values become '+', and an empty value leaves its header unsent.
					for (int i = 0; i < headerNames.size(); i++) {
						String value = (String) headerValues.elementAt(i);
						value = value.replace(' ', '+');
						if (value.length() != 0)
							connection.setRequestProperty((String) headerNames.elementAt(i), value);
					}
					// Queued headers apply to one request only, so a redirected request carries
					// none of them.
					headerNames.removeAllElements();
					headerValues.removeAllElements();

					if (checkTimeout())
						break;
				} catch (Throwable ex) {
					try {
						connection.close();
					} catch (Exception ignored) {}
					connection = null;
					break;
				}

				bytesRead = 0;

				try {
					InputStream stream;
					if ((stream = connection.openInputStream()) == null) {
						connection.close();
						connection = null;
						break;
					}

					if (checkTimeout())
						break;

					// If the thread was told to finish, throwing jumps to the catch below, which
					// still records the response code and closes the connection.
					if (finished)
						throw new IOException("");

					int d = 0;
					int len;
					// With a known length, reads are len/5 bytes capped at 4096: len 10000 gives
					// 2000-byte reads, and len 30000 gives 6000, capped to 4096. len 3 gives 0, so
					// all 3 bytes are read at once. The data is discarded and only bytesRead
					// counts it.
					if ((len = (int) connection.getLength()) > 0) {
						contentLength = len;

						// read in about five chunks, through a buffer of at most 4 KB
						int chunkSize = len / 5;
						if (chunkSize == 0)
							chunkSize = len;
						byte[] buf = new byte[chunkSize < 4096 ? chunkSize : 4096];
						int totalRead = 0;

						// Ends when all len bytes have arrived or read returns -1; a read of 0
						// just loops.
						while (totalRead != len && d != -1) {
							lastActivityTime = System.currentTimeMillis();
							int toRead = chunkSize;
							if (chunkSize > len - totalRead)
								toRead = len - totalRead;
							if (toRead > buf.length)
								toRead = buf.length;
							d = stream.read(buf, 0, toRead);

							if (checkTimeout())
								break;

							if (d > 0) {
								bytesRead += d;
								totalRead += d;
							}
						}
					} else {
						// With no known length, reads single bytes up to the contentLength left by
						// an earlier response that had one; while that is still 0, nothing is
						// read.
						while (bytesRead < contentLength) {
							lastActivityTime = System.currentTimeMillis();
							d = stream.read();

							if (d < 0)
								break;

							bytesRead++;

							if (checkTimeout())
								break;
						}
					}

					stream.close();
					responseCode = connection.getResponseCode();
					break;
				} catch (Throwable ex) {
					try {
						responseCode = connection.getResponseCode();
						connection.close();
					} catch (Exception ignored) {}
					connection = null;
					break;
				}

			default:
				break;
			}

			// Only 301, 302 and 307 loop again, using the Location header as the next URL. Any
			// other code, including -1 after a failure, ends the loop.
			switch (responseCode) {
			case 301:
			case 302:
			case 307:
				try {
					url = connection.getHeaderField("location");
					++redirectCount;
					continue;
				} catch (Exception ignored1) {
				}

			default:
				break;
			}

			break;
		}

		// Each step ends idle and paused; netActive is not cleared here.
		state = 1;  // HTTP_IDLE
		pause();
		lastActivityTime = 0;
	}
}
