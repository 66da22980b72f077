package es.cylatro.android.lib.accessibility.activity;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;

import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.manager.AccessibilityInputManager;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleQuickMenuListener;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.text.TextProcessor;
import es.cylatro.android.lib.accessibility.util.AccessibleActivity;
import es.cylatro.android.lib.accessibility.util.AccessibleActivityUtil;
import es.cylatro.android.lib.accessibility.util.SoundManager;
import es.cylatro.android.lib.accessibility.view.AccessibilityInitializationListener;

/**
 * Base of the accessible list screens; the layout set in ActivityBuildUI holds an AccessibleListView
 * as @android:id/list. The subclass hooks run in this order: ActivityPreInitialize,
 * then (once speech is ready) ActivityBuildUI, the common settings through
 * ActivitySharedPreferenceChanged(prefs, null), then ActivityUIReady. Destruction and the quick
 * menu reach the Activity* hooks too.
 */
public class AccessibleListActivity extends ListActivity implements AccessibleActivity, AccessibilityInitializationListener, AccessibleQuickMenuListener {
	/** The accessibility components of this screen. */
	protected AccessibleActivityUtil accessibleActivityUtil = null;
	private int initializationIcon = 0;
	private boolean uiBuilt = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		accessibleActivityUtil = new AccessibleActivityUtil(this);
		ActivityPreInitialize();
		accessibleActivityUtil.startActivity(initializationIcon, true);
	}

	@Override
	public void OnInitializeProgress() {
	}

	@Override
	public void OnInitializeCancel() {
		finish();
	}

	@Override
	public void OnInitializeComplete() {
		ActivityBuildUI();
		uiBuilt = true;
		accessibleActivityUtil.configureBasicComponents();
		getAccessibilityInputManager().setQuickMenuListener(this, this);
		ActivitySharedPreferenceChanged(getSharedPreferences(), null);
		ActivityUIReady();
	}

	@Override
	protected void onDestroy() {
		if (uiBuilt)
			ActivityDestroy();
		accessibleActivityUtil.stopActivity();
		super.onDestroy();
	}

	/** Hook before the initialisation: icon, flags. */
	protected void ActivityPreInitialize() {
	}

	/** Hook that sets the content view. */
	protected void ActivityBuildUI() {
	}

	/**
	 * Hook once the screen and its accessibility are ready.
	 * @return true.
	 */
	protected boolean ActivityUIReady() {
		return true;
	}

	/** Hook from onDestroy. */
	protected void ActivityDestroy() {
	}

	/**
	 * Hook for changes of the common store.
	 * @param prefs the store.
	 * @param key changed key, null for all.
	 */
	protected void ActivitySharedPreferenceChanged(SharedPreferences prefs, String key) {
	}

	/**
	 * Hook that adds the screen's options to the quick menu.
	 * @param quickMenu the menu.
	 * @return false not to show the menu.
	 */
	protected boolean ActivityQuickMenuShow(AccessibleOptionsMenu quickMenu) {
		return true;
	}

	/**
	 * Hook receiving a chosen option of the screen.
	 * @param id option id.
	 */
	protected void ActivityQuickMenuOptionSelected(int id) {
	}

	/** @param resId drawable shown while initialising. */
	protected void setInitializationIcon(int resId) {
		initializationIcon = resId;
	}

	/** @param xmlResId settings page of this screen. */
	protected void addConfigurationPage(int xmlResId) {
		accessibleActivityUtil.addConfigurationPage(xmlResId);
	}

	@Override
	public boolean onQuickMenuShow(AccessibleOptionsMenu optionsMenu) {
		if (!ActivityQuickMenuShow(optionsMenu))
			return false;
		accessibleActivityUtil.addQuickMenuCommonOptions(getAccessibilityInputManager(), optionsMenu);
		return true;
	}

	@Override
	public void onQuickMenuOptionSelected(int selectedOption) {
		if (!accessibleActivityUtil.onQuickMenuOptionSelected(selectedOption))
			ActivityQuickMenuOptionSelected(selectedOption);
	}

	@Override
	public void onQuickMenuDismissed() {
	}

	@Override
	public void onNotificationServiceConnected() {
	}

	@Override
	public void onNotificationServiceDisconnected() {
	}

	@Override
	public SpeechClient getSpeechClient() {
		return accessibleActivityUtil.getSpeechClient();
	}

	@Override
	public BrailleClient getBrailleClient() {
		return accessibleActivityUtil.getBrailleClient();
	}

	@Override
	public AccessibilityInputManager getAccessibilityInputManager() {
		return accessibleActivityUtil.getAccessibilityInputManager();
	}

	@Override
	public SharedPreferences getSharedPreferences() {
		return accessibleActivityUtil.getSharedPreferences();
	}

	@Override
	public TextProcessor getTextProcessor() {
		return accessibleActivityUtil.getTextProcessor();
	}

	@Override
	public SoundManager getSoundManager() {
		return accessibleActivityUtil.getSoundManager();
	}

	@Override
	public AccessibleActivityUtil getAccessibleActivityUtil() {
		return accessibleActivityUtil;
	}

	@Override
	public AccessibleActivityUIManager getActivityUIManager() {
		return null;
	}

	@Override
	public void onHandleSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (uiBuilt)
			ActivitySharedPreferenceChanged(sharedPreferences, key);
	}
}
