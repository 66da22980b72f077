/*
 * Drives MAAccessibilityService under Robolectric and checks what it speaks through the shadowed
 * TextToSpeech. Every test starts from start(): it fetches the common preferences, creates the
 * service, connects it through the host setup and reports a successful speech init. The helpers
 * build events of another app whose source node is visible and enabled, hand them straight to
 * onAccessibilityEvent, idle the main looper and return only the utterances added by that event,
 * joined by "|". Tests write preferences with commit() between sends so that later events run
 * under the new setting, and they also check global actions, node actions, service flags and an
 * editor's text.
 */
package es.cylatro.android.app.ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import es.cylatro.android.lib.accessibility.activity.AccessibilityTasksService;
import es.cylatro.android.lib.accessibility.braille.BrailleKeys;
import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceUtil;
import es.cylatro.android.start.AppStart;

/**
 * The screen reader as the system runs it: created, connected with the info of its manifest XML,
 * the TTS engine ready, and fed the accessibility events another app sends.
 */
@RunWith(RobolectricTestRunner.class)
public class MAAccessibilityServiceTest {
	/**
	 * Package of the simulated other app; it differs from the suite's own package, which
	 * leavingTheSuiteWarnsAndTurnsTouchExplorationOn uses to tell the two apart.
	 */
	private static final String APP = "com.example.notes";

	private MAAccessibilityService service;
	private SharedPreferences prefs;

	@Before
	public void start() throws Exception {
		// Tests switch service behaviour by writing keys into this store, so a setting changed
		// mid-test holds for every later send in that test.
		prefs = AccessiblePreferenceUtil.getCommonSharedPreferences(RuntimeEnvironment.getApplication());
		service = Robolectric.buildService(MAAccessibilityService.class).create().get();
		// initSpeech reads the most recently created TextToSpeech, so it has to run after the
		// service is created and connected.
		AppStart.HostSetup.connectAccessibilityService(service);
		initSpeech();
	}

