package es.cylatro.android.lib.contactsapi;

/**
 * A postal address of a contact with its type (StructuredPostal.TYPE_*), the raw contact holding
 * it and the id of its data row, by which it is changed and removed.
 */
public class MAContactsAddress {
	private long id = -1;
	private final int rawContactId;
	private final int type;
	private final String poBox;
	private String street;
	private String city;
	private String state;
	private String postalCode;
	private String country;

	/**
	 * @param poBox post office box, may be null.
	 * @param street street.
	 * @param city city.
	 * @param state region or state.
	 * @param postalCode postal code.
	 * @param country country.
	 * @param type StructuredPostal.TYPE_* value.
	 * @param rawContactId raw contact holding the record, -1 for a new address.
	 */
	public MAContactsAddress(String poBox, String street, String city, String state, String postalCode, String country, int type, int rawContactId) {
		this.poBox = poBox;
		this.street = street;
		this.city = city;
		this.state = state;
		this.postalCode = postalCode;
		this.country = country;
		this.type = type;
		this.rawContactId = rawContactId;
	}

	/** @return the id of the data row, -1 when not stored yet. */
	public long getId() {
		return id;
	}

	/** @param id the id of the data row. */
	public void setId(long id) {
		this.id = id;
	}

	/** @return the raw contact holding the record. */
	public int getRawContactID() {
		return rawContactId;
	}

	/** @return the StructuredPostal.TYPE_* value. */
	public int getType() {
		return type;
	}

	/** @return the post office box, may be null. */
	public String getPoBox() {
		return poBox;
	}

	/** @return the street, may be null. */
	public String getStreet() {
		return street;
	}

	/** @param s the street. */
	public void setStreet(String s) {
		street = s;
	}

	/** @return the city, may be null. */
	public String getCity() {
		return city;
	}

	/** @param s the city. */
	public void setCity(String s) {
		city = s;
	}

	/** @return the region or state, may be null. */
	public String getState() {
		return state;
	}

	/** @param s the region or state. */
	public void setState(String s) {
		state = s;
	}

	/** @return the postal code, may be null. */
	public String getPostalCode() {
		return postalCode;
	}

	/** @param s the postal code. */
	public void setPostalCode(String s) {
		postalCode = s;
	}

	/** @return the country, may be null. */
	public String getCountry() {
		return country;
	}

	/** @param s the country. */
	public void setCountry(String s) {
		country = s;
	}
}
