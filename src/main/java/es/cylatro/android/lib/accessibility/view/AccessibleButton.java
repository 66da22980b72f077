/*
 * Button that announces itself through an optional speech client and braille client when it takes
 * focus or the review cursor reaches it. Its collaborators are injected through setters and may
 * stay null, and each output path checks for null before use. When the review cursor moves focus
 * here, it passes FOCUS_NO_SPEAK so that onFocusChanged stays silent and the review handler does
 * the talking. Touch-mode focusability and focus announcements depend on
 * AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive returning false.
 */
package es.cylatro.android.lib.accessibility.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;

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

public class AccessibleButton extends Button implements AccessibleView, AccessibleReviewCursorElement {
	private SpeechClient speaker = null;
	private Context context = null;
	private SoundManager soundManager = null;
	private OnClickListener clickListener = null;
	/**
	 * When true, a review-cursor move or deactivation calls performClick; on a move it does this
	 * instead of speaking.
	 */
	private boolean autoPressOnReview = false;
	/**
	 * When true, the role string is spoken after the label as a second utterance.
	 */
	private boolean speakPrompt = true;
	/**
	 * When non-null, replaces getText() in both speech and braille output.
	 */
	private String alternativeText = null;
	private BrailleClient brailleClient = null;
	private SharedPreferences preferences = null;
	/**
	 * Touch-mode focusability is switched on only when the check returns false; otherwise Button's
	 * default is left alone.
	 */
	public AccessibleButton(Context context, AttributeSet attr) {
		super(context, attr);
		this.context = context;
		if (!AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context)) {
			setFocusableInTouchMode(true);			
		}
	}
	public void setSharedPreferences(SharedPreferences prefs) {
		this.preferences = prefs;
	}
	public void setSoundManager(SoundManager sm) {
		this.soundManager = sm;
	}
	public void setBrailleClient(BrailleClient bc) {
		this.brailleClient = bc;
	}
	@Override
	public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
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
	 * Queues the label and the optional prompt as two separate utterances with the same mode. It
	 * refreshes braille even when speaker is null.
	 */
	public void speak(int mode) {
		if (speaker != null) {
			String btnText = getText().toString();
			speaker.speak(mode, (alternativeText != null) ? alternativeText : btnText);
			if (speakPrompt) {
				speaker.speak(mode, context.getString(R.string.access_button_name));
			}
		}
		brailleOut();
	}
	/**
	 * Resets the start position to OUTPOS_START before appending, so each call writes a single
	 * push-button role. Flags stay 0 for an enabled button.
	 */
	public void brailleOut()
	{
		if (brailleClient != null) {
			int flags = 0;
			if (!this.isEnabled()) {
				// STATE_DISABLED is the same disabled bit (0x100) that AccessibleCheckbox sets.
				flags |= BrailleCommon.STATE_DISABLED;
			}
			brailleClient.setBrailleStartPosition(BrailleCommon.OUTPOS_START);
			brailleClient.appendRole((alternativeText != null) ? alternativeText : getText().toString(), BrailleCommon.ROLE_PushButton, -1, -1, flags, -1, -1, -1, -1);			
			brailleClient.render();
		}		
	}
	public void setSpeechClient(SpeechClient sc) {
		this.speaker = sc;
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
		// Direction FOCUS_NO_SPEAK makes onFocusChanged skip its own announcement, so it is not spoken
		// twice.
		requestFocus(AccessibleView.FOCUS_NO_SPEAK);
		if (!this.autoPressOnReview) {
			speak(10);
		} else {
			performClick();
		}
	}
	@Override
	public void onReviewCursorEnter() {
		if (speaker != null) {
			speaker.stop(40);
			String btnText = getText().toString();
			speaker.speak(40, (alternativeText != null) ? alternativeText : btnText);
			if (speakPrompt) {
				speaker.speak(40, context.getString(R.string.access_button_review_name));
			}			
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
		if (autoPressOnReview) {
			performClick();
		}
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
	public void setOnClickListener(View.OnClickListener listener) {
		super.setOnClickListener(listener);
		clickListener = listener;
	}
	public View.OnClickListener getOnClickListener() {
		return this.clickListener;
	}
	@Override
	public AccessibleReviewList getReviewList() {
		return null;
	}
	public void setAutoPressOnReview(boolean autoPressOnReview) {
		this.autoPressOnReview = autoPressOnReview;
	}
	/**
	 * @param speakPrompt the speakPrompt to set
	 */
	public void setSpeakPrompt(boolean speakPrompt) {
		this.speakPrompt = speakPrompt;
	}
	/**
	 * @param alternativeText the alternativeText to set
	 */
	public void setAlternativeText(String alternativeText) {
		this.alternativeText = alternativeText;
	}
	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		return (AccessibilityUIUtils.doDefaultPopulateAccessibilityEvent(context, event) == true)?true:super.dispatchPopulateAccessibilityEvent(event);
	}
}
