package es.cylatro.android.app.ma.email;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;

/**
 * Helpers for e-mail addresses.
 */
public class MAEmailUtils {

	/**
	 * Joins addresses into one comma-separated line that InternetAddress.parse reads back.
	 * @param addresses the addresses, may be null
	 * @return the list, "" for null or no addresses
	 */
	public static String getAddressListString(Address[] addresses) {
		StringBuilder sb = new StringBuilder();
		if (addresses != null) {
			for (Address a : addresses) {
				if (sb.length() > 0)
					sb.append(", ");
				sb.append((a instanceof InternetAddress) ? ((InternetAddress) a).toUnicodeString() : a.toString());
			}
		}
		return sb.toString();
	}
}