	private void initSpeech() {
		// Reports a successful init to the engine's listener, then runs the main looper for one
		// second so that speech posted after the init, such as the welcome, takes place.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	private List<String> spoken() {
		// The list belongs to the newest TextToSpeech instance, so counts taken against it stay
		// valid only while no newer instance is created.
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

	/** Spoken since the given count, joined by "|". */
	private String spokenFrom(int from) {
		List<String> all = spoken();
		// For example, with 3 utterances before a send and 5 after, items 3 and 4 are joined as
		// "OK|button"; when nothing new was spoken the result is "".
		return String.join("|", all.subList(from, all.size()));
	}

	private static AccessibilityNodeInfo node(String cls, String text) {
		AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
		n.setClassName(cls);
		n.setText(text);
		n.setVisibleToUser(true);
		n.setEnabled(true);
		return n;
	}

	/** An event of another app with its source node, as the app's view sends it. */
	private AccessibilityEvent event(int type, String pkg, String cls, String... text) {
		AccessibilityEvent e = AccessibilityEvent.obtain(type);
		e.setPackageName(pkg);
		e.setClassName(cls);
		e.setEnabled(true);
		// The source node gets the first text, or null when none is given, as for the image and
		// list events.
		e.getText().addAll(Arrays.asList(text));
		((ShadowAccessibilityRecord) Shadow.extract(e)).setSourceNode(node(cls, text.length > 0 ? text[0] : null));
		return e;
	}

	/** Sends an event and returns what it made the service speak. */
	private String send(AccessibilityEvent e) {
		// Counting before the call lets send return only what this one event produced.
		int from = spoken().size();
		service.onAccessibilityEvent(e);
		// Two seconds of idling let delayed speech run before the new utterances are read.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		return spokenFrom(from);
	}

	@Test
	public void connectingSpeaksTheWelcomeOnce() {
		// After start the welcome has been spoken exactly once.
		assertEquals(1, spoken().stream().filter("Screen reader started."::equals).count());
		service.onServiceConnected();
		initSpeech();
		// A second connection and speech init must not repeat the welcome on the newest engine.
		assertFalse(spoken().contains("Screen reader started."));
	}

	@Test
	public void eventsOfAnotherAppAreSpokenByControlType() {
		int focused = AccessibilityEvent.TYPE_VIEW_FOCUSED;
		// A focused control is spoken as its text followed by its control type.
		assertEquals("OK|button", send(event(focused, APP, "android.widget.Button", "OK")));
		AccessibilityEvent box = event(focused, APP, "android.widget.CheckBox", "Sync");
		box.setChecked(true);
		assertEquals("Sync|check box|checked", send(box));
		assertEquals("cat|edit box", send(event(focused, APP, "android.widget.EditText", "cat")));
		AccessibilityEvent typed = event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, APP, "android.widget.EditText", "cats");
		typed.setFromIndex(3);
		typed.setAddedCount(1);
		// With fromIndex 3 and addedCount 1 on "cats", only the added character "s" is spoken.
		assertEquals("s", send(typed));
		// With the echo setting at "2", the space added at index 4 speaks the whole word "cats"
		// instead of the character.
		prefs.edit().putString("access_commonprefs_editingkeyboardecho", "2").commit();
		AccessibilityEvent space = event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, APP, "android.widget.EditText", "cats ");
		space.setFromIndex(4);
		space.setAddedCount(1);
		assertEquals("cats", send(space));
		AccessibilityEvent deleted = event(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED, APP, "android.widget.EditText", "cat");
		deleted.setBeforeText("cats");
		deleted.setFromIndex(3);
		deleted.setRemovedCount(1);
		// A deletion speaks the removed part: beforeText "cats" with one character removed at
		// index 3 gives "s".
		assertEquals("s", send(deleted));
		AccessibilityEvent image = event(focused, APP, "android.widget.ImageView");
		image.setContentDescription("Logo");
		assertEquals("Logo|image", send(image));
		AccessibilityEvent item = event(AccessibilityEvent.TYPE_VIEW_SELECTED, APP, "android.widget.TextView", "Milk");
		item.setItemCount(5);
		item.setCurrentItemIndex(2);
		// The zero-based index 2 of 5 items is spoken one-based as "3 of 5".
		assertEquals("Milk|3 of 5", send(item));
		// With list numbering turned off, the same event speaks only the item text.
		prefs.edit().putBoolean("access_commonprefs_turnofflistnumbering", true).commit();
		assertEquals("Milk", send(item));
		assertEquals("Notes|window", send(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, APP, "com.example.notes.Main", "Notes")));
		assertEquals("clicked|OK", send(event(AccessibilityEvent.TYPE_VIEW_CLICKED, APP, "android.widget.Button", "OK")));
		assertEquals("Saved", send(event(AccessibilityEvent.TYPE_ANNOUNCEMENT, APP, "android.widget.TextView", "Saved")));
		AccessibilityEvent mail = event(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED, APP, "android.app.Notification", "New mail");
		// A notification is silent until the system-notifications setting is turned on.
		assertEquals("", send(mail));
		prefs.edit().putBoolean("access_commonprefs_srspeaksystemnotifications", true).commit();
		assertEquals("New mail", send(mail));
		send(event(AccessibilityEvent.TYPE_VIEW_HOVER_EXIT, APP, "android.widget.ListView"));
		AccessibilityEvent scrolled = event(AccessibilityEvent.TYPE_VIEW_SCROLLED, APP, "android.widget.ListView");
		scrolled.setFromIndex(4);
		scrolled.setToIndex(9);
		scrolled.setItemCount(30);
		// The zero-based range 4 to 9 of 30 items is spoken one-based as items 5 to 10 of 30.
		assertEquals("Showing items from 5 to 10 of 30", send(scrolled));
	}

	@Test
	public void leavingTheSuiteWarnsAndTurnsTouchExplorationOn() {
		String suite = "es.cylatro.android.app.ma";
		// Inside the suite a window change speaks nothing and the touch exploration flag stays
		// clear.
		assertEquals("", send(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, suite, suite + ".MAMainActivity", "Accessible suite")));
		assertEquals(0, service.getServiceInfo().flags & AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE);
		assertEquals("Notes|window|You are leaving the accessible suite.",
				send(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, APP, "com.example.notes.Main", "Notes")));
		// Moving to another app adds the leaving warning after the window and sets the touch
		// exploration flag.
		assertTrue((service.getServiceInfo().flags & AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE) != 0);
		// With the leave notice turned off, returning to the suite and leaving again speaks only
		// the window.
		prefs.edit().putBoolean("access_commonprefs_srnotifymaleave", false).commit();
		send(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, suite, suite + ".MAMainActivity", "Accessible suite"));
		assertEquals("Notes|window", send(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, APP, "com.example.notes.Main", "Notes")));
	}

	@Test
	public void swipesMoveTheCursorAndCornerGesturesDoGlobalActions() {
		AccessibilityNodeInfo root = node("android.widget.FrameLayout", null);
		AccessibilityNodeInfo list = node("android.widget.ListView", null);
		list.setScrollable(true);
		shadowOf(root).addChild(node("android.widget.TextView", "Notes"));
		shadowOf(root).addChild(node("android.widget.Button", "Add"));
		shadowOf(root).addChild(list);
		// The active window holds a text, a button and a scrollable list, in that order.
		shadowOf(service).setRootInActiveWindow(root);
		int from = spoken().size();
		assertTrue(service.onGesture(AccessibilityService.GESTURE_SWIPE_DOWN));
		assertTrue(service.onGesture(AccessibilityService.GESTURE_SWIPE_DOWN));
		assertTrue(service.onGesture(AccessibilityService.GESTURE_SWIPE_UP));
		// Two swipes down reach the text and then the button; a swipe up returns to the text.
		assertEquals("Notes|Add|button|Notes", spokenFrom(from));
		service.onGesture(AccessibilityService.GESTURE_SWIPE_RIGHT);
		service.onGesture(AccessibilityService.GESTURE_SWIPE_LEFT);
		AccessibilityNodeInfo shownList = service.getRootInActiveWindow().getChild(2);
		// Swiping right and then left scrolls the list forward and then backward, in that order.
		assertEquals(Arrays.asList(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD),
				shadowOf(shownList).getPerformedActions());
		// Each of the four gestures from up-and-left through down-and-right is handled and maps in
		// turn to notifications, recents, back and home.
		for (int g = AccessibilityService.GESTURE_SWIPE_UP_AND_LEFT; g <= AccessibilityService.GESTURE_SWIPE_DOWN_AND_RIGHT; g++)
			assertTrue(service.onGesture(g));
		assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS, AccessibilityService.GLOBAL_ACTION_RECENTS,
				AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_HOME),
				shadowOf(service).getGlobalActionsPerformed());
	}

	@Test
	public void screenOffStopsSpeechAndScreenOnSpeaksTheLastWindow() {
		// The screen goes off while the window is being spoken.
		service.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, APP, "com.example.notes.Main", "Notes"));
		// The engine is captured so that its stopped state can be checked after the screen-off
		// broadcast.
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(tts).isStopped());
		// While the screen is off, a focus event speaks nothing.
		assertEquals("", send(event(AccessibilityEvent.TYPE_VIEW_FOCUSED, APP, "android.widget.Button", "OK")));
		int from = spoken().size();
		service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Turning the screen on speaks the last window again.
		assertEquals("Notes|window", spokenFrom(from));
	}

	@Test
	public void brailleCommandsAndTextReachTheEditorThroughTheInputMethod() {
		ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
		EditText edit = new EditText(other.get());
		other.get().setContentView(edit);
		edit.requestFocus();
		other.windowFocusChanged(true);
		// Binding this input method to the focused editor's connection gives braille text and
		// commands a path into the EditText.
		MAInputMethodService ime = Robolectric.buildService(MAInputMethodService.class).create().get();
		// The system binds its current input method to the focused editor.
		((InputMethod) ime.onCreateInputMethodInterface()).bindInput(
				new InputBinding(edit.onCreateInputConnection(new EditorInfo()), null, 0, 0));
		service.onBrailleAddTextToCurrentControl("milk", false);
		assertEquals("milk", edit.getText().toString());
		BrailleKeys backspace = new BrailleKeys();
		// The command built here as backspace removes the last character, so "milk" becomes "mil"
		// once the looper has run.
		backspace.setSuggestedCommand(2);
		service.onBrailleInvokeCommand(backspace);
		ShadowLooper.idleMainLooper();
		assertEquals("mil", edit.getText().toString());
	}

	@Test
	public void taskOneOpensTheNotificationShade() {
		// Task 1 performs only the notifications global action.
		assertTrue(AccessibilityTasksService.getInstance().doTask(1));
		assertEquals(Arrays.asList(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS), shadowOf(service).getGlobalActionsPerformed());
	}

	@Test
	public void afterTheTrialTimeoutEveryUtteranceAsksToRegister() {
		assertEquals("OK|button", send(event(AccessibilityEvent.TYPE_VIEW_FOCUSED, APP, "android.widget.Button", "OK")));
		// Ten idle minutes pass the trial timeout; afterwards the two utterances that a focused
		// button gave before, its text and its type, are each replaced by the register message.
		ShadowLooper.idleMainLooper(10, TimeUnit.MINUTES);
		String register = "Your trial period has ended. Please register the product to continue using it.";
		assertEquals(register + "|" + register, send(event(AccessibilityEvent.TYPE_VIEW_FOCUSED, APP, "android.widget.Button", "OK")));
	}
}
