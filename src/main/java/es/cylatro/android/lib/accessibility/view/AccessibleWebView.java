package es.cylatro.android.lib.accessibility.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * WebView for HTML content such as an e-mail body. It speaks nothing itself: its text is read
 * by the screen reader.
 */
public class AccessibleWebView extends WebView {
	/**
	 * Creates a web view from a layout.
	 * @param context Context instance
	 * @param attrs The attribute set
	 */
	public AccessibleWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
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
