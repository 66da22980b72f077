package host.braille;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for a braille display device at the other end of the Bluetooth serial link. It is the
 * stream the phone's socket writes to, and it records what was written; its keys are sent on the
 * key line, the stream the socket reads from. The bytes are those of the native braille core's
 * stand-in: the phone sends each line as UTF-8 text ending in a newline; a key is one byte,
 * 0x01-0x7F an engine command number, 0x80 plus an ASCII code a character typed on the braille
 * keyboard.
 */
public class BrailleDisplay extends PipedOutputStream {
	private final ByteArrayOutputStream received = new ByteArrayOutputStream();
	private OutputStream keyLine = null;

	/**
	 * Connects the display's keys to the link.
	 * @param keyLine stream the phone's socket reads from.
	 */
	public void setKeyLine(OutputStream keyLine) {
		this.keyLine = keyLine;
	}

	@Override
	public synchronized void write(int b) {
		received.write(b);
	}

	@Override
	public synchronized void write(byte[] b, int off, int len) {
		received.write(b, off, len);
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}

	/**
	 * @return the lines the phone has shown, oldest first.
	 */
	public synchronized List<String> getLines() {
		List<String> lines = new ArrayList<String>();
		String text = new String(received.toByteArray(), StandardCharsets.UTF_8);
		int start = 0;
		for (int end = text.indexOf('\n'); end >= 0; end = text.indexOf('\n', start)) {
			lines.add(text.substring(start, end));
			start = end + 1;
		}
		return lines;
	}

	/**
	 * @return the line shown now, or "" before any.
	 */
	public String getShownLine() {
		List<String> lines = getLines();
		return lines.isEmpty() ? "" : lines.get(lines.size() - 1);
	}

	/**
	 * Presses a command key.
	 * @param command engine command number (1-127).
	 * @throws IOException when the link is down.
	 */
	public void pressKey(int command) throws IOException {
		keyLine.write(command & 0x7f);
		keyLine.flush();
	}

	/**
	 * Types text on the braille keyboard.
	 * @param text ASCII text.
	 * @throws IOException when the link is down.
	 */
	public void type(String text) throws IOException {
		for (char c : text.toCharArray())
			keyLine.write(0x80 | (c & 0x7f));
		keyLine.flush();
	}

	/**
	 * Switches the display off: the link drops.
	 * @throws IOException when the link is already down.
	 */
	public void switchOff() throws IOException {
		keyLine.close();
	}
}
