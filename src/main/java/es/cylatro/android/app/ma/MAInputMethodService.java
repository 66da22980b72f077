package es.cylatro.android.app.ma;

import android.inputmethodservice.InputMethodService;
import android.view.inputmethod.InputConnection;

/**
 * Input method of the suite. While the system runs it as the current input method, the screen
 * reader reaches its running instance to send the keys and the text that braille commands ask
 * for to the focused editor of any app.
 */
public class MAInputMethodService extends InputMethodService {

	private static MAInputMethodService sInstance = null;

	/**
	 * @return the running input method, or null when it is not running
	 */
	public static MAInputMethodService getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
	}

	@Override
	public void onDestroy() {
		if (sInstance == this) {
			sInstance = null;
		}
		super.onDestroy();
	}

	/**
	 * Presses and releases a key in the focused editor.
	 * @param keyCode the KeyEvent key code
	 */
	public void simulateKey(int keyCode) {
		sendDownUpKeyEvents(keyCode);
	}

	/**
	 * Types a text at the cursor of the focused editor.
	 * @param text the text; nothing is typed for null
	 */
	public void simulateString(String text) {
		InputConnection ic = getCurrentInputConnection();
		if (ic != null && text != null) {
			ic.commitText(text, 1);
		}
	}
}
