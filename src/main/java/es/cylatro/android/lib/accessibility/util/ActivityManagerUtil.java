package es.cylatro.android.lib.accessibility.util;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ResolveInfo;
import android.view.accessibility.AccessibilityManager;

import java.util.Collections;
import java.util.List;

/**
 * Queries about which of the suite's services are running.
 */
public class ActivityManagerUtil {

	/** Class name of the suite's screen reader service. */
	private static final String MA_SCREEN_READER_CLASSNAME = "es.cylatro.android.app.ma.MAAccessibilityService";

	private static final ActivityManagerUtil sInstance = new ActivityManagerUtil();

	private ActivityManagerUtil() {
	}

	/**
	 * Gets the single instance.
	 * @return The instance, never null.
	 */
	public static ActivityManagerUtil getInstance() {
		return sInstance;
	}

	/**
	 * Tells whether the suite's screen reader (MAAccessibilityService of this package) is an enabled
	 * accessibility service.
	 * @param context Any context of the application.
	 * @return true when the screen reader is enabled.
	 */
	public boolean isMASRActive(Context context) {
		final ComponentName ma = new ComponentName(context.getPackageName(), MA_SCREEN_READER_CLASSNAME);
		for (AccessibilityServiceInfo info : getEnabledServices(context, AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
			if (ma.equals(getServiceComponent(info))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Lists the enabled accessibility services giving any of the feedback types.
	 * @return The services; empty (never null) when there are none.
	 */
	static List<AccessibilityServiceInfo> getEnabledServices(Context context, int feedbackTypes) {
		final AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
		final List<AccessibilityServiceInfo> list = (am != null) ? am.getEnabledAccessibilityServiceList(feedbackTypes) : null;
		return (list != null) ? list : Collections.<AccessibilityServiceInfo>emptyList();
	}

	/**
	 * Gets the component of an accessibility service, from its resolved service or else its id
	 * ("package/class").
	 * @return The component, or null when unknown.
	 */
	static ComponentName getServiceComponent(AccessibilityServiceInfo info) {
		final ResolveInfo ri = info.getResolveInfo();
		if (ri != null && ri.serviceInfo != null) {
			return new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
		}
		return (info.getId() != null) ? ComponentName.unflattenFromString(info.getId()) : null;
	}
}
