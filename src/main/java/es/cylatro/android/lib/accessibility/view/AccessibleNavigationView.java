package es.cylatro.android.lib.accessibility.view;

/**
 * A view whose text can be walked with a switchable granularity (characters, words, sentences,
 * paragraphs).
 */
public interface AccessibleNavigationView {

	/**
	 * Switches to the next navigation granularity and announces it.
	 */
	void toggleNavigationMode();
}
