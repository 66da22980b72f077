/*
 * Drives the common settings screen end to end under Robolectric. Each test starts the launcher,
 * presses Menu, picks Settings in its quick menu and builds the settings activity from the intent
 * that choice started. It then sends key presses and checks what the newest TTS engine spoke, what
 * the common shared preferences hold, and the windows' state. openSettings fills the fields that
 * the later steps read, and ready() must follow every activity start so that speech is initialised
 * and the agreement accepted before any key is sent.
 */
package es.cylatro.android.lib.accessibility.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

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
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;

import es.cylatro.android.start.AppStart;
import es.cylatro.android.start.AppStart.HostSetup;
import es.cylatro.android.app.ma.MAMainActivity;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;

/**
 * The common settings screen as the app opens it: the launcher's quick menu offers it, the keys
 * move through it, and its values reach the running screens.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessiblePreferenceActivityTest {
	private Application app;
	private SharedPreferences prefs;
	/**
	 * Kept from the launcher, because once the settings screen starts, getLastTextToSpeechInstance
	 * returns that screen's engine instead.
	 */
	private TextToSpeech launcherTts;
	private MAMainActivity main;
	private AccessiblePreferenceActivity settings;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The store that every preference assertion reads, and the one pairBrailleDisplay writes
		// its display settings into.
		prefs = AccessiblePreferenceUtil.getCommonSharedPreferences(app);
	}

	/** The TTS engine of the last screen reports ready; the licence agreement is accepted. */
	private static void ready() {
		AppStart.acceptAgreement();
		// The 300 ms of device time lets delayed posts, such as spoken feedback, run before the
		// next step.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
	}

	/** Starts the launcher, chooses Settings in its quick menu and starts what it asks for. */
	private void openSettings() {
		main = Robolectric.buildActivity(MAMainActivity.class).setup().get();
		ready();
		// Has to be read here, before the settings activity creates its own engine.
		launcherTts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		keys(main.getWindow(), KeyEvent.KEYCODE_MENU);
		choose(app.getString(es.cylatro.android.lib.accessibility.R.string.access_quickmenu_command_settings));
		// The intent the quick menu choice fired; building the activity from it gives the screen
		// exactly what the launcher asked for.
		Intent intent = shadowOf(main).getNextStartedActivity();
		settings = Robolectric.buildActivity(AccessiblePreferenceActivity.class, intent).setup().get();
		ready();
	}

	private static void keys(Window w, int... codes) {
		for (int code : codes) {
			// Both down and up are sent for each key, then 300 ms pass, so the speech of one key
			// is recorded before the next key arrives.
			w.getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			w.getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		}
	}

	/** Chooses options of the quick menu (or of a list dialog) by their labels. */
	private static void choose(String... labels) {
		// The dialog is read once, but its list is read again for each label, so a later label is
		// found in the list that the previous choice put in the same dialog.
		Dialog d = ShadowDialog.getLatestDialog();
		for (String label : labels) {
			ListView l = (d instanceof AccessibleOptionsMenu) ? ((AccessibleOptionsMenu) d).getListView() : ((AlertDialog) d).getListView();
			int i = 0;
			// The search has no bound: a label that is not present runs past the adapter's end,
			// and the test fails with an exception.
			while (!label.equals(l.getAdapter().getItem(i).toString()))
				i++;
			l.performItemClick(l.getChildAt(i), i, l.getAdapter().getItemId(i));
			ShadowLooper.idleMainLooper();
		}
	}

	private List<String> spoken() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

	private String spokenSince(int from) {
		// from is an earlier size of the list, so this joins with "|" only what was spoken after
		// that point.
		return String.join("|", spoken().subList(from, spoken().size()));
	}

	/** Opens the 6-dot braille table, a text setting: its dialog with the edit field. */
	private Dialog openTextSetting() {
		// Down to the second item, Enter into its sub-screen, four more downs, then Enter opens
		// the edit dialog.
		keys(settings.getWindow(), KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
				KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void settingsOpenFromTheLauncherAndEachItemIsSpoken() {
		openSettings();
		// On open the screen speaks its title, "list", then the first item and its position.
		assertTrue(String.join("|", spoken()).endsWith("Settings|list|Speech|1 of 6"));
		int n = spoken().size();
		keys(settings.getWindow(), KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
				KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
		// Six downs over six items: the sixth down has nowhere to go, so item 6 is spoken a second
		// time.
		assertEquals("Braille|2 of 6|Editing|3 of 6|Sound and vibration|4 of 6|Virtual keyboard|5 of 6"
				+ "|Privacy screen|check box|not checked|6 of 6|Privacy screen|check box|not checked|6 of 6", spokenSince(n));
	}

	@Test
	public void subScreenOpensWithItsValuesAndBackReturns() {
		openSettings();
		int n = spoken().size();
		keys(settings.getWindow(), KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_DOWN);
		// Enter on Editing speaks the sub-screen's title and "list" before its first item, so the
		// sub-screen opens with its values read.
		assertEquals("Braille|2 of 6|Editing|3 of 6|Editing|list|Keyboard echo|Characters and words|1 of 4"
				+ "|Speak deleted characters|check box|checked|2 of 4", spokenSince(n));
		n = spoken().size();
		keys(settings.getWindow(), KeyEvent.KEYCODE_BACK);
		// Back returns to the top list, spoken again from item 1.
		assertEquals("Settings|list|Speech|1 of 6", spokenSince(n));
	}

	@Test
	public void checkBoxTogglesAndThePrivacyScreenDarkensUnderOneKey() {
		openSettings();
		// Five downs from item 1 reach item 6, the privacy screen check box.
		keys(settings.getWindow(), KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
				KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
		int n = spoken().size();
		keys(settings.getWindow(), KeyEvent.KEYCODE_ENTER);
		assertEquals("Privacy screen|check box|checked|6 of 6", spokenSince(n));
		assertTrue(prefs.getBoolean("accessibility_commonprefs_privacyscreen", false));
		// Brightness 0 on the settings window and on the launcher's window shows that the stored
		// value reaches a screen that is already running.
		assertEquals(0f, settings.getWindow().getAttributes().screenBrightness, 0f);
		assertEquals(0f, main.getWindow().getAttributes().screenBrightness, 0f);
		// Settings opened again show the check box from the same key and leave it on.
		Robolectric.buildActivity(AccessiblePreferenceActivity.class, settings.getIntent()).setup();
		ready();
		assertTrue(prefs.getBoolean("accessibility_commonprefs_privacyscreen", false));
	}

	@Test
	public void keyboardEchoSetToWordsMakesTheEditFieldSpeakWholeWords() {
		openSettings();
		keys(settings.getWindow(), KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_ENTER);
		int n = spoken().size();
		keys(settings.getWindow(), KeyEvent.KEYCODE_ENTER);
		// The choices are spoken last, starting at the current one.
		assertTrue(spokenSince(n).endsWith("|menu|Characters and words 4 of 4"));
		choose("Words");
		// The choice "Words" is stored as the string "2".
		assertEquals("2", prefs.getString("access_commonprefs_editingkeyboardecho", null));
		// Back leaves the Editing sub-screen so that openTextSetting's key path starts from the
		// top list.
		keys(settings.getWindow(), KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_UP);
		Dialog edit = openTextSetting();
		n = spoken().size();
		keys(edit.getWindow(), KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_SPACE);
		// With echo set to words, a and b say nothing and the space speaks the finished word.
		assertEquals("ab", spokenSince(n));
	}

	@Test
	public void textSettingEchoesTypingMovesByWordAndCutsAll() {
		openSettings();
		Dialog edit = openTextSetting();
		EditText field = (EditText) edit.getWindow().getDecorView().findFocus();
		int n = spoken().size();
		keys(edit.getWindow(), KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_C);
		// The default echo speaks each character and, at the space, the word: a, b, ab, then c.
		assertEquals("a|b|ab|c", spokenSince(n));
		keys(edit.getWindow(), KeyEvent.KEYCODE_MENU);
		// The second label is picked in the submenu that the first choice shows inside the same
		// dialog.
		choose("Navigation", "Navigate by words");
		n = spoken().size();
		keys(edit.getWindow(), KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT);
		// Moving left by word speaks c first, then ab.
		assertEquals("c|ab", spokenSince(n));
		n = spoken().size();
		keys(edit.getWindow(), KeyEvent.KEYCODE_MENU);
		choose("Edit", "Select all");
		keys(edit.getWindow(), KeyEvent.KEYCODE_MENU);
		choose("Edit", "Cut");
		assertEquals("", field.getText().toString());
		// Select all then Cut empties the field and leaves the whole text "ab c" on the clipboard.
		assertEquals("ab c", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
		// Each Menu press speaks "menu" and the focused option with its position before the choice
		// is spoken.
		assertEquals("menu|Edit 1 of 3|Edit|Select all 1 of 4|Select all|menu|Edit 1 of 3|Edit|Select all 1 of 4|Cut", spokenSince(n));
	}

	@Test
	public void pickedVoiceIsUsedForTheNextUtteranceOfTheRunningScreens() {
		ShadowTextToSpeech.addVoice(new Voice("en-voice", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null));
		ShadowTextToSpeech.addVoice(new Voice("fr-voice", Locale.FRANCE, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, null));
		// With a US default, the French voice differs from the default, and its label uses the
		// language name shown in that locale.
		Locale.setDefault(Locale.US);
		openSettings();
		// The first Enter opens Speech and the second opens the voice list of its first item.
		keys(settings.getWindow(), KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_ENTER);
		choose("fr-voice (" + Locale.FRANCE.getDisplayLanguage() + ")");
		// The stored value begins with a prefix and the picked voice's name.
		assertTrue(prefs.getString("access_commonprefs_ttsvoice", "").startsWith("vocalizer*fr-voice*"));
		int n = spoken().size();
		// A further key makes something be spoken, which is when the picked voice is applied.
		keys(settings.getWindow(), KeyEvent.KEYCODE_DPAD_DOWN);
		assertFalse(spokenSince(n).isEmpty());
		TextToSpeech settingsTts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertEquals("fr-voice", shadowOf(settingsTts).getCurrentVoice().getName());
		// The launcher's engine, kept before settings opened, has switched voice too.
		assertEquals("fr-voice", shadowOf(launcherTts).getCurrentVoice().getName());
	}

	@Test
	public void brailleEnterInATextSettingPressesOkAsTheKeyboardsEnterDoes() throws Exception {
		// Paired before any screen starts, so the braille service is already bound when the
		// screens look for it.
		HostSetup.pairBrailleDisplay(app);
		openSettings();
		HostSetup.awaitBraille();
		Dialog edit = openTextSetting();
		keys(edit.getWindow(), KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_B);
		// The display's key travels the serial link, and the wait polls for up to five seconds
		// until the dialog has closed.
		HostSetup.display.pressKey(4);
		HostSetup.awaitBraille(() -> !edit.isShowing());
		// The text typed in the dialog is saved under the 6-dot table's key.
		assertEquals("ab", prefs.getString("access_commonprefs_brailletable_6dot", null));
	}

	@Test
	public void subScreenAndCheckBoxDeclaredWithoutAKeyOpenAndToggle() {
		openSettings();
		// A sub-screen and a check box built in code, with no key, are added after the activity is
		// set up.
		PreferenceScreen more = settings.getPreferenceManager().createPreferenceScreen(settings);
		more.setTitle("More");
		settings.getPreferenceScreen().addPreference(more);
		CheckBoxPreference extra = new CheckBoxPreference(settings);
		extra.setTitle("Extra");
		more.addPreference(extra);
		// Idling lets the list pick up the added screen before keys are sent.
		ShadowLooper.idleMainLooper();
		// Six downs from item 1 reach the seventh item, the added "More".
		keys(settings.getWindow(), KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN,
				KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
		int n = spoken().size();
		// The first Enter opens More, whose only item is spoken as 1 of 1, and the second Enter
		// toggles that check box.
		keys(settings.getWindow(), KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_ENTER);
		assertEquals("More|list|Extra|check box|not checked|1 of 1|Extra|check box|checked|1 of 1", spokenSince(n));
	}
}
