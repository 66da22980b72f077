package es.cylatro.android.app.ma.calendar;

/**
 * One calendar of the calendar provider: its row id, display name and access level, kept as the
 * strings the provider cursor gives. Calendars with an access level above 600 take new events.
 */
public class MACalendarObject {

	// provider row id of the calendar
	private String sId = null;

	// display name of the calendar
	private String sName = null;

	// provider access level, for example "700" for the owner
	private String sAccessLevel = null;

	/**
	 * Creates an empty calendar object, filled through its setters.
	 */
	public MACalendarObject() {
	}

	/**
	 * Gets the calendar id
	 *
	 * @return the provider row id as a string
	 */
	public String getId() {
		return sId;
	}

	/**
	 * Sets the calendar id
	 *
	 * @param id provider row id as a string
	 */
	public void setId(String id) {
		this.sId = id;
	}

	/**
	 * Gets the calendar's display name
	 *
	 * @return the display name
	 */
	public String getName() {
		return sName;
	}

	/**
	 * Sets the calendar's display name
	 *
	 * @param name display name
	 */
	public void setName(String name) {
		this.sName = name;
	}

	/**
	 * Gets the access level
	 *
	 * @return the provider access level as a string
	 */
	public String getAccessLevel() {
		return sAccessLevel;
	}

	/**
	 * Sets the access level
	 *
	 * @param level provider access level as a string
	 */
	public void setAccessLevel(String level) {
		this.sAccessLevel = level;
	}
}
