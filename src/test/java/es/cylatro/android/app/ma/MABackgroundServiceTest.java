/*
 * Drives the phone helper service through call-state changes and braille commands, then checks
 * what it asked of the telephony host, the speech engine, the preferences and the braille server.
 * setUp installs a new TelephonyService and a contacts provider holding one contact. It also
 * registers a stub braille server with the package manager and binds it through the shadow
 * application, then creates the service and idles the main looper. callState and command each idle
 * the looper after acting, so posted work has run before assertions read the recorded braille
 * list, the telephony requests or the spoken text.
 */
package es.cylatro.android.app.ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import es.cylatro.android.lib.accessibility.braille.BrailleKeys;
import es.cylatro.android.lib.accessibility.braille.BrailleMessage;
import es.cylatro.android.lib.accessibility.braille.BrailleServer;
import es.cylatro.android.lib.accessibility.braille.IBrailleCallback;
import es.cylatro.android.lib.accessibility.braille.IBrailleServer;
import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceUtil;
import es.cylatro.android.start.HostRunner;
import es.cylatro.android.start.HostRunner.DeviceTelephonyManager;
import host.providers.ContactsProvider;
import host.telephony.TelephonyService;

/**
 * The phone helper created as a service, with the call state changed through Robolectric's
 * telephony; its braille client binds a braille server of the test that records the messages the
 * client sends (the path from the server to the display is tried in BrailleServerTest).
 */
