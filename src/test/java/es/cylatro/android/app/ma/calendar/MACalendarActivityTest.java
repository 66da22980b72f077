/*
 * Drives the calendar screen from its launcher entry through the quick menu, the grid and the
 * event dialogs, over a Robolectric CalendarProvider holding an owner calendar and a read-only
 * one. Helpers build events at local hours (at) or at UTC midnights for all-day events (utcDay).
 * They open screens with start and ready and choose quick-menu commands by label through command.
 * Tests read the grid back through cell, find and titles, or query the provider directly to check
 * what was stored. Tests that change the default time zone rely on tearDown to restore the zone
 * captured when the test instance was built.
 */
package es.cylatro.android.app.ma.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import es.cylatro.android.start.AppStart;
import es.cylatro.android.app.ma.MAMainActivity;
import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.view.AccessibleDatePickerCF;
import es.cylatro.android.lib.accessibility.view.AccessibleSpinnerMultiple;
import es.cylatro.android.lib.accessibility.view.AccessibleTimePickerCF;
import host.providers.CalendarProvider;

/**
 * The calendar as the launcher grid opens it, on the owner's calendar and a read-only one.
 */
@RunWith(RobolectricTestRunner.class)
public class MACalendarActivityTest {
	private Application app;
	private ContentResolver cr;
	private long owner, readOnly;
	/**
	 * JUnit builds a new instance per test, so this holds the zone in force before the test runs
	 * and tearDown can restore it.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		cr = app.getContentResolver();
		// The provider is registered under the calendar authority before the two calendars are
		// inserted through it.
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
		owner = calendar("Personal", Calendars.CAL_ACCESS_OWNER);
		readOnly = calendar("Holidays", Calendars.CAL_ACCESS_READ);
		// Both calendar permissions are granted so the screen can read and write events.
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.WRITE_CALENDAR);
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	private long calendar(String name, int access) {
		// Returns the new calendar's id, parsed from the last path segment of the URI the insert
		// returns.
		ContentValues v = new ContentValues();
		v.put(Calendars.CALENDAR_DISPLAY_NAME, name);
		v.put(Calendars.CALENDAR_ACCESS_LEVEL, access);
		return Long.parseLong(cr.insert(Calendars.CONTENT_URI, v).getLastPathSegment());
	}

	private long event(long calendarId, String title, long start, long end, boolean allDay) {
		ContentValues v = new ContentValues();
		v.put(Events.CALENDAR_ID, calendarId);
		v.put(Events.TITLE, title);
		v.put(Events.DTSTART, start);
		v.put(Events.DTEND, end);
		v.put(Events.ALL_DAY, allDay ? 1 : 0);
		// All-day events are kept in UTC and timed ones in the current default zone, so a test
		// that changes the zone before calling this gets events in that zone.
		v.put(Events.EVENT_TIMEZONE, allDay ? "UTC" : TimeZone.getDefault().getID());
		return Long.parseLong(cr.insert(Events.CONTENT_URI, v).getLastPathSegment());
	}

	/** Local time of the day {@code day} (midnight) at hour h. */
	private static long at(Calendar day, int h) {
		// Cloning leaves the caller's day untouched; minutes and smaller fields keep their values,
		// which are zero for days built by today().
		Calendar c = (Calendar) day.clone();
		c.set(Calendar.HOUR_OF_DAY, h);
		return c.getTimeInMillis();
	}

	/** Midnight UTC of the local date of {@code day} plus n days, as all-day events are kept. */
	private static long utcDay(Calendar day, int n) {
		// Takes only the local date: for a local date of the 5th, n = 0 gives 00:00 UTC of the 5th
		// and n = 1 gives 00:00 UTC of the 6th, the end of a one-day all-day event.
		Calendar u = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		u.clear();
		u.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		u.add(Calendar.DATE, n);
		return u.getTimeInMillis();
	}

