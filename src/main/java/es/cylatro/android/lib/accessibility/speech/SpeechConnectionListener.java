package es.cylatro.android.lib.accessibility.speech;

/**
 * Connection state of the speech engine used by a {@link SpeechClient}.
 */
public interface SpeechConnectionListener {
	/**
	 * The speech engine is ready; texts can be spoken.
	 */
	void onSpeechServerConnected();

	/**
	 * The speech engine failed to start or has been released.
	 */
	void onSpeechServerLost();
}
