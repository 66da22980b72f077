/*
 * Drives the clock screens under Robolectric as a user would, by keys, quick-menu rows and dialog
 * buttons, idling the main looper after each action so that posted work runs before the
 * assertions. setUp registers a media provider under the MediaStore authority and fills it with
 * two alarm tones and one ringtone. It keeps the alarm tones' URIs so that tests can compare them
 * with stored alarms and scheduled intents. Alarms are read from the shadow AlarmManager and fired
 * by hand, and the activity they start is then launched through AppStart. Speech is checked as one
 * string of every utterance joined with "|".
 */
package es.cylatro.android.app.ma.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import es.cylatro.android.start.AppStart;
import es.cylatro.android.start.AppStart.HostSetup;
import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.braille.BrailleKeys;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceUtil;
import es.cylatro.android.lib.accessibility.view.AccessibleCheckbox;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;
import es.cylatro.android.lib.accessibility.view.AccessibleTimePickerCF;
import es.cylatro.android.lib.accessibility.view.AccessibleView;
import host.providers.MediaProvider;

/**
 * The clock jobs as the grid opens them: the alarm list and dialog, the alarm ringing, a call
 * stopping it, the alarm tones offered.
 */
@RunWith(RobolectricTestRunner.class)
public class MAClockActivityTest {
	private Application app;
	/**
	 * Shadow of the system AlarmManager, which lists what the code under test scheduled; the tests
	 * fire those alarms through it by hand.
	 */
	private ShadowAlarmManager alarms;
	/**
	 * Content URIs of the alarm tones inserted in setUp: storePills rings with argon, and the
	 * ringtone test chooses oxygen.
	 */
	private Uri argon;
	private Uri oxygen;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The cast selects the shadowOf overload that returns a ShadowAlarmManager.
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// The device's tones: alarm tones of the system volume and a ringtone that is none.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		// Oxygen is inserted before Argon, so the tone menu's Argon-first order checked later is
		// not insertion order.
		oxygen = addTone("Oxygen", "is_alarm");
		argon = addTone("Argon", "is_alarm");
		// This row carries the is_ringtone flag, not is_alarm.
		addTone("Ring Ring", "is_ringtone");
	}

	/**
	 * Inserts a row into the internal audio table with the title and a 1 in the given flag column,
	 * and returns the new row's URI, whose string form serves as an alarm's ringtone.
	 */
	private Uri addTone(String title, String kind) {
		ContentValues v = new ContentValues();
		v.put("title", title);
		v.put(kind, 1);
		return app.getContentResolver().insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, v);
	}

	/** Starts an activity, reports TTS ready and accepts the agreement. */
	private static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return AppStart.startScreen(cls, intent);
	}

	private static String spoken() {
		// Joins every utterance of the most recent TextToSpeech instance with "|", so endsWith
		// checks test the latest speech and "|X" anchors a whole utterance.
		return String.join("|", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
	}

	/**
	 * Sends a down and an up event as one press, then idles the main looper so that handlers
	 * posted by the press have run before the caller asserts.
	 */
	private static void key(View target, int code) {
		target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		ShadowLooper.idleMainLooper();
	}

	private static void click(ListView list, int position) {
		// Passes the row's laid-out child and the adapter's real id, so listeners see what a tap
		// would give.
		list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
		ShadowLooper.idleMainLooper();
	}

	/** Quick menu, "New alarm". */
	private AlarmEditDialog newAlarm(MAClockActivity a) {
		key(a.getWindow().getDecorView(), KeyEvent.KEYCODE_MENU);
		ListView menu = ((AccessibleOptionsMenu) ShadowDialog.getLatestDialog()).getListView();
		// Checks that row 0 reads as the new-alarm label before clicking it, so a reordered menu
		// fails here rather than later.
		assertEquals(app.getString(R.string.clock_new_alarm), menu.getAdapter().getItem(0));
		click(menu, 0);
		return (AlarmEditDialog) ShadowDialog.getLatestDialog();
	}

	private static void ok(AlarmEditDialog d) {
		// Presses the dialog's OK button and idles the looper so that work posted by the save has
		// run before the caller asserts.
		d.findViewById(R.id.clock_editalarm_okbutton).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Converts a trigger time to a Calendar in the default time zone, so the hour, minute and
	 * weekday checks use local time.
	 */
	private static Calendar at(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return c;
	}

	/** Stores and schedules "Pills" at 6:00, ringing once with Argon. */
	private void storePills() {
		// Builds the alarm straight through MAAlarmManager, bypassing the dialog; only hour, name
		// and ringtone are set, so the minute and recurrence keep the entry's defaults.
		// updateSystemAlarms follows addAlarmToDB so that the tests find the alarm among the
		// scheduled alarms.
		MAAlarmManager manager = new MAAlarmManager(app);
		MAAlarmEntry e = new MAAlarmEntry();
		e.setHour(6);
		e.setName("Pills");
		e.setRingtone(argon.toString());
		manager.addAlarmToDB(e);
		manager.updateSystemAlarms();
	}

	@Test
	public void clockListsAlarmsStoresSchedulesReschedulesAndCancels() {
		MAClockActivity a = start(MAClockActivity.class, null);
		AlarmEditDialog d = newAlarm(a);
		AccessibleTimePickerCF time = d.findViewById(R.id.clock_alarmtime_picker);
		// 7:30 with the description Gym gives the list label "07:30 Gym": the hour is zero-padded
		// and followed by the description.
		time.setCurrentHour(7);
		time.setCurrentMinute(30);
		((AccessibleEditView) d.findViewById(R.id.clock_alarmdescription_edit)).setText("Gym");
		// Repeats on Monday and Friday: the day options follow "Does not repeat".
		d.findViewById(R.id.clock_alarmrecurrence_spinner).performClick();
		Dialog dayList = ShadowDialog.getLatestDialog();
		// The recurrence list is the first child of the day dialog's content frame; rows 1 and 5
		// tick Monday and Friday.
		ListView days = (ListView) ((ViewGroup) dayList.findViewById(android.R.id.content)).getChildAt(0);
		click(days, 1);
		click(days, 5);
		dayList.dismiss();
		ok(d);
		assertEquals("07:30 Gym", a.getListAdapter().getItem(0));
		assertTrue(spoken().contains(app.getString(R.string.clock_alarm_set_notification)));
		List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		// One scheduled entry for the alarm, not one per repeat day.
		assertEquals(1, scheduled.size());
		long now = System.currentTimeMillis();
		Calendar next = at(scheduled.get(0).triggerAtTime);
		assertEquals(7, next.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, next.get(Calendar.MINUTE));
		// The next trigger falls on whichever of the two days comes first from now, so either day
		// is accepted.
		int day = next.get(Calendar.DAY_OF_WEEK);
		assertTrue(day == Calendar.MONDAY || day == Calendar.FRIDAY);
		// Friday to Monday is the longest wait, four days
		assertTrue(next.getTimeInMillis() > now && next.getTimeInMillis() <= now + 4 * 24 * 3600 * 1000L);
		// The PendingIntent's saved intent targets AlarmReceiver and carries the description as
		// NAME and a positive database ID.
		Intent ring = shadowOf(scheduled.get(0).operation).getSavedIntent();
		assertEquals(AlarmReceiver.class.getName(), ring.getComponent().getClassName());
		assertEquals("Gym", ring.getStringExtra("NAME"));
		assertTrue(ring.getLongExtra("ID", 0) > 0);

		// Editing reschedules it.
		a.getListView().performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		// The click on row 0 opened the edit dialog filled with the stored alarm: only the hour is
		// changed, and minute 30 and Gym are kept.
		d = (AlarmEditDialog) ShadowDialog.getLatestDialog();
		((AccessibleTimePickerCF) d.findViewById(R.id.clock_alarmtime_picker)).setCurrentHour(8);
		ok(d);
		assertEquals("08:30 Gym", a.getListAdapter().getItem(0));
		// Saving replaces the scheduled alarm rather than adding one: there is still one entry,
		// now at hour 8.
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertEquals(8, at(alarms.getScheduledAlarms().get(0).triggerAtTime).get(Calendar.HOUR_OF_DAY));

		// Turned inactive, it is cancelled.
		a.getListView().performItemClick(null, 0, 0);
		ShadowLooper.idleMainLooper();
		d = (AlarmEditDialog) ShadowDialog.getLatestDialog();
		((AccessibleCheckbox) d.findViewById(R.id.clock_activealarm_checkbox)).setChecked(false);
		// With active unticked, saving removes the AlarmManager entry but keeps the alarm listed,
		// with the disabled marker after a comma.
		ok(d);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals("08:30 Gym, " + app.getString(R.string.access_disabled), a.getListAdapter().getItem(0));
	}

	@Test
	public void dueAlarmRingsInFireActivityWithSnoozeStopAndName() {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Registers Argon as playable with a 1000 ms duration and no preparation delay; the create
		// listener collects every player the activity creates.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, argon), new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		storePills();
		// Firing the scheduled alarm runs its intent, which leads to AlarmFireActivity being
		// started with the alarm's ringtone.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
		Intent fire = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmFireActivity.class.getName(), fire.getComponent().getClassName());
		assertEquals(argon.toString(), fire.getStringExtra("RINGTONE"));
		// It rang once: not scheduled again.
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		// Robolectric only records the started intent, so the fire activity is launched by hand
		// from it.
		AlarmFireActivity a = start(AlarmFireActivity.class, fire);
		assertEquals("Pills", ((TextView) a.findViewById(R.id.clock_alarm_fire_description)).getText().toString());
		ShadowVibrator vibrator = shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE));
		assertTrue(vibrator.isVibrating());
		assertTrue(players.get(0).isPlaying());
		key(a.getWindow().getDecorView(), KeyEvent.KEYCODE_ENTER);
		assertTrue(spoken().endsWith("Pills"));
		// Volume up snoozes: the snooze message formatted with 10 is spoken and vibration stops at
		// once, and after 2 seconds of looper time the activity is finishing.
		key(a.getWindow().getDecorView(), KeyEvent.KEYCODE_VOLUME_UP);
		assertTrue(spoken().endsWith(String.format(app.getString(R.string.clock_snooze_alarm_format), 10)));
		assertFalse(vibrator.isVibrating());
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(a.isFinishing());
		ScheduledAlarm snooze = alarms.peekNextScheduledAlarm();
		// A snooze of 600 * 1000 = 600000 ms from now, allowing a 60 second margin for the time
		// the test itself takes.
		long inTen = System.currentTimeMillis() + 600 * 1000L;
		assertTrue(Math.abs(snooze.triggerAtTime - inTen) < 60 * 1000L);
		// The snoozed alarm fires like the original and carries the same NAME.
		alarms.fireAlarm(snooze);
		ShadowLooper.idleMainLooper();
		fire = shadowOf(app).getNextStartedActivity();
		assertEquals("Pills", fire.getStringExtra("NAME"));

		AlarmFireActivity again = start(AlarmFireActivity.class, fire);
		// Dpad down on the second ring dismisses it: the activity finishes and nothing stays
		// scheduled, so a ring-once alarm ends after the snooze.
		key(again.getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(again.isFinishing());
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void alarmWhoseToneCannotBePlayedRingsTheDefaultAlarmToneAndEnterSpeaksTheNameOnce() {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Argon cannot be played; the system's alarm tone can.
		DataSource alarmTone = DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI);
		// Only the system default alarm URI gets media info here, so a player given Argon has
		// nothing to play.
		ShadowMediaPlayer.addMediaInfo(alarmTone, new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		storePills();
		// The saved intent is read without firing; getNextScheduledAlarm also removes the entry
		// from the shadow's list.
		Intent fire = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		AlarmFireActivity a = start(AlarmFireActivity.class, fire);
		// The player now playing is the last one created, and its data source is the default alarm
		// tone.
		MediaPlayer player = players.get(players.size() - 1);
		assertTrue(player.isPlaying());
		assertEquals(alarmTone, shadowOf(player).getDataSource());
		// One press of Enter: the name once, then the tone again.
		key(a.getWindow().getDecorView(), KeyEvent.KEYCODE_ENTER);
		assertTrue(spoken().endsWith("|Pills") && !spoken().endsWith("Pills|Pills"));
		assertTrue(players.get(players.size() - 1).isPlaying());
	}

	@Test
	public void callRingingOrInProgressStopsTheAlarm() {
		storePills();
		Intent fire = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		AlarmFireActivity a = start(AlarmFireActivity.class, fire);
		ShadowVibrator vibrator = shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE));
		assertTrue(vibrator.isVibrating());
		// Setting the shadow TelephonyManager's call state to ringing finishes the activity and
		// stops vibration with no further looper idle.
		shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(a.isFinishing());
		assertFalse(vibrator.isVibrating());

		// With the common preference saying the call is not idle, a fire activity finishes as soon
		// as it starts and never vibrates.
		AccessiblePreferenceUtil.getCommonSharedPreferences(app).edit().putBoolean("access_commonprefs_iscallidle", false).commit();
		AlarmFireActivity inCall = start(AlarmFireActivity.class, fire);
		assertTrue(inCall.isFinishing());
		assertFalse(vibrator.isVibrating());
	}

	/** The tone menu the ringtone control has just opened. */
	private static AccessibleOptionsMenu toneMenu() {
		Dialog menu = ShadowDialog.getLatestDialog();
		// Dismissed menus remain the latest dialog, so isShowing proves that each opening produced
		// a new, showing menu.
		assertTrue(menu instanceof AccessibleOptionsMenu && menu.isShowing());
		return (AccessibleOptionsMenu) menu;
	}

	@Test
	public void ringtoneListOffersTheAlarmTonesAndStoresTheChosenOne() {
		MAClockActivity a = start(MAClockActivity.class, null);
		AlarmEditDialog d = newAlarm(a);
		// The dialog speaks its first field once.
		String edit = "|" + app.getString(R.string.access_edit_name);
		assertTrue(spoken().endsWith(edit) && !spoken().endsWith(edit + edit));
		// Down from the days control, as the window moves the focus, lands on the ringtone control.
		View days = d.findViewById(R.id.clock_alarmrecurrence_spinner);
		days.requestFocus();
		days.focusSearch(View.FOCUS_DOWN).requestFocus(View.FOCUS_DOWN);
		View ringtone = d.findViewById(R.id.clock_alarmringtone_spinner);
		assertTrue(ringtone.isFocused());
		// Focusing the ringtone control speaks its combo box role as the last utterance.
		assertTrue(spoken().endsWith("|" + app.getString(R.string.access_combobox_name)));
		// Its touch action, braille Enter and the centre key each open the tone menu.
		((AccessibleView) ringtone).onTouchAction();
		toneMenu().dismiss();
		// The braille command goes through the activity's braille client, and the looper is idled
		// before the menu is checked.
		a.getBrailleClient().invokeCommand(new BrailleKeys(BrailleKeys.OPERATION_ENGINECOMMAND, 0, 0, 0, 0, null, 4));
		ShadowLooper.idleMainLooper();
		toneMenu().dismiss();
		key(d.getWindow().getDecorView(), KeyEvent.KEYCODE_DPAD_CENTER);
		ListView tones = toneMenu().getListView();
		// Only the two is_alarm rows are offered, and Ring Ring is left out; Argon comes first,
		// although it was inserted after Oxygen.
		assertEquals(2, tones.getAdapter().getCount());
		assertEquals("Argon", tones.getAdapter().getItem(0));
		assertEquals("Oxygen", tones.getAdapter().getItem(1));
		// Row 1 is Oxygen, and OK stores its URI string both as the alarm's ringtone and in the
		// scheduled intent's RINGTONE extra.
		click(tones, 1);
		ok(d);
		assertEquals(oxygen.toString(), new MAAlarmManager(app).getAlarms().get(0).getRingtone());
		Intent ring = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(oxygen.toString(), ring.getStringExtra("RINGTONE"));
	}

	@Test
	public void brailleEnterOnAFieldOfTheAlarmDialogActsInTheDialog() throws Exception {
		// The display is paired before the screen starts and awaited after it, and only then is
		// the alarm dialog opened.
		HostSetup.pairBrailleDisplay(app);
		MAClockActivity a = start(MAClockActivity.class, null);
		HostSetup.awaitBraille();
		AlarmEditDialog d = newAlarm(a);
		View days = d.findViewById(R.id.clock_alarmrecurrence_spinner);
		d.findViewById(R.id.clock_alarmdescription_edit).requestFocus();
		// The key is pressed with the description field focused, and the wait ends once the days
		// control gains focus.
		HostSetup.display.pressKey(4);
		// As the keyboard's Enter: on to the next field of the dialog, no second dialog.
		HostSetup.awaitBraille(days::isFocused);
		assertTrue(days.isFocused());
		// The latest dialog is still the edit dialog, so the key opened no menu or other dialog.
		assertEquals(d, ShadowDialog.getLatestDialog());
	}
}
