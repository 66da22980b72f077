package es.cylatro.android.lib.contactsapi;

/**
 * An e-mail address of a contact with its type (Email.TYPE_*) and the raw contact holding it.
 */
public class MAContactsEmail {
	private final String address;
	private final int type;
	private final int rawContactId;

	/**
	 * @param address the address.
	 * @param type Email.TYPE_* value, 0 when unknown.
	 * @param rawContactId raw contact holding the record.
	 */
	public MAContactsEmail(String address, int type, int rawContactId) {
		this.address = address;
		this.type = type;
		this.rawContactId = rawContactId;
	}

	/** @return the address. */
	public String getAddress() {
		return address;
	}

	/** @return the Email.TYPE_* value. */
	public int getType() {
		return type;
	}

	/** @return the raw contact holding the record. */
	public int getRawContactID() {
		return rawContactId;
	}
}
