package es.cylatro.android.lib.accessibility.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.util.SoundManager;

/**
 * WebView for HTML content such as an e-mail body. It speaks nothing itself: its text is read
 * by the screen reader. It takes the accessibility components like the other accessible views
 * so that it can be configured in the same way.
 */
public class AccessibleWebView extends WebView {
	private SpeechClient speaker = null;
	private SoundManager soundManager = null;
	private BrailleClient brailleClient = null;
	private SharedPreferences preferences = null;

	/**
	 * Creates a web view from a layout.
	 * @param context Context instance
	 * @param attrs The attribute set
	 */
	public AccessibleWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets the speech client.
	 * @param sc The speech client
	 */
	public void setSpeechClient(SpeechClient sc) {
		this.speaker = sc;
	}

	/**
	 * Sets the application's preferences.
	 * @param prefs The application's preferences
	 */
	public void setSharedPreferences(SharedPreferences prefs) {
		this.preferences = prefs;
	}

	/**
	 * Sets the sound manager.
	 * @param sm The sound manager
	 */
	public void setSoundManager(SoundManager sm) {
		this.soundManager = sm;
	}

	/**
	 * Sets the braille client.
	 * @param bc The braille client
	 */
	public void setBrailleClient(BrailleClient bc) {
		this.brailleClient = bc;
	}

	/**
	 * Lays the loaded HTML out in one column that fits the view's width, or in the normal
	 * layout.
	 * @param b true for a single column
	 */
	@SuppressWarnings("deprecation")
	public void setSingleColumn(boolean b) {
		getSettings().setLayoutAlgorithm(b ? WebSettings.LayoutAlgorithm.SINGLE_COLUMN : WebSettings.LayoutAlgorithm.NORMAL);
	}
}
