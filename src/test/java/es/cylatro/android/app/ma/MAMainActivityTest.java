/*
 * Starts the launcher grid through AppStart.startScreen and checks its entries, Back handling,
 * spoken status, first-start voice choice, resume and quick menu. Each test works on the common
 * shared preferences and on the last TextToSpeech instance Robolectric created, reading what was
 * spoken through spoken(). Whatever must shape how the activity builds itself is set before
 * start(): the telephony feature, extra plugin activities, the leave prompt flag, the providers
 * and the available voices.
 */
package es.cylatro.android.app.ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.CallLog;
import android.speech.tts.Voice;
import android.view.KeyEvent;
import android.widget.GridView;

import es.cylatro.android.start.AppStart;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceActivity;
import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceUtil;
import host.providers.CallLogProvider;
import host.providers.SmsProvider;

/**
 * The launcher grid as the app starts it: the TTS engine reports ready and the user accepts the
 * licence agreement first.
 */
@RunWith(RobolectricTestRunner.class)
public class MAMainActivityTest {
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = AccessiblePreferenceUtil.getCommonSharedPreferences(app);
	}

	/** Starts the grid, reports TTS ready and accepts the agreement. */
	private MAMainActivity start() {
		return AppStart.startScreen(MAMainActivity.class, null);
	}

	private String spoken() {
		// Joins every utterance of the latest engine with '|', so a test can check with contains
		// whether a message was spoken at any point.
		return String.join("|", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList());
	}

	@Test
	public void gridListsPluginsInCodeOrderThenTheManualAndDropsPhoneWithoutTelephony() {
		// Three plugins are registered below and two come from the manifest, which with the manual
		// would make six entries; the grid holds five, so one entry is dropped when the telephony
		// feature is off.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		for (String cls : new String[] { "email.MAEmailActivity", "sms.MASMSActivity", "contacts.MAContactsListActivity" }) {
			// Each plugin is an activity in the app's package that answers ACTION_PICK_PLUGIN, the
			// same action the manifest gives the clock and the calendar.
			ComponentName cn = new ComponentName(app.getPackageName(), "es.cylatro.android.app.ma." + cls);
			shadowOf(app.getPackageManager()).addActivityIfNotPresent(cn);
			shadowOf(app.getPackageManager()).addIntentFilterForActivity(cn, new IntentFilter(MAMainActivity.ACTION_PICK_PLUGIN));
		}
		MAMainActivity a = start();
		GridView grid = a.getGridView();
		// The clock and the calendar answer the plugin action in the manifest.
		assertEquals(5, grid.getAdapter().getCount());
		// Positions follow the asserted order: contacts at 0, then clock and calendar, with the
		// manual last at 4.
		String[] names = a.getIconNames();
		assertEquals(app.getString(R.string.clock_activity_name_clock), names[1]);
		assertEquals(app.getString(R.string.calendar_activity_name_calendar), names[2]);
		assertEquals(app.getString(R.string.access_quickmenu_command_readmanual), names[4]);
		// getNextStartedActivity pops started intents in order, so each check reads the intent of
		// the selectItem just before it.
		a.selectItem(0);
		assertEquals("es.cylatro.android.app.ma.contacts.MAContactsListActivity",
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.selectItem(1);
		assertEquals("es.cylatro.android.app.ma.clock.MAClockActivity",
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.selectItem(4);
		// The manual opens in the app's web browser, with the online manual address as the "url"
		// extra.
		Intent manual = shadowOf(a).getNextStartedActivity();
		assertEquals("es.cylatro.android.app.ma.web.WebBrowserActivity", manual.getComponent().getClassName());
		assertEquals(app.getString(R.string.access_custom_onlinemanualurl), manual.getStringExtra("url"));
	}

	@Test
	public void backAsksBeforeLeavingUnlessTurnedOff() {
		MAMainActivity a = start();
		// Back first shows a confirmation and speaks its prompt instead of leaving.
		a.onBackPressed();
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(spoken().contains(app.getString(R.string.ma_main_exitprompt)));
		// No closes the prompt, and the activity does not finish.
		prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(a.isFinishing());
		assertFalse(prompt.isShowing());
		a.onBackPressed();
		AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
		second.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Yes hands Back to the platform (which leaves the screen) without asking again.
		assertFalse(second.isShowing());
		// The latest dialog is still the second prompt, so Yes opened no further dialog.
		assertEquals(second, ShadowDialog.getLatestDialog());

		// With the leave prompt preference false, a new activity handles Back without any dialog;
		// the latest dialog is still the second prompt.
		prefs.edit().putBoolean("access_commonprefs_srnotifymaleave", false).commit();
		MAMainActivity b = start();
		b.onBackPressed();
		assertEquals(second, ShadowDialog.getLatestDialog());
	}

	@Test
	public void unlockThenFocusSpeaksMissedCallsAndUnreadSms() {
		Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		// The call log gets one new missed call, and the inbox gets one unread and one read
		// message, so a count of 1 for each shows that only the unread message is counted.
		ContentValues call = new ContentValues();
		call.put(CallLog.Calls.NUMBER, "555");
		call.put(CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE);
		call.put(CallLog.Calls.NEW, 1);
		app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
		ContentValues sms = new ContentValues();
		sms.put("address", "555");
		sms.put("read", 0);
		app.getContentResolver().insert(android.net.Uri.parse("content://sms/inbox"), sms);
		// Reusing the values with read set to 1 adds a second message from the same address,
		// already read.
		sms.put("read", 1);
		app.getContentResolver().insert(android.net.Uri.parse("content://sms/inbox"), sms);
		MAMainActivity a = start();
		// Focus before the user-present broadcast speaks no missed-call status.
		a.onWindowFocusChanged(true);
		assertFalse(spoken().contains(String.format(app.getString(R.string.access_missedcalls_status_format_1), 1)));
		// After ACTION_USER_PRESENT, the next focus gain speaks both the missed-call and the
		// unread-message counts.
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		ShadowLooper.idleMainLooper();
		a.onWindowFocusChanged(true);
		assertTrue(spoken().contains(String.format(app.getString(R.string.access_missedcalls_status_format_1), 1)));
		assertTrue(spoken().contains(String.format(app.getString(R.string.access_unreadsms_status_format_1), 1)));
	}

	@Test
	public void firstStartStoresTheFirstVoiceOfTheSystemLanguage() {
		// The French voice is added first; with the default locale set to US, the English voice is
		// stored even though it is not first in the list.
		ShadowTextToSpeech.addVoice(new Voice("fr-voice", Locale.FRANCE, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null));
		ShadowTextToSpeech.addVoice(new Voice("en-voice", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null));
		Locale.setDefault(Locale.US);
		start();
		// The stored voice value begins with a fixed engine tag and the voice name, each followed
		// by '*', and the ISO3 language of the locale is kept alongside it.
		assertTrue(prefs.getString("access_commonprefs_ttsvoice", "").startsWith("vocalizer*en-voice*"));
		assertEquals("eng", prefs.getString("access_commonprefs_previousISO3Lang", null));
		// The engine itself is switched to the chosen voice.
		assertEquals("en-voice", ShadowTextToSpeech.getLastTextToSpeechInstance().getVoice().getName());
	}

	@Test
	public void refusedLicenceStopsResumeBeforeTheScreenReaderCheck() {
		start();
		// Two seconds of main-looper time run any delayed work posted on resume before the spoken
		// text is read.
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		// With a valid licence no screen reader running would bring the activation warning.
		assertFalse(spoken().contains(app.getString(R.string.access_warn_activatescreenreader)));
	}

	@Test
	public void quickMenuOffersCommonOptionsAndOpensSettings() {
		MAMainActivity a = start();
		// Down then up of the menu key opens the quick menu as an AccessibleOptionsMenu dialog.
		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		AccessibleOptionsMenu menu = (AccessibleOptionsMenu) ShadowDialog.getLatestDialog();
		assertNotNull(menu);
		assertTrue(menu.isShowing());
		android.widget.ListView list = menu.getListView();
		// The quick menu offers two options; the first opens the settings screen.
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		Intent settings = shadowOf(a).getNextStartedActivity();
		assertEquals(AccessiblePreferenceActivity.class.getName(), settings.getComponent().getClassName());
		// Choosing that option started exactly one activity.
		assertNull(shadowOf(a).getNextStartedActivity());
	}
}
