package es.cylatro.android.lib.accessibility.text;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Normalises the texts handed to the speech client before they are spoken.
 */
public class TextProcessor {
	/**
	 * Creates a processor; call {@link #Initialize(Context)} before use.
	 */
	public TextProcessor() {
	}

	/**
	 * Prepares the processor for the activity or service that speaks the texts. The
	 * normalisation depends on no resource or setting of the context, so nothing is loaded.
	 * @param context the activity or service that speaks the texts
	 */
	public void Initialize(Context context) {
	}

	/**
	 * Reloads the text settings. The normalisation has no user settings, so there is nothing to
	 * reload; a null key means all settings.
	 * @param sharedPreferences the common preference store
	 * @param key the changed key, or null for all
	 */
	public void onHandleSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	}

	/**
	 * Prepares a text for speaking: trims it and collapses every run of white space (including
	 * line breaks) into one space. Null and empty texts are returned as they are.
	 * @param text the text to speak
	 * @return the normalised text
	 */
	public String processText(String text) {
		if (text == null || text.length() == 0) {
			return text;
		}
		return text.trim().replaceAll("\\s+", " ");
	}
}
