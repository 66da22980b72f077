package es.cylatro.android.lib.accessibility.preference;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;

import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;

/**
 * List preference of the accessible settings screens. Its entries (for the braille device and
 * the TTS voice filled in at run time) are offered in the library's spoken options menu.
 */
public class AccessibleListPreference extends ListPreference {

	/**
	 * Constructor used when the preference is inflated from XML.
	 * @param context The owning context, an AccessiblePreferenceActivity.
	 * @param attrs The XML attributes.
	 */
	public AccessibleListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows the entries in a spoken options menu at the current value; the chosen entry becomes
	 * the value, and the settings screen takes the input back when the menu closes.
	 * @param state unused.
	 */
	@Override
	protected void showDialog(Bundle state) {
		final AccessiblePreferenceActivity parent = (AccessiblePreferenceActivity) getContext();
		final CharSequence[] entries = getEntries();
		final CharSequence[] values = getEntryValues();
		AccessibleOptionsMenu menu = new AccessibleOptionsMenu(parent);
		menu.setSpeechClient(parent.getSpeechClient());
		menu.setSharedPreferences(parent.getSharedPreferences());
		for (int i = 0; i < entries.length; i++)
			menu.addOption(i, entries[i].toString());
		menu.setDefaultSelectedItem(findIndexOfValue(getValue()));
		menu.setItemClickListener((list, row, position, id) -> {
			String value = values[(int) id].toString();
			if (callChangeListener(value))
				setValue(value);
		});
		menu.setOnDismissListener(dialog -> parent.onDialogDismissed());
		// Shown once the settings screen has spoken the activated item, so the menu is heard last.
		parent.getWindow().getDecorView().post(menu::show);
	}
}
