package es.cylatro.android.lib.accessibility.speech;

/**
 * Receives the end of an utterance started with {@link SpeechClient#speakNotify}.
 */
public interface SpeechClientListener {
	/**
	 * The utterance has been spoken completely. Called on the main thread.
	 * @param utteranceId the same String instance that speakNotify returned
	 */
	void onSpeechCompleted(String utteranceId);
}
