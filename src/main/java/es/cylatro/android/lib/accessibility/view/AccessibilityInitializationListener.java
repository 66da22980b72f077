package es.cylatro.android.lib.accessibility.view;

/**
 * Progress of the accessibility initialisation started by AccessibleActivityUtil.startActivity.
 */
public interface AccessibilityInitializationListener {
	/**
	 * A step of the initialisation was done.
	 */
	void OnInitializeProgress();

	/**
	 * The initialisation was cancelled by the user.
	 */
	void OnInitializeCancel();

	/**
	 * The accessibility components are ready.
	 */
	void OnInitializeComplete();
}
