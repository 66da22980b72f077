package es.cylatro.android.lib.accessibility.util;

import android.content.Context;
import android.view.accessibility.AccessibilityManager;

/**
 * Access to the state of the system AccessibilityManager.
 */
public class AccessibilityManagerUtil {

	private static final AccessibilityManagerUtil sInstance = new AccessibilityManagerUtil();

	private AccessibilityManagerUtil() {
	}

	/**
	 * Gets the single instance.
	 * @return The instance, never null.
	 */
	public static AccessibilityManagerUtil getInstance() {
		return sInstance;
	}

	/**
	 * Tells whether the system touch exploration mode is on.
	 * @param context Any context.
	 * @return true when touch exploration is enabled.
	 */
	public boolean isTouchExplorationEnabled(Context context) {
		final AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
		return am != null && am.isTouchExplorationEnabled();
	}
}
