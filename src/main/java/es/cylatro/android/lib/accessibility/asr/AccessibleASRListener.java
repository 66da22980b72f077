package es.cylatro.android.lib.accessibility.asr;

import java.util.ArrayList;

/**
 * Receives the outcome of {@link AccessibleASR#startVoiceRecognizer}.
 */
public interface AccessibleASRListener {

	/**
	 * The recognizer is ready and listening for speech.
	 */
	void onASRStarted();

	/**
	 * Speech was recognised.
	 * @param results The recognised strings, best first; may be null.
	 */
	void onASRResults(ArrayList<String> results);

	/**
	 * Recognition failed.
	 * @param error A SpeechRecognizer error code, or -1 when the recognizer could not be set up.
	 */
	void onASRError(int error);
}
