package es.cylatro.android.lib.accessibility.braille;

/**
 * Implemented by the client app. Methods run on the thread that constructed BrailleClient, and
 * only while this callback is set; events arriving with no callback set are discarded.
 */
public interface BrailleClientCallback {
	
	/**
	 * Simulates a key
	 * @param key Key code to simulate on the device
	 * @param longPress whether it is a long press
	 */
	void onBrailleSimulateKey(int key, boolean longPress);
	
	/**
	 * Simulates a character 
	 * @param c Character to simulate on the device
	 */
	void onBrailleSimulateChar(char c);
	
	/**
	 * Invokes an accessibility command
	 * @param keysState Braille keys state
	 */
	void onBrailleInvokeCommand(BrailleKeys keysState);
	
	/**
	 * Adds text to current control
	 * @param textToAdd Text string to add to current control
	 * @param insertAndReplace Mode to add
	 */
	void onBrailleAddTextToCurrentControl(String textToAdd, boolean insertAndReplace);
	
	/**
	 * Activate the panel associated with recordId
	 * @param recordId Record Id associated to the display text.
	 */
	void onBrailleActivate(int recordId);
	
	/**
	 * Braille engine connected
	 */
	void onBrailleConnected();
	
	/**
	 * Braille engine disconnected
	 */
	void onBrailleDisconnected();
	
	/**
	 * Refresh contents request
	 */
	void onBrailleRefreshContents();
	
	/**
	 * Request to speak TextToSpeech
	 * @param flush speech priority
	 * @param TextToSpeech text to speak
	 */
	void onBrailleSpeak(int flush, String TextToSpeech);
	
	/**
	 * Método para detener el texto hablado
	 * @param stopOnId valor recibido del motor Braille
	 */
	void onBrailleStop(int stopOnId);
}
