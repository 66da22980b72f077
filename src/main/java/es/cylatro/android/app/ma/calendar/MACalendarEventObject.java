package es.cylatro.android.app.ma.calendar;

/**
 * This class holds necessary event entry data
 *
 */
public class MACalendarEventObject {

    // event's subject
    private String sSubject = null;

    // indicates if it is an "all day" event
    private boolean bAllDay = false;

    // start date and time, in milliseconds
    private long nStartDateTime = 0;

    // end date and time, in millisecond
    private long nEndDateTime = 0;

    // event location
    private String sLocation = null;

    // MACalendarObject containing the calendar where the event lives
    private MACalendarObject calendar = null;

    // event's description
    private String sDescription = null;

    // ";" separated list of attendees to an event
    private String sInvitations = null;

    // recurrence rule
    private String sRecurrence = null;

    // alert to raise before/after the event
    private int nReminder = 0;

    /**
     * Requires the calendar to be set, since calendar.toString() throws NullPointerException when
     * it is null. The description is not included.
     */
    @Override
    public String toString() {
        return "Event object , subject: " + sSubject + ", all day: " + bAllDay + ", start time: " + nStartDateTime
                + ", end time: " + nEndDateTime + ", location: " + sLocation + ", calendar: " + calendar.toString()
                + ", invitations: " + sInvitations + ", recurrence: " + sRecurrence + ", reminder: " + nReminder;
    }

    /**
     * Sets event's subject
     *
     * @param sSubject subject to set
     */
    public void setSubject(String sSubject) {
        this.sSubject = sSubject;
    }

    /**
     * Gets event's subject
     *
     * @return an String object representing the event's subject
     */
    public String getSubject() {
        return sSubject;
    }

    /**
     * Set the all day boolean attribute
     *
     * @param bAllDay indicates if it is an "all day" event
     */
    public void setAllDay(boolean bAllDay) {
        this.bAllDay = bAllDay;
    }

    /**
     * Gets if it is an "all day" event
     *
     * @return true if it is an "all day" event. False otherwise
     */
    public boolean isAllDay() {
        return bAllDay;
    }

    /**
     * Sets the start date and time in milliseconds
     *
     * @param nStartDateTime start date and time
     */
    public void setStartDateTime(long nStartDateTime) {
        // Milliseconds since the epoch. No ordering against the end time is checked here; the edit
        // dialog rejects an end earlier than the start.
        this.nStartDateTime = nStartDateTime;
    }

    /**
     * Gets the start date and time from an event
     *
     * @return the start date and time in milliseconds
     */
    public long getStartDateTime() {
        return nStartDateTime;
    }

    /**
     * Sets the end date and time in milliseconds
     *
     * @param nEndDateTime end date and time
     */
    public void setEndDateTime(long nEndDateTime) {
        // For all-day events the edit dialog sets this to 01:00 on the day after the last day, so
        // the stored end is exclusive.
        this.nEndDateTime = nEndDateTime;
    }

    /**
     * Gets the end date and time from an event
     *
     * @return the end date and time in milliseconds
     */
    public long getEndDateTime() {
        return nEndDateTime;
    }

    /**
     * Sets location where the event will take place
     *
     * @param sLocation location to set
     */
    public void setLocation(String sLocation) {
        this.sLocation = sLocation;
    }

    /**
     * Gets event location
     *
     * @return A String representing the event location
     */
    public String getLocation() {
        return sLocation;
    }

    /**
     * Sets calendar to which the event belongs
     *
     * @param calendar to set
     */
    public void setCalendar(MACalendarObject calendar) {
        // The edit dialog picks this from the calendars with an access level above 600 whenever
        // the spinner position maps onto that subset.
        this.calendar = calendar;
    }

    /**
     * Gets calendar to which the event belongs
     *
     * @return the MACalendarObject of the event's calendar
     */
    public MACalendarObject getCalendar() {
        return calendar;
    }

    /**
     * Sets description to event
     *
     * @param sDescription description to set
     */
    public void setDescription(String sDescription) {
        this.sDescription = sDescription;
    }

    /**
     * Gets event's description
     *
     * @return an String object representing the event's description
     */
    public String getDescription() {
        return sDescription;
    }

    /**
     * Sets the invitations
     *
     * @param sInvitations list of invited attendees to the event
     */
    public void setInvitations(String sInvitations) {
        this.sInvitations = sInvitations;
    }

    /**
     * Gets the invitations
     *
     * @return String with list of invited attendees
     */
    public String getInvitations() {
        return sInvitations;
    }

    /**
     * Sets the recurrence
     *
     * @param sRecurrence recurrence to set
     */
    public void setRecurrence(String sRecurrence) {
        this.sRecurrence = sRecurrence;
    }

    /**
     * Gets the recurrence
     *
     * @return String with the recurrence rule
     */
    public String getRecurrence() {
        return sRecurrence;
    }

    /**
     * Sets the reminder
     *
     * @param nReminder reminder to set
     */
    public void setReminder(int nReminder) {
        // Defaults to 0 until set.
        this.nReminder = nReminder;
    }

    /**
     * Gets the reminder
     *
     * @return Integer with the reminder identifier
     */
    public int getReminder() {
        return nReminder;
    }
}
