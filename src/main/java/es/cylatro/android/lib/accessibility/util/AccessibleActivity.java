package es.cylatro.android.lib.accessibility.util;

import android.content.SharedPreferences;

import es.cylatro.android.lib.accessibility.activity.AccessibleActivityUIManager;
import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.manager.AccessibilityInputManager;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.text.TextProcessor;

/**
 * Interface of the accessible activities: access to their accessibility components.
 */
public interface AccessibleActivity {
	/**
	 * The notification service was bound.
	 */
	void onNotificationServiceConnected();

	/**
	 * The notification service was lost.
	 */
	void onNotificationServiceDisconnected();

	/**
	 * @return the speech client, or null before the initialisation.
	 */
	SpeechClient getSpeechClient();

	/**
	 * @return the braille client.
	 */
	BrailleClient getBrailleClient();

	/**
	 * @return the input manager of the activity window.
	 */
	AccessibilityInputManager getAccessibilityInputManager();

	/**
	 * @return the common preference store.
	 */
	SharedPreferences getSharedPreferences();

	/**
	 * @return the text processor used by the speech client.
	 */
	TextProcessor getTextProcessor();

	/**
	 * @return the sound manager.
	 */
	SoundManager getSoundManager();

	/**
	 * @return the accessibility helper of the activity.
	 */
	AccessibleActivityUtil getAccessibleActivityUtil();

	/**
	 * @return the user interface manager, or null.
	 */
	AccessibleActivityUIManager getActivityUIManager();

	/**
	 * A value of the common store changed.
	 * @param sharedPreferences the store.
	 * @param key the changed key, or null for all.
	 */
	void onHandleSharedPreferenceChanged(SharedPreferences sharedPreferences, String key);
}
