/*
 * Keeps calendars, events, attendees and reminders in an in-memory SQLite database that the one
 * helper made in onCreate opens. Unlike the platform provider's stored database, the data lasts
 * only as long as the provider.
 */
package host.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

/**
 * Host stand-in for the platform calendar provider, registered under the real authority
 * "com.android.calendar" by the start and the tests with Robolectric. From in-memory SQLite tables
 * it serves content://com.android.calendar/ calendars (query; insert, as an account's sync adapter
 * creates them), events (insert; update and delete of events/#, which also drops the event's
 * attendees and reminders), attendees and reminders (insert, query) and
 * instances/when/begin/end (query): one instance per event whose span [dtstart, dtend] meets the
 * range, with the event's and its calendar's columns. As on a phone, all-day events are kept in
 * UTC with dtstart and dtend moved to midnight UTC of their day. Recurrence rules are stored but
 * not expanded.
 */
public class CalendarProvider extends ContentProvider {
	private static final String AUTHORITY = CalendarContract.AUTHORITY;
	private static final int CALENDARS = 1;
	private static final int EVENTS = 2;
	private static final int EVENT_ID = 3;
	private static final int INSTANCES = 4;
	private static final int ATTENDEES = 5;
	private static final int REMINDERS = 6;
	private static final String[] TABLES = { null, "calendars", "events", "events", "instances", "attendees", "reminders" };
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI(AUTHORITY, "calendars", CALENDARS);
		MATCHER.addURI(AUTHORITY, "events", EVENTS);
		MATCHER.addURI(AUTHORITY, "events/#", EVENT_ID);
		MATCHER.addURI(AUTHORITY, "instances/when/#/#", INSTANCES);
		MATCHER.addURI(AUTHORITY, "attendees", ATTENDEES);
		MATCHER.addURI(AUTHORITY, "reminders", REMINDERS);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_displayName TEXT,"
						+ " calendar_access_level INTEGER, calendar_color INTEGER DEFAULT 0, calendar_timezone TEXT)");
				db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER NOT NULL,"
						+ " title TEXT, description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT,"
						+ " allDay INTEGER DEFAULT 0, eventTimezone TEXT, eventStatus INTEGER, hasAlarm INTEGER DEFAULT 0,"
						+ " rrule TEXT, rdate TEXT, accessLevel INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, attendeeEmail TEXT,"
						+ " attendeeRelationship INTEGER, attendeeType INTEGER, attendeeStatus INTEGER)");
				db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER,"
						+ " method INTEGER)");
				db.execSQL("CREATE VIEW instances AS SELECT e._id AS _id, e._id AS event_id, e.dtstart AS begin, e.dtend AS end,"
						+ " e.calendar_id, e.title, e.description, e.eventLocation, e.dtstart, e.dtend, e.duration, e.allDay,"
						+ " e.rrule, e.rdate, e.accessLevel, c.calendar_color, c.calendar_access_level, c.calendar_timezone"
						+ " FROM events e JOIN calendars c ON e.calendar_id = c._id");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static int match(Uri uri) {
		int code = MATCHER.match(uri);
		if (code == UriMatcher.NO_MATCH)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return code;
	}

	private static String and(String where, String selection) {
		return TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";
	}

	private static String[] args(String[] first, String[] more) {
		if (more == null)
			return first;
		String[] all = new String[first.length + more.length];
		System.arraycopy(first, 0, all, 0, first.length);
		System.arraycopy(more, 0, all, first.length, more.length);
		return all;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int code = match(uri);
		SQLiteDatabase db = helper.getReadableDatabase();
		if (code == INSTANCES) {
			// instances/when/<begin>/<end>: the instances that meet the range
			String begin = uri.getPathSegments().get(2), end = uri.getPathSegments().get(3);
			return db.query("instances", projection, and("begin <= ? AND end >= ?", selection),
					args(new String[] { end, begin }, selectionArgs), null, null, sortOrder);
		}
		if (code == EVENT_ID)
			return db.query("events", projection, and("_id = ?", selection),
					args(new String[] { uri.getLastPathSegment() }, selectionArgs), null, null, sortOrder);
		return db.query(TABLES[code], projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** All-day events are kept in UTC from midnight to midnight, as the platform provider keeps them. */
	private static void fixAllDay(ContentValues values) {
		Integer allDay = values.getAsInteger(CalendarContract.Events.ALL_DAY);
		if (allDay == null || allDay == 0)
			return;
		values.put(CalendarContract.Events.EVENT_TIMEZONE, "UTC");
		for (String key : new String[] { CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND }) {
			Long t = values.getAsLong(key);
			if (t != null)
				values.put(key, t - Math.floorMod(t, 86400000L));
		}
	}

	/**
	 * An event needs only calendar_id here (the one NOT NULL column). The platform provider
	 * rejects an event that lacks dtstart, eventTimezone, or both dtend and duration.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int code = match(uri);
		if (code == EVENT_ID || code == INSTANCES)
			throw new IllegalArgumentException("Cannot insert into " + uri);
		values = new ContentValues(values);
		if (code == EVENTS)
			fixAllDay(values);
		long id = helper.getWritableDatabase().insertOrThrow(TABLES[code], null, values);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (match(uri) != EVENT_ID)
			throw new IllegalArgumentException("Cannot update " + uri);
		values = new ContentValues(values);
		fixAllDay(values);
		int rows = helper.getWritableDatabase().update("events", values, and("_id = ?", selection),
				args(new String[] { uri.getLastPathSegment() }, selectionArgs));
		getContext().getContentResolver().notifyChange(uri, null);
		return rows;
	}

	/**
	 * The event row is removed outright here. On the platform, a delete by a caller that is not a
	 * sync adapter only marks the event deleted until its sync adapter removes it.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (match(uri) != EVENT_ID)
			throw new IllegalArgumentException("Cannot delete " + uri);
		SQLiteDatabase db = helper.getWritableDatabase();
		String[] id = { uri.getLastPathSegment() };
		int rows = db.delete("events", and("_id = ?", selection), args(id, selectionArgs));
		if (rows > 0) {
			db.delete("attendees", "event_id = ?", id);
			db.delete("reminders", "event_id = ?", id);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return rows;
	}
}
