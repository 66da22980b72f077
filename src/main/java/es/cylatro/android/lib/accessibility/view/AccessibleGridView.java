package es.cylatro.android.lib.accessibility.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.GridView;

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
 * GridView that speaks and brailles its selected cell when the user moves the selection, and the
 * grid with its selected cell when it gains focus. With grid navigation the arrows walk the cells
 * in order: left and right by one cell across row ends, up and down by a whole row.
 */
public class AccessibleGridView extends GridView implements AccessibleView {
	private Context context = null;
	private SpeechClient speaker = null;
	private SoundManager soundManager = null;
	private BrailleClient brailleClient = null;
	private SharedPreferences preferences = null;
	private boolean gridNavigation = false;
	private boolean speakCurrentCell = true;
	private boolean speakControlType = true;

	/**
	 * Creates a grid from a layout.
	 * @param context Context instance
	 * @param attrs The attribute set
	 */
	public AccessibleGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		if (!AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(context)) {
			setFocusableInTouchMode(true);
		}
	}

	/**
	 * Sets the speech client; null keeps the grid silent.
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
	 * Sets the braille client showing the selected cell.
	 * @param bc The braille client
	 */
	public void setBrailleClient(BrailleClient bc) {
		this.brailleClient = bc;
	}

	/**
	 * Turns on arrow navigation through the cells in order: left and right move by one cell (also
	 * across row ends), up and down by one row (the number of columns).
	 * @param b true for grid navigation, false for the standard GridView arrows
	 */
	public void setGridNavigation(boolean b) {
		this.gridNavigation = b;
	}

	/**
	 * Sets whether the position of the current cell ("n of m") follows its text.
	 * @param b true to speak the position
	 */
	public void setSpeakCurrentCell(boolean b) {
		this.speakCurrentCell = b;
	}

	/**
	 * Sets whether speak() names the control type before the current cell.
	 * @param b true to speak the control type
	 */
	public void setSpeakControlType(boolean b) {
		this.speakControlType = b;
	}

	/**
	 * Speaks the grid: its control type (when turned on) and its selected cell.
	 * @param priority speech priority
	 */
	@Override
	public void speak(int priority) {
		if ((speaker != null) && speakControlType) {
			speaker.speak(priority, context.getString(R.string.access_table_name));
		}
		speakCell(priority, getSelectedItemPosition());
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
		if (gridNavigation && (before != AdapterView.INVALID_POSITION)) {
			int target = AdapterView.INVALID_POSITION;
			int columns = Math.max(1, getNumColumns());
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				target = before - 1;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				target = before + 1;
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				target = before - columns;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				target = before + columns;
				break;
			default:
				break;
			}
			// Moves leaving the grid fall through to the standard handling (focus search).
			if ((target >= 0) && (target < getCount())) {
				setSelection(target);
				announceMove(before);
				return true;
			}
		}
		boolean handled = super.onKeyDown(keyCode, event);
		announceMove(before);
		return handled;
	}

	/**
	 * Announces the selected cell when it differs from the one before a key was handled.
	 */
	private void announceMove(int before) {
		int after = getSelectedItemPosition();
		if ((after != before) && (after != AdapterView.INVALID_POSITION)) {
			if (soundManager != null) {
				soundManager.notifyFocusChangeEvent();
			}
			if (speaker != null) {
				speaker.stop(20);
			}
			speakCell(20, after);
		}
	}

	/**
	 * Speaks and brailles the cell at a position, with its position when turned on.
	 */
	private void speakCell(int priority, int position) {
		String text = AccessibleListView.getItemText(this, position);
		if (text == null) {
			return;
		}
		String positionText = speakCurrentCell ? AccessibleListView.getPositionText(context, preferences, position, getCount()) : null;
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
	 * Moves the selection by an offset and speaks the new cell.
	 * @return true when the selection moved
	 */
	private boolean moveSelection(int offset) {
		int count = getCount();
		int current = getSelectedItemPosition();
		// Without a selection the move starts just outside the end it moves away from.
		int start = (current != AdapterView.INVALID_POSITION) ? current : ((offset > 0) ? -1 : count);
		int target = start + offset;
		if ((count == 0) || (target < 0) || (target >= count)) {
			if (soundManager != null) {
				soundManager.notifyLimitReached();
			}
			return false;
		}
		if (isInTouchMode()) {
			// A grid in touch mode keeps no selection, so touch mode is left first.
			requestFocusFromTouch();
		}
		setSelection(target);
		announceMove(current);
		return true;
	}

	/**
	 * Scrolling down moves one row down.
	 */
	@Override
	public boolean onTouchScrollDown(int numDigits) {
		return moveSelection(Math.max(1, getNumColumns()));
	}

	/**
	 * Scrolling up moves one row up.
	 */
	@Override
	public boolean onTouchScrollUp(int numDigits) {
		return moveSelection(-Math.max(1, getNumColumns()));
	}

	/**
	 * Scrolling left moves to the previous cell.
	 */
	@Override
	public boolean onTouchScrollLeft(int numDigits) {
		return moveSelection(-1);
	}

	/**
	 * Scrolling right moves to the next cell.
	 */
	@Override
	public boolean onTouchScrollRight(int numDigits) {
		return moveSelection(1);
	}

	/**
	 * The touch action clicks the selected cell.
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
		// The grid adds no options of its own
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
