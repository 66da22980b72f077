package es.cylatro.android.lib.accessibility.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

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
 * ListView that speaks and brailles its selected row ("text, n of m") when the user moves the
 * selection, and the list with its selected row when it gains focus. Selections set by code stay
 * silent; the owner announces them with speakSelectedItem.
 */
public class AccessibleListView extends ListView implements AccessibleView {
	/** Preference that turns off the "n of m" position of list items. */
	static final String PREF_TURN_OFF_LIST_NUMBERING = "access_commonprefs_turnofflistnumbering";

	private Context context = null;
	private SpeechClient speaker = null;
	private SoundManager soundManager = null;
	private BrailleClient brailleClient = null;
	private SharedPreferences preferences = null;

	/**
	 * Creates a list in code (the quick menu list).
	 * @param context Context instance
	 */
	public AccessibleListView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * Creates a list from a layout.
	 * @param context Context instance
	 * @param attrs The attribute set
	 */
	public AccessibleListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		if (!AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context)) {
			setFocusableInTouchMode(true);
		}
	}

	/**
	 * Sets the speech client; null keeps the list silent.
	 * @param sc The speech client
	 */
	public void setSpeechClient(SpeechClient sc) {
		this.speaker = sc;
	}

	/**
	 * Sets the application's preferences (read for list numbering).
	 * @param prefs The application's preferences
	 */
	public void setSharedPreferences(SharedPreferences prefs) {
		this.preferences = prefs;
	}

	/**
	 * Sets the sound manager notified on selection moves.
	 * @param sm The sound manager
	 */
	public void setSoundManager(SoundManager sm) {
		this.soundManager = sm;
	}

	/**
	 * Sets the braille client showing the selected row.
	 * @param bc The braille client
	 */
	public void setBrailleClient(BrailleClient bc) {
		this.brailleClient = bc;
	}

	/**
	 * Speaks the selected row followed by its position ("n of m") and shows it in braille.
	 * Nothing is spoken when no row is selected.
	 * @param priority speech priority
	 */
	public void speakSelectedItem(int priority) {
		speakItem(priority, getSelectedItemPosition());
	}

	/**
	 * Speaks the list name and then its selected row.
	 */
	@Override
	public void speak(int priority) {
		if (speaker != null) {
			speaker.speak(priority, context.getString(R.string.access_list_name));
		}
		speakSelectedItem(priority);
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int before = getSelectedItemPosition();
		boolean handled = super.onKeyDown(keyCode, event);
		announceMove(before, keyCode);
		return handled;
	}

	/**
	 * Announces the selected row when a key moved the selection; a vertical arrow that could not
	 * move it at either end of the list plays the limit sound.
	 */
	private void announceMove(int before, int keyCode) {
		int after = getSelectedItemPosition();
		if ((after != before) && (after != AdapterView.INVALID_POSITION)) {
			if (soundManager != null) {
				soundManager.notifyFocusChangeEvent();
			}
			if (speaker != null) {
				speaker.stop(20);
			}
			speakItem(20, after);
		} else if ((after == before) && (after != AdapterView.INVALID_POSITION) && (soundManager != null)) {
			if (((keyCode == KeyEvent.KEYCODE_DPAD_UP) && (after == 0)) || ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && (after == getCount() - 1))) {
				soundManager.notifyLimitReached();
			}
		}
	}

	/**
	 * Speaks and brailles the row at a position as "text n of m"; checkable lists add the row state.
	 */
	private void speakItem(int priority, int position) {
		String text = getItemText(this, position);
		if (text == null) {
			return;
		}
		if (getChoiceMode() != CHOICE_MODE_NONE) {
			text += " " + context.getString(isItemChecked(position) ? R.string.access_checkbox_checked : R.string.access_checkbox_not_checked);
		}
		String positionText = getPositionText(context, preferences, position, getCount());
		if (speaker != null) {
			speaker.speak(priority, (positionText != null) ? text + " " + positionText : text);
		}
		if (brailleClient != null) {
			brailleClient.setBrailleStartPosition(BrailleCommon.OUTPOS_START);
			brailleClient.appendRole(text, 0, position + 1, getCount(), 0, -1, -1, -1, -1);
			brailleClient.render();
		}
	}

	/**
	 * Moves the selection by an offset and speaks the new row.
	 * @return true when the selection moved
	 */
	private boolean moveSelection(int offset) {
		int count = getCount();
		int current = getSelectedItemPosition();
		// Without a selection the move starts just outside the end it moves away from.
		int start = (current != AdapterView.INVALID_POSITION) ? current : ((offset > 0) ? -1 : count);
		int target = Math.max(0, Math.min(count - 1, start + offset));
		if ((count == 0) || (target == current)) {
			if (soundManager != null) {
				soundManager.notifyLimitReached();
			}
			return false;
		}
		if (isInTouchMode()) {
			// A list in touch mode keeps no selection, so touch mode is left first.
			requestFocusFromTouch();
		}
		setSelection(target);
		if (soundManager != null) {
			soundManager.notifyFocusChangeEvent();
		}
		if (speaker != null) {
			speaker.stop(20);
		}
		speakItem(20, target);
		return true;
	}

	/**
	 * Text of the row at a position of an adapter view: the content description of the row view,
	 * else the texts of the visible TextViews inside it, else the adapter item's toString().
	 * @return the text, or null when the position is not valid or the row has no text
	 */
	static String getItemText(AdapterView<?> view, int position) {
		Adapter adapter = view.getAdapter();
		if ((adapter == null) || (position < 0) || (position >= adapter.getCount())) {
			return null;
		}
		// Laid out rows are stale while a change of the data waits for its layout.
		View row = view.isLayoutRequested() ? null : view.getChildAt(position - view.getFirstVisiblePosition());
		if (row == null) {
			// Other rows are built from the adapter only to be read.
			try {
				row = adapter.getView(position, null, view);
			} catch (RuntimeException e) {
				row = null;
			}
		}
		if (row != null) {
			CharSequence description = row.getContentDescription();
			if (!TextUtils.isEmpty(description)) {
				return description.toString();
			}
			StringBuilder builder = new StringBuilder();
			appendTexts(row, builder);
			if (builder.length() > 0) {
				return builder.toString().trim();
			}
		}
		Object item = adapter.getItem(position);
		if ((item != null) && !(item instanceof Cursor)) {
			String text = item.toString();
			return (text.length() > 0) ? text : null;
		}
		return null;
	}

	private static void appendTexts(View v, StringBuilder builder) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView) {
			CharSequence text = ((TextView) v).getText();
			if (!TextUtils.isEmpty(text)) {
				builder.append(text).append(' ');
			}
		} else if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++) {
				appendTexts(group.getChildAt(i), builder);
			}
		}
	}

	/**
	 * The position of an item as "n of m", or null when list numbering is turned off in the
	 * preferences.
	 */
	static String getPositionText(Context context, SharedPreferences prefs, int position, int count) {
		if ((prefs != null) && prefs.getBoolean(PREF_TURN_OFF_LIST_NUMBERING, false)) {
			return null;
		}
		return (position + 1) + " " + context.getString(R.string.access_generic_of) + " " + count;
	}

	/**
	 * Scrolling down moves to the next row, with several fingers to the last one.
	 */
	@Override
	public boolean onTouchScrollDown(int numDigits) {
		return moveSelection((numDigits > 1) ? getCount() : 1);
	}

	/**
	 * Scrolling up moves to the previous row, with several fingers to the first one.
	 */
	@Override
	public boolean onTouchScrollUp(int numDigits) {
		return moveSelection((numDigits > 1) ? -getCount() : -1);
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
	 * The touch action clicks the selected row.
	 */
	@Override
	public boolean onTouchAction() {
		int position = getSelectedItemPosition();
		if (position == AdapterView.INVALID_POSITION) {
			return false;
		}
		return performItemClick(getSelectedView(), position, getItemIdAtPosition(position));
	}

	@Override
	public boolean onBrailleCommand(BrailleKeys keysState) {
		return false;
	}

	@Override
	public void populateQuickMenu(AccessibleOptionsMenu optionsMenu) {
		// The list adds no options of its own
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
