package es.cylatro.android.app.ma.clock;

/**
 * One alarm of the clock: its time, name, ringtone URI, active flag and the days it repeats on,
 * as day bit flags (Mon=1, Tue=2, Wed=4, Thu=8, Fri=16, Sat=32, Sun=64; 0 rings once).
 */
public class MAAlarmEntry {
	// Row id in the alarm table, 0 until stored
	private long id = 0;
	private int hour = 0;
	private int minute = 0;
	private String name = "";
	// Ringtone URI as string, "" for the default alarm tone
	private String ringtone = "";
	private boolean active = true;
	private int recurrenceFlags = 0;

	/**
	 * @return the row id of the stored alarm, 0 when not stored yet
	 */
	public long getId() {
		return id;
	}

	/**
	 * @param id the row id of the stored alarm
	 */
	public void setId(long id) {
		this.id = id;
	}

	/**
	 * @return the hour, 0-23
	 */
	public int getHour() {
		return hour;
	}

	/**
	 * @param h the hour, 0-23
	 */
	public void setHour(int h) {
		hour = h;
	}

	/**
	 * @return the minute, 0-59
	 */
	public int getMinute() {
		return minute;
	}

	/**
	 * @param m the minute, 0-59
	 */
	public void setMinute(int m) {
		minute = m;
	}

	/**
	 * @return the alarm name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param n the alarm name
	 */
	public void setName(String n) {
		name = n;
	}

	/**
	 * @return the ringtone URI as string, "" for the default alarm tone
	 */
	public String getRingtone() {
		return ringtone;
	}

	/**
	 * @param uri the ringtone URI as string, "" for the default alarm tone
	 */
	public void setRingtone(String uri) {
		ringtone = uri;
	}

	/**
	 * @return true when the alarm is scheduled
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * @param a true to have the alarm scheduled
	 */
	public void setActive(boolean a) {
		active = a;
	}

	/**
	 * @param dayFlag a day bit, 1 (Monday) to 64 (Sunday)
	 * @return true when the alarm repeats on that day
	 */
	public boolean getRecurrenceDay(int dayFlag) {
		return (recurrenceFlags & dayFlag) != 0;
	}

	/**
	 * @return the day bits the alarm repeats on, 0 when it rings once
	 */
	public int getRecurrenceFlags() {
		return recurrenceFlags;
	}

	/**
	 * @param flags the day bits the alarm repeats on, 0 when it rings once
	 */
	public void setRecurrenceFlags(int flags) {
		recurrenceFlags = flags;
	}
}
