/*
 * Runs as an Android accessibility service that turns accessibility events from other apps into
 * speech, earcons and braille output, while staying quiet for events whose package name contains
 * MA_PACKAGE_NAME. onAccessibilityEvent decides whether the foreground package is inside or
 * outside MA and flips touch exploration and web accessibility to match. It then sends each event
 * to a handler chosen by event type and widget class name. Those handlers build text from the
 * event and pass it to the speech client through doSpeak and to the braille client through
 * appendRole and render. Delayed work (screen-on replay, focus sounds, scroll feedback, the
 * outside-MA warning and license expiry) goes through one main-thread Handler keyed by the
 * MESSAGE_* codes. The speech, braille, sound and preference objects exist only between initialize
 * and unInitialize, and bInitialized marks that window.
 */
package es.cylatro.android.app.ma;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.accessibility.AccessibilityEventCompat;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.support.v4.view.accessibility.AccessibilityRecordCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityRecord;

import com.googlecode.eyesfree.utils.AutomationUtils;
import com.nuance.android.vocalizer.VocalizerVoice;

import es.cylatro.android.lib.accessibility.activity.AccessibilityTasksService;
import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.braille.BrailleClientCallback;
import es.cylatro.android.lib.accessibility.braille.BrailleCommon;
import es.cylatro.android.lib.accessibility.braille.BrailleKeys;
import es.cylatro.android.lib.accessibility.notification.MANotificationClient;
import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceUtil;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.speech.SpeechConnectionListener;
import es.cylatro.android.lib.accessibility.text.TextProcessor;
import es.cylatro.android.lib.accessibility.text.TextReaderController;
import es.cylatro.android.lib.accessibility.util.LocaleCommon;
import es.cylatro.android.lib.accessibility.util.SoundManager;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView;
import es.cylatro.android.lib.accessibility.view.AccessibleEditView.KeyboardEcho;
import es.cylatro.android.lib.activation.ActivationSimpleEngine;
import es.cylatro.android.lib.activation.ActivationSimpleListener;

import java.util.List;

/**
 * Only one live instance is tracked, in sInstance. The service also acts as the listener for
 * preference changes, activation status, speech connection, braille callbacks and accessibility
 * tasks, so all of those callbacks arrive on this object.
 */
