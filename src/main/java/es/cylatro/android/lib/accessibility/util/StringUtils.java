package es.cylatro.android.lib.accessibility.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * String formatting helpers.
 */
public class StringUtils {

	/**
	 * Formats a moment for speaking and display: "Today 10:30", "Yesterday 10:30", or the medium
	 * date and the time for any other day, in the user's locale and time format.
	 * @param context Any context.
	 * @param timeMillis The moment, in milliseconds since the epoch.
	 * @return The formatted string.
	 */
	public static String getEventFriendlyString(Context context, long timeMillis) {
		final long now = System.currentTimeMillis();
		final Date date = new Date(timeMillis);
		final String time = DateFormat.getTimeFormat(context).format(date);
		final Calendar day = Calendar.getInstance();
		day.setTimeInMillis(now);
		boolean recent = isSameDay(day, timeMillis);
		if (!recent) {
			day.add(Calendar.DAY_OF_YEAR, -1);
			recent = isSameDay(day, timeMillis);
		}
		if (recent) {
			// The platform's relative wording at day resolution gives the localised "Today" or
			// "Yesterday".
			return DateUtils.getRelativeTimeSpanString(timeMillis, now, DateUtils.DAY_IN_MILLIS) + " " + time;
		}
		return DateFormat.getMediumDateFormat(context).format(date) + " " + time;
	}

	/**
	 * Tells whether a moment falls on the local calendar day of the given calendar.
	 */
	private static boolean isSameDay(Calendar day, long timeMillis) {
		final Calendar other = Calendar.getInstance();
		other.setTimeInMillis(timeMillis);
		return day.get(Calendar.YEAR) == other.get(Calendar.YEAR)
				&& day.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR);
	}
}
