package es.cylatro.android.lib.accessibility.reviewcursor;

/**
 * Nested list of review-cursor elements that a container can offer to the braille review cursor.
 * The current elements have no nested list and return null from
 * {@link AccessibleReviewCursorElement#getReviewList()}.
 */
public class AccessibleReviewList {
}
