package com.googlecode.eyesfree.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;

import java.util.List;

/**
 * Stands in for the automation helpers of the eyes-free accessibility utilities library: reading a
 * string of the platform's own resources and performing an action on a view of another window
 * found by class name and text. Only the two methods the screen reader calls are here.
 */
public class AutomationUtils {
	private AutomationUtils() {
	}

	/**
	 * Reads a string of the platform's resources by its name.
	 * @param context any context
	 * @param resName name of the string in the "android" package
	 * @return the string, or null when the platform has no string of that name
	 */
	public static String getInternalString(Context context, String resName) {
		Resources res = Resources.getSystem();
		int id = res.getIdentifier(resName, "string", "android");
		return (id == 0) ? null : res.getString(id);
	}

	/**
	 * Performs an action on the single node under root whose class name is className and whose
	 * text or content description equals text.
	 * @param context any context
	 * @param root the node searched, with its descendants
	 * @param className class name of the node wanted
	 * @param text text or content description of the node wanted
	 * @param action the action to perform
	 * @param arguments arguments of the action, or null
	 * @return true when exactly one node matched and it performed the action
	 */
	public static boolean performActionOnView(Context context, AccessibilityNodeInfoCompat root,
			CharSequence className, String text, int action, Bundle arguments) {
		if (root == null || text == null) {
			return false;
		}
		AccessibilityNodeInfoCompat match = null;
		List<AccessibilityNodeInfoCompat> found = root.findAccessibilityNodeInfosByText(text);
		for (AccessibilityNodeInfoCompat node : found) {
			if (TextUtils.equals(className, node.getClassName())
					&& (TextUtils.equals(text, node.getText()) || TextUtils.equals(text, node.getContentDescription()))) {
				if (match != null) {
					return false;
				}
				match = node;
			}
		}
		return match != null && match.performAction(action, arguments);
	}
}
