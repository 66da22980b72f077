package es.cylatro.android.app.ma.calendar;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * Class that manages all calendar operations, both for Android versions <14
 * (2.X and 3.X) and for newer ones
 * 
 */
public class MACalendarManager {
	// Constants for access mode
	public static final int NO_ACCESS = 0;
	/**
	 * These values rise with privilege, matching the calendar provider's access-level values.
	 */
	public static final int FREEBUSY_ACCESS = 100;
	public static final int READ_ACCESS = 200;
	public static final int RESPOND_ACCESS = 300;
	public static final int OVERRIDE_ACCESS = 400;
	public static final int CONTRIBUTOR_ACCESS = 500;
	public static final int EDITOR_ACCESS = 600;
	public static final int OWNER_ACCESS = 700;
	public static final int ROOT_ACCESS = 800;

	// Constants for debugging log
	private static final String DEBUG_TAG = "CALENDAR";

	// Reference to our main Activity
	MACalendarActivity mainActivity = null;

	public static final int RECURRENCE_SINGLE_EVENT = 0;
	public static final int RECURRENCE_EVERY_DAY = 1;
	public static final int RECURRENCE_WEEKLY = 2;
	public static final int RECURRENCE_MONTHLY = 3;
	public static final int RECURRENCE_YEARLY = 4;
	public static final int RECURRENCE_WORKING_DAYS = 5;

	MACalendarManager(MACalendarActivity mainActivity) {
		// Storing activity reference
		this.mainActivity = mainActivity;
	}

	/**
	 * Method to obtain all the Calendars that are in the device (MERGED CODE
	 * FROM 2.X and 4.X)
	 * 
	 * @return
	 */
	@SuppressLint("NewApi")
	ArrayList<MACalendarObject> getAvailableCalendars() {
		// Create list where we will store calendars
		ArrayList<MACalendarObject> aCalendars = new ArrayList<MACalendarObject>();

		// Get user calendars
		Cursor managedCursor = getCalendarManagedCursor(null, null, "calendars",
				null);

		// Process all available calendars
		if (managedCursor != null && managedCursor.moveToFirst()) {
			// Takes all columns, because the projection is null. A null or empty cursor leaves the
			// list empty.
			do {
				// Create new calendar object
				MACalendarObject calendar = new MACalendarObject();
				if (calendar != null) {

					// Keep in mind there are now two types of columns:
					// - The ones used by Android2.x and 3.x
					// - Columns for Android 4.x
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						// Column names of the calendar provider before API 14.
						calendar.setId(managedCursor.getString(managedCursor
								.getColumnIndex("_id")));
						calendar.setName(managedCursor.getString(managedCursor
								.getColumnIndex("displayName")));
						calendar.setAccessLevel(managedCursor
								.getString(managedCursor
										.getColumnIndex("access_level")));
					} else {
						// CalendarContract column names from API 14 on.
						calendar.setId(managedCursor.getString(managedCursor
								.getColumnIndex("_id")));
						calendar.setName(managedCursor.getString(managedCursor
								.getColumnIndex("calendar_displayName")));
						calendar.setAccessLevel(managedCursor
								.getString(managedCursor
										.getColumnIndex("calendar_access_level")));
					}

					// Add object to the list
					aCalendars.add(calendar);
				}
			} while (managedCursor.moveToNext());
		}

