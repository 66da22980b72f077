package es.cylatro.android.lib.accessibility.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.braille.BrailleCommon;

/**
 * Spinner of (value, label) options, used for a single choice or for several. An option added
 * with a selection state is a check option: choosing it in the option list toggles it and keeps
 * the list open. Choosing a plain option makes it the only selected one and closes the list. The
 * spinner's adapter holds the labels, so its selected position is the last option chosen, and
 * getSelection() returns the values of the selected options. The closed spinner shows the labels
 * of the selected check options.
 */
public class AccessibleSpinnerMultiple extends AccessibleSpinner {
	private View.OnKeyListener keyListener = null;
	private final List<Integer> values = new ArrayList<Integer>();
	private final List<Boolean> checkable = new ArrayList<Boolean>();
	private final List<Boolean> selected = new ArrayList<Boolean>();
	private final OptionAdapter adapter;

	/**
	 * Creates a spinner from a layout.
	 * @param context Context instance
	 * @param attrs The attribute set
	 */
	public AccessibleSpinnerMultiple(Context context, AttributeSet attrs) {
		super(context, attrs);
		adapter = new OptionAdapter(context);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		setAdapter(adapter);
	}

	/**
	 * Removes all options.
	 */
	public void clearOptions() {
		values.clear();
		checkable.clear();
		selected.clear();
		adapter.clear();
	}

	/**
	 * Adds a plain option: choosing it makes it the only selected option.
	 * @param value value returned by getSelection() when selected
	 * @param text label
	 */
	public void addOption(int value, String text) {
		add(value, text, false, false);
	}

	/**
	 * Adds a check option that the user toggles.
	 * @param value value returned by getSelection() when selected
	 * @param text label
	 * @param selected initial state
	 */
	public void addOption(int value, String text, boolean selected) {
		add(value, text, true, selected);
	}

	private void add(int value, String text, boolean isCheckable, boolean isSelected) {
		values.add(value);
		checkable.add(isCheckable);
		selected.add(isSelected);
		adapter.add((text != null) ? text : "");
	}

	/**
	 * @return the values of the selected options, in option order (empty when none)
	 */
	public int[] getSelection() {
		int count = 0;
		for (Boolean b : selected) {
			if (b) {
				count++;
			}
		}
		int[] result = new int[count];
		int n = 0;
		for (int i = 0; i < selected.size(); i++) {
			if (selected.get(i)) {
				result[n++] = values.get(i);
			}
		}
		return result;
	}

