/*
 * CheckBox that reports its label, role and checked state through optional speech and braille
 * clients on focus, on review-cursor events, and after Enter or D-pad centre. It follows the same
 * conventions as AccessibleButton: injected clients may be null, FOCUS_NO_SPEAK suppresses focus
 * speech, and touch behaviour depends on AccessibilityApplicationBase. Unlike the button, speech
 * is built into a single utterance that includes the current state. There is no auto-press or
 * alternative text.
 */
package es.cylatro.android.lib.accessibility.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CheckBox;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.braille.BrailleCommon;
import es.cylatro.android.lib.accessibility.braille.BrailleKeys;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewCursorElement;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewList;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.ui.AccessibilityUIUtils;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.util.SoundManager;

public class AccessibleCheckbox extends CheckBox implements AccessibleView, AccessibleReviewCursorElement {
	private SpeechClient speaker = null;
	private Context context = null;
	/**
	 * Gates only the state announcement in onKeyUp; focus and review speech always include the
	 * state.
	 */
	private boolean speakOnCheckChange = true;
	private SoundManager soundManager = null;
	private BrailleClient brailleClient = null;
	/**
	 * Set only through setSharedPreferences.
	 */
	private SharedPreferences preferences = null;
	public AccessibleCheckbox(Context context, AttributeSet attr) {
		super(context, attr);
		this.context = context;
		// Focusable in touch mode only when no system accessibility touch mode is active
		if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context)) {
			setFocusableInTouchMode(false);			
		} else {
			setFocusableInTouchMode(true);
		}
	}
	public void setSharedPreferences(SharedPreferences prefs) {
		this.preferences = prefs;
	}
	public void setSoundManager(SoundManager sm) {
		this.soundManager = sm;
	}
	@Override
	public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		// Focus announcement logic matches AccessibleButton; direction FOCUS_NO_SPEAK is skipped.
		if (!AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context)) {
			if (gainFocus) {
				// FOCUS_NO_SPEAK marks focus requested by the review cursor
				if (direction != AccessibleView.FOCUS_NO_SPEAK) {
					if (speaker != null) {
						if ((direction == View.FOCUS_DOWN) || (direction == View.FOCUS_LEFT) || (direction == View.FOCUS_UP) || (direction == View.FOCUS_RIGHT)) {
							speaker.stop(20);
						} else {
							speaker.stop(10);
						}
						speak(10);
					}
				}
			}
		}
	}
	/**
	 * Builds one string as label, space, role, space, state. For a label "Sync" that is checked,
	 * it gives "Sync " + role + " " + checked string. An empty label still leaves a leading space.
	 * Braille is refreshed even with no speaker.
	 */
	public void speak(int mode) {
		if (speaker != null) {
			String text = getText().toString();
			text += " " + context.getString(R.string.access_checkbox_name) + " ";
			if ((this.isChecked())) {
				text += context.getString(R.string.access_checkbox_checked);
			} else {
				text += context.getString(R.string.access_checkbox_not_checked);
			}
			speaker.speak(mode, text);			
		}
		brailleOut();
	}
	public void brailleOut()
	{
		if (brailleClient != null) {
			int flags = 0;
			if (this.isChecked()) {
				flags |= BrailleCommon.STATE_CHECKED;
			} else {
				flags |= BrailleCommon.STATE_UNCHECKED;
			}
			if (!this.isEnabled()) {
				flags |= BrailleCommon.STATE_DISABLED;
			}
			brailleClient.setBrailleStartPosition(BrailleCommon.OUTPOS_START);
			brailleClient.appendRole(getText().toString(), BrailleCommon.ROLE_Checkbox, -1, -1, flags, -1, -1, -1, -1);
			brailleClient.render();
		}		
	}
	public void setSpeechClient(SpeechClient sc) {
		this.speaker = sc;
	}
	public void setBrailleClient(BrailleClient bc) {
		this.brailleClient = bc;
	}
	@Override
	public boolean onTouchScrollDown(int touchCount) {
		return false;
	}

	@Override
	public boolean onTouchScrollUp(int touchCount) {
		return false;
	}

	@Override
	public boolean onTouchScrollLeft(int touchCount) {
		return false;
	}

	@Override
	public boolean onTouchScrollRight(int touchCount) {
		return false;
	}

	@Override
	public boolean onTouchAction() {
		return false;
	}
	@Override
	public void onReviewMoveToPosition(int x, int y) {
		if (soundManager != null) {
			soundManager.notifyFocusChangeEvent();
		}			
		requestFocus(AccessibleView.FOCUS_NO_SPEAK);
		speak(10);
	}
	@Override
	public void onReviewCursorEnter() {
		// Review speech uses mode 40 throughout and swaps in the review role string. The state
		// wording is the same as in speak.
		if (speaker != null) {
			speaker.stop(40);
			String text = getText().toString();
			// review snippet
			text += " " + context.getString(R.string.access_checkbox_review_name) + " ";
			if ((this.isChecked())) {
				text += context.getString(R.string.access_checkbox_checked);
			} else {
				text += context.getString(R.string.access_checkbox_not_checked);
			}
			speaker.speak(40, text);			
		}
		brailleOut();
		if (soundManager != null) {
			soundManager.notifyFocusExploreEvent();
		}
	}

	@Override
	public void onReviewCursorLeave() {
		// Do nothing
	}
	@Override
	public void onReviewCursorDeactivated() {
		requestFocus(AccessibleView.FOCUS_NO_SPEAK);
		brailleOut();
	}

	@Override
	public void onReviewCursorMove(int x, int y) {
		// Do nothing
	}
	@Override
	public boolean onBrailleCommand(BrailleKeys brailleKeys) {
		return false;
	}

	@Override
	public void populateQuickMenu(AccessibleOptionsMenu optionsMenu) {

	}
	@Override
	public boolean onHandleQuickMenuOptionSelected(int itemId) {
		return false;
	}
	@Override
	public AccessibleReviewList getReviewList() {
		return null;
	}
	/**
	 * @param speakOnCheckChange the speakOnCheckChange to set
	 */
	public void setSpeakOnCheckChange(boolean speakOnCheckChange) {
		this.speakOnCheckChange = speakOnCheckChange;
	}
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = super.onKeyUp(keyCode, event);
		// Only Enter and D-pad centre trigger speech. Even then nothing is spoken if speaker is
		// null or speakOnCheckChange is false.
		if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
			if (speaker != null) {
				if (speakOnCheckChange) {
					// Only the state string is spoken, with mode 20, without the label or role.
					speaker.stop(20);
					if (isChecked()) {
						speaker.speak(20, context.getString(R.string.access_checkbox_checked));
					} else {
						speaker.speak(20, context.getString(R.string.access_checkbox_not_checked));
					}
				}
			}
		}
		return result;
	}
	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		return (AccessibilityUIUtils.doDefaultPopulateAccessibilityEvent(context, event) == true)?true:super.dispatchPopulateAccessibilityEvent(event);
	}
}