		// Return the list with the calendars
		return aCalendars;
	}

	ArrayList<MACalendarEventObject> getCalendarEvents() {
		ArrayList<MACalendarEventObject> aRetVal = new ArrayList<MACalendarEventObject>();

		return aRetVal;
	}

	ArrayList<MACalendarEventObject> getCalendarEvents(int nCalendarId) {
		ArrayList<MACalendarEventObject> aRetVal = new ArrayList<MACalendarEventObject>();

		return aRetVal;
	}

	ArrayList<MACalendarEventObject> getCalendarEvents(int[] nCalendars) {
		ArrayList<MACalendarEventObject> aRetVal = new ArrayList<MACalendarEventObject>();

		return aRetVal;
	}

	ArrayList<MACalendarEventObject> getCalendarEvents(long nStartDate,
			long nEndDate) {
		ArrayList<MACalendarEventObject> aRetVal = new ArrayList<MACalendarEventObject>();

		return aRetVal;
	}

	ArrayList<MACalendarEventObject> getCalendarEvents(int nCalendarId,
			long nStartDate, long nEndDate) {
		ArrayList<MACalendarEventObject> aRetVal = new ArrayList<MACalendarEventObject>();

		return aRetVal;
	}

	ArrayList<MACalendarEventObject> getCalendarEvents(int[] nCalendars,
			long nStartDate, long nEndDate) {
		ArrayList<MACalendarEventObject> aRetVal = new ArrayList<MACalendarEventObject>();

		return aRetVal;
	}

	public Uri AddCalendarEntry(MACalendarEventObject eventObject) {
		Uri returnValue = null;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			returnValue = AddCalendarEntrySupport(eventObject);
		} else {
			returnValue = AddCalendarEntryContract(eventObject);
		}
		return returnValue;
	}

	/**
	 * Method to store a new entry in the Calendar (support package to/from
	 * Android versions <14) //TODO Handle multiple-times events
	 * 
	 * @param eventObject
	 *            Event to be stored
	 * @return
	 */
	public Uri AddCalendarEntrySupport(MACalendarEventObject eventObject) {
		// Values that will be stored in the default Calendar
		ContentValues cv = new ContentValues();

		// Due to a previous integrity verification we know it's a valid event

		// Fill fields of entry
		cv.put("calendar_id", Integer.parseInt(eventObject.getCalendar()
				.getId()));
		cv.put("title", eventObject.getSubject());
		cv.put("description", eventObject.getDescription());
		cv.put("eventLocation", eventObject.getLocation());
		cv.put("dtstart", eventObject.getStartDateTime());
		cv.put("dtend", eventObject.getEndDateTime());

		cv.put("allDay", eventObject.isAllDay() ? 1 : 0); // 0 for false, 1 for
															// true
		cv.put("eventStatus", 1); // [0-Tentative, 1-Confirmed, 2-Canceled]
		// This path stores no alarm, reminder or recurrence; an event always gets a fixed DTEND.
		cv.put("transparency", 0);
		cv.put("hasAlarm", 0); // [0-False, 1-True]
		// TODO RRULE

		// Actually store in the Calendar
		Uri calendarUri = Uri.parse(getCalendarUriBase() + "events");
		Uri insert;
		try {
			insert = mainActivity.getContentResolver().insert(calendarUri, cv);
		} catch (Exception e) {
			Log.e(DEBUG_TAG, "Error creating event " + e);
			insert = null;
		}

		// Return result (if successful)
		return insert;
	}

	/**
	 * Method to store a new entry in the Calendar
	 * 
	 * @param eventObject
	 *            Event to be stored
	 * @return The URI to access our entry if we were successful (null if not)
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public Uri AddCalendarEntryContract(MACalendarEventObject eventObject) {
		// Values that will be stored in the default Calendar
		ContentValues cv = new ContentValues();

		// Due to a previous integrity verification we know it's a valid event

		// Fill fields of entry
		if (eventObject.getCalendar() != null) {
			// Left unset when no calendar is attached. A non-numeric ID throws
			// NumberFormatException here, before the try block, so it reaches the caller.
			cv.put("calendar_id", Integer.parseInt(eventObject.getCalendar()
					.getId()));
		}
		cv.put(Events.TITLE, eventObject.getSubject());
		cv.put(Events.DESCRIPTION, eventObject.getDescription());
		cv.put(Events.EVENT_LOCATION, eventObject.getLocation());
		cv.put(Events.STATUS, Events.STATUS_CONFIRMED); // 0 -> Tentative, 1 -> Confirmed, 2 -> Canceled
		cv.put(Events.HAS_ALARM, 1);

		// All-day events are stored in UTC
		if (eventObject.isAllDay()) {
			cv.put(Events.ALL_DAY, 1);
			cv.put(Events.EVENT_TIMEZONE, "UTC");
		} else {
			cv.put(Events.ALL_DAY, 0);
			cv.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		}
		cv.put(Events.DTSTART, eventObject.getStartDateTime());

		// Recurrent events need a duration and a rule instead of an end date
		String recurrenceString = eventObject.getRecurrence();
		if (recurrenceString != null && !TextUtils.isEmpty(recurrenceString)) {
			// The span between start and end becomes the duration, so one hour gives "P3600S". A
			// span shorter than a second stores an empty duration.
			String durationString = datesToDuration(
					eventObject.getStartDateTime(),
					eventObject.getEndDateTime());
			cv.put(Events.DURATION, durationString);
			cv.put(Events.RRULE, recurrenceString);
			//TODO HANDLE EXDATE (Exceptions)
		} else {
			cv.put(Events.DTEND, eventObject.getEndDateTime());
		}

		// Actually store in the Calendar
		Uri calendarUri = Uri.parse(getCalendarUriBase() + "events");
		Uri insert = null;
		try {
			insert = mainActivity.getContentResolver().insert(calendarUri, cv);
			// If insert returns null this throws, and the catch skips attendees and the reminder
			// and returns null. If a later attendee or reminder insert throws instead, the event
			// already exists and its URI is still returned.
			long eventID = Long.parseLong(insert.getLastPathSegment());

			// Invite attendees
			String invitationsStr = eventObject.getInvitations();
			if (invitationsStr != null && !TextUtils.isEmpty(invitationsStr)) {
				String[] val = invitationsStr.split(";");
				for (String invited : val) {
					ContentResolver cr = mainActivity.getContentResolver();
					ContentValues values = new ContentValues();
					values.put(Attendees.ATTENDEE_EMAIL, invited);
					// Codes of the provider's attendee columns. Each attendee row is
					// linked to the new event only through EVENT_ID.
					values.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ATTENDEE);
					values.put(Attendees.ATTENDEE_TYPE, Attendees.TYPE_OPTIONAL);
					values.put(Attendees.ATTENDEE_STATUS, Attendees.ATTENDEE_STATUS_INVITED);
					values.put(Attendees.EVENT_ID, eventID);
					cr.insert(Attendees.CONTENT_URI, values);
				}
			}
			// Set a reminder 10 minutes before the event
			setReminder(mainActivity.getContentResolver(), eventID, 10);
		} catch (Exception e) {
			Log.e(DEBUG_TAG, "Error creating event " + e);
		}

		// Return result (if successful)
		return insert;
	}

	/**
	 * Failures are only printed, so the event remains but has no reminder.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void setReminder(ContentResolver cr, long eventID,
			int timeBeforeInMinutes) {
		try {
			ContentValues values = new ContentValues();
			values.put(Reminders.MINUTES, timeBeforeInMinutes);
			values.put(Reminders.EVENT_ID, eventID);
			values.put(Reminders.METHOD, Reminders.METHOD_ALERT);
			cr.insert(Reminders.CONTENT_URI, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method to update an existing calendar entry
	 * 
	 * @param newEventObject
	 *            Edited event
	 * @param prevEvent
	 *            Previous version of event
	 * @param isSingleEvent
	 *            If the event was a simple and isolated event
	 * @param onlyInstace
	 *            If only modified the instance. TODO
	 * @return
	 */
	public int UpdateCalendarEntry(MACalendarEventObject newEventObject,
			MACalendarGridEntry prevEvent, boolean isSingleEvent,
			boolean onlyInstace) {
		// The result means different things on each path: 0 when instance edits are unsupported
		// before API 14, the exception event ID for instance edits, and the updated row count
		// otherwise.
		int returnCode = 0;
		// A single event and a whole-series edit take the same path; only an instance edit of a
		// recurring event differs.
		if (!isSingleEvent) {
			if (onlyInstace) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					Log.e(DEBUG_TAG, "No support for instances");
					// TODO Implement method updateCalendarInstanceEntrySupport
					returnCode = 0;
				} else {
					returnCode = updateCalendarInstanceEntry(newEventObject,
							prevEvent.getEventId(), prevEvent.getStartDate());
				}
			} else {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					returnCode = updateCalendarEventEntrySupport(newEventObject,
							prevEvent.getEventId());
				} else {
					returnCode = updateCalendarEventEntryContract(newEventObject,
							prevEvent.getEventId());
				}
			}
		} else {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				returnCode = updateCalendarEventEntrySupport(newEventObject,
						prevEvent.getEventId());
			} else {
				returnCode = updateCalendarEventEntryContract(newEventObject,
						prevEvent.getEventId());
			}
		}

		return returnCode;

	}

	/**
	 * Method to update the fields of an specific instance of the event
	 * 
	 * @param eventObject
	 * @param entryID
	 * @param originalStartDate
	 * @return 0 if failed
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private int updateCalendarInstanceEntry(MACalendarEventObject eventObject,
			int entryID, long originalStartDate) {
		// Inserting under CONTENT_EXCEPTION_URI/<entryID> with ORIGINAL_INSTANCE_TIME creates a
		// separate exception event that overrides one occurrence. The series itself is left
		// unchanged.
		int iExceptionId = 0; // ID of the inserted exception, 0 if failed

		ContentValues values = new ContentValues();

		// Selects which occurrence of the series the exception replaces.
		values.put(Events.ORIGINAL_INSTANCE_TIME, originalStartDate);

		values.put(Events.TITLE, eventObject.getSubject());
		values.put(Events.DESCRIPTION, eventObject.getDescription());
		values.put(Events.EVENT_LOCATION, eventObject.getLocation());

		values.put(Events.STATUS, Events.STATUS_CONFIRMED); // 0 -> Tentative, 1 -> Confirmed, 2 ->
										// Canceled
		values.put(Events.HAS_ALARM, 1);

		if (eventObject.isAllDay()) {
			values.put(Events.ALL_DAY, 1);
			values.put(Events.EVENT_TIMEZONE, "UTC");
		} else {
			values.put(Events.ALL_DAY, 0);
			values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		}
		values.put(Events.DTSTART, eventObject.getStartDateTime());
		String durationString = datesToDuration(
				eventObject.getStartDateTime(), eventObject.getEndDateTime());
		values.put(Events.DURATION, durationString);

		Uri updateUri = null;
		updateUri = Uri.withAppendedPath(Events.CONTENT_EXCEPTION_URI,
				String.valueOf(entryID));

		// This insert is outside the try, so provider errors reach the caller. A null result only
		// makes the parse below fail, and the method then returns 0.
		Uri insertUri = mainActivity.getContentResolver().insert(updateUri,
				values);

		try {
			iExceptionId = Integer.parseInt(insertUri.getLastPathSegment());
		} catch (Exception e) {
			Log.e(DEBUG_TAG, "edit instance failed " + e);
		}
		return iExceptionId;
	}

	/**
	 * Method to update the fields of an event (support for Android versions
	 * <14)
	 * 
	 * @param eventObject
	 * @param entryID
	 * @return number of updated rows
	 */
	private int updateCalendarEventEntrySupport(
			MACalendarEventObject eventObject, int entryID) {
		// TODO TO BE TESTED

		// Values that will be stored in the default Calendar
		ContentValues cv = new ContentValues();

		// Fill fields of entry
		cv.put("calendar_id", Integer.parseInt(eventObject.getCalendar()
				.getId()));
		cv.put("title", eventObject.getSubject());
		cv.put("description", eventObject.getDescription());
		cv.put("eventLocation", eventObject.getLocation());
		cv.put("dtstart", eventObject.getStartDateTime());
		cv.put("dtend", eventObject.getEndDateTime());

		cv.put("allDay", eventObject.isAllDay() ? 1 : 0); // 0 for false, 1 for
															// true
		cv.put("eventStatus", 1); // [0-Tentative, 1-Confirmed, 2-Canceled]

		// Support what was added since Android 4.0
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			cv.put("eventTimezone", TimeZone.getDefault().getID());
		}
		cv.put("transparency", 0);
		cv.put("hasAlarm", 0); // [0-False, 1-True]
		// TODO Recurrence

		// Actually update the entry in the Calendar
		// We are going to update a specific entry
		Uri calendarUri = Uri.parse(getCalendarUriBase() + "events");
		// The event ID goes at the end of the URI. The update returns 0 when no row has that ID,
		// and exceptions propagate because there is no try block.
		Uri eventUri = ContentUris.withAppendedId(calendarUri, entryID);

		int rows = mainActivity.getContentResolver().update(eventUri, cv, null,
				null);

		// Return result (if successful)
		return rows;

	}

	/**
	 * Method to update the fields of an event
	 * 
	 * @param eventObject
	 * @param entryID
	 * @return number of updated rows
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private int updateCalendarEventEntryContract(
			MACalendarEventObject eventObject, int entryID) {
		ContentValues values = new ContentValues();
		// Without a calendar, calendar_id is not written, so the event stays in its current
		// calendar.
		if (eventObject.getCalendar() != null) {
			values.put("calendar_id", Integer.parseInt(eventObject.getCalendar()
					.getId()));
		}
		values.put(Events.TITLE, eventObject.getSubject());
		values.put(Events.DESCRIPTION, eventObject.getDescription());
		values.put(Events.EVENT_LOCATION, eventObject.getLocation());
		values.put(Events.STATUS, Events.STATUS_CONFIRMED); // 0 -> Tentative, 1 -> Confirmed, 2 -> Cancelled
		values.put(Events.HAS_ALARM, 1);

		// All-day events are stored in UTC
		if (eventObject.isAllDay()) {
			values.put(Events.ALL_DAY, 1);
			values.put(Events.EVENT_TIMEZONE, "UTC");
		} else {
			values.put(Events.ALL_DAY, 0);
			values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		}
		values.put(Events.DTSTART, eventObject.getStartDateTime());

		String recurrenceString = eventObject.getRecurrence();
		if (recurrenceString != null && !TextUtils.isEmpty(recurrenceString)) {
			String durationString = datesToDuration(
					eventObject.getStartDateTime(),
					eventObject.getEndDateTime());
			values.put(Events.DURATION, durationString);
			values.put(Events.RRULE, recurrenceString);
			values.putNull(Events.DTEND);
		} else {
			values.put(Events.DTEND, eventObject.getEndDateTime());
			values.putNull(Events.DURATION);
			values.putNull(Events.RRULE);
		}

		// TODO HANDLE EXDATE (Exceptions)

		Uri calendarUri = Uri.parse(getCalendarUriBase() + "events");
		Uri eventUri = ContentUris.withAppendedId(calendarUri, entryID);

		int rows = mainActivity.getContentResolver().update(eventUri, values,
				null, null);

		// Return result (if successful)
		return rows;
	}

	/**
	 * Erases an entry from the agenda
	 * 
	 * @param entryID
	 *            ID of the event to be erased
	 * @return
	 */
	public int DeleteCalendarEntry(int entryID) {
		// Deleting by event URI removes the whole series for a recurring event. Any exception,
		// including one while resolving the base URI, yields 0.
		int iNumRowsDeleted = 0;
		try {
			Uri calendarUri = Uri.parse(getCalendarUriBase() + "events");
			Uri eventUri = ContentUris.withAppendedId(calendarUri, entryID);
			iNumRowsDeleted = mainActivity.getContentResolver().delete(eventUri,
					null, null);
		} catch (Exception e) {
			Log.d(DEBUG_TAG, "Delete entry exception: " + e.getMessage());
		}
		return iNumRowsDeleted;
	}

	/**
	 * Deletes an instance of a recurrent event
	 * 
	 * @param entryID
	 *            Parent ID of the recurrent event
	 * @param instanceStartDate
	 *            Date and hour in long format of the instance (of this very same reccurent event)
	 * @return
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public int DeleteCalendarInstanceEntry(int entryID, long instanceStartDate) {
		int iExceptionId = 0; // ID of the inserted exception, 0 if failed


		ContentValues values = new ContentValues();
		values.put(Events.ORIGINAL_INSTANCE_TIME, instanceStartDate);
		// Status 2 is Canceled in the status codes used above, so this exception hides the single
		// occurrence instead of deleting the series.
		values.put(Events.STATUS, Events.STATUS_CANCELED);

		Uri updateUri = null;
		updateUri = Uri.withAppendedPath(Events.CONTENT_EXCEPTION_URI,
				String.valueOf(entryID));

		Uri deleteUri = mainActivity.getContentResolver().insert(updateUri,
				values);

		// TODO Handle errors
		try {
			// Returns the new exception's ID, or 0 if the insert gave back null.
			iExceptionId = Integer.parseInt(deleteUri.getLastPathSegment());
		} catch (Exception e) {
			Log.e(DEBUG_TAG, "delete instance failed " + e);
		}


		return iExceptionId;
	}

	/**
	 * Method to return the calendar managed cursor
	 * 
	 * @return
	 */
	public Cursor getCalendarManagedCursor(String[] projection,
			String selection, String query, String sortOrder) {
		Cursor managedCursor = null;

		// First try the old calendar provider URI
		Uri contentUri = Uri.parse("content://calendar/" + query);
		try {
			// managedQuery ties the cursor's lifecycle to the activity, so callers must not close
			// it themselves.
			managedCursor = mainActivity.managedQuery(contentUri, projection, selection, null, sortOrder);
		} catch (IllegalArgumentException e) {
			// Ignored
		}

		// Use alternative uri if no cursor was obtained
		if (managedCursor == null) {
			// Reached when the first authority returned null or threw IllegalArgumentException. If
			// this one fails too, the method returns null.
			contentUri = Uri.parse("content://com.android.calendar/" + query);
			try {
				managedCursor = mainActivity.managedQuery(contentUri, projection, selection,
						null, sortOrder);
			} catch (IllegalArgumentException e) {
				// Ignored
			}
		}

		// Return the cursor
		return managedCursor;
	}

	/**
	 * Get base URI depending on which OS is running the system
	 * 
	 * @return base URI for the calendar
	 */
	private String getCalendarUriBase() {
		// Probes the provider on every call. The returned base ends with '/', so callers append
		// "events" directly.
		String calendarUriBase = null;
		Uri calendars;
		calendars = Uri.parse("content://calendar/calendars");

		Cursor managedCursor = null;
		try {
			managedCursor = mainActivity.managedQuery(calendars, null, null, null,
					null);
		} catch (Exception e) {
			// Ignored
		}
		if (managedCursor != null) {
			calendarUriBase = "content://calendar/";
		} else {
			calendars = Uri.parse("content://com.android.calendar/calendars");

			try {
				managedCursor = mainActivity.managedQuery(calendars, null, null, null,
						null);
			} catch (Exception e) {
				// Ignored
			}
			if (managedCursor != null) {
				calendarUriBase = "content://com.android.calendar/";
			}
		}
		return calendarUriBase;
	}

	/**
	 * Checks whether the intervals [a1, b1) and [a2, b2) overlap
	 */
	public boolean intervalCoincidence(long a1, long b1, long a2, long b2) {
		return (a1 >= a2 && a1 < b2) || (b1 > a2 && b1 <= b2)
				|| (a2 >= a1 && a2 < b1) || (b2 > a1 && b2 <= b1);
	}

	/**
	 * Builds a duration string in seconds ("P<seconds>S") between two
	 * timestamps in milliseconds; empty if shorter than one second
	 * 
	 * @param startTime
	 * @param endTime
	 * @return
	 */
	public String datesToDuration(long startTime, long endTime) {
		long timeLapse = endTime - startTime;
		String stringsec = "";

		// Anything under one second, including an end before the start, gives the empty string.
		// Longer spans are cut to whole seconds, so 5,400,000 ms gives "P5400S" and 1,500 ms gives
		// "P1S".
		if (timeLapse >= 1 * 1000) {
			timeLapse = timeLapse / 1000;

			stringsec = "P" + timeLapse + "S";
			Log.e(DEBUG_TAG, "Testing duration " + stringsec);

		}

		return stringsec;
	}
}
