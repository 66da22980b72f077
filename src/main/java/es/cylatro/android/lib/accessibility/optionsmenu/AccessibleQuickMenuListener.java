package es.cylatro.android.lib.accessibility.optionsmenu;

/**
 * Receives the life cycle of the quick menu: filling it before it is shown, the option the user
 * chose and its closing.
 */
public interface AccessibleQuickMenuListener {

	/**
	 * Called before the quick menu is shown so that the listener adds its options.
	 * @param optionsMenu the menu to fill
	 * @return true to show the menu, false to leave it closed
	 */
	boolean onQuickMenuShow(AccessibleOptionsMenu optionsMenu);

	/**
	 * Called when the user chose an option of the quick menu.
	 * @param selectedOption the id the option was added with
	 */
	void onQuickMenuOptionSelected(int selectedOption);

	/**
	 * Called when the quick menu has been closed.
	 */
	void onQuickMenuDismissed();
}