	private static Calendar today() {
		Calendar c = Calendar.getInstance();
		// Midnight of the current local date, in the default zone in force at the call.
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/** Starts an activity as the device does: TTS ready, licence agreement accepted if asked. */
	private static <T extends Activity> T ready(ActivityController<T> c) {
		// setup runs the lifecycle through resume; the agreement is then accepted in case the
		// activity asked for it.
		c.setup();
		AppStart.acceptAgreement();
		return c.get();
	}

	/** Opens the calendar from its entry of the launcher grid and goes to today. */
	private MACalendarActivity start() {
		MAMainActivity main = ready(Robolectric.buildActivity(MAMainActivity.class));
		// The entry is found by its label, so the test does not depend on where the calendar sits
		// in the grid.
		int entry = Arrays.asList(main.getIconNames()).indexOf(app.getString(R.string.calendar_activity_name_calendar));
		main.selectItem(entry);
		// The calendar is built from the intent the grid started, so it receives whatever the
		// launcher passes.
		MACalendarActivity a = ready(Robolectric.buildActivity(MACalendarActivity.class, shadowOf(main).getNextStartedActivity()));
		// Each test starts with the calendar moved to today.
		command(a, R.string.calendar_today);
		return a;
	}

	/** Chooses a command of the quick menu, opened with the menu key. */
	private static void command(Activity a, int label) {
		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		ListView list = ((AccessibleOptionsMenu) ShadowDialog.getLatestDialog()).getListView();
		// A label that is not offered fails with the list of labels that are.
		int i = options(list).indexOf(a.getString(label));
		if (i < 0)
			fail("no option " + a.getString(label) + " in " + options(list));
		// The click is identified by its position; the view is null and the id equals the
		// position.
		list.performItemClick(null, i, i);
		ShadowLooper.idleMainLooper();
	}

	private static List<String> options(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(list.getAdapter().getItem(i).toString());
		return out;
	}

	private static GridView grid(Activity a) {
		return (GridView) a.findViewById(R.id.calendar_gridview);
	}

	private static MACalendarGridEntry cell(Activity a, int i) {
		// The adapter's items are MACalendarGridEntry objects, one per cell.
		return (MACalendarGridEntry) grid(a).getAdapter().getItem(i);
	}

	/** Position of the first cell starting at {@code start}, or of the event titled so. */
	private static int find(Activity a, long start, String title) {
		// With a title the match is by title and start is ignored; with null it is by exact start
		// time, so callers searching by title pass 0 as the start.
		for (int i = 0; i < grid(a).getCount(); i++)
			if (title != null ? title.equals(cell(a, i).getTitle()) : cell(a, i).getStartDate() == start)
				return i;
		// fail throws, so the return below only gives the method a value on every path.
		fail("no cell " + title + " " + start);
		return -1;
	}

	private static void click(Activity a, int i) {
		// Clicks by position with id 0, then idles so the dialog or view change has happened.
		grid(a).performItemClick(null, i, 0);
		ShadowLooper.idleMainLooper();
	}

	private static List<String> titles(Activity a) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < grid(a).getCount(); i++)
			out.add(cell(a, i).getTitle());
		return out;
	}

	private static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.calendar_view_title)).getText().toString();
	}

	@Test
	public void viewsShowTheirRangeWithCountsMoveAndOpenTheAgendaAtACell() {
		// A day of this week as the week view counts it, so that every view reaches it.
		Calendar d = today();
		// The second timed event goes on the following day, still inside the same Monday-based
		// week.
		d.setFirstDayOfWeek(Calendar.MONDAY);
		d.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
		Calendar next = (Calendar) d.clone();
		next.add(Calendar.DATE, 1);
		event(owner, "Dentist", at(d, 10), at(d, 11), false);
		// The all-day event is in the read-only calendar, yet it counts and shows in every view
		// below.
		event(readOnly, "Holiday", utcDay(d, 0), utcDay(d, 1), true);
		event(owner, "Meeting", at(next, 9), at(next, 10), false);
		MACalendarActivity a = start();

		command(a, R.string.calendar_week_view);
		// 8 + 24 * 8 = 200 cells: one row of eight for each of the 24 hours plus one more row of
		// eight.
		assertEquals(8 + 24 * 8, grid(a).getCount());
		int cell = find(a, at(d, 10), null);
		// The day's 10 o'clock cell counts two entries, the timed event and the all-day one.
		assertTrue(cell(a, cell).getSpeakText().startsWith(", 2" + app.getString(R.string.calendar_entries)));
		// Clicking the cell lists that day's events, the all-day one before the timed one.
		click(a, cell);
		assertEquals(Arrays.asList("Holiday", "Dentist"), titles(a));

		command(a, R.string.calendar_day_view);
		// One cell per hour; cell 10 counts the timed event and the all-day one.
		assertEquals(24, grid(a).getCount());
		assertTrue(cell(a, 10).getVisibleText().endsWith(", 2" + app.getString(R.string.calendar_entries)));
		a.findViewById(R.id.calendar_next_button).performClick();
		// The grid is spoken as a table, with the cell now selected, of the day moved to.
		List<String> spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
		assertEquals(Arrays.asList(app.getString(R.string.access_table_name), cell(a, grid(a).getSelectedItemPosition()).getVisibleText()),
				spoken.subList(spoken.size() - 2, spoken.size()));
		// After next, only the 9 o'clock cell of the following day has an entry, and the 10
		// o'clock cell shows no count.
		assertTrue(cell(a, 9).getVisibleText().endsWith(", 1" + app.getString(R.string.calendar_entries)));
		assertFalse(cell(a, 10).getVisibleText().contains(","));
		// The agenda, built before, shows the day the day view moved to.
		command(a, R.string.calendar_agenda_view);
		// Previous steps the list back to the first day, which holds two events.
		assertEquals(Arrays.asList("Meeting"), titles(a));
		a.findViewById(R.id.calendar_previous_button).performClick();
		assertEquals(2, grid(a).getCount());

		command(a, R.string.calendar_month_view);
		// In the month view the day's cell is found by its local midnight, and its spoken text
		// starts with the count.
		cell = find(a, d.getTimeInMillis(), null);
		assertTrue(cell(a, cell).getSpeakText().startsWith("2 " + app.getString(R.string.calendar_entries)));
		click(a, cell);
		assertEquals(Arrays.asList("Holiday", "Dentist"), titles(a));

		command(a, R.string.calendar_today);
		// Today returns to the current date, shown at the end of the view title in the medium date
		// format.
		assertTrue(title(a).endsWith(android.text.format.DateFormat.getMediumDateFormat(a).format(today().getTime())));
	}

	@Test
	public void weekViewOfASundayRunsFromTheMondayBeforeToThatSunday() {
		// Weeks start on Sunday in this locale; the first Sunday of this month is chosen in the month view.
		Locale.setDefault(Locale.US);
		// Adds 0 to 6 days to reach the first Sunday: if the 1st is a Wednesday (4), (1 - 4 + 7) %
		// 7 = 4 gives the 5th.
		Calendar sunday = today();
		sunday.set(Calendar.DAY_OF_MONTH, 1);
		sunday.add(Calendar.DATE, (Calendar.SUNDAY - sunday.get(Calendar.DAY_OF_WEEK) + 7) % 7);
		Calendar monday = (Calendar) sunday.clone();
		// The title is expected to start six days before the Sunday, on a Monday, although the US
		// week starts on Sunday.
		monday.add(Calendar.DATE, -6);
		MACalendarActivity a = start();
		command(a, R.string.calendar_month_view);
		click(a, find(a, sunday.getTimeInMillis(), null));

		command(a, R.string.calendar_week_view);
		java.text.DateFormat date = android.text.format.DateFormat.getMediumDateFormat(a);
		assertEquals(app.getString(R.string.calendar_week) + " " + app.getString(R.string.calendar_from) + " " + date.format(monday.getTime())
				+ " " + app.getString(R.string.calendar_to) + " " + date.format(sunday.getTime()), title(a));
		// find fails unless that Sunday's 10 o'clock cell is in the week grid.
		find(a, at(sunday, 10), null);
	}

	/** The invitees' button opens the contacts picker for an e-mail address, which returns {@code email}. */
	private static void invite(MACalendarActivity a, Dialog dlg, String email) {
		// The button starts the contacts picker for a result; class, email filter and request code
		// are checked in one string.
		dlg.findViewById(R.id.calendar_add_invitee_button).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("es.cylatro.android.app.ma.contacts.MAContactsPickerActivity|email|" + MACalendarEventEditDialog.EMAIL_PICK_CONTACT_INVITATION,
				picker.intent.getComponent().getClassName() + "|" + picker.intent.getStringExtra("filter") + "|" + picker.requestCode);
		// RESULT_OK with an "email_address" extra hands the picked address back to the dialog.
		shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra("email_address", email));
	}

	@Test
	public void newEventIsSavedWithCalendarInviteesAndReminderAndShows() {
		MACalendarActivity a = start();
		command(a, R.string.calendar_new_event);
		MACalendarEventEditDialog dlg = (MACalendarEventEditDialog) ShadowDialog.getLatestDialog();
		// Only the calendar that can be written is offered.
		AccessibleSpinnerMultiple calendars = (AccessibleSpinnerMultiple) dlg.findViewById(R.id.calendar_calendar_spinner);
		// The read-only calendar is left out, so the spinner holds one item.
		assertEquals(1, calendars.getCount());
		((EditText) dlg.findViewById(R.id.calendar_subject_edit)).setText("Lunch");
		((EditText) dlg.findViewById(R.id.calendar_location_edit)).setText("Cafe");
		((EditText) dlg.findViewById(R.id.calendar_description_edit)).setText("With Ana");
		// Two contacts picked one after the other with the invitees' button.
		invite(a, dlg, "ana@example.com");
		invite(a, dlg, "bob@example.com");
		// Picked addresses are joined with ';' in the order picked.
		assertEquals("ana@example.com;bob@example.com", ((EditText) dlg.findViewById(R.id.calendar_invite_to_edit)).getText().toString());
		Calendar d = today();
		((AccessibleDatePickerCF) dlg.findViewById(R.id.calendar_date_from_datepicker)).setCurrentDate(d);
		((AccessibleDatePickerCF) dlg.findViewById(R.id.calendar_date_to_datepicker)).setCurrentDate(d);
		((AccessibleTimePickerCF) dlg.findViewById(R.id.calendar_time_from_timepicker)).setCurrentHourAndMinute(12, 0);
		((AccessibleTimePickerCF) dlg.findViewById(R.id.calendar_time_to_timerpicker)).setCurrentHourAndMinute(13, 30);
		dlg.findViewById(R.id.calendar_new_event_ok_button).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(dlg.isShowing());

		Cursor e = cr.query(Events.CONTENT_URI, null, null, null, null);
		assertTrue(e.moveToFirst());
		// The end is 13:30, the 13:00 hour plus 1800000 ms, half an hour.
		assertEquals("Lunch|Cafe|With Ana|" + owner + "|" + at(d, 12) + "|" + (at(d, 13) + 1800000),
				e.getString(e.getColumnIndex(Events.TITLE)) + "|" + e.getString(e.getColumnIndex(Events.EVENT_LOCATION)) + "|"
				+ e.getString(e.getColumnIndex(Events.DESCRIPTION)) + "|" + e.getLong(e.getColumnIndex(Events.CALENDAR_ID)) + "|"
				+ e.getLong(e.getColumnIndex(Events.DTSTART)) + "|" + e.getLong(e.getColumnIndex(Events.DTEND)));
		long id = e.getLong(e.getColumnIndex(Events._ID));
		Cursor att = CalendarContract.Attendees.query(cr, id, new String[] { CalendarContract.Attendees.ATTENDEE_EMAIL });
		// One attendee row per invitee.
		assertEquals(2, att.getCount());
		Cursor rem = CalendarContract.Reminders.query(cr, id, new String[] { CalendarContract.Reminders.MINUTES });
		assertTrue(rem.moveToFirst());
		// A 10-minute reminder is stored, although the test never set one in the dialog.
		assertEquals(10, rem.getInt(0));
		// The list still shows today, now with the new event and its invitees.
		assertEquals(Arrays.asList("Lunch"), titles(a));
		assertEquals("ana@example.com;bob@example.com", cell(a, 0).getInvitations());

		// An all-day event from today to tomorrow, both days included.
		command(a, R.string.calendar_new_event);
		dlg = (MACalendarEventEditDialog) ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(R.id.calendar_subject_edit)).setText("Trip");
		// Checking all day hides the time pickers.
		dlg.findViewById(R.id.calendar_all_day_checkbox).performClick();
		assertEquals(View.GONE, dlg.findViewById(R.id.calendar_time_from_timepicker).getVisibility());
		Calendar tomorrow = today();
		tomorrow.add(Calendar.DATE, 1);
		((AccessibleDatePickerCF) dlg.findViewById(R.id.calendar_date_from_datepicker)).setCurrentDate(today());
		((AccessibleDatePickerCF) dlg.findViewById(R.id.calendar_date_to_datepicker)).setCurrentDate(tomorrow);
		dlg.findViewById(R.id.calendar_new_event_ok_button).performClick();
		ShadowLooper.idleMainLooper();
		// Next moves to tomorrow, where the two-day event still appears.
		a.findViewById(R.id.calendar_next_button).performClick();
		assertEquals(Arrays.asList("Trip"), titles(a));
		assertTrue(cell(a, 0).isAllDay());
		// Its stored start is UTC midnight of today's date, as all-day events are kept.
		assertEquals(utcDay(today(), 0), cell(a, 0).getOriginalStartDate());
	}

	@Test
	public void allDayEventEastOfGreenwichIsSavedOnItsDate() {
		// In this zone local midnight is 15:00 UTC of the previous date, so the stored range must
		// be taken from the local date, not from local midnight.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		MACalendarActivity a = start();
		command(a, R.string.calendar_new_event);
		MACalendarEventEditDialog dlg = (MACalendarEventEditDialog) ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(R.id.calendar_subject_edit)).setText("Holiday");
		dlg.findViewById(R.id.calendar_all_day_checkbox).performClick();
		((AccessibleDatePickerCF) dlg.findViewById(R.id.calendar_date_from_datepicker)).setCurrentDate(today());
		((AccessibleDatePickerCF) dlg.findViewById(R.id.calendar_date_to_datepicker)).setCurrentDate(today());
		dlg.findViewById(R.id.calendar_new_event_ok_button).performClick();
		ShadowLooper.idleMainLooper();
		Cursor e = cr.query(Events.CONTENT_URI, null, null, null, null);
		assertTrue(e.moveToFirst());
		// A one-day event ends at the next UTC midnight, an exclusive end.
		assertEquals(utcDay(today(), 0) + "|" + utcDay(today(), 1),
				e.getLong(e.getColumnIndex(Events.DTSTART)) + "|" + e.getLong(e.getColumnIndex(Events.DTEND)));
	}

	@Test
	public void allDayEventOnTheDayTheClocksGoForwardStaysOnItsDay() {
		// In this zone the chosen day has 23 hours, so 24 hours after its local midnight is
		// already past the next local midnight.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Madrid"));
		Calendar day = Calendar.getInstance();
		day.clear();
		day.set(2026, Calendar.MARCH, 29);
		Calendar next = (Calendar) day.clone();
		next.add(Calendar.DATE, 1);
		event(owner, "Easter", utcDay(day, 0), utcDay(day, 1), true);
		MACalendarActivity a = start();
		command(a, R.string.calendar_month_view);
		String march = DateUtils.getMonthString(Calendar.MARCH, DateUtils.LENGTH_LONG) + " 2026";
		// Previous is pressed until the title shows that month; the cap of 1200 presses ends the
		// loop if the title never matches.
		for (int i = 0; i < 1200 && !title(a).equals(march); i++)
			a.findViewById(R.id.calendar_previous_button).performClick();
		// The next day's cell reports no entries, so the one-day event does not spill past its
		// day.
		assertFalse(cell(a, find(a, next.getTimeInMillis(), null)).getSpeakText().contains(app.getString(R.string.calendar_entries)));
		click(a, find(a, day.getTimeInMillis(), null));
		// In that day's list the event ends before the next local midnight.
		assertTrue(cell(a, find(a, 0, "Easter")).getEndDate() < next.getTimeInMillis());
	}

	@Test
	public void chosenEventShowsDetailsAndIsEditedOrDeletedOnlyWhereAllowed() {
		Calendar d = today();
		long dentist = event(owner, "Dentist", at(d, 10), at(d, 11), false);
		event(readOnly, "Holiday", utcDay(d, 0), utcDay(d, 1), true);
		MACalendarActivity a = start();

		// The read-only calendar's event opens with neither an edit nor a delete button.
		click(a, find(a, 0, "Holiday"));
		MACalendarEventViewDialog view = (MACalendarEventViewDialog) ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, view.findViewById(R.id.calendar_edit_button).getVisibility());
		assertEquals(View.GONE, view.findViewById(R.id.calendar_delete_button).getVisibility());
		view.cancel();
		ShadowLooper.idleMainLooper();

		click(a, find(a, 0, "Dentist"));
		view = (MACalendarEventViewDialog) ShadowDialog.getLatestDialog();
		ListView details = (ListView) view.findViewById(R.id.calendar_event_view_list);
		// Detail rows read as label, comma, value, the subject first.
		assertEquals(app.getString(R.string.calendar_subject) + ", Dentist", details.getAdapter().getItem(0).toString());
		view.findViewById(R.id.calendar_edit_button).performClick();
		ShadowLooper.idleMainLooper();
		MACalendarEventEditDialog edit = (MACalendarEventEditDialog) ShadowDialog.getLatestDialog();
		EditText subject = (EditText) edit.findViewById(R.id.calendar_subject_edit);
		assertEquals("Dentist", subject.getText().toString());
		subject.setText("Dentist, moved");
		((AccessibleTimePickerCF) edit.findViewById(R.id.calendar_time_from_timepicker)).setCurrentHourAndMinute(15, 0);
		((AccessibleTimePickerCF) edit.findViewById(R.id.calendar_time_to_timerpicker)).setCurrentHourAndMinute(16, 0);
		edit.findViewById(R.id.calendar_new_event_ok_button).performClick();
		ShadowLooper.idleMainLooper();
		int moved = find(a, 0, "Dentist, moved");
		assertEquals(at(d, 15), cell(a, moved).getStartDate());
		// The edited event keeps its id, so the existing row was updated and no new row added.
		assertEquals(dentist, cell(a, moved).getEventId());

		click(a, moved);
		((MACalendarEventViewDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.calendar_delete_button).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("Holiday"), titles(a));
		// The row is gone from the provider as well as from the grid.
		assertEquals(0, cr.query(Uri.withAppendedPath(Events.CONTENT_URI, "" + dentist), null, null, null, null).getCount());
	}

	/** Opens the editor of the event titled so from the agenda, through its details. */
	private static MACalendarEventEditDialog edit(MACalendarActivity a, String title) {
		click(a, find(a, 0, title));
		((MACalendarEventViewDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.calendar_edit_button).performClick();
		ShadowLooper.idleMainLooper();
		return (MACalendarEventEditDialog) ShadowDialog.getLatestDialog();
	}

	private long calendarOf(long event) {
		// Reads the calendar id stored for the event straight from the provider.
		Cursor e = cr.query(Uri.withAppendedPath(Events.CONTENT_URI, "" + event), null, null, null, null);
		assertTrue(e.moveToFirst());
		return e.getLong(e.getColumnIndex(Events.CALENDAR_ID));
	}

	@Test
	public void editedEventStaysInItsCalendar() {
		long work = calendar("Work", Calendars.CAL_ACCESS_OWNER);
		long review = event(work, "Review", at(today(), 10), at(today(), 11), false);
		MACalendarActivity a = start();
		// Saving the unchanged event leaves it in Work rather than in Personal, the other calendar
		// the user owns.
		edit(a, "Review").findViewById(R.id.calendar_new_event_ok_button).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(work, calendarOf(review));

		// A phone with no calendar of the user's own, only one shared with the right to edit it, which is not offered.
		Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
		// An editor-access calendar, which the new-event spinner does not offer, still keeps its
		// event when it is saved.
		long team = calendar("Team", Calendars.CAL_ACCESS_EDITOR);
		long standup = event(team, "Standup", at(today(), 9), at(today(), 10), false);
		a = start();
		MACalendarEventEditDialog dlg = edit(a, "Standup");
		((EditText) dlg.findViewById(R.id.calendar_subject_edit)).setText("Standup, longer");
		dlg.findViewById(R.id.calendar_new_event_ok_button).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList("Standup, longer"), titles(a));
		assertEquals(team, calendarOf(standup));
	}

	private String times(long event) {
		// Returns end, duration and rule joined by '|', with "null" for each one unset.
		Cursor e = cr.query(Uri.withAppendedPath(Events.CONTENT_URI, "" + event), null, null, null, null);
		assertTrue(e.moveToFirst());
		return e.getString(e.getColumnIndex(Events.DTEND)) + "|" + e.getString(e.getColumnIndex(Events.DURATION)) + "|"
				+ e.getString(e.getColumnIndex(Events.RRULE));
	}

	/** Updates the whole event {@code id} to one hour from {@code start}, with the rule given or none. */
	private static void update(MACalendarActivity a, long id, long start, String rule) {
		// Builds a one-hour event; the grid entry carries only the id, and the third argument is
		// true only when no rule is given.
		MACalendarEventObject event = new MACalendarEventObject();
		event.setSubject("Changed");
		event.setStartDateTime(start);
		event.setEndDateTime(start + 3600000);
		event.setRecurrence(rule);
		MACalendarGridEntry entry = new MACalendarGridEntry(a);
		entry.setEventId((int) id);
		a.getCalendarManager().UpdateCalendarEntry(event, entry, rule == null, false);
	}

	@Test
	public void eventKeepsEitherAnEndOrADurationAndRuleAfterAnUpdate() {
		Calendar d = today();
		long once = event(owner, "Once", at(d, 10), at(d, 11), false);
		ContentValues v = new ContentValues();
		v.put(Events.CALENDAR_ID, owner);
		v.put(Events.TITLE, "Weekly");
		v.put(Events.DTSTART, at(d, 9));
		// The series is stored with a duration and no end, the form recurring events take in the
		// provider.
		v.put(Events.DURATION, "P3600S");
		v.put(Events.RRULE, "FREQ=WEEKLY");
		long weekly = Long.parseLong(cr.insert(Events.CONTENT_URI, v).getLastPathSegment());
		MACalendarActivity a = start();

		// The series edited in the editor stays a series.
		MACalendarGridEntry entry = new MACalendarGridEntry(a);
		entry.setEventId((int) weekly);
		entry.setTitle("Weekly");
		entry.setStartDate(at(d, 9));
		entry.setEndDate(at(d, 10));
		entry.setRecurrence("FREQ=WEEKLY");
		// The editor is built directly on an entry carrying the series' rule, not opened from the
		// grid.
		MACalendarEventEditDialog dlg = new MACalendarEventEditDialog(a, entry, null, false);
		dlg.show();
		ShadowLooper.idleMainLooper();
		((EditText) dlg.findViewById(R.id.calendar_subject_edit)).setText("Weekly review");
		dlg.findViewById(R.id.calendar_new_event_ok_button).performClick();
		// After saving, the series still has no end and keeps its duration and rule.
		assertEquals("null|P3600S|FREQ=WEEKLY", times(weekly));

		update(a, once, at(d, 10), "FREQ=DAILY");
		// Giving the one-off event a rule replaces its end with a one-hour duration, P3600S.
		assertEquals("null|P3600S|FREQ=DAILY", times(once));
		update(a, weekly, at(d, 9), null);
		// Removing the rule turns the series into a fixed end one hour after 9, with no duration
		// or rule.
		assertEquals(at(d, 10) + "|null|null", times(weekly));
	}

	@Test
	public void okWithTheEndBeforeTheStartIsRefusedAndTheDialogStays() {
		MACalendarActivity a = start();
		command(a, R.string.calendar_new_event);
		MACalendarEventEditDialog dlg = (MACalendarEventEditDialog) ShadowDialog.getLatestDialog();
		((EditText) dlg.findViewById(R.id.calendar_subject_edit)).setText("Backwards");
		((AccessibleTimePickerCF) dlg.findViewById(R.id.calendar_time_from_timepicker)).setCurrentHourAndMinute(14, 0);
		((AccessibleDatePickerCF) dlg.findViewById(R.id.calendar_date_to_datepicker)).setCurrentDate(today());
		((AccessibleTimePickerCF) dlg.findViewById(R.id.calendar_time_to_timerpicker)).setCurrentHourAndMinute(13, 0);
		((AccessibleDatePickerCF) dlg.findViewById(R.id.calendar_date_from_datepicker)).setCurrentDate(today());
		// The end, 13:00 today, is before the start, 14:00 today.
		dlg.findViewById(R.id.calendar_new_event_ok_button).performClick();
		ShadowLooper.idleMainLooper();
		// The refusal is an alert with the end-before-start message, shown over the editor, which
		// stays open.
		Dialog message = ShadowDialog.getLatestDialog();
		assertTrue(message instanceof AlertDialog && message.isShowing());
		assertEquals(app.getString(R.string.calendar_end_date_later_than_start), shadowOf((AlertDialog) message).getMessage().toString());
		assertTrue(dlg.isShowing());
		// Nothing was written to the provider.
		assertEquals(0, cr.query(Events.CONTENT_URI, null, null, null, null).getCount());
	}

	@Test
	public void spaceInTheDayFieldKeepsTheDayAndDigitsStillChooseIt() {
		MACalendarActivity a = start();
		command(a, R.string.calendar_new_event);
		MACalendarEventEditDialog dlg = (MACalendarEventEditDialog) ShadowDialog.getLatestDialog();
		AccessibleDatePickerCF from = (AccessibleDatePickerCF) dlg.findViewById(R.id.calendar_date_from_datepicker);
		Calendar d = today();
		// Day 16 exists in every month, and typing the digit 2 afterwards gives the different day
		// 2.
		d.set(Calendar.DAY_OF_MONTH, 16);
		from.setCurrentDate(d);
		from.getDayEdit().requestFocus();
		// Space leaves the day at 16; the digit 2 then replaces it with day 2, so the field reads
		// "2".
		for (int key : new int[] { KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_2 }) {
			dlg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			dlg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
			ShadowLooper.idleMainLooper();
			assertEquals(key == KeyEvent.KEYCODE_SPACE ? 16 : 2, from.getCurrentDate().get(Calendar.DAY_OF_MONTH));
		}
		assertEquals("2", from.getDayEdit().getText().toString());
	}
}
