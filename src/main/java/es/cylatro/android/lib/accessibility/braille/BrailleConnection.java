package es.cylatro.android.lib.accessibility.braille;

/**
 * Communication channel between BrailleEngine and a braille display. Implementations report the
 * outcome of a connection through BrailleEngine.notifyConnection and every byte received from
 * the display through BrailleEngine.notifyDataReceived.
 */
public abstract class BrailleConnection {

	/**
	 * Starts connecting to the display. The result arrives later through
	 * BrailleEngine.notifyConnection.
	 * @return false if the connection could not even be started
	 */
	public abstract boolean connect();

	/**
	 * Closes the channel. A connection that was started ends with
	 * BrailleEngine.notifyConnection(false).
	 */
	public abstract void close();

	/**
	 * Sends bytes to the display.
	 * @param data bytes to send
	 * @return true if all bytes were sent
	 */
	public abstract boolean write(byte[] data);
}
