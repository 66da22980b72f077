package es.cylatro.android.lib.accessibility.util;

import java.lang.reflect.Method;
import java.util.ArrayList;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.braille.BrailleCommon;
import es.cylatro.android.lib.accessibility.manager.AccessibilityInputManager;
import es.cylatro.android.lib.accessibility.notification.MANotificationClient;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceActivity;
import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceUtil;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.speech.SpeechConnectionListener;
import es.cylatro.android.lib.accessibility.text.TextProcessor;
import es.cylatro.android.lib.accessibility.view.AccessibilityInitializationListener;

/**
 * Owns the accessibility components of one activity (speech, braille, sounds, input manager, text
 * processor, notification client), runs their initialisation, hands them to the views and offers
 * the accessible message boxes and the common quick menu options.
 */
public class AccessibleActivityUtil implements SpeechConnectionListener, SharedPreferences.OnSharedPreferenceChangeListener {
	/** Quick menu option: the settings screen. */
	private static final int COMMON_QUICK_MENU_SETTINGS = 1011;
	/** Quick menu option: about. */
	private static final int COMMON_QUICK_MENU_ABOUT = 1012;
	/** Quick menu command: the privacy screen setting changed. */
	private static final int COMMON_QUICK_MENU_SCREENCURT = 1013;
	/** Intent extra of the settings screen: the XML pages of the screen that opened it. */
	private static final String EXTRA_CONFIGURATION_PAGES = "access_configuration_pages";
	/** Preference key that stores the acceptance of the licence agreement by default. */
	private static final String DEFAULT_EULA_ACCEPTED_KEY = "access_eula_accepted";

