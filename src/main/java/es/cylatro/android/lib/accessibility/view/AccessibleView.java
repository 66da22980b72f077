package es.cylatro.android.lib.accessibility.view;

import es.cylatro.android.lib.accessibility.braille.BrailleKeys;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;

/** 
 * Defines a common interface for all accessible views, providing a standard way
 * for speech, quick menu, touch gesture and braille handling.
 *
 */

public interface AccessibleView {
	
	/**
	 * Passed as a focus direction to requestFocus so that onFocusChanged can move focus without
	 * speaking. It must stay distinct from the View FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT and
	 * FOCUS_RIGHT values that implementations compare against.
	 */
	static final int FOCUS_NO_SPEAK = 1234;
	/**
	 * Another pseudo focus direction. Like FOCUS_NO_SPEAK, it must not equal any View FOCUS_*
	 * value.
	 */
	static final int FOCUS_VIRTUAL = 4567;
	
	/**
	 * Triggers a view to identify itself. A view must make use of its speech client to provide speech output.
	 * @param priority the priority of the utterance
	 */
	void speak(int priority);
	
	/**
	 * Function used to help populate quick menu with desired options.
	 * @param optionsMenu The options menu instance.
	 */
	void populateQuickMenu(AccessibleOptionsMenu optionsMenu);
	
	/**
	 * Function that is called each time a user selecting is finished.
	 * This methos is provided so that each accessible view define its reaction to an option selection.
	 * @param option_id the selected options ID
	 *  @return a boolean value indicating if the view has handled the action or not.
	 */
	boolean onHandleQuickMenuOptionSelected(int option_id);
	
	/**
	 * Handles changes on view focus, after an accessible scroll down gesture
	 * @param numDigits	the number of digits pressing at the same time on the screen 
	 */
	boolean onTouchScrollDown(int numDigits);
	
	/**
	 * Handles changes on view focus, after an accessible scroll up gesture
	 * @param numDigits	the number of digits pressing at the same time on the screen 
	 */
	boolean onTouchScrollUp(int numDigits);
	
	/**
	 * Handles changes on view focus, after an accessible scroll left gesture
	 * @param numDigits	the number of digits pressing at the same time on the screen 
	 */
	boolean onTouchScrollLeft(int numDigits);
	
	/**
	 * Handles changes on view focus, after an accessible scroll right gesture
	 * @param numDigits	the number of digits pressing at the same time on the screen 
	 */
	boolean onTouchScrollRight(int numDigits);
	
	/**
	 * Handles an accessible action in a view
	 */
	boolean onTouchAction();
	
	/** Handles a braille command from a braille client device */
	boolean onBrailleCommand(BrailleKeys keysState);
}
