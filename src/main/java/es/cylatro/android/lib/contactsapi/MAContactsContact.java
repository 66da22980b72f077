package es.cylatro.android.lib.contactsapi;

import java.util.ArrayList;

/**
 * A contact as read by getFullyPopulatedContact: aggregated contact id (negative for a contact not
 * stored yet), name parts, organization, phones, e-mail addresses and postal addresses.
 */
public class MAContactsContact {
	private String id = null;
	private String firstName = null;
	private String middleName = null;
	private String lastName = null;
	private MAContactsOrganization organization = null;
	private ArrayList<MAContactsPhone> phones = new ArrayList<MAContactsPhone>();
	private ArrayList<MAContactsEmail> emails = new ArrayList<MAContactsEmail>();
	private ArrayList<MAContactsAddress> addresses = new ArrayList<MAContactsAddress>();

	/** @return the aggregated contact id. */
	public String getId() {
		return id;
	}

	/** @param id the aggregated contact id, negative for a new contact. */
	public void setId(String id) {
		this.id = id;
	}

	/** @return the given name, may be null. */
	public String getFirstName() {
		return firstName;
	}

	/** @param s the given name. */
	public void setFirstName(String s) {
		firstName = s;
	}

	/** @return the middle name, may be null. */
	public String getMiddleName() {
		return middleName;
	}

	/** @param s the middle name. */
	public void setMiddleName(String s) {
		middleName = s;
	}

	/** @return the family name, may be null. */
	public String getLastName() {
		return lastName;
	}

	/** @param s the family name. */
	public void setLastName(String s) {
		lastName = s;
	}

	/**
	 * @return the non-empty name parts joined by single spaces, or null when there is none.
	 */
	public String getDisplayName() {
		StringBuilder sb = new StringBuilder();
		for (String part : new String[] { firstName, middleName, lastName }) {
			if (part != null && part.length() > 0) {
				if (sb.length() > 0)
					sb.append(' ');
				sb.append(part);
			}
		}
		return (sb.length() > 0) ? sb.toString() : null;
	}

	/** @return the organization, may be null. */
	public MAContactsOrganization getOrganization() {
		return organization;
	}

	/** @param o the organization. */
	public void setOrganization(MAContactsOrganization o) {
		organization = o;
	}

	/** @return all phones. */
	public ArrayList<MAContactsPhone> getPhone() {
		return phones;
	}

	/** @return the phone at index. */
	public MAContactsPhone getPhone(int index) {
		return phones.get(index);
	}

	/** @return the number of phones. */
	public int getPhoneCount() {
		return phones.size();
	}

	/** @param l the phones. */
	public void setPhoneList(ArrayList<MAContactsPhone> l) {
		phones = l;
	}

	/** @return all e-mail addresses. */
	public ArrayList<MAContactsEmail> getEmailList() {
		return emails;
	}

	/** @return the e-mail address at index. */
	public MAContactsEmail getEmail(int index) {
		return emails.get(index);
	}

	/** @return the number of e-mail addresses. */
	public int getEmailCount() {
		return emails.size();
	}

	/** @param l the e-mail addresses. */
	public void setEmailList(ArrayList<MAContactsEmail> l) {
		emails = l;
	}

	/** @return the postal addresses. */
	public ArrayList<MAContactsAddress> getAddresses() {
		return addresses;
	}

	/** @param l the postal addresses. */
	public void setAddresses(ArrayList<MAContactsAddress> l) {
		addresses = l;
	}
}
