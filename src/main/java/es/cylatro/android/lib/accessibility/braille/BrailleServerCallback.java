/*
 * Declares the calls BrailleServer receives from its engine: input events and commands, connection
 * changes, speech and key-value settings. BrailleServer passes each to its registered client and
 * returns the given default from setting getters when none is registered.
 */
package es.cylatro.android.lib.accessibility.braille;

public interface BrailleServerCallback {
	public void simulateKey(int keyCode, boolean shiftKey);

	public void simulateChar(char keyChar);

	public void invokeCommand(BrailleKeys keysState);

	public void addTextToCurrentControl(String textToAdd, boolean bFreeze);

	public void onBrailleConnected();

	public void onBrailleDisconnected();

	public void activate(int clickType);

	public void speak(String strMsg);

	public void speak(int priority, String strMsg);

	public void stopSpeech();

	public void setIntSetting(String key, int value);

	public void setBooleanSetting(String key, boolean value);

	public void setStringSetting(String key, String value);

	public int getIntSetting(String key, int defValue);

	public boolean getBooleanSetting(String key, boolean defValue);

	public String getStringSetting(String key, String defValue);
}