	/**
	 * Sets a key hook consulted before the spinner's own key handling; when it returns true the
	 * key is consumed. A spinner with a key hook and no options takes the focus, and its click
	 * goes to the hook as Enter.
	 * @param l the key hook
	 */
	public void setKeyListener(View.OnKeyListener l) {
		this.keyListener = l;
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if ((keyListener != null) && keyListener.onKey(this, event.getKeyCode(), event)) {
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Opens the option list.
	 */
	@Override
	public boolean performClick() {
		if (values.isEmpty()) {
			return (keyListener != null) && keyListener.onKey(this, KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		}
		if (soundManager != null) {
			soundManager.notifyFocusChangeEvent();
		}
		showOptionList();
		return true;
	}

	/**
	 * Shows the options in a dialog list with their states: check boxes when there are check
	 * options, else a single choice. Choosing a check option toggles it; choosing a plain option
	 * selects only it and closes the list; Back closes it.
	 */
	private void showOptionList() {
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		final AccessibleListView list = new AccessibleListView(context);
		list.setSpeechClient(speaker);
		list.setSharedPreferences(preferences);
		list.setSoundManager(soundManager);
		list.setBrailleClient(brailleClient);
		final List<String> labels = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			labels.add(adapter.getItem(i));
		}
		int current = getSelectedItemPosition();
		if ((current < 0) || (current >= labels.size())) {
			current = 0;
		}
		if (checkable.contains(Boolean.TRUE)) {
			list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_multiple_choice, labels));
			for (int i = 0; i < selected.size(); i++) {
				list.setItemChecked(i, selected.get(i));
			}
		} else {
			list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, labels));
			list.setItemChecked(current, true);
		}
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				boolean isCheckable = checkable.get(position);
				boolean state = isCheckable ? !selected.get(position) : true;
				for (int i = 0; i < selected.size(); i++) {
					// A plain option is chosen alone; a check option turns the plain ones off.
					if (i == position) {
						selected.set(i, state);
					} else if (!isCheckable || !checkable.get(i)) {
						selected.set(i, false);
					}
					list.setItemChecked(i, selected.get(i));
				}
				setSelection(position);
				adapter.notifyDataSetChanged();
				if (speaker != null) {
					speaker.stop(20);
					speaker.speak(20, labels.get(position) + " " + getStateText(state));
				}
				if (!isCheckable) {
					dialog.dismiss();
				}
			}
		});
		dialog.setContentView(list);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				if (dismissListener != null) {
					dismissListener.onDismiss(d);
				}
			}
		});
		// The list takes focus silently: its selected option is announced below.
		list.requestFocus(AccessibleView.FOCUS_NO_SPEAK);
		final int target = current;
		list.setSelection(target);
		// Before the dialog window is attached the list may count as in touch mode and drop the
		// selection, so it is set again once the list is attached.
		list.post(new Runnable() {
			@Override
			public void run() {
				if (list.getSelectedItemPosition() != target) {
					list.setSelection(target);
				}
			}
		});
		dialog.show();
		if (speaker != null) {
			speaker.stop(20);
			String text = labels.get(current) + " " + getStateText(list.isItemChecked(current));
			String positionText = AccessibleListView.getPositionText(context, preferences, current, labels.size());
			speaker.speak(20, (positionText != null) ? text + " " + positionText : text);
		}
	}

	private String getStateText(boolean checked) {
		return context.getString(checked ? R.string.access_checkbox_checked : R.string.access_checkbox_not_checked);
	}

	/**
	 * The text shown and spoken for the closed spinner: the labels of the selected check options,
	 * else the label at the selected position.
	 */
	private String getDisplayText() {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < selected.size(); i++) {
			if (selected.get(i) && checkable.get(i)) {
				if (builder.length() > 0) {
					builder.append(", ");
				}
				builder.append(adapter.getItem(i));
			}
		}
		if (builder.length() > 0) {
			return builder.toString();
		}
		int position = getSelectedItemPosition();
		return ((position >= 0) && (position < adapter.getCount())) ? adapter.getItem(position) : "";
	}

	/**
	 * Speaks the prompt, the spinner's text and the control type.
	 */
	@Override
	public void speak(int priority) {
		String text = getDisplayText();
		if (speaker != null) {
			CharSequence prompt = getPrompt();
			if (!TextUtils.isEmpty(prompt)) {
				speaker.speak(priority, prompt.toString());
			}
			if (text.length() > 0) {
				speaker.speak(priority, text);
			}
			speaker.speak(priority, context.getString(R.string.access_combobox_name));
		}
		if (brailleClient != null) {
			brailleClient.setBrailleStartPosition(BrailleCommon.OUTPOS_START);
			brailleClient.appendRole(text, 0, -1, -1, isEnabled() ? 0 : BrailleCommon.STATE_DISABLED, -1, -1, -1, -1);
			brailleClient.render();
		}
	}

	/**
	 * Adapter of the option labels whose closed view shows the spinner's text.
	 */
	private class OptionAdapter extends ArrayAdapter<String> {
		OptionAdapter(Context context) {
			super(context, android.R.layout.simple_spinner_item, new ArrayList<String>());
		}

		/**
		 * A key hook with no options stands as one empty option, as an adapter view with no items
		 * takes no focus.
		 */
		@Override
		public int getCount() {
			return ((keyListener != null) && values.isEmpty()) ? 1 : super.getCount();
		}

		@Override
		public String getItem(int position) {
			return (position < super.getCount()) ? super.getItem(position) : "";
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			if (v instanceof TextView) {
				((TextView) v).setText(getDisplayText());
			}
			return v;
		}
	}
}
