package es.cylatro.android.app.ma.clock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The alarms of the clock: kept in a small SQLite table and scheduled with the system
 * AlarmManager, each active alarm as a broadcast to AlarmReceiver carrying the NAME, RINGTONE and
 * ID extras that AlarmFireActivity reads.
 */
public class MAAlarmManager {
	/** Action of the broadcast that rings a stored alarm at its time. */
	static final String ALARM_ACTION = "MA_ALARM_ACTION";

	private static final String TABLE = "alarms";

	private final Context context;
	private final SQLiteOpenHelper helper;

	/**
	 * Opens the alarm table of the app.
	 *
	 * @param context the context of the app
	 */
	public MAAlarmManager(Context context) {
		this.context = context;
		helper = new SQLiteOpenHelper(context, "ma_alarms.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, hour INTEGER, minute INTEGER,"
						+ " name TEXT, ringtone TEXT, active INTEGER, recurrence INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * @return the stored alarms, ordered by time
	 */
	public List<MAAlarmEntry> getAlarms() {
		List<MAAlarmEntry> result = new ArrayList<MAAlarmEntry>();
		Cursor c = helper.getReadableDatabase().query(TABLE, null, null, null, null, null, "hour, minute, _id");
		try {
			while (c.moveToNext()) {
				MAAlarmEntry e = new MAAlarmEntry();
				e.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
				e.setHour(c.getInt(c.getColumnIndexOrThrow("hour")));
				e.setMinute(c.getInt(c.getColumnIndexOrThrow("minute")));
				e.setName(c.getString(c.getColumnIndexOrThrow("name")));
				e.setRingtone(c.getString(c.getColumnIndexOrThrow("ringtone")));
				e.setActive(c.getInt(c.getColumnIndexOrThrow("active")) != 0);
				e.setRecurrenceFlags(c.getInt(c.getColumnIndexOrThrow("recurrence")));
				result.add(e);
			}
		} finally {
			c.close();
		}
		return result;
	}

	/**
	 * Stores a new alarm and gives the entry its row id.
	 *
	 * @param e the new alarm
	 */
	public void addAlarmToDB(MAAlarmEntry e) {
		e.setId(helper.getWritableDatabase().insertOrThrow(TABLE, null, toValues(e)));
	}

	/**
	 * Stores the changes of an alarm already stored.
	 *
	 * @param e the alarm, with its row id
	 */
	public void updateAlarmFromDB(MAAlarmEntry e) {
		helper.getWritableDatabase().update(TABLE, toValues(e), "_id = ?", new String[] { String.valueOf(e.getId()) });
	}

	/**
	 * Schedules every active stored alarm for its next time and cancels the inactive ones.
	 */
	public void updateSystemAlarms() {
		AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		for (MAAlarmEntry e : getAlarms()) {
			Intent intent = new Intent(context, AlarmReceiver.class);
			intent.setAction(ALARM_ACTION);
			intent.putExtra("NAME", e.getName());
			intent.putExtra("RINGTONE", e.getRingtone());
			intent.putExtra("ID", e.getId());
			PendingIntent alarmIntent = PendingIntent.getBroadcast(context, (int) e.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			if (!e.isActive()) {
				alarmMgr.cancel(alarmIntent);
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				alarmMgr.set(AlarmManager.RTC_WAKEUP, getNextAlarmTime(e, System.currentTimeMillis()), alarmIntent);
			} else {
				alarmMgr.setExact(AlarmManager.RTC_WAKEUP, getNextAlarmTime(e, System.currentTimeMillis()), alarmIntent);
			}
		}
	}

	/**
	 * The next time an alarm rings after a moment: its time on the first day from that moment's
	 * day on that is one of its days (any day when it rings once) and after that moment.
	 */
	private static long getNextAlarmTime(MAAlarmEntry e, long now) {
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(now);
		next.set(Calendar.HOUR_OF_DAY, e.getHour());
		next.set(Calendar.MINUTE, e.getMinute());
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		for (int i = 0; i < 7; i++) {
			// Day bit of the day: SUNDAY (1) gives 64, MONDAY (2) gives 1, SATURDAY (7) gives 32
			int dayFlag = 1 << ((next.get(Calendar.DAY_OF_WEEK) + 5) % 7);
			if ((next.getTimeInMillis() > now) && ((e.getRecurrenceFlags() == 0) || e.getRecurrenceDay(dayFlag))) {
				break;
			}
			next.add(Calendar.DAY_OF_MONTH, 1);
		}
		return next.getTimeInMillis();
	}

	private static ContentValues toValues(MAAlarmEntry e) {
		ContentValues values = new ContentValues();
		values.put("hour", e.getHour());
		values.put("minute", e.getMinute());
		values.put("name", e.getName());
		values.put("ringtone", e.getRingtone());
		values.put("active", e.isActive() ? 1 : 0);
		values.put("recurrence", e.getRecurrenceFlags());
		return values;
	}
}
