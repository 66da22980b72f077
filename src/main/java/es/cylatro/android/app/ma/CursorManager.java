package es.cylatro.android.app.ma;

import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reading cursor of the screen reader over the accessibility node tree of the active window.
 * Swiping up and down moves it to the previous or next node in reading order (depth first), which
 * the service focuses and speaks; swiping left and right scrolls the page that holds it.
 */
public class CursorManager {

	private static final int DIRECTION_BACKWARD = 1;

	private static final int DIRECTION_FORWARD = 2;

	private final MAAccessibilityService service;

	/** Node under the cursor; null before the first move. */
	private AccessibilityNodeInfo current = null;

	/**
	 * @param service the screen reader that focuses and speaks the nodes
	 */
	public CursorManager(MAAccessibilityService service) {
		this.service = service;
	}

	/**
	 * Moves to the previous node of the window and speaks it.
	 * @param shouldWrap go to the last node when the cursor is on the first one
	 * @param shouldScroll scroll the page back first when the cursor is on the first node
	 * @return true when the cursor moved or the page scrolled
	 */
	public boolean previous(boolean shouldWrap, boolean shouldScroll) {
		return move(-1, shouldWrap, shouldScroll);
	}

	/**
	 * Moves to the next node of the window and speaks it.
	 * @param shouldWrap go to the first node when the cursor is on the last one
	 * @param shouldScroll scroll the page forward first when the cursor is on the last node
	 * @return true when the cursor moved or the page scrolled
	 */
	public boolean next(boolean shouldWrap, boolean shouldScroll) {
		return move(1, shouldWrap, shouldScroll);
	}

	/**
	 * Scrolls the page holding the cursor (or the first scrollable one of the window) back.
	 * @return true when a page scrolled
	 */
	public boolean movePreviousPage() {
		return scroll(DIRECTION_BACKWARD);
	}

	/**
	 * Scrolls the page holding the cursor (or the first scrollable one of the window) forward.
	 * @return true when a page scrolled
	 */
	public boolean moveNextPage() {
		return scroll(DIRECTION_FORWARD);
	}

	private boolean move(int step, boolean shouldWrap, boolean shouldScroll) {
		AccessibilityNodeInfo root = service.getRootInActiveWindow();
		if (root == null) {
			return false;
		}
		List<AccessibilityNodeInfo> nodes = new ArrayList<AccessibilityNodeInfo>();
		collectReadable(root, nodes);
		if (nodes.isEmpty()) {
			return false;
		}
		// The node focused by touch exploration wins over the cursor's own record.
		int index = -1;
		for (int i = 0; i < nodes.size() && index == -1; i++) {
			if (nodes.get(i).isAccessibilityFocused()) {
				index = i;
			}
		}
		if (index == -1 && current != null) {
			index = nodes.indexOf(current);
		}
		int target = (index == -1) ? ((step > 0) ? 0 : nodes.size() - 1) : index + step;
		if (target < 0 || target >= nodes.size()) {
			if (shouldScroll && scroll((step > 0) ? DIRECTION_FORWARD : DIRECTION_BACKWARD)) {
				return true;
			}
			if (!shouldWrap) {
				return false;
			}
			target = (step > 0) ? 0 : nodes.size() - 1;
		}
		AccessibilityNodeInfo node = nodes.get(target);
		if (!service.setAccessibilityFocus(node, false, false, DIRECTION_FORWARD)) {
			return false;
		}
		current = node;
		return true;
	}

	private boolean scroll(int direction) {
		AccessibilityNodeInfo root = service.getRootInActiveWindow();
		if (root == null) {
			return false;
		}
		AccessibilityNodeInfo scrollable = null;
		List<AccessibilityNodeInfo> path = new ArrayList<AccessibilityNodeInfo>();
		if (current != null && findPath(root, current, path)) {
			for (int i = path.size() - 1; i >= 0 && scrollable == null; i--) {
				if (path.get(i).isScrollable()) {
					scrollable = path.get(i);
				}
			}
		}
		if (scrollable == null) {
			scrollable = findFirstScrollable(root);
		}
		// Silent: the app reports the scroll, and the service speaks the items shown.
		return scrollable != null && service.setAccessibilityFocus(scrollable, true, true, direction);
	}

	/**
	 * Adds the visible nodes that have something to say (a text, a description, or a control
	 * without children), in reading order.
	 */
	private static void collectReadable(AccessibilityNodeInfo node, List<AccessibilityNodeInfo> out) {
		if (node == null) {
			return;
		}
		boolean hasText = !TextUtils.isEmpty(node.getText()) || !TextUtils.isEmpty(node.getContentDescription());
		boolean isControl = node.getChildCount() == 0 && (node.isFocusable() || node.isClickable() || node.isCheckable());
		if (node.isVisibleToUser() && (hasText || isControl)) {
			out.add(node);
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			collectReadable(node.getChild(i), out);
		}
	}

	/**
	 * Fills path with the nodes from node down to target, both included.
	 * @return true when target is under node
	 */
	private static boolean findPath(AccessibilityNodeInfo node, AccessibilityNodeInfo target, List<AccessibilityNodeInfo> path) {
		if (node == null) {
			return false;
		}
		path.add(node);
		if (node.equals(target)) {
			return true;
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			if (findPath(node.getChild(i), target, path)) {
				return true;
			}
		}
		path.remove(path.size() - 1);
		return false;
	}

	private static AccessibilityNodeInfo findFirstScrollable(AccessibilityNodeInfo node) {
		if (node == null || node.isScrollable()) {
			return node;
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			AccessibilityNodeInfo found = findFirstScrollable(node.getChild(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