	/** The owner activity. */
	Activity activity;
	private final SharedPreferences sharedPreferences;
	private SpeechClient speechClient = null;
	private BrailleClient brailleClient = null;
	private SoundManager soundManager = null;
	private TextProcessor textProcessor = null;
	private AccessibilityInputManager inputManager = null;
	private MANotificationClient notificationClient = null;
	private final ArrayList<Integer> configurationPages = new ArrayList<Integer>();
	private boolean showAbout = false;
	private String eulaAcceptedKey = DEFAULT_EULA_ACCEPTED_KEY;
	private boolean speakTitle = false;
	private boolean initialized = false;
	/**
	 * Takes the braille display's events back for the screen in front when the screen reader tells
	 * that the suite has the focus again.
	 */
	private final BroadcastReceiver focusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (activity.hasWindowFocus())
				brailleClient.setCallback(inputManager, intent.getLongExtra("timestamp", SystemClock.uptimeMillis()));
		}
	};

	/**
	 * @param activity owner activity; it receives the initialisation progress when it is an
	 * AccessibilityInitializationListener.
	 */
	public AccessibleActivityUtil(Activity activity) {
		this.activity = activity;
		sharedPreferences = AccessiblePreferenceUtil.getCommonSharedPreferences(activity);
	}

	/**
	 * Starts the initialisation: the icon is shown, the components are created and the speech
	 * client connects; the activity hears OnInitializeComplete once speech is ready and the
	 * licence agreement is accepted.
	 * @param iconResId icon shown while initialising (0 = none); list screens show none, as their content must hold the list.
	 * @param speakTitle true to speak the activity title when ready.
	 */
	public void startActivity(int iconResId, boolean speakTitle) {
		this.speakTitle = speakTitle;
		if (iconResId != 0 && !(activity instanceof android.app.ListActivity)) {
			ImageView icon = new ImageView(activity);
			icon.setImageResource(iconResId);
			activity.setContentView(icon);
		}
		textProcessor = new TextProcessor();
		textProcessor.Initialize(activity);
		soundManager = new SoundManager(activity);
		speechClient = new SpeechClient(activity);
		speechClient.setTextProcessor(textProcessor);
		speechClient.setSpeechConnectionListener(this);
		brailleClient = new BrailleClient(activity);
		inputManager = new AccessibilityInputManager(activity, speechClient, sharedPreferences, soundManager);
		brailleClient.setCallback(inputManager);
		brailleClient.connect();
		brailleClient.enableBrailleAtStartup();
		activity.registerReceiver(focusReceiver, new IntentFilter(BrailleCommon.BROADCAST_ACTION_MAFOCUS));
		notificationClient = new MANotificationClient(activity, (activity instanceof AccessibleActivity) ? (AccessibleActivity) activity : null);
		notificationClient.connect();
		speechClient.connect();
	}

	/**
	 * Tears the components down.
	 */
	public void stopActivity() {
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		activity.unregisterReceiver(focusReceiver);
		if (notificationClient != null)
			notificationClient.disconnect();
		if (brailleClient != null)
			brailleClient.release();
		if (speechClient != null)
			speechClient.release();
		if (soundManager != null)
			soundManager.shutDown();
	}

	@Override
	public void onSpeechServerConnected() {
		if (initialized)
			return;
		initialized = true;
		if (sharedPreferences.getBoolean(eulaAcceptedKey, false)) {
			completeInitialization();
			return;
		}
		messageBox(0, null, activity.getString(R.string.access_eula_prompt), activity.getString(R.string.access_yes),
				activity.getString(R.string.access_no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sharedPreferences.edit().putBoolean(eulaAcceptedKey, true).commit();
				completeInitialization();
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (activity instanceof AccessibilityInitializationListener)
					((AccessibilityInitializationListener) activity).OnInitializeCancel();
			}
		}, false);
	}

	private void completeInitialization() {
		if (activity instanceof AccessibilityInitializationListener)
			((AccessibilityInitializationListener) activity).OnInitializeComplete();
		if (speakTitle && activity.getTitle() != null)
			speechClient.speakAnnounce(15, activity.getTitle().toString());
	}

	@Override
	public void onSpeechServerLost() {
		if (!initialized) {
			initialized = true;
			messageBox(0, null, activity.getString(R.string.access_speech_unavailable), activity.getString(R.string.access_yes),
					activity.getString(R.string.access_no), new PositiveClick(this), null, true);
		}
	}

	/**
	 * Hands the components to the views of the activity window and lets the input manager take the
	 * window's events; common store changes are followed from now on.
	 */
	public void configureBasicComponents() {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		configureViews(decor);
		inputManager.setEventWindow(activity.getWindow());
		inputManager.setView(decor);
		applyPrivacyScreen();
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		// Settings stored while the screen was built (the first start's voice) reach the speech.
		speechClient.onHandleSharedPreferenceChanged(sharedPreferences, null);
	}

	/**
	 * Gives the speech client, braille client, sound manager, preferences and input manager to every
	 * view under root that takes them.
	 * @param root root of the views.
	 */
	public void configureViews(View root) {
		configureViews(root, inputManager);
	}

	/**
	 * Gives the speech client, braille client, sound manager and preferences to every view under
	 * root that takes them, and the input manager of the views' window.
	 * @param root root of the views.
	 * @param im input manager of the window holding the views.
	 */
	public void configureViews(View root, AccessibilityInputManager im) {
		Object[][] parts = { { SpeechClient.class, speechClient }, { BrailleClient.class, brailleClient },
				{ SoundManager.class, soundManager }, { SharedPreferences.class, sharedPreferences },
				{ AccessibilityInputManager.class, im } };
		String[] setters = { "setSpeechClient", "setBrailleClient", "setSoundManager", "setSharedPreferences", "setInputManager" };
		for (int i = 0; i < setters.length; i++) {
			try {
				Method m = root.getClass().getMethod(setters[i], (Class<?>) parts[i][0]);
				m.invoke(root, parts[i][1]);
			} catch (Exception e) {
				// The view does not take this component.
			}
		}
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				configureViews(((ViewGroup) root).getChildAt(i), im);
	}

	/**
	 * Loads the settings pages into the settings screen: the common settings, then the pages
	 * handed in by the screen that opened it.
	 * @param root unused.
	 */
	@SuppressWarnings("deprecation")
	public void configurePreferences(View root) {
		if (activity instanceof PreferenceActivity)
			((PreferenceActivity) activity).addPreferencesFromResource(R.xml.accessibility_commonprefs);
		int[] pages = activity.getIntent().getIntArrayExtra(EXTRA_CONFIGURATION_PAGES);
		if (pages != null && activity instanceof PreferenceActivity)
			for (int page : pages)
				((PreferenceActivity) activity).addPreferencesFromResource(page);
	}

	/**
	 * Adds a settings page of this screen, offered by the settings option of the quick menu.
	 * @param xmlResId preference XML resource.
	 */
	public void addConfigurationPage(int xmlResId) {
		configurationPages.add(xmlResId);
	}

	/**
	 * @param show true to offer "about" in the quick menu.
	 */
	public void setShowAbout(boolean show) {
		showAbout = show;
	}

	/**
	 * @param key preference key that stores the acceptance of the licence agreement.
	 */
	public void setEulaAcceptedKey(String key) {
		eulaAcceptedKey = key;
	}

	/** @return the speech client. */
	public SpeechClient getSpeechClient() {
		return speechClient;
	}

	/** @return the braille client. */
	public BrailleClient getBrailleClient() {
		return brailleClient;
	}

	/** @return the input manager. */
	public AccessibilityInputManager getAccessibilityInputManager() {
		return inputManager;
	}

	/** @return the common preference store. */
	public SharedPreferences getSharedPreferences() {
		return sharedPreferences;
	}

	/** @return the text processor. */
	public TextProcessor getTextProcessor() {
		return textProcessor;
	}

	/** @return the sound manager. */
	public SoundManager getSoundManager() {
		return soundManager;
	}

	/** @return the notification client. */
	public MANotificationClient getNotificationClient() {
		return notificationClient;
	}

	/**
	 * Adds the options every screen offers to its quick menu.
	 * @param im input manager of the window.
	 * @param menu the quick menu.
	 */
	public void addQuickMenuCommonOptions(AccessibilityInputManager im, AccessibleOptionsMenu menu) {
		if (!(activity instanceof PreferenceActivity))
			menu.addOption(COMMON_QUICK_MENU_SETTINGS, activity.getString(R.string.access_quickmenu_command_settings));
		if (showAbout)
			menu.addOption(COMMON_QUICK_MENU_ABOUT, activity.getString(R.string.access_quickmenu_command_about));
	}

	/**
	 * Handles the common quick menu commands.
	 * @param option option id.
	 * @return true if handled.
	 */
	public boolean onQuickMenuOptionSelected(int option) {
		switch (option) {
		case COMMON_QUICK_MENU_SETTINGS:
			Intent intent = new Intent(activity, AccessiblePreferenceActivity.class);
			int[] pages = new int[configurationPages.size()];
			for (int i = 0; i < pages.length; i++)
				pages[i] = configurationPages.get(i);
			intent.putExtra(EXTRA_CONFIGURATION_PAGES, pages);
			activity.startActivity(intent);
			return true;
		case COMMON_QUICK_MENU_ABOUT:
			String version = "";
			try {
				version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
			messageBox(0, activity.getString(R.string.access_quickmenu_command_about),
					activity.getApplicationInfo().loadLabel(activity.getPackageManager()) + " " + version,
					activity.getString(R.string.access_yes), null, null, null, true);
			return true;
		case COMMON_QUICK_MENU_SCREENCURT:
			applyPrivacyScreen();
			return true;
		default:
			return false;
		}
	}

	/**
	 * The privacy screen darkens the display while the setting is on.
	 */
	private void applyPrivacyScreen() {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		lp.screenBrightness = sharedPreferences.getBoolean("accessibility_commonprefs_privacyscreen", false)
				? 0f : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		activity.getWindow().setAttributes(lp);
	}

	/**
	 * Shows an alert that is spoken: title, message and buttons.
	 * @param iconResId icon (0 = none).
	 * @param title title, may be null.
	 * @param message message.
	 * @param positiveText positive button text.
	 * @param negativeText negative button text, may be null.
	 * @param positive positive listener, may be null.
	 * @param negative negative listener, may be null.
	 * @param cancelable whether Back cancels it.
	 */
	public void messageBox(int iconResId, String title, String message, String positiveText, String negativeText,
			DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative, boolean cancelable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message).setCancelable(cancelable)
				.setPositiveButton(positiveText, positive);
		if (iconResId != 0)
			builder.setIcon(iconResId);
		if (title != null)
			builder.setTitle(title);
		if (negativeText != null)
			builder.setNegativeButton(negativeText, negative);
		builder.show();
		if (speechClient != null) {
			speechClient.stop(20);
			if (title != null)
				speechClient.speak(20, title);
			speechClient.speak(20, message);
			speechClient.speak(20, (negativeText != null) ? positiveText + ", " + negativeText : positiveText);
		}
	}

	/**
	 * Places a phone call.
	 * @param number the number.
	 */
	public void callNumber(String number) {
		activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null)));
	}

	/**
	 * Warns that the user leaves the suite; the action runs on confirmation.
	 * @param onAccept action.
	 */
	public void warnExitOutside(final Runnable onAccept) {
		messageBox(0, null, activity.getString(R.string.access_sr_warnoutsidema), activity.getString(R.string.access_yes),
				activity.getString(R.string.access_no), (d, w) -> onAccept.run(), null, true);
	}

	/**
	 * @return true when a spoken-feedback accessibility service is enabled.
	 */
	public boolean isScreenReaderRunning() {
		AccessibilityManager am = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
		return am != null && !am.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN).isEmpty();
	}

	/**
	 * Asks the user to activate a screen reader.
	 * @param onAccept run when accepted.
	 * @param onDecline run when declined.
	 */
	public void warnActivateScreenReader(final Runnable onAccept, final Runnable onDecline) {
		messageBox(0, null, activity.getString(R.string.access_warn_activatescreenreader), activity.getString(R.string.access_yes),
				activity.getString(R.string.access_no), (d, w) -> onAccept.run(), (d, w) -> onDecline.run(), false);
	}

	/**
	 * @return true when the start tutorial is installed.
	 */
	public boolean isTrainingTranslated() {
		Intent intent = new Intent().setComponent(new ComponentName("es.cylatro.android.app.ma.starttutorial",
				"es.cylatro.android.app.ma.starttutorial.MAStartTutorialActivity"));
		return !activity.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if ("accessibility_commonprefs_privacyscreen".equals(key))
			applyPrivacyScreen();
		if (speechClient != null)
			speechClient.onHandleSharedPreferenceChanged(prefs, key);
		if (textProcessor != null)
			textProcessor.onHandleSharedPreferenceChanged(prefs, key);
		if (soundManager != null)
			soundManager.onHandleSharedPreferenceChanged(prefs, key);
		if (brailleClient != null)
			brailleClient.onSharedPreferenceChanged(prefs, key);
		if (activity instanceof AccessibleActivity)
			((AccessibleActivity) activity).onHandleSharedPreferenceChanged(prefs, key);
	}
}
