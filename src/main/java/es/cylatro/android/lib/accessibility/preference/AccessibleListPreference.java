package es.cylatro.android.lib.accessibility.preference;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * List preference of the accessible settings screens (braille device, TTS voice), whose entries
 * are filled in at run time.
 */
public class AccessibleListPreference extends ListPreference {

	/**
	 * Constructor used when the preference is inflated from XML.
	 * @param context The owning context.
	 * @param attrs The XML attributes.
	 */
	public AccessibleListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
