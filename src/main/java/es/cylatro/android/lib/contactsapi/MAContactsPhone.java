package es.cylatro.android.lib.contactsapi;

/**
 * A phone number of a contact with its type (Phone.TYPE_*) and the raw contact holding it.
 */
public class MAContactsPhone {
	private final String number;
	private final int type;
	private final int rawContactId;

	/**
	 * @param number the number.
	 * @param type Phone.TYPE_* value.
	 * @param rawContactId raw contact holding the record.
	 */
	public MAContactsPhone(String number, int type, int rawContactId) {
		this.number = number;
		this.type = type;
		this.rawContactId = rawContactId;
	}

	/** @return the number. */
	public String getNumber() {
		return number;
	}

	/** @return the Phone.TYPE_* value. */
	public int getType() {
		return type;
	}

	/** @return the raw contact holding the record. */
	public int getRawContactID() {
		return rawContactId;
	}
}
