package es.cylatro.android.lib.accessibility.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;
import android.widget.Spinner;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.braille.BrailleCommon;
import es.cylatro.android.lib.accessibility.braille.BrailleKeys;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.ui.AccessibilityUIUtils;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.util.SoundManager;

/**
 * Spinner that speaks its prompt and selected item, and lets the user choose an item from a
 * spoken AccessibleOptionsMenu instead of the standard popup.
 */
public class AccessibleSpinner extends Spinner implements AccessibleView {
	Context context = null;
	SpeechClient speaker = null;
	SoundManager soundManager = null;
	BrailleClient brailleClient = null;
	SharedPreferences preferences = null;
	DialogInterface.OnDismissListener dismissListener = null;

	/**
	 * Creates a spinner from a layout.
	 * @param context Context instance
	 * @param attrs The attribute set
	 */
	public AccessibleSpinner(Context context, AttributeSet attrs) {
		// Dialog mode: the dropdown mode would open its own popup on a touch drag.
		super(context, attrs, android.R.attr.spinnerStyle, MODE_DIALOG);
		this.context = context;
		if (!AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context)) {
			setFocusableInTouchMode(true);
		}
	}

	/**
	 * Sets the speech client; null keeps the spinner and its menu silent.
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
	 * Sets the braille client showing the selected item.
	 * @param bc The braille client
	 */
	public void setBrailleClient(BrailleClient bc) {
		this.brailleClient = bc;
	}

	/**
	 * Sets the listener called when the selection menu closes, whether an item was chosen or not.
	 * @param l the listener
	 */
	public void setOnDismissListener(DialogInterface.OnDismissListener l) {
		this.dismissListener = l;
	}

	/**
	 * Shows the adapter's items in a spoken options menu; choosing one selects it.
	 */
	@Override
	public boolean performClick() {
		SpinnerAdapter adapter = getAdapter();
		if ((adapter == null) || (adapter.getCount() == 0)) {
			return false;
		}
		if (soundManager != null) {
			soundManager.notifyFocusChangeEvent();
		}
		AccessibleOptionsMenu menu = new AccessibleOptionsMenu(context);
		menu.setSpeechClient(speaker);
		menu.setSharedPreferences(preferences);
		for (int i = 0; i < adapter.getCount(); i++) {
			String text = AccessibleListView.getItemText(this, i);
			menu.addOption(i, (text != null) ? text : "");
		}
		int selected = getSelectedItemPosition();
		menu.setDefaultSelectedItem((selected != AdapterView.INVALID_POSITION) ? selected : 0);
		menu.setItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setSelection((int) id);
				if (speaker != null) {
					speaker.stop(20);
					String text = AccessibleListView.getItemText(AccessibleSpinner.this, (int) id);
					if (text != null) {
						speaker.speak(20, text);
					}
				}
				brailleOut((int) id);
			}
		});
		menu.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (dismissListener != null) {
					dismissListener.onDismiss(dialog);
				}
			}
		});
		menu.show();
		return true;
	}

	/**
	 * Speaks the prompt, the selected item and the control type.
	 */
	@Override
	public void speak(int priority) {
		int position = getSelectedItemPosition();
		if (speaker != null) {
			CharSequence prompt = getPrompt();
			if (!TextUtils.isEmpty(prompt)) {
				speaker.speak(priority, prompt.toString());
			}
			String text = AccessibleListView.getItemText(this, position);
			if (text != null) {
				speaker.speak(priority, text);
			}
			speaker.speak(priority, context.getString(R.string.access_combobox_name));
		}
		brailleOut(position);
	}

	private void brailleOut(int position) {
		if (brailleClient != null) {
			String text = AccessibleListView.getItemText(this, position);
			brailleClient.setBrailleStartPosition(BrailleCommon.OUTPOS_START);
			brailleClient.appendRole((text != null) ? text : "", 0, position + 1, getCount(), isEnabled() ? 0 : BrailleCommon.STATE_DISABLED, -1, -1, -1, -1);
			brailleClient.render();
		}
	}

	@Override
	public void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		if (!AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context)) {
			if (gainFocus && (direction != AccessibleView.FOCUS_NO_SPEAK) && (speaker != null)) {
				// Arrow moves interrupt more pending speech than other focus changes.
				if ((direction == View.FOCUS_DOWN) || (direction == View.FOCUS_LEFT) || (direction == View.FOCUS_UP) || (direction == View.FOCUS_RIGHT)) {
					speaker.stop(20);
				} else {
					speaker.stop(10);
				}
				speak(10);
			}
		}
	}

	@Override
	public boolean onTouchScrollDown(int numDigits) {
		return false;
	}

	@Override
	public boolean onTouchScrollUp(int numDigits) {
		return false;
	}

	@Override
	public boolean onTouchScrollLeft(int numDigits) {
		return false;
	}

	@Override
	public boolean onTouchScrollRight(int numDigits) {
		return false;
	}

	/**
	 * The touch action opens the selection menu.
	 */
	@Override
	public boolean onTouchAction() {
		return performClick();
	}

	@Override
	public boolean onBrailleCommand(BrailleKeys keysState) {
		return false;
	}

	@Override
	public void populateQuickMenu(AccessibleOptionsMenu optionsMenu) {
		// The spinner adds no options of its own
	}

	@Override
	public boolean onHandleQuickMenuOptionSelected(int option_id) {
		return false;
	}

	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		return AccessibilityUIUtils.doDefaultPopulateAccessibilityEvent(context, event) ? true : super.dispatchPopulateAccessibilityEvent(event);
	}
}
