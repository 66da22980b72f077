package es.cylatro.android.lib.accessibility.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import es.cylatro.android.lib.accessibility.manager.AccessibilityInputManager;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleQuickMenuListener;
import es.cylatro.android.lib.accessibility.util.AccessibleActivity;

/**
 * Base of the accessible dialogs: its views get the owner activity's speech client, braille client,
 * sound manager and preferences, its window has its own input manager and quick menu.
 */
public class AccessibleDialog extends Dialog implements AccessibleQuickMenuListener {
	/** The owner context. */
	protected Context context;
	/** The owner activity when it is accessible, else null. */
	protected AccessibleActivity parentActivity;
	private final AccessibilityInputManager inputManager;
	private View focusOnShow = null;

	/**
	 * @param context owner context, normally an accessible activity.
	 */
	public AccessibleDialog(Context context) {
		super(context);
		this.context = context;
		if (context instanceof Activity)
			setOwnerActivity((Activity) context);
		parentActivity = (context instanceof AccessibleActivity) ? (AccessibleActivity) context : null;
		inputManager = (parentActivity != null)
				? new AccessibilityInputManager(context, parentActivity.getSpeechClient(), parentActivity.getSharedPreferences(), parentActivity.getSoundManager())
				: new AccessibilityInputManager(context, null, null, null);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ViewGroup decor = (ViewGroup) getWindow().getDecorView();
		if (parentActivity != null && parentActivity.getAccessibleActivityUtil() != null)
			parentActivity.getAccessibleActivityUtil().configureViews(decor, inputManager);
		inputManager.setEventWindow(getWindow());
		inputManager.setView(decor);
		inputManager.setQuickMenuListener(this, context);
		if (parentActivity != null && parentActivity.getBrailleClient() != null)
			parentActivity.getBrailleClient().setCallback(inputManager);
		if (focusOnShow != null) {
			focusOnShow.requestFocus(AccessibleView.FOCUS_NO_SPEAK);
			if (focusOnShow instanceof AccessibleView)
				((AccessibleView) focusOnShow).speak(20);
		}
	}

	@Override
	protected void onStop() {
		if (parentActivity != null && parentActivity.getBrailleClient() != null)
			parentActivity.getBrailleClient().setCallback(parentActivity.getAccessibilityInputManager());
		super.onStop();
	}

	/**
	 * @param v view focused and spoken when the dialog shows, or null.
	 */
	public void setFocusOnShow(View v) {
		focusOnShow = v;
	}

	/**
	 * @return the input manager of the dialog window.
	 */
	public AccessibilityInputManager getAccessibilityInputManager() {
		return inputManager;
	}

	@Override
	public boolean onQuickMenuShow(AccessibleOptionsMenu quickMenu) {
		if (parentActivity != null && parentActivity.getAccessibleActivityUtil() != null)
			parentActivity.getAccessibleActivityUtil().addQuickMenuCommonOptions(inputManager, quickMenu);
		return true;
	}

	@Override
	public void onQuickMenuOptionSelected(int id) {
		if (parentActivity != null && parentActivity.getAccessibleActivityUtil() != null)
			parentActivity.getAccessibleActivityUtil().onQuickMenuOptionSelected(id);
	}

	@Override
	public void onQuickMenuDismissed() {
	}
}
