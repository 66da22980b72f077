package es.cylatro.android.lib.accessibility.util;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Application base of the suite, with static queries about the accessibility environment and a
 * crash log.
 */
public class AccessibilityApplicationBase extends Application {

	/** Name of the crash log in the application's files directory. */
	private static final String CRASH_LOG_NAME = "crash.log";

	/** Size above which the crash log is started again instead of appended to. */
	private static final long CRASH_LOG_MAX_SIZE = 64 * 1024;

	/**
	 * Tells whether another screen reader's touch exploration is active: touch exploration is on
	 * and a spoken-feedback accessibility service of another package is enabled. The suite's views
	 * then stay silent and leave focus handling to that screen reader.
	 * @param context Any context of the application.
	 * @return true when a screen reader other than the suite's explores by touch.
	 */
	public static boolean isNonMASystemAccessibilityTouchActive(Context context) {
		final AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
		// The touch exploration state is held locally, so most calls end here.
		if (am == null || !am.isTouchExplorationEnabled()) {
			return false;
		}
		final String ownPackage = context.getPackageName();
		for (AccessibilityServiceInfo info : ActivityManagerUtil.getEnabledServices(context, AccessibilityServiceInfo.FEEDBACK_SPOKEN)) {
			if ((info.feedbackType & AccessibilityServiceInfo.FEEDBACK_SPOKEN) == 0) {
				continue;
			}
			final ComponentName service = ActivityManagerUtil.getServiceComponent(info);
			if (service != null && !service.getPackageName().equals(ownPackage)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tells whether a virtual keyboard is taking text input, approximated by the input method
	 * accepting text for the focused view.
	 * @param context Any context.
	 * @return true when an input method accepts text.
	 */
	public static boolean isVirtualKeyboardActive(Context context) {
		final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		return imm != null && imm.isAcceptingText();
	}

	/**
	 * Appends the date and stack trace of an exception to "crash.log" in the application's files
	 * directory. Failures to write are ignored.
	 * @param context Any context of the application.
	 * @param t The exception to record.
	 */
	public static synchronized void contextAddToCrashLog(Context context, Throwable t) {
		final File file = new File(context.getFilesDir(), CRASH_LOG_NAME);
		try (PrintWriter out = new PrintWriter(new FileWriter(file, file.length() < CRASH_LOG_MAX_SIZE))) {
			out.println(new Date());
			t.printStackTrace(out);
		} catch (IOException | RuntimeException e) {
			// Logging a crash must never cause another one.
		}
	}
}
