package es.cylatro.android.lib.accessibility.ui;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;

import es.cylatro.android.lib.accessibility.util.ActivityManagerUtil;

/**
 * UI helpers shared by the accessible views and screens.
 */
public class AccessibilityUIUtils {

	/**
	 * Decides how an accessible view populates an accessibility event. The accessible views speak
	 * and braille themselves, so while the suite's own screen reader is enabled the event is left
	 * without text and it is not read a second time; otherwise the platform populates it as usual.
	 * @param context The view's context.
	 * @param event The event being populated.
	 * @return true when the event is handled here (the caller skips the default population), false
	 *         when the caller must populate it normally.
	 */
	public static boolean doDefaultPopulateAccessibilityEvent(Context context, AccessibilityEvent event) {
		return ActivityManagerUtil.getInstance().isMASRActive(context);
	}
}
