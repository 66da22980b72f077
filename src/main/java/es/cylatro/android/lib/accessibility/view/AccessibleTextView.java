package es.cylatro.android.lib.accessibility.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.TextView;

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

/**
 * Defines a TextView with additional accessibility capabilities. When focused, this text view will speak the text of text view,
 * either with a textToSpeech or through the MT external accessibility plugin.
 *
 */
public class AccessibleTextView extends TextView implements AccessibleView, AccessibleReviewCursorElement {

	/** The remote speaker */
	private SpeechClient speaker = null;
	/**
	 *  Context instance used for creating instances of objects and needed for checking if the MT external accessibility plugin is installed.
	 */
	private Context context = null;
	/** The sound manager */
	private SoundManager soundManager = null;
	/** SPEAKeasy braille client */
	private BrailleClient brailleClient = null;
	/** Application's preferences */
	private SharedPreferences preferences = null;

	/**
	 * Accessible text view constructor
	 * @param context Context instance
	 * @param attr The attribute set
	 */
	public AccessibleTextView(Context context, AttributeSet attr) {
		super(context, attr);
		this.context = context;
	}

	/**
	 * Sets the sound manager.
	 * @param sm The sound manager
	 */
	public void setSoundManager(SoundManager sm) {
		soundManager = sm;
	}
	
	/**
	 * Sets the application's preferences
	 * @param prefs The application's preferences */
	public void setSharedPreferences(SharedPreferences prefs){
		preferences = prefs;
	}

	@Override
	public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		
		// our logic will take care of speech output
		if (!AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context)) {
			// Speech is produced only when focus is gained, a speech client is set and the
			// direction is not FOCUS_NO_SPEAK. Returning from the review cursor uses
			// FOCUS_NO_SPEAK, so it stays silent here.
			if(focused && (direction != AccessibleView.FOCUS_NO_SPEAK) && (speaker != null)) {
				if(speaker != null) {
					if( (direction == View.FOCUS_DOWN) ||
						(direction == View.FOCUS_LEFT) ||
						(direction == View.FOCUS_UP) ||
						(direction == View.FOCUS_RIGHT)) {
						// directional navigation: interrupt with higher priority
						speaker.stop(20);
					} else {
						// Normal behavior, do NOT interrupt the already entering component
						speaker.stop(10);
					}
					
					// Whichever stop priority was used, the new utterance is queued at 10, so
					// directional moves clear more pending speech but are not announced any
					// louder.
					speak(10);
				}
			}
		}
	}

	@Override
	public void speak(int priority) {
		if(speaker != null) {
			String text = getText().toString();
			// When the text is empty the hint is spoken. If both are missing, nothing is spoken,
			// but braille is still refreshed below.
			if( (text != null) && (text.length() > 0) ) {
				speaker.speak(priority,text);
			}else if(getHint()!=null){
				speaker.speak(priority,getHint().toString());
			}
		}
		// Braille output does not depend on the speech client, so a braille-only setup still gets
		// the text.
		brailleOut();
	}

	@Override
	public boolean onTouchScrollDown(int numDigits) {
		// do nothing and stop touch event propagation to top (false)
		return false;
	}
	
	@Override
	public boolean onTouchScrollUp(int numDigits) {
		// do nothing and stop touch event propagation to top (false)
		return false;
	}
	
	@Override
	public boolean onTouchScrollLeft(int numDigits) {
		// do nothing and stop touch event propagation to top (false)
		return false;
	}
	
	@Override
	public boolean onTouchScrollRight(int numDigits) {
		// do nothing and stop touch event propagation to top (false)
		return false;
	}
	
	@Override
	public boolean onTouchAction() {
		return false;
	}
	
	@Override
	public void populateQuickMenu(AccessibleOptionsMenu optionsMenu) {
		// nothing to implement
	}
	
	@Override
	public boolean onHandleQuickMenuOptionSelected(int option_id) {
		// do nothing
		return false;
	}

	@Override
	public AccessibleReviewList getReviewList() {
		return null;
	}

	@Override
	public void onReviewCursorEnter() {
		// reset any recurrent speech
		if (speaker != null) {
			// Pending speech is cleared at priority 40 before speaking at 40, so entering the
			// review cursor overrides focus speech. Unlike speak(), there is no hint fallback
			// here.
			speaker.stop(40);
		}
		String text = getText().toString();
		if(speaker != null) {
			speaker.speak(40, text);
			//40 Priority muy alta para ventana emergente review cursor
		}
		if (soundManager != null) {
			soundManager.notifyFocusExploreEvent();
		}
		
		brailleOut();
	}

	@Override
	public void onReviewMoveToPosition(int screenX, int screenY) {
		// do nothing at this time
	}
	
	@Override
	public void onReviewCursorLeave() {
		if (isFocusable()) {
			// FOCUS_NO_SPEAK makes onFocusChanged skip speech, so leaving the review cursor does
			// not repeat the text. Views that are not focusable keep their current focus.
			requestFocus(AccessibleView.FOCUS_NO_SPEAK);
		}
	}

	@Override
	public void onReviewCursorDeactivated() {
		
	}

	@Override
	public boolean onBrailleCommand(BrailleKeys keysState) {
		// do not handle anything yet
		return false;
	}

	@Override
	public void onReviewCursorMove(int screenX, int screenY) {
		// do nothing
	}

	public void setSpeechClient(SpeechClient sc) {
		speaker = sc;
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		if (AccessibilityUIUtils.doDefaultPopulateAccessibilityEvent(context, event)) {
			// text has already been added by TalkBack or MT to the event list
			return true;
		} else {
			return super.dispatchPopulateAccessibilityEvent(event);
		}
	}
	
	public void setBrailleClient(BrailleClient bc) {
		brailleClient = bc;
	}
	
	/**
	 * Shows the same text as speak(): the text, or the hint when the text is empty. The start
	 * position and content are set before render(), so the display shows only this view.
	 */
	public void brailleOut() {
		if (this.brailleClient != null) {
			
			String text = getText().toString();
			if (text.length() == 0 && this.getHint() != null) {
				text = getHint().toString();
			}
			brailleClient.setBrailleStartPosition(BrailleCommon.OUTPOS_START);
			brailleClient.add(text, 3, -1,-1, -1,-1);
			brailleClient.render();
		}
	}
}
