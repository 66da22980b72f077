package es.cylatro.android.lib.activation;

/**
 * Receives the activation status of the licence.
 */
public interface ActivationSimpleListener {
	/**
	 * Called on the main thread with the current activation status.
	 *
	 * @param activated true when the licence server accepted the licence
	 */
	void onActivationStatusChanged(boolean activated);
}