@SuppressLint("NewApi")
public class MAAccessibilityService extends AccessibilityService implements
		SharedPreferences.OnSharedPreferenceChangeListener, ActivationSimpleListener, SpeechConnectionListener,
		BrailleClientCallback, AccessibilityTasksService.AccessibilityTaskListener {

	/**
	 * Selection events from a widget with exactly this class name do not schedule the focus-change
	 * sound, unlike other selection events.
	 */
	private static final String ANDROID_SEEKBAR_CLASSNAME = "android.widget.SeekBar";

	/**
	 * Matched as a substring, not an exact name, against each event's package name. Any package
	 * that contains it counts as inside MA, and its events are not voiced.
	 */
	private static final String MA_PACKAGE_NAME = "es.cylatro.android.app.ma";

	private static final String MA_TRAINING_PACKAGE_NAME = "starttutorial";

	/**
	 * Used only as a suffix test in isCommonMAEvent. Packages that both contain MA_PACKAGE_NAME
	 * and end with this value get the system-UI record check before they can switch the service
	 * into MA mode.
	 */
	private static final String MA_WEB_PACKAGE_NAME = "web";
	
	/**
	 * 10 * 60 * 1000 = 600000 ms, so the license expires ten minutes after the first deactivation
	 * notice.
	 */
	private static final int EXPIRATION_TIMEOUT = 10 * 60 * 1000; // Expiration timeout; in milliseconds

	// Events
	private static final int MESSAGE_SPEAK_SCREEN_ON = 1;
	/**
	 * These are the Handler message codes. Each one is dispatched by the switch in onCreate, and
	 * cancelPendingMessage removes them by the same codes.
	 */
	private static final int MESSAGE_NOTIFY_FOCUS_CHANGE = 2;
	private static final int MESSAGE_SPEAK_OUTSIDEMA = 3;
	private static final int MESSAGE_EXPIRE = 4;
	private static final int MESSAGE_SCROLL = 5;
	private static final int MESSAGE_SPEAK_SCROLLINFO = 6;
	private static final int MESSAGE_SHOW_NOTIFICATION_SCREEN = 7;

	/**
	 * Default delay for scheduleDeferredMessage. It applies to the screen-on replay and the
	 * outside-MA warning.
	 */
	private static final int MESSAGE_DEFERRED_DELAY = 500;

	/**
	 * Set in onCreate and again in onServiceConnected, and cleared in onDestroy. Callers should
	 * read it through getInstance, which hides it until initialization finishes.
	 */
	private static MAAccessibilityService sInstance;

	/**
	 * Once this is false, doSpeak replaces every requested text with the registration prompt. Only
	 * a later activated notification sets it back to true.
	 */
	private boolean validLicense = true;

	private SpeechClient speechClient = null;

	private TextProcessor textProcessor = null;

	/**
	 * True only between a successful initialize and the next unInitialize. onAccessibilityEvent
	 * ignores every event while it is false.
	 */
	private boolean bInitialized = false;

	private SharedPreferences sharedPreferences = null;

	/**
	 * True while the last qualifying event came from a package containing MA_PACKAGE_NAME.
	 * Transitions are detected by comparing each event against this value, which is why leaving
	 * and entering MA trigger their side effects only once.
	 */
	private boolean inMA = false;

	/**
	 * Kept in step with the screen broadcasts. Window, control and default speech only happen
	 * while it is true.
	 */
	private boolean isScreenOn = true;

	/**
	 * Created in onCreate with no Looper argument, so it is bound to the looper of the thread that
	 * created the service, and every MESSAGE_* is handled there.
	 */
	private Handler messageHandler = null;

	/**
	 * A detached copy made by cloneEvent, so that the last window announcement can be replayed
	 * after the screen turns back on.
	 */
	private AccessibilityEvent lastWindowFocusEvent = null;

	/**
	 * Holds the last non-null event source. The service owns it and recycles it before replacing
	 * it, after using it for the null-source touch sequence, and in onDestroy.
	 */
	private AccessibilityNodeInfo prevNodeInfo = null;

	/**
	 * Counts consecutive touch-interaction events that arrive without a source node. Any other
	 * event resets it to zero.
	 */
	private int nNullCount = 0;

	/**
	 * Both flags are refreshed from preferences on every change, with defaults true and false
	 * respectively.
	 */
	private boolean warnWhenLeavingMA = true;

	private boolean speakSystemNotifications = false;

	private SoundManager soundManager = null;

	// true just after onCreate is called, until the welcome message is spoken
	private boolean bJustCreated = false;

	private ActivationSimpleEngine activationEngine = null;

	private AccessibilityTasksService taskService = null;

	private MANotificationClient notificationClient = null;

	/**
	 * When true, handleMessageDefault skips the "n of m" list position announcement.
	 */
	private boolean bTurnOffListNumbering = false;

	/**
	 * Holds the type of the last handled event, except that scroll events do not overwrite it.
	 * This is how a hover exit followed by several scrolls still counts as hover-exit context.
	 */
	private int lastAccessibilityEventType = -1;

	/**
	 * The last package seen outside MA. On re-entry to MA it decides whether speech is cut off: it
	 * is not cut off when the previous package is in the system UI list.
	 */
	private String lastPackageNameOutsideMA = null;
	
	private BrailleClient brailleClient = null; // Braille Display client

	/**
	 * Set once the expiry message has been queued, so that repeated deactivation notices do not
	 * queue more timers. Nothing clears it afterwards.
	 */
	private boolean bExpirationTimerSet = false; // Expiration timer set?

	// Handle changes on the screen state
	private BroadcastReceiver screenStateMonitor = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Only screen on and screen off are registered for, and any other action falls through
			// both tests. getAction is assumed non-null for these system broadcasts.
			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				Log.i("SR", "Screen is ON");
				// Trigger the actions related to the status change
				handleScreenStateChange(true);
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				Log.i("SR", "Screen is OFF");
				// Trigger the actions related to the status change
				handleScreenStateChange(false);
			}
		}

	};

	@Override
	public void onCreate() {

		super.onCreate();

		// Publishing here does not expose the instance yet: getInstance still returns null until
		// initialize sets bInitialized in onServiceConnected.
		sInstance = this;

		bJustCreated = true;

		// Create the handler
		messageHandler = new Handler() {
			// Runs on the handler's looper. msg.obj carries a ScrollInfo only for the two scroll
			// codes, and for every other code it is unused.
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case MESSAGE_SPEAK_SCREEN_ON:
					speakScreenOn();
					break;
				case MESSAGE_NOTIFY_FOCUS_CHANGE:
					if (soundManager != null) {
						Log.d("SR", "MESSAGE_NOTIFY_FOCUS_CHANGE soundManager.notifyFocusChangeEvent()");
						soundManager.notifyFocusChangeEvent();
					}
					break;
				case MESSAGE_SPEAK_OUTSIDEMA:
					// The warning is dropped, not postponed, when the screen is off or the
					// preference disables it.
					if (isScreenOn && warnWhenLeavingMA)
						doSpeak(10000, getString(R.string.access_sr_warnoutsidema));
					break;
				case MESSAGE_EXPIRE:
					Log.w("SR", "Expiring screen reader");
					// Only flips the flag. The effect shows up in doSpeak, which from now on
					// speaks the registration prompt instead of the requested text.
					validLicense = false;
					break;
				case MESSAGE_SCROLL:
					// scheduleScrollEvent always sets obj to a ScrollInfo for this code, so the
					// cast holds.
					handleScrollEvent((ScrollInfo) msg.obj);
					break;
				case MESSAGE_SPEAK_SCROLLINFO:
					speakScrollInfo((ScrollInfo) msg.obj);
					break;
				}
			};
		};

		// Register for Screen ON/OFF events
		IntentFilter screenIntent = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenIntent.addAction(Intent.ACTION_SCREEN_OFF);
		// This receiver must be unregistered in onDestroy, and it is; registering it a second time
		// would need a matching second unregister.
		registerReceiver(screenStateMonitor, screenIntent);

		// Notifications
		notificationClient = new MANotificationClient(this, null);
		notificationClient.connect();

		// Activation engine
		activationEngine = new ActivationSimpleEngine(this);
		// Activation results come back through onActivationStatusChanged, which can start or
		// cancel the license expiry timer.
		activationEngine.startListening(this);

		taskService = AccessibilityTasksService.getInstance();
		// Registers this service so that doAccessibilityTask can be invoked from outside.
		// onDestroy clears it again with null.
		taskService.setListeners(this);
		
		cursorManager = new CursorManager(this);

		// Gives the braille client the current focus owner; see processSystemFocusSwitch for what
		// happens inside versus outside MA.
		processSystemFocusSwitch();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Releases speech, braille, sound and preference listeners before tearing down receivers
		// and clients. It does nothing if initialization never completed.
		unInitialize();

		// cleanup event records
		if (prevNodeInfo != null) {
			prevNodeInfo.recycle();
			prevNodeInfo = null;
		}

		if (screenStateMonitor != null) {
			unregisterReceiver(screenStateMonitor);
		}

		if (activationEngine != null) {
			activationEngine.stopListening();
		}

		if (notificationClient != null) {
			notificationClient.disconnect();
		}

		if (taskService != null) {
			taskService.setListeners(null);
		}

		// Remove any license expiration timers set
		messageHandler.removeMessages(MESSAGE_EXPIRE);

		sInstance = null;

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// START_STICKY asks the system to recreate the service if its process is killed.
		return START_STICKY;

	}

	private boolean isInitialized() {
		return bInitialized;
	}

	public static MAAccessibilityService getInstance() {
		// Returns null both before the first connection and after unInitialize, so callers must
		// null-check even while the service object exists.
		return (sInstance != null && sInstance.isInitialized()) ? sInstance : null;
	}

	/**
	 * Only task code 1 is supported; it opens the notification shade. Every other code is reported
	 * as not handled by returning false.
	 */
	@Override
	public boolean doAccessibilityTask(int code_task) {
		switch (code_task) {
		case 1:
			return performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
		default:
			break;
		}
		return false;
	}

	@Override
	public void onInterrupt() {
		// Clears every queued delayed output except the outside-MA warning and license expiry,
		// then silences speech.
		cancelAllPendingMessages();

		if (speechClient != null) {
			speechClient.stop(10000);
		}
	}

	@Override
	public void onServiceConnected() {

		sInstance = this;

		// A reconnect tears everything down first, so initialize always starts from scratch
		// instead of stacking a second set of clients.
		unInitialize();

		// On API levels below Ice Cream Sandwich the service configuration is applied in code:
		// every event type, spoken feedback, no throttling timeout.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Older systems: set the service info here
			AccessibilityServiceInfo info = new AccessibilityServiceInfo();
			info.eventTypes = AccessibilityEvent.TYPES_ALL_MASK;
			info.feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN;
			info.notificationTimeout = 0;
			info.flags = AccessibilityServiceInfo.DEFAULT;
			setServiceInfo(info);
		}

		initialize();
	}

	/**
	 * Toggles the touch-exploration request bit on the current service info and reapplies it.
	 * Below Jelly Bean the flag does not exist, so the call does nothing.
	 */
	public void setSRTouch(boolean bTouchOn) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			AccessibilityServiceInfo info = getServiceInfo();
			if (bTouchOn)
				info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE;
			else
				info.flags &= ~AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE;
			setServiceInfo(info);
		}
	}

	/**
	 * Same read-modify-write pattern as setSRTouch, but for the enhanced web accessibility flag,
	 * which needs Jelly Bean MR2 or later.
	 */
	public void setWebAccessibility(boolean bWebOn) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
			AccessibilityServiceInfo info = getServiceInfo();
			if (bWebOn)
				info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_ENHANCED_WEB_ACCESSIBILITY;
			else
				info.flags &= ~AccessibilityServiceInfo.FLAG_REQUEST_ENHANCED_WEB_ACCESSIBILITY;
			setServiceInfo(info);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// We need here to check if the system locale has changed in order to
		// adjust the voice properly.

		super.onConfigurationChanged(newConfig);

		updateVoiceIfLocaleChanged(newConfig.locale.getISO3Language());
	}

	/**
	 * Does nothing unless preferences and speech are both ready. The stored ISO3 language acts as
	 * the last seen locale, so a voice is chosen only when the system language really changes. For
	 * example, a stored value of "spa" and a new value of "eng" triggers a search, while "ENG"
	 * against "eng" does not, because the comparison ignores case.
	 */
	private void updateVoiceIfLocaleChanged(String currentSystemISO3Lang) {

		String sharedPrevISO3Lang;

		if ((sharedPreferences != null) && (speechClient != null)) {
			sharedPrevISO3Lang = sharedPreferences.getString("access_commonprefs_previousISO3Lang", null);

			if (!TextUtils.isEmpty(currentSystemISO3Lang)
					&& (TextUtils.isEmpty(sharedPrevISO3Lang) || !sharedPrevISO3Lang
							.equalsIgnoreCase(currentSystemISO3Lang))) {
				// Change the voice locale
				VocalizerVoice[] voiceList;
				SharedPreferences.Editor prefsEdit = sharedPreferences.edit();

				// Search for a voice with the specified locale
				voiceList = speechClient.getVEVoiceList();
				if (voiceList != null) {
					// Only the first voice whose mapped language equals the system language is
					// stored. The voice entry is three fields joined with '*' separators.
					for (int i = 0; i < voiceList.length; i++) {
						if (currentSystemISO3Lang.equalsIgnoreCase(LocaleCommon.localeMap.get(voiceList[i]
								.getLanguageTLW()))) {
							// We found a suitable voice for this locale
							prefsEdit.putString("access_commonprefs_ttsvoice", "vocalizer"
									+ "*" + voiceList[i].getVoiceName() + "*" + voiceList[i].getLanguage());
							break;
						}
					}
				}
				// The new language is recorded even when no matching voice was found, so the
				// search is not repeated until the locale changes again. commit writes
				// synchronously.
				prefsEdit.putString("access_commonprefs_previousISO3Lang", currentSystemISO3Lang);
				prefsEdit.commit();
			}
		}
	}

	/**
	 * Entry point for every event. The first switch only logs. Real handling runs inside the try:
	 * MA detection and mode switching, the Lollipop null-source navigation gesture, focus from
	 * hover, per-type speech, and finally the dispatch by control type. Any exception is logged
	 * and the event is dropped.
	 */
	@Override
	public void onAccessibilityEvent(AccessibilityEvent ev) {

		AccessibilityEvent event = ev;
		int event_type = event.getEventType();
		switch (event_type) {
		case AccessibilityEvent.TYPE_VIEW_CLICKED: {
			Log.v("SR", "TYPE_VIEW_CLICKED");
			break;
		}
		case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED: {
			Log.v("SR", "TYPE_VIEW_LONG_CLICKED");
			break;
		}
		case AccessibilityEvent.TYPE_VIEW_SELECTED: {
			Log.v("SR", "TYPE_VIEW_SELECTED");
			break;
		}
		case AccessibilityEvent.TYPE_VIEW_FOCUSED: {
			Log.v("SR", "TYPE_VIEW_FOCUSED");
			break;
		}
		case AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED: {
			Log.v("SR", "TYPE_VIEW_TEXT_CHANGED");
			break;
		}
		case AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED: {
			Log.v("SR", "TYPE_VIEW_TEXT_SELECTION_CHANGED");
			break;
		}
		case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED: {
			Log.v("SR", "TYPE_WINDOW_STATE_CHANGED");
			break;
		}
		case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED: {
			Log.v("SR", "TYPE_NOTIFICATION_STATE_CHANGED");
			break;
		}
		case AccessibilityEvent.TYPE_VIEW_HOVER_ENTER: {
			Log.v("SR", "TYPE_VIEW_HOVER_ENTER");
			break;
		}
		case AccessibilityEvent.TYPE_VIEW_HOVER_EXIT: {
			Log.v("SR", "TYPE_VIEW_HOVER_EXIT");
			break;
		}
		case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED: {
			Log.v("SR", "TYPE_WINDOW_CONTENT_CHANGED");
			break;
		}
		case AccessibilityEvent.TYPE_VIEW_SCROLLED: {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
				Log.v("SR", "TYPE_VIEW_SCROLLED: " + event.getFromIndex() + " " + event.getToIndex() + " "
						+ event.getItemCount());
			else
				Log.v("SR", "TYPE_VIEW_SCROLLED: " + event.getFromIndex() + " " + event.getItemCount());
			break;
		}
		case AccessibilityEvent.TYPE_ANNOUNCEMENT: {
			Log.v("SR", "TYPE_ANNOUNCEMENT");
			break;
		}
		case AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_START: {
			Log.v("SR", "TYPE_TOUCH_EXPLORATION_GESTURE_START");
			break;
		}
		case AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_END: {
			Log.v("SR", "TYPE_TOUCH_EXPLORATION_GESTURE_END");
			break;
		}
		case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED: {
			Log.v("SR", "TYPE_VIEW_ACCESSIBILITY_FOCUSED");
			break;
		}
		case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED: {
			Log.v("SR", "TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED");
			break;
		}
		case AccessibilityEvent.TYPE_GESTURE_DETECTION_START: {
			Log.v("SR", "TYPE_GESTURE_DETECTION_START");
			break;
		}
		case AccessibilityEvent.TYPE_GESTURE_DETECTION_END: {
			Log.v("SR", "TYPE_GESTURE_DETECTION_END");
			break;
		}
		case AccessibilityEvent.TYPE_TOUCH_INTERACTION_START: {
			Log.v("SR", "TYPE_TOUCH_INTERACTION_START");
			break;
		}
		case AccessibilityEvent.TYPE_TOUCH_INTERACTION_END: {
			Log.v("SR", "TYPE_TOUCH_INTERACTION_END");
			break;
		}
		default: {
			Log.v("SR", "UNKNOWN EVENT!: " + event_type);
		}
		}

		// These diagnostic logs run even before initialization.
		Log.v("SR", "Item: " + event.getCurrentItemIndex() + "/" + event.getItemCount());
		Log.v("SR", "ClassName: " + event.getClassName());
		Log.v("SR", "Parcelable:" + event.getParcelableData());
		Log.v("SR", "Package: " + event.getPackageName());

		Log.v("SR", "RecordCount: " + ev.getRecordCount());

		try {
			// Nothing beyond logging happens until initialize has completed.
			if (bInitialized && ev != null) {
				// First, check if we should activate Touch and Explore
				attemptToActivateTouchAndExplore(ev);

				// Events with a null package name fall into the else branch, and its inner check
				// also fails for them. They then continue to normal handling as if they came from
				// outside MA.
				CharSequence packageName = event.getPackageName();

				Log.e("SR", "packageName -" + packageName);

				// Outside MA. The mode switch only happens on the first qualifying event after
				// being inside, and isCommonOutsideMAEvent rules out selection, notification and
				// focus-cleared events as triggers.
				if (packageName != null && !packageName.toString().contains(MA_PACKAGE_NAME)) {
					if (inMA && isCommonOutsideMAEvent(event_type) == true) {
						Log.e("SR", "SR On");
						// outside ma now
						inMA = false;

						// Enable touch exploration and web accessibility outside MA
						setSRTouch(true);
						setWebAccessibility(true);

						// remove obsolete events waiting for expiration
						cancelPendingMessage(MESSAGE_SPEAK_OUTSIDEMA);

						// The system UI package list is compared exactly, ignoring case. Leaving
						// MA for the system UI gives no spoken warning. Leaving for any other app
						// queues one after MESSAGE_DEFERRED_DELAY.
						String[] system_packages = getResources().getStringArray(R.array.package_name_systemui);

						boolean package_match = false;
						for (String current_package : system_packages) {
							if (packageName.toString().compareToIgnoreCase(current_package) == 0)
								package_match = true;
						}
						if (!package_match) {
							// after a short delay, warn that we are outside MA
							scheduleDeferredMessage(MESSAGE_SPEAK_OUTSIDEMA);
						}
					}

					// Recorded for every outside event, not just on the transition, so the value
					// reflects the most recent foreign package.
					lastPackageNameOutsideMA = packageName.toString();

					// Hover and gesture end events don't switch the system focus
					if (event_type != AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_END
							&& event_type != AccessibilityEvent.TYPE_VIEW_HOVER_EXIT
							&& event_type != AccessibilityEvent.TYPE_VIEW_HOVER_ENTER)
						processSystemFocusSwitch();
				} else {

					// Inside MA. Entering stops speech unless the previous foreign package was the
					// system UI, so a notification being read can finish.
					if (packageName != null && packageName.toString().contains(MA_PACKAGE_NAME)) {
						if (!inMA) {

							if (lastPackageNameOutsideMA != null) {
								// keep speaking if we come from the system ui
								String[] system_packages = getResources().getStringArray(R.array.package_name_systemui);

								boolean package_match = false;
								for (String current_package : system_packages) {
									if (lastPackageNameOutsideMA.toString().compareToIgnoreCase(current_package) == 0)
										package_match = true;
								}
								if (!package_match)
									speechClient.stop(10000);
							} else {
								// we are in ma now and should stop all the
								// notification
								speechClient.stop(10000);
							}
						}

						// Set even though the method returns below, so hover-exit context carries
						// across from MA events.
						lastAccessibilityEventType = event_type;

						// isCommonMAEvent can refuse the switch for some events whose records come
						// from the system UI. In that case inMA stays false while the event is
						// still swallowed by the return.
						if (inMA == false && isCommonMAEvent(event) == true) {
							Log.e("SR", "SR Off");
							inMA = true;

							// remove obsolete events waiting for expiration
							cancelPendingMessage(MESSAGE_SPEAK_OUTSIDEMA);

							processSystemFocusSwitch();

							// Inside MA, touch exploration and enhanced web accessibility are
							// turned off again, reversing what leaving MA turned on.
							setSRTouch(false);

							Log.e("Web", event_type + " deactived Touch and Explore. Should only be a WindowsStateChange event while on a MA package.. " + packageName.toString());

							setWebAccessibility(false);

							Log.e("Web", event_type + " deactived Web Accessibility. Should only be a WindowsStateChange event while on a MA package.. " + packageName.toString());
						} 

						// Events from MA itself are not processed any further
						return;
					}
				}

				// Lollipop and later: a run of touch-interaction events with no source node is
				// treated as a tap on the last touched system navigation button.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

					AccessibilityNodeInfo eventNodeInfo = ev.getSource();

					// Both start and end events count, so one tap normally adds two to the
					// counter.
					if (eventNodeInfo == null
							&& (event_type == AccessibilityEvent.TYPE_TOUCH_INTERACTION_END || event_type == AccessibilityEvent.TYPE_TOUCH_INTERACTION_START)) {

						nNullCount++;

						// Fires only when the count is exactly 4. For example, start/end,
						// start/end without any sourced event in between reach 4. A fifth and
						// later null event does nothing until some sourced event resets the
						// counter.
						if (nNullCount == 4 && prevNodeInfo != null) {

							String[] system_packages = getResources().getStringArray(R.array.package_name_systemui);

							boolean package_match = false;
							for (String current_package : system_packages) {
								if (prevNodeInfo.getPackageName().toString().compareToIgnoreCase(current_package) == 0)
									package_match = true;
							}
							// The button is identified by its content description, compared
							// ignoring case against two localized strings per action. Back, home
							// and recents are recognized, and anything else is only logged.
							if (package_match) {

								// System navigation buttons: perform the matching global action
								if (prevNodeInfo.getContentDescription().toString()
										.compareToIgnoreCase(getString(R.string.accessibility_back)) == 0
										|| prevNodeInfo.getContentDescription().toString()
												.compareToIgnoreCase(getString(R.string.accessibility_back2)) == 0) {
									performGlobalAction(GLOBAL_ACTION_BACK);
									notifyItemClicked(event);
								} else if (prevNodeInfo.getContentDescription().toString()
										.compareToIgnoreCase(getString(R.string.accessibility_home)) == 0
										|| prevNodeInfo.getContentDescription().toString()
												.compareToIgnoreCase(getString(R.string.accessibility_home2)) == 0) {
									performGlobalAction(GLOBAL_ACTION_HOME);
									notifyItemClicked(event);
								} else if (prevNodeInfo.getContentDescription().toString()
										.compareToIgnoreCase(getString(R.string.accessibility_recent)) == 0
										|| prevNodeInfo.getContentDescription().toString()
												.compareToIgnoreCase(getString(R.string.accessibility_recent2)) == 0) {
									performGlobalAction(GLOBAL_ACTION_RECENTS);
									notifyItemClicked(event);
								} else {
									// for other buttons, let user do it
									// himself/herself
									Log.i("SR", "No action performed, content description of node " + prevNodeInfo.getContentDescription());
								}

							} else {
								Log.i("SR", "No action performed, no match with the package: " + prevNodeInfo.getPackageName());
							}

							// Recycled and cleared after use, so the same node cannot trigger a
							// second action.
							prevNodeInfo.recycle();
							prevNodeInfo = null;
						}

						// Null-source touch-interaction events are never processed further,
						// whether or not the count reached 4.
						return;
					} else {
						// Any other event breaks the sequence. A non-null source replaces
						// prevNodeInfo, and the old node is recycled first so that only one node
						// is held at a time.
						nNullCount = 0;

						if (eventNodeInfo != null) {
							if (prevNodeInfo != null) {
								prevNodeInfo.recycle();
								prevNodeInfo = null;
							}

							prevNodeInfo = eventNodeInfo;
						}
					}
				}

				// For hover-enter events this moves accessibility focus to the touched node
				// silently. All other event types are ignored there.
				setAccessibilityFocusFromEvent(ev);

				switch (event_type) {
				case AccessibilityEvent.TYPE_VIEW_HOVER_ENTER:
					// A new hover target cuts off the current speech using priority value 40
					// before the new content is spoken below.
					speechClient.stop(40);
					break;
				case AccessibilityEvent.TYPE_ANNOUNCEMENT:
					// Announcements speak only the last entry of the event text.
					speechClient.speakAnnounce(10000,
							(String) event.getText().get(event.getText().size() - 1));
					break;
				}

				if (event_type == AccessibilityEvent.TYPE_VIEW_CLICKED) {
					notifyItemClicked(event);
				} else if (event_type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
					// The copy outlives the event, which the system may recycle after this call
					// returns.
					lastWindowFocusEvent = cloneEvent(event); // Used to read the full text after the screen is turned on
				} else if (event_type == AccessibilityEvent.TYPE_VIEW_SCROLLED) {
					String text = getAllTextFromEvent(event);
					// A scroll is voiced when the event carries text, or when it directly follows
					// a hover exit (scrolls do not update the last type). Otherwise it stays
					// silent.
					if (text != null || lastAccessibilityEventType == AccessibilityEvent.TYPE_VIEW_HOVER_EXIT) {
						speechClient.stop(40);
						scheduleScrollEvent(event);
					}
				} else if (event_type == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED) {
					handleNotificationMessage(event);
				}

				if (isScreenOn) {
					Log.i("SR", "Speaking contents");
					// Delay focus notification here, it will be cancelled if
					// some text output is received
					if (event_type == AccessibilityEvent.TYPE_VIEW_FOCUSED
							|| (event_type == AccessibilityEvent.TYPE_VIEW_SELECTED && event.getClassName() != null && !event
									.getClassName().toString().equalsIgnoreCase(ANDROID_SEEKBAR_CLASSNAME))
							|| event_type == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) {
						// Cancelling before rescheduling debounces the focus sound: a burst of
						// focus events within 100 ms plays one sound, 100 ms after the last of
						// them.
						cancelPendingMessage(MESSAGE_NOTIFY_FOCUS_CHANGE);
						scheduleDeferredMessage(MESSAGE_NOTIFY_FOCUS_CHANGE, 100);
					}

					// The control type comes from an exact class-name match. The window-state and
					// text-change checks below take precedence over it in the chain.
					ControlType type = getControlTypeFromEvent(event);

					// A new window also drops any pending screen-on replay, since that would
					// re-announce an older window.
					if (event_type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
						// Cancel any pending screen on message upon
						// window state change
						cancelPendingMessage(MESSAGE_SPEAK_SCREEN_ON);
						handleWindowMessage(event);
					} else if (type == ControlType.CHECKBOX) {
						handleCheckboxMessage(event);
					} else if (type == ControlType.BUTTON) {
						handleButtonMessage(event);
					} else if (type == ControlType.EDIT || event_type == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED
							|| event_type == AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED) {
						handleEditMessage(event);
					} else if (type == ControlType.IMAGE) {
						handleImageMessage(event);
					} else {
						handleMessageDefault(event);
					}
				}

				// Scroll events don't update the last event type
				if (event.getEventType() != AccessibilityEvent.TYPE_VIEW_SCROLLED)
					lastAccessibilityEventType = event.getEventType();

			}
		} catch (Exception e) {
			Log.e("SR", "onAccessibilityEvent EXCEPTION: " + e);
		}
	}

	/**
	 * Returns false for a null event or package name. It also returns false for an event from a
	 * package that contains MA_PACKAGE_NAME and ends with MA_WEB_PACKAGE_NAME, of one of the
	 * listed types, when any record's source text contains a system UI package name. Every other
	 * case returns true.
	 */
	private boolean isCommonMAEvent(AccessibilityEvent event) {
		boolean result = false;

		if (event != null && event.getPackageName() != null) {
			String packageName = event.getPackageName().toString();
			int eventType = event.getEventType();
			int recordCount = event.getRecordCount();

			if (packageName.contains(MA_PACKAGE_NAME) && packageName.endsWith(MA_WEB_PACKAGE_NAME)) {
				switch (eventType) {

				case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED: // 64
				case AccessibilityEvent.TYPE_VIEW_HOVER_ENTER: // 128
				case AccessibilityEvent.TYPE_VIEW_HOVER_EXIT: // 256
				case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED: // 2048
				case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED: // 32768
				case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED: // 65536
					// Each record's source description is searched by substring for each system UI
					// package name. The first record that matches ends the method with false.
					for (int i = 0; i < recordCount; i++) {
						String[] system_packages = getResources().getStringArray(R.array.package_name_systemui);

						boolean package_match = false;
						for (String current_package : system_packages) {
							if (event.getRecord(i).getSource() != null
									&& event.getRecord(i).getSource().toString().contains(current_package))
								package_match = true;
						}
						if (package_match) {
							// a record comes from the system ui
							return result;
						}
					}
					break;

				default:
					break;
				}
			}

			// Reached for every non-null package that passed the record check, including packages
			// that do not contain MA_PACKAGE_NAME at all.
			result = true;
		}

		return result;
	}

	/**
	 * Used only when leaving MA. Selection, notification and focus-cleared events may come from
	 * foreign packages while the user is still in MA, so they do not count as leaving it.
	 */
	private boolean isCommonOutsideMAEvent(int eventType) {
		boolean result = true;

		switch (eventType) {
		case AccessibilityEvent.TYPE_VIEW_SELECTED:
		case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
		case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED:

			result = false;
			break;
		}

		return result;
	}

	/**
	 * Jelly Bean and later, hover-enter only. The source node is focused without speaking and
	 * recycled here, since getSource hands back a node the caller owns. The result is false for
	 * every other case and on any exception.
	 */
	private boolean setAccessibilityFocusFromEvent(AccessibilityEvent ev) {
		boolean bRet = false;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			try {
				if (ev.getEventType() == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) {
					AccessibilityNodeInfo eventNodeInfo = ev.getSource();

					// Passes 2 as the direction, but bDoScroll is false, so the direction is not
					// used.
					bRet = setAccessibilityFocus(eventNodeInfo, true, false, 2);

					if (eventNodeInfo != null)
						eventNodeInfo.recycle();
				}
			} catch (Exception e) {
				Log.e("MATOUCH", "setAccessibilityFocusFromEvent Exception: " + e.getMessage());
			}
		}

		return bRet;
	}

	/**
	 * Performs accessibility focus, or a scroll when bDoScroll is set, on the given node, and
	 * optionally speaks it. Returns true only when performAction reports success. A null node
	 * returns false without doing anything.
	 */
	public boolean setAccessibilityFocus(AccessibilityNodeInfo nodeInfo, boolean bSilent, boolean bDoScroll,
			int direction) {
		boolean bRet = false;

		if (nodeInfo != null) {
			int action = AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS;

			if (bDoScroll) {
				// Direction 1 scrolls backward, and any other value scrolls forward.
				if (direction == 1) {
					action = AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD;
				} else
					action = AccessibilityNodeInfo.ACTION_SCROLL_FORWARD;
			}
			try {
				// perform the focus or scroll action
				if (nodeInfo.performAction(action)) {
					Log.e("SR", "performed action " + action);
					bRet = true;
					if (!bSilent) {
						// speak node contents
						speakNode(nodeInfo, true);
					}
				} else {
					Log.e("SR", "FAILED performing action " + action);
				}
			} catch (Exception e) {
				Log.e("SR", "setAccessibilityFocus exception " + e);
			}
		}

		return bRet;
	}

	/**
	 * Depth-first walk: the node is spoken before its children. Only the top node may interrupt
	 * current speech; each descendant is queued after it with doStop false.
	 */
	public void speakNodeAndDescendants(AccessibilityNodeInfo nodeInfo, boolean doStop) {
		if (nodeInfo != null) {
			speakNode(nodeInfo, doStop);

			for (int i = 0; i < nodeInfo.getChildCount(); i++) {
				speakNodeAndDescendants(nodeInfo.getChild(i), false);
			}
		}
	}

	/**
	 * The content description wins over the text. The spoken role suffix comes from an exact
	 * class-name match, and UNKNOWN adds no role. doStop both interrupts current speech first and
	 * plays the focus sound at the end.
	 */
	public void speakNode(AccessibilityNodeInfo nodeInfo, boolean doStop) {

		CharSequence text;

		if (nodeInfo.getContentDescription() != null)
			text = nodeInfo.getContentDescription();
		else
			text = nodeInfo.getText();

		if (doStop) {
			// Interrupt any ongoing message
			speechClient.stop(1);
		}

		if (text != null) {
			doSpeak(1, text.toString());
		}

		// The switch has no UNKNOWN case, so unknown classes add nothing after the text.
		switch (getControlTypeFromClassName(nodeInfo.getClassName().toString())) {
		case BUTTON:
			doSpeak(1, getString(R.string.access_button_name));

			if (!nodeInfo.isEnabled())
				doSpeak(1, getString(R.string.access_disabled));
			break;
		case CHECKBOX:
			doSpeak(1, getString(R.string.access_checkbox_name));

			if (nodeInfo.isChecked()) {
				doSpeak(1, getString(R.string.access_checkbox_checked));
			} else {
				doSpeak(1, getString(R.string.access_checkbox_not_checked));
			}

			if (!nodeInfo.isEnabled())
				doSpeak(1, getString(R.string.access_disabled));
			break;
		case EDIT:
			if (nodeInfo.isPassword())
				doSpeak(1, getString(R.string.access_passwordedit_name));
			else
				doSpeak(1, getString(R.string.access_edit_name));

			if (!nodeInfo.isEnabled())
				doSpeak(1, getString(R.string.access_disabled));
			break;
		case IMAGE:
			doSpeak(1, getString(R.string.access_image_name));

			if (!nodeInfo.isEnabled())
				doSpeak(1, getString(R.string.access_disabled));
			break;
		}

		// The focus sound is tied to doStop, so descendants spoken through speakNodeAndDescendants
		// do not each play it.
		if (doStop) {
			Log.d("SR", "setAccessibilityFocus soundManager.notifyFocusChangeEvent()");
			soundManager.notifyFocusChangeEvent();
		}
	}

	// Clicks OK on the system dialog that asks to enable explore by touch
	public boolean attemptToActivateTouchAndExplore(AccessibilityEvent event) {

		// The return value is true whenever the event was recognized as the explore-by-touch
		// warning dialog, even if the source is missing or the click failed. Any other event gives
		// false.
		boolean result = false;
		Log.i("SR", "attemptToActivateTouchAndExplore");
		// First, ensure that the event is of the right type.
		if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {

			List<CharSequence> eventText = event.getText();
			if (eventText != null && eventText.size() != 0) {

				// Reads the title by resource name from the platform's own strings, so the match
				// follows the device language.
				String title = AutomationUtils.getInternalString(this, "enable_explore_by_touch_warning_title");
				
				CharSequence eventTitle = event.getText().get(0);
				// Only the first text entry of a window-state event is compared against the title.
				if (TextUtils.equals(title, eventTitle)) {
					AccessibilityRecordCompat record = AccessibilityEventCompat.asRecord(event);
					AccessibilityNodeInfoCompat root = record.getSource();

					if (root == null) {
						Log.i("SR", "Missing event source node");

						result = true;
					} else {

						// Clicks the android.widget.Button whose text equals the platform OK
						// label, searching from the event source.
						String targetText = getString(android.R.string.ok);

						if (!AutomationUtils.performActionOnView(this, root, "android.widget.Button",
								targetText, AccessibilityNodeInfoCompat.ACTION_CLICK, null)) {
							Log.i("SR", "Failed to click the button");
							result = true;
						} else {
							result = true;
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Releases speech, braille and sound, detaches the preference listener, and clears the
	 * references. It is a no-op if not initialized. bInitialized is cleared before the later
	 * steps, so getInstance returns null from then on even if a later step throws, in which case
	 * false is returned.
	 */
	private boolean unInitialize() {
		boolean result = true;

		if (bInitialized == true) {
			try {

				if (speechClient != null) {
					speechClient.release();
				}
				
				if (brailleClient != null) {
					// Release the BrailleClient object
					brailleClient.release();
				}

				bInitialized = false;
				textProcessor = null;
				speechClient = null;
				brailleClient = null;

				if (soundManager != null) {
					soundManager.shutDown();
					soundManager = null;
				}
				
				if (sharedPreferences != null)
				{
					sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
					sharedPreferences = null;
				}
			} catch (Exception e) {
				result = false;
			}

		}

		return result;
	}

	/**
	 * Builds the components in dependency order: the text processor first, because the speech
	 * client is handed it, then speech, braille, sound and preferences. bInitialized is set only
	 * after every step succeeds, so on any exception the method returns false and the service
	 * stays uninitialized.
	 */
	public boolean initialize() {
		boolean result = true;

		if (bInitialized == false) {
			try {
				// Initialize text processing first
				textProcessor = new TextProcessor();
				// Must precede setTextProcessor below, which hands the processor to the speech
				// client.
				textProcessor.Initialize(this);

				// Enable the speech client
				speechClient = new SpeechClient(this);
				speechClient.setSpeechConnectionListener(this);
				speechClient.connect();
				speechClient.setTextProcessor(textProcessor);

				// Enable braille client
				brailleClient = new BrailleClient(this);
				brailleClient.connect();

				// Enable braille device communication
				brailleClient.enableBrailleAtStartup();

				soundManager = new SoundManager(this);

				// The listener is registered before the first manual refresh, so later edits reach
				// onSharedPreferenceChanged as well.
				sharedPreferences = AccessiblePreferenceUtil.getCommonSharedPreferences(this);
				sharedPreferences.registerOnSharedPreferenceChangeListener(this);

				// Get the default values from the preferences
				onSharedPreferenceChanged(sharedPreferences, null);

				// Setting this last is what makes getInstance start returning the service and
				// onAccessibilityEvent start handling events.
				bInitialized = true;

			} catch (Exception e) {
				result = false;
			}

		}
		return result;
	}

	/**
	 * Coarse widget categories produced by exact class-name matching. UNKNOWN covers every class
	 * not listed, including subclasses of the listed widgets.
	 */
	enum ControlType {
		UNKNOWN, CHECKBOX, BUTTON, EDIT, IMAGE
	}

	/**
	 * Chooses the announcement from the event's class name: the options menu, the lock screen
	 * (operator name and current time), alert dialogs (all text, plus braille of the first entry),
	 * the status bar (first text entry), or else the window text followed by a generic window
	 * label. All speech here uses priority value 15, after stopping current speech at that value.
	 */
	private void handleWindowMessage(AccessibilityEvent event) {
		try {
			// Clear any previous messages
			speechClient.stop(15);
			if (event == null) {
				Log.v("SR", "handleWindowMessage: event is null!");
			} else {
				Log.v("SR", "handleWindowMessage: " + event.getClassName().toString());
				// The menu test is an exact match, while the lock-screen and status-bar tests use
				// substring matching.
				if (classNameEquals(event, "com.android.internal.view.menu.IconMenuView")) {
					// Menu screen has been activated
					doSpeak(15, getString(R.string.access_menu_name));
				} else if (classNameContains(event, "com.android.internal.policy.impl.KeyguardViewManager")) {
					// Lock screen
					doSpeak(15, getString(R.string.access_sr_unlockwindow));

					// read cellular operator information
					TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					// The operator name and the formatted current time are queued after the unlock
					// prompt, in that order.
					doSpeak(15, tMgr.getNetworkOperatorName());

					
					// Read date / time
					doSpeak(15, DateFormat.getTimeFormat(MAAccessibilityService.this).format(System.currentTimeMillis()));

				} else if (classNameEquals(event, "android.app.AlertDialog")) {

					// ---- Output TTS message
					doSpeak(15, getAllTextFromEvent(event));

					// ----- Output braille info
					if (brailleClient != null) {
						// Get the control state
						int controlState;
						controlState = 0;
						if (!event.isEnabled())
							controlState |= BrailleCommon.STATE_DISABLED;

						// Set the control data
						brailleClient.setBrailleStartPosition(BrailleCommon.OUTPOS_START);
						// Only the first text entry goes to braille, as a label, with the state
						// bit set only when the dialog reports disabled.
						brailleClient.appendRole(getSomeTextFromEvent(event, 1),
								BrailleCommon.ROLE_Label, -1, -1, controlState, -1, -1, -1, -1);

						// Force a render
						brailleClient.render();
					}
				} else if (classNameContains(event, "com.android.server.status.StatusBarService")) {
					// Notifications screen has activated
					doSpeak(15, getSomeTextFromEvent(event, 1));
				} else {
					// Others otherwise
					String windowText = getAllTextFromEvent(event);
					if (windowText != null)
						doSpeak(15, windowText);
					doSpeak(15, getString(R.string.access_window_name));
				}
			}
		} catch (Exception e) {
			Log.e("SR", "handleWindowMessage EXCEPTION: " + e);
		}
	}

	/**
	 * Whether spoken or not, every notification's text is handed to the notification client, so it
	 * can be collected even while the screen is off or notification speech is disabled.
	 */
	private void handleNotificationMessage(AccessibilityEvent event) {
		if (speakSystemNotifications && isScreenOn)
			doSpeak(10000, getAllTextFromEvent(event));

		if (notificationClient != null) {
			notificationClient.addSystemNotification(getAllTextFromEvent(event));
		}
	}

	/**
	 * Fallback for unclassified controls. Only focused, selected, gesture-start and hover-enter
	 * events with text or an item index qualify. It speaks any content description that differs
	 * from the text, then the text, then the list position and the disabled state, and mirrors the
	 * line to braille.
	 */
	private void handleMessageDefault(AccessibilityEvent event) {
		Log.i("SR", "handleMessageDefault");
		if (isValidAccessibilityEvent(event)
				&& (event.getEventType() == AccessibilityEvent.TYPE_VIEW_FOCUSED || event.getEventType() == AccessibilityEvent.TYPE_VIEW_SELECTED
						|| event.getEventType() == AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_START || event.getEventType() == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER)) {
			String eventText;
			String contentDescription = null;
			String brailleText = "";
			int controlState = 0;

			// When this is null but the event has an item index, the event still passes the
			// validity check, yet nothing is spoken because everything below depends on the text.
			eventText = getAllTextFromEvent(event);

			CharSequence description = event.getContentDescription();
			if (description != null && description.length() > 0)
				contentDescription = description.toString();
			Log.i("SR", "handleMessageDefault");
			if (eventText != null) {
				// Interrupt any ongoing message
				speechClient.stop(1);

				// Output the contents description if needed
				if (contentDescription != null && !eventText.equals(description)) {
					doSpeak(1, contentDescription);
					brailleText += contentDescription;
				}

				if (eventText != null) {
					doSpeak(1, eventText);
					brailleText += " " + eventText;
				}

				// Item numbering is 1-based. For example, a current index of 2 with 10 items is
				// spoken as "3", the "of" string, then "10". The same values go to braille. They
				// stay -1 when no position is announced.
				int itemIndex, itemCount;
				itemIndex = itemCount = -1;
				// Speak number of items in view
				if (event.getItemCount() > 0 && event.getCurrentItemIndex() != -1 && !bTurnOffListNumbering) {
					itemIndex = event.getCurrentItemIndex() + 1;
					itemCount = event.getItemCount();

					doSpeak(1, itemIndex + " " + getString(R.string.access_generic_of)
							+ " " + itemCount);
				}

				if (!event.isEnabled()) {
					doSpeak(1, getString(R.string.access_disabled));
					controlState |= BrailleCommon.STATE_DISABLED;
				}

				// Hover-enter events are spoken but never rendered to braille.
				if ((event.getEventType() != AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) && (brailleClient != null)) {
					Log.d("SR", "outputting braille");
					// Send the line of braille text
					if (brailleText != null)
						brailleText = brailleText.trim();
					brailleClient.setBrailleStartPosition(BrailleCommon.OUTPOS_START);
					// brailleText starts with a space when there is no description, so the trim
					// above removes it before output.
					brailleClient.appendRole(brailleText, BrailleCommon.ROLE_Unknown, itemIndex, itemCount,
							controlState, -1, -1, -1, -1);

					// Force a render
					brailleClient.render();
				}

			}
		}
	}

	/**
	 * Exact, case-sensitive comparison. A null class name never matches.
	 */
	private boolean classNameEquals(AccessibilityEvent event, String name) {
		CharSequence className = event.getClassName();

		return className != null && className.toString().compareTo(name) == 0;
	}

	/**
	 * Substring test, so any class name that merely contains the given text also matches.
	 */
	private boolean classNameContains(AccessibilityEvent event, String name) {
		CharSequence className = event.getClassName();

		return className != null && className.toString().contains(name);
	}

	/**
	 * Get some text from an AccessibilityEvent
	 * 
	 * @param event
	 *            Accessibility event
	 * @param num
	 *            Maximum num of pieces of text to output. -1 if all pieces of
	 *            text are retrieved
	 * @return Text, if any is found.
	 */
	private String getSomeTextFromEvent(AccessibilityEvent event, int num) {
		// The text entries are joined in order, up to num of them. Empty or null entries are
		// skipped without adding a separator.
		String text = null;

		try {

			// Check if there is any text to pronounce
			// Note: Contents text is preferred over the content description
			List<CharSequence> textList = event.getText();
			if (textList != null) {

				int count;
				if (num < 0) {
					count = textList.size();
				} else {
					// With num 1 only the first entry is considered. With a negative num every
					// entry is used.
					count = Math.min(num, textList.size());
				}

				for (int i = 0; i < count; i++) {
					if (text == null)
						text = new String();

					CharSequence listText = textList.get(i);
					// Example: entries "OK", "", "Cancel" with num -1 give "OK", the separator,
					// then "Cancel". A separator is added after each non-empty entry that is not
					// the last counted one, so a trailing empty entry leaves a trailing separator.
					if (listText != null && listText.length() > 0) {
						text += listText;
						if (i < (count - 1)) {
							text += "\ufffd, ";
						}
					}
				}
			}

			// The content description is used only when the text list is null or empty. A list of
			// all-empty entries yields a non-null empty string, which keeps the description from
			// being used.
			if (text == null) {
				CharSequence description = event.getContentDescription();
				if (description != null && description.length() > 0) {
					// Use the contents description as all attempts to get
					// legible text failed.
					text = new String(description.toString());
				}
			}
		} catch (Exception e) {
		}
		return text;
	}

	/**
	 * A negative count means every text entry.
	 */
	private String getAllTextFromEvent(AccessibilityEvent event) {
		return getSomeTextFromEvent(event, -1);
	}

	/**
	 * Focus-like events speak the first text entry, the button label and the disabled state. A
	 * click speaks only the first entry, and only when the button is enabled. Both cases then
	 * render a push-button braille line. Any other event type produces no output.
	 */
	private void handleButtonMessage(AccessibilityEvent event) {
		boolean bBrailleOut = false;

		if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_FOCUSED
				|| event.getEventType() == AccessibilityEvent.TYPE_VIEW_SELECTED
				|| event.getEventType() == AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_START
				|| event.getEventType() == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) {

			// Interrupt any ongoing message
			speechClient.stop(1);

			// Check if there is some text associated with the button
			String checkText = getSomeTextFromEvent(event, 1);
			if (checkText != null)
				doSpeak(1, checkText);

			// Then, identify this as a button
			doSpeak(1, getString(R.string.access_button_name));

			if (!event.isEnabled())
				doSpeak(1, getString(R.string.access_disabled));

			bBrailleOut = true;

		} else if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
			// Interrupt any ongoing message
			speechClient.stop(1);

			// Just send the first line of text (if available)
			if (event.isEnabled())
				doSpeak(1, getSomeTextFromEvent(event, 1));

			bBrailleOut = true;

		}

		// Output via braille
		if (bBrailleOut && brailleClient != null) {
			// Get the control state
			int controlState;
			controlState = 0;
			// Plain assignment rather than OR, which gives the same result here because disabled
			// is the only state bit set.
			if (!event.isEnabled())
				controlState = BrailleCommon.STATE_DISABLED;

			// Set the control data
			brailleClient.setBrailleStartPosition(BrailleCommon.OUTPOS_START);
			brailleClient.appendRole(getSomeTextFromEvent(event, 1), BrailleCommon.ROLE_PushButton, -1, -1,
					controlState, -1, -1, -1, -1);

			// Force a render
			brailleClient.render();
		}
	}

	/**
	 * Like handleButtonMessage, but focus-like events also speak the checked state, and a click
	 * speaks only the new checked state. Braille always carries checked or unchecked, plus
	 * disabled when it applies.
	 */
	private void handleCheckboxMessage(AccessibilityEvent event) {
		boolean bBrailleOut = false;

		if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_FOCUSED
				|| event.getEventType() == AccessibilityEvent.TYPE_VIEW_SELECTED
				|| event.getEventType() == AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_START
				|| event.getEventType() == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) {

			// Interrupt any ongoing message
			speechClient.stop(1);

			// Check if there is some text associated with the checkbox
			String checkText = getSomeTextFromEvent(event, 1);
			if (checkText != null)
				doSpeak(1, checkText);

			doSpeak(1, getString(R.string.access_checkbox_name));

			// Read out whether this checkbox is selected or not
			if (event.isChecked()) {
				doSpeak(1, getString(R.string.access_checkbox_checked));
			} else {
				doSpeak(1, getString(R.string.access_checkbox_not_checked));
			}

			if (!event.isEnabled())
				doSpeak(1, getString(R.string.access_disabled));

			bBrailleOut = true;
		} else if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
			// Interrupt any ongoing message
			speechClient.stop(1);

			// Read out the current state of the checkbox
			if (event.isChecked()) {
				doSpeak(1, getString(R.string.access_checkbox_checked));
			} else {
				doSpeak(1, getString(R.string.access_checkbox_not_checked));
			}

			bBrailleOut = true;

		}

		// Output via braille
		if (brailleClient != null && bBrailleOut) {
			// Form out the control state
			int controlState = 0;
			if (event.isChecked()) {
				controlState |= BrailleCommon.STATE_CHECKED;
			} else {
				controlState |= BrailleCommon.STATE_UNCHECKED;
			}
			if (!event.isEnabled())
				controlState |= BrailleCommon.STATE_DISABLED;

			// Set the control data
			brailleClient.setBrailleStartPosition(BrailleCommon.OUTPOS_START);
			brailleClient.appendRole(getSomeTextFromEvent(event, 1), BrailleCommon.ROLE_Checkbox, -1, -1,
					controlState, -1, -1, -1, -1);

			// Force a render
			brailleClient.render();
		}
	}

	/**
	 * Focus-like events speak all the text and the edit or password label. TYPE_VIEW_TEXT_CHANGED
	 * echoes what was typed or deleted according to the echo and deletion preferences. Both
	 * refresh the braille edit line. Selection changes produce no output.
	 */
	private void handleEditMessage(AccessibilityEvent event) {
		if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_FOCUSED
				|| event.getEventType() == AccessibilityEvent.TYPE_VIEW_SELECTED
				|| event.getEventType() == AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_START
				|| event.getEventType() == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) {

			// Interrupt any ongoing message
			speechClient.stop(1);

			// Check if there is some text associated with the edit control
			String checkText = getAllTextFromEvent(event);
			if (checkText != null)
				doSpeak(1, checkText);

			if (event.isPassword())
				doSpeak(1, getString(R.string.access_passwordedit_name));
			else
				doSpeak(1, getString(R.string.access_edit_name));

			if (!event.isEnabled())
				doSpeak(1, getString(R.string.access_disabled));

			// Output via braille
			if (brailleClient != null) {
				// Get the control state
				int controlState;
				controlState = 0;
				if (!event.isEnabled())
					controlState |= BrailleCommon.STATE_DISABLED;

				// Set the control data
				brailleClient.setBrailleStartPosition(BrailleCommon.OUTPOS_START);
				// The spoken text and the braille text are the same string, so braille mirrors
				// every text entry, not just the first.
				brailleClient.appendRole(checkText, BrailleCommon.ROLE_EditBox, -1, -1, controlState, -1,
						-1, -1, -1);

				// Force a render
				brailleClient.render();
			}
		} else if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED) {

			Log.i("SR", "text changed");

			Log.i("SR", "Added count: " + event.getAddedCount());
			Log.i("SR", "Current item index: " + event.getCurrentItemIndex());
			Log.i("SR", "From index: " + event.getFromIndex());
			Log.i("SR", "Removed count: " + event.getRemovedCount());

			try {
				// Get the added text
				String text = getSomeTextFromEvent(event, 1);
				if (text != null) {

					// Additions take priority: an event that both adds and removes text only
					// echoes the added part.
					if (event.getAddedCount() > 0) {

						// The last inserted character's index. For example, "hello " with from
						// index 5 and 1 added gives index 5, the space. Indexes outside the first
						// text entry are ignored.
						int lastCharacterIndex = event.getFromIndex() + event.getAddedCount() - 1;

						if (lastCharacterIndex >= 0 && lastCharacterIndex < text.length()) {

							// ---- Echo back the typed character ---------------
							char c = text.charAt(lastCharacterIndex);

							speechClient.stop(20);

							// Echo the character only if that's enabled
							AccessibleEditView.KeyboardEcho echo = getKeyboardEcho();
							if (echo == KeyboardEcho.eCharacters || echo == KeyboardEcho.eCharactersAndWords) {
								doSpeak(20, "" + c);
							}
							// A whitespace character completes a word, so when word echo is
							// enabled the word ending just before the space is read. For the
							// example above that word is "hello".
							if ((Character.isWhitespace(c) && (echo == KeyboardEcho.eCharactersAndWords || echo == KeyboardEcho.eWords))) {
								// The character that has been added is a blank
								// space. Read the last word
								String word = TextReaderController.getCurWord(text, (lastCharacterIndex));

								if (word != null) {
									doSpeak(20, word);
								}
							}
						}
					} else if (event.getRemovedCount() == 1) {
						// Only single-character deletions are echoed. Removing two or more
						// characters at once gives no echo, but braille is still updated.
						int fromIndex = event.getFromIndex();

						// A single character has been removed
						speechClient.stop(20);

						// When enabled, the deleted character is read from the text before the
						// change at fromIndex, using the default properties with pitch 10. When
						// disabled, the character now left just before the deletion point is
						// spoken instead.
						if (sharedPreferences.getBoolean("access_commonprefs_editingspeakdelchar",
								true)) {

							String beforeText = (event.getBeforeText() != null) ? event.getBeforeText().toString() : null;

							if (beforeText != null) {
								if (fromIndex >= 0 && fromIndex < beforeText.length()) {
									// Speak the deleted character
									SpeechClient.Properties props;
									props = speechClient.getDefaultSpeechProps();
									props.pitch = 10;
									doSpeak(20,
											"" + beforeText.charAt(fromIndex), props);
								}

							}

						} else {
							// Example: deleting the "c" in "abc" at index 2 speaks "b", the
							// character at index 1 of "ab".
							fromIndex--;
							if (fromIndex >= 0 && fromIndex < text.length()) {
								doSpeak(20, "" + text.charAt(fromIndex));
							}
						}
					}

					// Output via braille
					if (brailleClient != null) {
						// Get the control state
						int controlState;
						controlState = 0;
						if (!event.isEnabled())
							controlState |= BrailleCommon.STATE_DISABLED;

						// Set the control data
						brailleClient.setBrailleStartPosition(BrailleCommon.OUTPOS_START);
						brailleClient.appendRole(getAllTextFromEvent(event), BrailleCommon.ROLE_EditBox, -1,
								-1, controlState, -1, -1, -1, -1);

						// Force a render
						brailleClient.render();
					}
				}
			} catch (Exception e) {
				Log.e("SR", "handleEditMessage EXCEPTION: " + e);
			}
		}

		else if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED) {
			// Selection changes are not announced
		}
	}

	/**
	 * Speaks the first text entry, the image label and the disabled state for focus-like events.
	 * There is no braille output, and other event types are ignored.
	 */
	private void handleImageMessage(AccessibilityEvent event) {
		if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_FOCUSED
				|| event.getEventType() == AccessibilityEvent.TYPE_VIEW_SELECTED
				|| event.getEventType() == AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_START
				|| event.getEventType() == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER) {

			// Interrupt any ongoing message
			speechClient.stop(1);

			// Check if there is some text associated with the image
			String checkText = getSomeTextFromEvent(event, 1);
			if (checkText != null)
				doSpeak(1, checkText);

			// Then, identify this as a image
			doSpeak(1, getString(R.string.access_image_name));

			if (!event.isEnabled())
				doSpeak(1, getString(R.string.access_disabled));
		}
	}

	/**
	 * The same class lists as getControlTypeFromClassName, applied to an event. Both methods need
	 * to change together to keep events and nodes classified alike.
	 */
	private ControlType getControlTypeFromEvent(AccessibilityEvent event) {
		ControlType type = ControlType.UNKNOWN;

		if (classNameEquals(event, "android.widget.CheckBox") || classNameEquals(event, "android.widget.Switch")) {
			type = ControlType.CHECKBOX;
		} else if (classNameEquals(event, "android.widget.Button")
				|| classNameEquals(event, "android.widget.ImageButton")
				|| classNameEquals(event, "android.widget.NumberPickerButton")
				|| classNameEquals(event, "com.android.vending.velvet.SmartButton")
				|| classNameEquals(event, "android.widget.ZoomButton")) {
			type = ControlType.BUTTON;
		} else if (classNameEquals(event, "android.widget.EditText")
				|| classNameEquals(event, "android.widget.AutoCompleteTextView")
				|| classNameEquals(event, "android.inputmethodservice.ExtractEditText")
				|| classNameEquals(event, "android.widget.MultiAutoCompleteTextView")) {
			type = ControlType.EDIT;
		} else if (classNameEquals(event, "android.widget.ImageView")) {
			type = ControlType.IMAGE;
		}

		return type;
	}

	/**
	 * Takes the class name of a node rather than an event. A null name is not accepted here, since
	 * it is dereferenced directly.
	 */
	private ControlType getControlTypeFromClassName(String className) {
		ControlType type = ControlType.UNKNOWN;

		if (className.compareTo("android.widget.CheckBox") == 0 || className.compareTo("android.widget.Switch") == 0) {
			type = ControlType.CHECKBOX;
		} else if (className.compareTo("android.widget.Button") == 0
				|| className.compareTo("android.widget.ImageButton") == 0
				|| className.compareTo("android.widget.NumberPickerButton") == 0
				|| className.compareTo("com.android.vending.velvet.SmartButton") == 0
				|| className.compareTo("android.widget.ZoomButton") == 0) {
			type = ControlType.BUTTON;
		} else if (className.compareTo("android.widget.EditText") == 0
				|| className.compareTo("android.widget.AutoCompleteTextView") == 0
				|| className.compareTo("android.inputmethodservice.ExtractEditText") == 0
				|| className.compareTo("android.widget.MultiAutoCompleteTextView") == 0) {
			type = ControlType.EDIT;
		} else if (className.compareTo("android.widget.ImageView") == 0) {
			type = ControlType.IMAGE;
		}

		return type;
	}

	// Shared preference handling
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		// Every component handles the key itself. The three flags below are re-read whatever the
		// key is, which is why initialize can call this with a null key to load every value at
		// once. The parameter shadows the field, so values come from the instance that is passed
		// in.
		try {
			// The following are handling for each component
			if (speechClient != null) {
				speechClient.onHandleSharedPreferenceChanged(sharedPreferences, key);
			}
			if (textProcessor != null) {
				textProcessor.onHandleSharedPreferenceChanged(sharedPreferences, key);
			}
			if (soundManager != null) {
				soundManager.onHandleSharedPreferenceChanged(sharedPreferences, key);
			}

			// Any exception here is swallowed, which leaves the earlier flag values in place.
			warnWhenLeavingMA = sharedPreferences.getBoolean("access_commonprefs_srnotifymaleave", true);

			speakSystemNotifications = sharedPreferences.getBoolean(
					"access_commonprefs_srspeaksystemnotifications", false);

			bTurnOffListNumbering = sharedPreferences.getBoolean("access_commonprefs_turnofflistnumbering",
					false);

		} catch (Exception e) {
		}

	}

	/**
	 * Removes every queued message with this code, whatever its delay.
	 */
	private void cancelPendingMessage(int msg) {
		messageHandler.removeMessages(msg);
	}

	/**
	 * MESSAGE_SPEAK_OUTSIDEMA and MESSAGE_EXPIRE are not part of this set and stay queued.
	 */
	private void cancelAllPendingMessages() {
		cancelPendingMessage(MESSAGE_SPEAK_SCREEN_ON);
		cancelPendingMessage(MESSAGE_NOTIFY_FOCUS_CHANGE);
		cancelPendingMessage(MESSAGE_SCROLL);
		cancelPendingMessage(MESSAGE_SPEAK_SCROLLINFO);
	}

	/**
	 * msg.obj is set to the service only for codes whose handlers ignore obj. Scroll messages are
	 * built separately with a ScrollInfo.
	 */
	private void scheduleDeferredMessage(int what, int time) {
		Message msg = Message.obtain();
		msg.what = what;
		// Obj is a required field of the Message object - set it to this
		// service
		msg.obj = this;

		messageHandler.sendMessageDelayed(msg, time);
	}

	/**
	 * Uses the default delay, MESSAGE_DEFERRED_DELAY (500 ms).
	 */
	private void scheduleDeferredMessage(int what) {
		scheduleDeferredMessage(what, MESSAGE_DEFERRED_DELAY);
	}

	/**
	 * The flag is updated even before initialization, so the first event after connecting sees the
	 * real screen state. Screen off cancels the pending replay and silences speech, and screen on
	 * schedules the replay 500 ms later.
	 */
	private void handleScreenStateChange(boolean screenOn) {
		isScreenOn = screenOn;
		if (bInitialized) {
			if (!isScreenOn) {
				cancelPendingMessage(MESSAGE_SPEAK_SCREEN_ON);
				speechClient.stop(10000);
			} else {
				scheduleDeferredMessage(MESSAGE_SPEAK_SCREEN_ON);
			}
		}
	}

	/**
	 * Replays only the last window-state event. Focus and control events from before the screen
	 * went off are not repeated.
	 */
	private void speakScreenOn() {
		// When the screen is turned off we lose any active window state change
		// event that was handled so we need to handle it here
		if (lastWindowFocusEvent != null) {
			handleWindowMessage(lastWindowFocusEvent);
		}
	}

	/**
	 * An event counts as valid when it has any text or description, or an item index other than
	 * -1.
	 */
	private boolean isValidAccessibilityEvent(AccessibilityEvent event) {
		return (event != null && (getAllTextFromEvent(event) != null || event.getCurrentItemIndex() != -1));
	}

	/**
	 * Copies the scalar fields and the text list into a pooled event. Source and records are not
	 * carried over, so handlers given the clone can use only its flat fields.
	 */
	private AccessibilityEvent cloneEvent(AccessibilityEvent event) {
		AccessibilityEvent clone = AccessibilityEvent.obtain();

		clone.setAddedCount(event.getAddedCount());
		clone.setBeforeText(event.getBeforeText());
		clone.setChecked(event.isChecked());
		clone.setClassName(event.getClassName());
		clone.setContentDescription(event.getContentDescription());
		clone.setCurrentItemIndex(event.getCurrentItemIndex());
		clone.setEventTime(event.getEventTime());
		clone.setEventType(event.getEventType());
		clone.setEnabled(event.isEnabled());
		clone.setFromIndex(event.getFromIndex());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			clone.setToIndex(event.getToIndex());
		clone.setFullScreen(event.isFullScreen());
		clone.setItemCount(event.getItemCount());
		clone.setPackageName(event.getPackageName());
		clone.setParcelableData(event.getParcelableData());
		clone.setPassword(event.isPassword());
		clone.setRemovedCount(event.getRemovedCount());

		// The pooled event's text list is cleared first, so no entries from its earlier use
		// remain.
		clone.getText().clear();
		clone.getText().addAll(event.getText());

		// NOTE: the event records are not cloned

		return clone;
	}

	/**
	 * True for every event type except notification state changes.
	 */
	private boolean isUIEvent(AccessibilityEvent event) {
		return (event.getEventType() != AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
	}

	private void doSpeak(int priority, String text) {
		doSpeak(priority, text, null);
	}

	/**
	 * Drops the request silently when the speech client is absent. After license expiry every
	 * request, whatever its text and properties, becomes the registration prompt at the same
	 * priority.
	 */
	private void doSpeak(int priority, String text, SpeechClient.Properties props) {
		if (speechClient != null) {
			if (!validLicense) {
				speechClient.speak(priority, getString(R.string.access_pleaseregister));
			} else {
				speechClient.speak(priority, text, props);
			}
		}
	}

	/**
	 * Reads the echo mode from a string preference that defaults to "3". Values 0, 1 and 2 select
	 * none, characters and words. Any other number selects characters and words. With no
	 * preferences loaded the result is characters and words.
	 */
	private KeyboardEcho getKeyboardEcho() {
		KeyboardEcho echo = KeyboardEcho.eCharactersAndWords;

		if (sharedPreferences != null) {
			int value;
			// A non-numeric stored value throws here. For edit echo the exception is caught by the
			// try in handleEditMessage.
			value = new Integer(sharedPreferences.getString("access_commonprefs_editingkeyboardecho", "3"));

			if (value == 0)
				echo = KeyboardEcho.eNone;
			else if (value == 1)
				echo = KeyboardEcho.eCharacters;
			else if (value == 2)
				echo = KeyboardEcho.eWords;
			else
				echo = KeyboardEcho.eCharactersAndWords;
		}

		return echo;
	}

	// End of shared preference handling

	@Override
	public void onActivationStatusChanged(boolean activated) {

		Log.i("SR", "onActivationStatusChanged: " + activated);

		// Deactivation starts at most one expiry timer. Activation restores the license and
		// removes any queued expiry, but bExpirationTimerSet keeps its value.
		if (!activated) {
			// Start expiration timer
			if (!bExpirationTimerSet) {
				Message msg = Message.obtain();
				msg.what = MESSAGE_EXPIRE;
				msg.obj = this;

				// After EXPIRATION_TIMEOUT (600000 ms) the handler sets validLicense to false.
				messageHandler.sendMessageDelayed(msg, EXPIRATION_TIMEOUT);
				bExpirationTimerSet = true;
			}

		} else {
			validLicense = true;
			// Cancel any previous deferred expiration notifications
			messageHandler.removeMessages(MESSAGE_EXPIRE);
		}
	}

	/**
	 * The welcome message plays once per service creation, and only if initialization finished
	 * before the speech server connected. bJustCreated is cleared at once, so later reconnects
	 * stay silent.
	 */
	@Override
	public void onSpeechServerConnected() {
		if (bInitialized && bJustCreated) {
			bJustCreated = false;

			// Speak the welcome message
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {

					// Calls the speech client directly, so the welcome bypasses the license
					// substitution in doSpeak.
					speechClient.speak(20, getString(R.string.ma_sr_welcomemessage));
				}

			}, 300);
		}
	}

	@Override
	public void onSpeechServerLost() {
		// Do nothing for the moment
	}

	// Cursor management -----------------------------------
	private CursorManager cursorManager;

	// For screen exploring
	private boolean bExploringScreen = false;
	
	/**
	 * Carries one scroll snapshot from scheduleScrollEvent to the later handler messages.
	 * Positions are 1-based, and -1 means the value is not known.
	 */
	private class ScrollInfo {
		public int mFirstVisibleItem;

		public int mLastVisibleItem;

		public int mItemCount;

		public String mText;

		public ScrollInfo() {
			mFirstVisibleItem = -1;
			mLastVisibleItem = -1;
			mItemCount = -1;
			mText = null;
		}
	};

	/**
	 * Every caller speaks the same clicked confirmation at priority value 10000, whatever the
	 * event.
	 */
	private void notifyItemClicked(AccessibilityEvent event) {
		doSpeak(10000, getString(R.string.access_sr_clicked));
	}

	/**
	 * Queues scroll feedback only when at least one of the from or to indexes is known. Only the
	 * newest scroll within 50 ms survives, since any earlier queued scroll message is removed
	 * first.
	 */
	private void scheduleScrollEvent(AccessibilityEvent event) {
		Log.e("EDIT", "scheduleScrollEvent: " + event.getFromIndex() + " "
				+ event.getToIndex());
		if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED
				&& (event.getFromIndex() >= 0 || event.getToIndex() >= 0)) {
			ScrollInfo info = new ScrollInfo();

			// Converts to 1-based positions. For example, from 0 and to 9 become items 1 to 10. An
			// unknown -1 becomes 0.
			info.mFirstVisibleItem = event.getFromIndex() + 1;
			info.mLastVisibleItem = event.getToIndex() + 1;
			info.mItemCount = event.getItemCount();
			info.mText = getAllTextFromEvent(event);

			Message msg = Message.obtain();
			msg.what = MESSAGE_SCROLL;
			msg.obj = info;

			// We should get rid on any pending scroll events
			messageHandler.removeMessages(MESSAGE_SCROLL);

			messageHandler.sendMessageDelayed(msg, 50);
		}
	}

	/**
	 * This method translates a value representing a custom range into
	 * equivalent positive range
	 * 
	 * @aCustomMin Minimum of custom range
	 * @aCustomMax Maximum of custom range
	 * @aTTSMin Minimum of the positive range
	 * @aTTSMax Maximum of the positive range
	 * @aCustomDefault Default value of custom range
	 * @aTTSDefault Default value of the positive range
	 * @aCustomValue The value to convert
	 */
	private double translateRange(double aCustomMin, double aCustomMax, double aCustomValue, double aCustomDefault,
			double aTTSMin, double aTTSMax, double aTTSDefault) {
		double pctCustom;
		double value = 0;

		// Compute Min, Mid, Max
		if (aCustomValue >= aCustomDefault) {
			// Maps the value piecewise around the default: values above the default scale toward
			// the TTS maximum, values below it toward the TTS minimum, and the default maps
			// exactly to the TTS default.
			pctCustom = (aCustomValue - aCustomDefault) / (aCustomMax - aCustomDefault);
			value = aTTSDefault + (pctCustom * (aTTSMax - aTTSDefault));
		} else {
			pctCustom = (aCustomValue - aCustomDefault) / (aCustomDefault - aCustomMin);
			value = aTTSDefault + (pctCustom * (aTTSDefault - aTTSMin));
		}
		return value;
	}

	/**
	 * Plays the scroll sound at once and defers the spoken summary by 1000 ms. A newer scroll
	 * within that second replaces the pending summary, so fast scrolling gives sounds and then one
	 * final announcement.
	 */
	private void handleScrollEvent(ScrollInfo info) {
		// The rate is derived from the first visible item, centred on the midpoint of the list.
		// For example, with 20 items the default is 10. Item 5 gives (5-10)/10 = -0.5, so 1.5 -
		// 0.5*0.5 = 1.25, and item 15 gives 1.5 + 0.5*0.5 = 1.75. The midpoint uses integer
		// division.
		float rate = (float) translateRange(0, info.mItemCount, info.mFirstVisibleItem, info.mItemCount / 2, 1, 2, 1.5);

		// Indicate frame change with sound
		Log.d("SR", "handleScrollEvent... soundManager.notifyScrollEvent(rate);");
		soundManager.notifyScrollEvent(rate);

		// Cancel any pending scroll msgs
		messageHandler.removeMessages(MESSAGE_SPEAK_SCROLLINFO);

		Message msg = Message.obtain();
		msg.what = MESSAGE_SPEAK_SCROLLINFO;
		msg.obj = info;

		// msg.obj passes the same ScrollInfo on to speakScrollInfo.
		messageHandler.sendMessageDelayed(msg, 1000);
	}

	/**
	 * Event text, when present, is spoken in place of the position summary.
	 */
	private void speakScrollInfo(ScrollInfo info) {
		if (info.mText == null) {
			// Speak scroll info directly
			String strSpeak;
			// A range is spoken only when the last item differs from the first and is positive.
			// For example, 1 and 10 of 50 gives "showing from 1 to 10 of 50" in the localized
			// strings. Otherwise only the first item is spoken, and the count is added only when
			// it is positive.
			if (info.mFirstVisibleItem != info.mLastVisibleItem && info.mLastVisibleItem > 0) {
				strSpeak = getString(R.string.access_sr_showingfrom) + " " + info.mFirstVisibleItem + " "
						+ getString(R.string.access_sr_showingto) + " " + info.mLastVisibleItem;
			} else {
				strSpeak = getString(R.string.access_sr_showingfrom) + " " + info.mFirstVisibleItem;
			}

			if (info.mItemCount > 0) {
				strSpeak += " " + getString(R.string.access_generic_of) + " " + info.mItemCount;
			}

			// Speak the info
			doSpeak(20, strSpeak);
		} else
			doSpeak(20, info.mText);
	}

	// --- Braille client callback methods/events
	@Override
	public void onBrailleAddTextToCurrentControl(String text, boolean insertAndReplace) {
		// Add text to currently focused control

		try {
			// Obtain an instance to the input method service
			MAInputMethodService inputMethodService = MAInputMethodService.getInstance();

			// Typed braille text reaches the focused control only through the input method
			// service. When that service is not active the text is dropped.
			if (inputMethodService != null) {
				inputMethodService.simulateString(text);
			}
		} catch (Exception e) {
			Log.e("SR", "Exception onBrailleAddTextToCurrentControl " + e);
		}

	}

	/**
	 * A connect and a disconnect both redo the focus hand-off, so the braille callback owner
	 * follows the current mode.
	 */
	@Override
	public void onBrailleConnected() {
		// Update the braille handling for the current focus
		processSystemFocusSwitch();
	}

	@Override
	public void onBrailleDisconnected() {
		// Switch screen reader as callback
		processSystemFocusSwitch();
	}

	/**
	 * Maps braille engine commands to simulated key presses in the input method service. Commands
	 * without a case, and every command while that service is inactive, are ignored.
	 */
	@Override
	public void onBrailleInvokeCommand(BrailleKeys keysState) {
		// Get suggested command
		int cmd = keysState.getSuggestedCommand();

		MAInputMethodService inputMethodService;
		inputMethodService = MAInputMethodService.getInstance();

		Log.e("SR", "onBrailleInvokeCommand: " + cmd + " " + inputMethodService);

		if (inputMethodService != null) {
			// Do work depending on command
			switch (cmd) {
			case BrailleCommon.EEngine_Backspace: {
				inputMethodService.simulateKey(KeyEvent.KEYCODE_DEL);
				break;
			}
			case BrailleCommon.EEngine_Enter: {
				inputMethodService.simulateKey(KeyEvent.KEYCODE_DPAD_CENTER);
				break;
			}
			case BrailleCommon.EEngine_Escape: {
				inputMethodService.simulateKey(KeyEvent.KEYCODE_BACK);
				break;
			}
			case BrailleCommon.EEngine_PrevCharacter: {
				inputMethodService.simulateKey(KeyEvent.KEYCODE_DPAD_LEFT);
				break;
			}
			case BrailleCommon.EEngine_NextCharacter: {
				inputMethodService.simulateKey(KeyEvent.KEYCODE_DPAD_RIGHT);
				break;
			}
			case BrailleCommon.EEngine_PrevLine: {
				inputMethodService.simulateKey(KeyEvent.KEYCODE_DPAD_UP);
				break;
			}
			case BrailleCommon.EEngine_NextLine: {
				inputMethodService.simulateKey(KeyEvent.KEYCODE_DPAD_DOWN);
				break;
			}
			case BrailleCommon.EEngine_ContextMenu: {
				inputMethodService.simulateKey(KeyEvent.KEYCODE_MENU);
				break;
			}
			case BrailleCommon.EEngine_SwitchApplication: {
				inputMethodService.simulateKey(KeyEvent.KEYCODE_APP_SWITCH);
				break;
			}
			case BrailleCommon.EEngine_ShowHomeScreen: {
				inputMethodService.simulateKey(KeyEvent.KEYCODE_HOME);
				break;
			}
			case BrailleCommon.EEngine_Dial: {
				inputMethodService.simulateKey(KeyEvent.KEYCODE_CALL);
				break;
			}
			case BrailleCommon.EEngine_Hangup: {
				inputMethodService.simulateKey(KeyEvent.KEYCODE_ENDCALL);
				break;
			}
			}
		}
	}

	@Override
	public void onBrailleRefreshContents() {
		// Do nothing
	}

	@Override
	public void onBrailleSimulateChar(char c) {
		// Do nothing
	}

	@Override
	public void onBrailleSimulateKey(int key, boolean longPress) {
		// Do nothing
	}

	@Override
	public void onBrailleActivate(int recordId) {
		// Do nothing
	}

	/**
	 * Speech requests from the braille client go straight to the speech client, without the
	 * license check in doSpeak.
	 */
	@Override
	public void onBrailleSpeak(int priority, String text) {
		speechClient.speak(priority, text);
	}

	@Override
	public void onBrailleStop(int priority) {
		speechClient.stop(priority);
	}

	/**
	 * Points braille events at this service. Inside MA the callback is left alone, and a focus
	 * broadcast is sent instead.
	 */
	private void registerAsBrailleCallback() {
		if (brailleClient != null) {
			// Register as callback to take action on braille events.
			brailleClient.setCallback(MAAccessibilityService.this);
		}
	}

	/**
	 * Runs only while braille is enabled. Inside MA it broadcasts a focus-switch intent stamped
	 * with the uptime clock, and outside MA it takes over the braille callback. Errors are logged
	 * and ignored.
	 */
	private void processSystemFocusSwitch() {
		Log.i("SR", "processSystemFocusSwitch: " + inMA);
		try {
			if (brailleClient != null && brailleClient.isBrailleEnabled()) {
				// Inside MA, broadcast the focus switch; otherwise take over
				// the braille callback
				if (inMA) {
					Intent intent = new Intent("es.cylatro.android.lib.accessibility.braille.BROADCAST_ACTION_MAFOCUS");
					intent.putExtra("timestamp", SystemClock.uptimeMillis());
					sendBroadcast(intent);
				} else {
					// Register as callback to take action on braille events.
					registerAsBrailleCallback();
				}
			}
		} catch (Exception e) {
			Log.e("SR", "processSystemFocusSwitch EXCEPTION: " + e);
		}
	}
	
	/**
	 * Only logs, and keeps the framework's default unbind result.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		Log.d("SR", "Turning off accessibility service.");
		return super.onUnbind(intent);
	}

	/**
	 * Same result as getInstance, including null before initialization.
	 */
	public static MAAccessibilityService getSharedInstance() {
		return getInstance();
	}
	
	/**
	 * Handle an accessibility service gesture.
	 * 
	 * @param gestureId The ID of the performed gesture.
	 * @return True if the gesture is handled.
	 */
	@Override
	protected boolean onGesture(int gestureId) {
	    // Single-direction swipes move the CursorManager cursor by item (up and down) or by page
	    // (left and right). Back-and-forth swipes are consumed without any action. L-shaped swipes
	    // trigger global actions. Returning true marks a gesture as handled, and an exception
	    // makes the method fall through to false.
	    switch (gestureId) {
	        case GESTURE_SWIPE_UP: // swipe up
	        {
	        	try{
	        		// The two boolean arguments are passed the same way for up and down. Only the
	        		// called method differs.
	        		cursorManager.previous(true,true);
	        		return true;
	        	}
				catch (Exception ex) {
					Log.e("SR", "Exception: " + ex);
				}
				break;
	        }
	        case GESTURE_SWIPE_DOWN: // swipe down
	        {
	        	try{
	        		cursorManager.next(true,true);
					return true;
	        	}
				catch (Exception ex) {
					Log.e("SR", "Exception: " + ex);
				}
				break;
	        }
	        case GESTURE_SWIPE_LEFT: // swipe left
	        {
	        	try{
	        		cursorManager.movePreviousPage();
					return true;
	        	}
				catch (Exception ex) {
					Log.e("SR", "Exception: " + ex);
				}
				break;
	        }
	        case GESTURE_SWIPE_RIGHT: // swipe right
	        {
	        	try{
	        		cursorManager.moveNextPage();
					return true;
	        	}
				catch (Exception ex) {
					Log.e("SR", "Exception: " + ex);
				}
				break;
	        }
	        // These four back-and-forth gestures return true without doing anything, so the system
	        // does not treat them as unhandled.
	        case GESTURE_SWIPE_LEFT_AND_RIGHT:
	        {
	        	try {
					return true;
	        	}
				catch (Exception ex) {
					Log.e("SR", "Exception: " + ex);
				}
				break;
	        }
	        case GESTURE_SWIPE_RIGHT_AND_LEFT: 
	        {
	        	try{
	        		return true;
	        	}
				catch (Exception ex) {
					Log.e("SR", "Exception: " + ex);
				}
				break;
	        }
	        case GESTURE_SWIPE_UP_AND_DOWN: 
	        {
	        	try{
	        		return true;
	        	}
				catch (Exception ex) {
					Log.e("SR", "Exception: " + ex);
				}
				break;
	        }
	        case GESTURE_SWIPE_DOWN_AND_UP:
	        {
	        	try{
	        		return true;
	        	}
				catch (Exception ex) {
					Log.e("SR", "Exception: " + ex);
				}
				break;
	        }
		    // The global action's own success is not checked: the gesture is reported as handled
		    // either way.
		    case GESTURE_SWIPE_UP_AND_LEFT: // swipe up then left
	        {
	        	try{
	    	        performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
	        		return true;
	        	}
				catch (Exception ex) {
					Log.e("SR", "Exception: " + ex);
				}
				break;
	        }
	        case GESTURE_SWIPE_UP_AND_RIGHT: // swipe up then right
	        {
	        	try{
	    	        performGlobalAction(GLOBAL_ACTION_RECENTS);
	        		return true;
	        	}
				catch (Exception ex) {
					Log.e("SR", "Exception: " + ex);
				}
				break;
	        }
	        case GESTURE_SWIPE_DOWN_AND_LEFT: // swipe down then left
	        {
	        	try{
	    	        performGlobalAction(GLOBAL_ACTION_BACK);
	        		return true;
	        	}
				catch (Exception ex) {
					Log.e("SR", "Exception: " + ex);
				}
				break;
	        }
	        case GESTURE_SWIPE_DOWN_AND_RIGHT: // swipe down then right
	        {
	        	try{
	    	        performGlobalAction(GLOBAL_ACTION_HOME);
	        		return true;
	        	}
				catch (Exception ex) {
					Log.e("SR", "Exception: " + ex);
				}
				break;
	        }
	    }
		// Reached for gesture ids without a case and after any caught exception.
		return false;
	}
}
