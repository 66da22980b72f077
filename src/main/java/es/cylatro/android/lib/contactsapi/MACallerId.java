package es.cylatro.android.lib.contactsapi;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

/**
 * Caller id: the name of the contact a phone number belongs to, looked up through PhoneLookup.
 */
public class MACallerId {
	private final Context context;

	private MACallerId(Context context) {
		this.context = context;
	}

	/**
	 * @param context context whose content resolver is used.
	 * @return a caller-id lookup.
	 */
	public static MACallerId create(Context context) {
		return new MACallerId(context);
	}

	/**
	 * @param number the calling number.
	 * @return the display name of the first contact with that number, or null when none has it.
	 */
	public String buildCallerIdString(String number) {
		String name = null;
		if (TextUtils.isEmpty(number))
			return null;
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		Cursor c = context.getContentResolver().query(uri, new String[] { PhoneLookup.DISPLAY_NAME }, null, null, null);
		if (c != null) {
			if (c.moveToFirst())
				name = c.getString(0);
			c.close();
		}
		return name;
	}
}
