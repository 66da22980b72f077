package es.cylatro.android.app.ma.clock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the due alarms scheduled by MAAlarmManager and the snoozes scheduled by
 * AlarmFireActivity ("MA_SNOOZE_ACTION") and rings them in AlarmFireActivity with their NAME,
 * RINGTONE and ID extras. After a due alarm the alarms are scheduled again: an alarm that rings
 * once is turned inactive, a repeating one goes on to its next day.
 */
public class AlarmReceiver extends BroadcastReceiver {
	/**
	 * Starts the alarm screen for a due or snoozed alarm.
	 *
	 * @param context the receiver's context
	 * @param intent the alarm broadcast with the NAME, RINGTONE and ID extras
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (MAAlarmManager.ALARM_ACTION.equals(intent.getAction())) {
			MAAlarmManager alarmManager = new MAAlarmManager(context);
			long id = intent.getLongExtra("ID", 0);
			for (MAAlarmEntry e : alarmManager.getAlarms()) {
				if ((e.getId() == id) && (e.getRecurrenceFlags() == 0)) {
					e.setActive(false);
					alarmManager.updateAlarmFromDB(e);
				}
			}
			alarmManager.updateSystemAlarms();
		}

		Intent fire = new Intent(context, AlarmFireActivity.class);
		fire.putExtras(intent);
		fire.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(fire);
	}
}
