package es.cylatro.android.lib.contactsapi;

/**
 * The company and job title of a contact.
 */
public class MAContactsOrganization {
	private String organization = null;
	private String title = null;

	/** @return the company, or null. */
	public String getOrganization() {
		return organization;
	}

	/** @param s the company. */
	public void setOrganization(String s) {
		organization = s;
	}

	/** @return the job title, or null. */
	public String getTitle() {
		return title;
	}

	/** @param s the job title. */
	public void setTitle(String s) {
		title = s;
	}
}
