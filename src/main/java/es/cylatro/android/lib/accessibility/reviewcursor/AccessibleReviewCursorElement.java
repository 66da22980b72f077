package es.cylatro.android.lib.accessibility.reviewcursor;

/**
 * Element that the braille review cursor can visit: it is told when the cursor enters, moves over
 * and leaves it, and when the review ends on it.
 */
public interface AccessibleReviewCursorElement {

	/**
	 * The review cursor entered this element: it announces itself (speech and braille).
	 */
	void onReviewCursorEnter();

	/**
	 * The review cursor left this element.
	 */
	void onReviewCursorLeave();

	/**
	 * The review cursor moved over this element during exploration.
	 * @param x Screen x position.
	 * @param y Screen y position.
	 */
	void onReviewCursorMove(int x, int y);

	/**
	 * The review cursor jumps to the given position of this element: it takes the focus there.
	 * @param x Screen x position.
	 * @param y Screen y position.
	 */
	void onReviewMoveToPosition(int x, int y);

	/**
	 * The review ended while on this element; the focus returns to it.
	 */
	void onReviewCursorDeactivated();

	/**
	 * Gets the nested review list of this element.
	 * @return The nested list, or null when the element has none.
	 */
	AccessibleReviewList getReviewList();
}