@RunWith(HostRunner.class)
public class MABackgroundServiceTest {
	private Application app;
	private SharedPreferences prefs;
	private MABackgroundService service;
	/** What the braille server was asked to show: the texts, and "#n" for the other actions. */
	private final List<String> braille = new ArrayList<String>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = AccessiblePreferenceUtil.getCommonSharedPreferences(app);
		// A new TelephonyService per test starts each test with an empty request list; the last
		// test sets it to null to reach the fallback path.
		DeviceTelephonyManager.service = new TelephonyService();
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		// The stored number has spaces and a country prefix, while the ringing tests report the
		// bare nine digits, so the lookup asserted in the first test matches across that
		// difference.
		contact("Ana Lopez", "+34 600 111 222");
		// The braille server the braille client finds and binds, recording what the display shows
		ComponentName server = new ComponentName(app, BrailleServer.class);
		// The action string is the server's class name, in the default category, so an implicit
		// intent with that action resolves to the component added below.
		IntentFilter filter = new IntentFilter(BrailleServer.class.getName());
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(server);
		shadowOf(app.getPackageManager()).addIntentFilterForService(server, filter);
		// Every bind to the component receives this stub: it reports braille as enabled and
		// ignores connection, settings and callback calls.
		shadowOf(app).setComponentNameAndServiceForBindService(server, new IBrailleServer.Stub() {
			public boolean isBrailleEnabled() { return true; }
			public void addMessage(BrailleMessage m) { braille.add(m.mText != null ? m.mText : "#" + m.mAction); }
			public void connectDevice() {}
			public void disconnectDevice() {}
			public void notifySettingsChange(String key) {}
			public void setClientCallback(IBrailleCallback callback, long timestamp) {}
		});
		service = Robolectric.buildService(MABackgroundService.class).create().get();
		// Idling after create lets the bind and any posted startup work finish before a test
		// changes the call state.
		ShadowLooper.idleMainLooper();
	}

	/** Adds a contact with a name and a phone number through the contacts provider. */
	private void contact(String name, String number) {
		ContentValues v = new ContentValues();
		v.put(RawContacts.ACCOUNT_NAME, "owner@gmail.com");
		v.put(RawContacts.ACCOUNT_TYPE, "com.google");
		long raw = ContentUris.parseId(app.getContentResolver().insert(RawContacts.CONTENT_URI, v));
		v.clear();
		v.put(Data.RAW_CONTACT_ID, raw);
		v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		v.put(StructuredName.DISPLAY_NAME, name);
		app.getContentResolver().insert(Data.CONTENT_URI, v);
		v.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		v.put(Phone.NUMBER, number);
		app.getContentResolver().insert(Data.CONTENT_URI, v);
	}

	private void callState(int state, String number) {
		// The shadow TelephonyManager notifies registered listeners of the new state and number;
		// idling then runs whatever they posted.
		shadowOf(service.getSystemService(TelephonyManager.class)).setCallState(state, number);
		ShadowLooper.idleMainLooper();
	}

	/** A braille command as the braille client hands it to the service. */
	private void command(int command) {
		// Only the last argument, the command number, varies between calls; the operation marks
		// the keys as an engine command.
		service.onBrailleInvokeCommand(new BrailleKeys(BrailleKeys.OPERATION_ENGINECOMMAND, 0, 0, 0, 0, null, command));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void incomingCallOfAKnownNumberShowsTheCallerIdOnBraille() {
		callState(TelephonyManager.CALL_STATE_RINGING, "600111222");
		// The default true makes this fail unless ringing wrote false under the call-idle key.
		assertFalse(prefs.getBoolean("access_commonprefs_iscallidle", true));
		// The caller's name is recorded between action 10 before it and action 8 after it.
		assertEquals("[#10, Ana Lopez, #8]", braille.toString());
	}

	@Test
	public void mainCommandWhileRingingSilencesTheRingerAndSpeaksTheCaller() {
		// The first ring is from a number with no contact, so the number itself is spoken; the
		// second ring is the stored contact, spoken by name.
		callState(TelephonyManager.CALL_STATE_RINGING, "600999888");
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Reporting the engine ready before the first command, so the speech is recorded on this
		// instance.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		command(4);
		// An idle state between the two rings ends the first call before the second begins.
		callState(TelephonyManager.CALL_STATE_IDLE, null);
		callState(TelephonyManager.CALL_STATE_RINGING, "600111222");
		command(4);
		// Command 4 while ringing makes one silenceRinger request per ring.
		assertEquals("[silenceRinger, silenceRinger]", DeviceTelephonyManager.service.requests.toString());
		assertEquals("[600999888, Ana Lopez]", shadowOf(tts).getSpokenTextList().toString());
	}

	@Test
	public void commands68And69AnswerAndEndTheCallAndAnsweringFallsBackToTheHeadsetButton() {
		// While ringing, command 68 requests answerRingingCall; once off hook the same command
		// requests endCall, and so does 69.
		callState(TelephonyManager.CALL_STATE_RINGING, "600999888");
		command(68);
		callState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		command(68);
		command(69);
		assertEquals("[answerRingingCall, endCall, endCall]", DeviceTelephonyManager.service.requests.toString());

		// With no telephony service, answering the next ring instead broadcasts a media-button
		// intent carrying the headset hook key.
		DeviceTelephonyManager.service = null;
		callState(TelephonyManager.CALL_STATE_IDLE, null);
		callState(TelephonyManager.CALL_STATE_RINGING, "600999888");
		command(68);
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the last broadcast is checked, the one holding the key event asserted below.
		Intent up = sent.get(sent.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_BUTTON, up.getAction());
		assertEquals(KeyEvent.KEYCODE_HEADSETHOOK, ((KeyEvent) up.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
	}

	@Test
	public void ringingFlashesTheDisplayOffHookStopsItAndIdleMarksTheCallIdle() {
		// With the ringing action preference set to "1", ringing then off hook record actions 9
		// and 10 and no caller name, unlike the first test.
		prefs.edit().putString("access_commonprefs_brailleringingaction", "1").commit();
		callState(TelephonyManager.CALL_STATE_RINGING, "600111222");
		callState(TelephonyManager.CALL_STATE_OFFHOOK, null);
		assertEquals("[#9, #10]", braille.toString());
		callState(TelephonyManager.CALL_STATE_IDLE, null);
		// The default false makes this pass only if going idle wrote true.
		assertTrue(prefs.getBoolean("access_commonprefs_iscallidle", false));
	}
}
