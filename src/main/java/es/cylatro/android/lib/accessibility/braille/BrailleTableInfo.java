package es.cylatro.android.lib.accessibility.braille;

/**
 * A braille table loaded from the assets, handed to the native braille core. The native code
 * reads the fields by name, so their names and types must stay as they are.
 */
public class BrailleTableInfo {
	/**
	 * Handle of the open table, used to close it again.
	 */
	public int mDescriptor;

	/**
	 * Number of bytes in mData.
	 */
	public long mLength;

	/**
	 * Contents of the table file.
	 */
	public byte[] mData;

	/**
	 * Creates an empty table info; the caller fills the fields.
	 */
	public BrailleTableInfo() {
	}
}
