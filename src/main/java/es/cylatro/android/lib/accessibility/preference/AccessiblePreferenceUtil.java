package es.cylatro.android.lib.accessibility.preference;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Access to the preference store shared by every screen and service of the suite.
 */
public class AccessiblePreferenceUtil {
	/**
	 * Name of the common preference file.
	 */
	private static final String COMMON_PREFERENCES_NAME = "access_commonprefs";

	/**
	 * Returns the suite-wide preference store. Works from any Context, before anything else is
	 * initialised.
	 * @param context any context of the application.
	 * @return the common SharedPreferences.
	 */
	public static SharedPreferences getCommonSharedPreferences(Context context) {
		Context app = context.getApplicationContext();
		return ((app != null) ? app : context).getSharedPreferences(COMMON_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
