package es.cylatro.android.app.ma.clock;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.activity.AccessibleListActivity;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The clock screen of the launcher grid: lists the stored alarms and opens the alarm dialog for
 * the chosen one, or from the quick menu for a new one.
 */
public class MAClockActivity extends AccessibleListActivity {
	// Quick menu option: new alarm
	private static final int OPTION_NEW_ALARM = 1;

	private MAAlarmManager alarmManager = null;

	// The listed alarms, in list order
	private List<MAAlarmEntry> alarms = null;

	@Override
	protected void ActivityBuildUI() {
		setContentView(R.layout.clock);
		alarmManager = new MAAlarmManager(this);
		showAlarms();
	}

	@Override
	protected boolean ActivityQuickMenuShow(AccessibleOptionsMenu quickMenu) {
		quickMenu.addOption(OPTION_NEW_ALARM, getString(R.string.clock_new_alarm));
		return true;
	}

	@Override
	protected void ActivityQuickMenuOptionSelected(int id) {
		if (id == OPTION_NEW_ALARM) {
			// A new alarm starts at the current time
			Calendar now = Calendar.getInstance();
			MAAlarmEntry alarm = new MAAlarmEntry();
			alarm.setHour(now.get(Calendar.HOUR_OF_DAY));
			alarm.setMinute(now.get(Calendar.MINUTE));
			editAlarm(alarm, true);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		editAlarm(alarms.get(position), false);
	}

	/**
	 * Opens the alarm dialog; the list shows the stored alarms again once it closes.
	 */
	private void editAlarm(MAAlarmEntry alarm, boolean newAlarm) {
		AlarmEditDialog dialog = new AlarmEditDialog(this, alarmManager);
		dialog.setAlarmEntry(alarm, newAlarm);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				showAlarms();
			}
		});
		dialog.show();
	}

	/**
	 * Lists the stored alarms as "hh:mm name", inactive ones marked as disabled.
	 */
	private void showAlarms() {
		alarms = alarmManager.getAlarms();
		List<String> labels = new ArrayList<String>();
		for (MAAlarmEntry e : alarms) {
			String label = String.format("%02d:%02d %s", e.getHour(), e.getMinute(), e.getName());
			labels.add(e.isActive() ? label : label + ", " + getString(R.string.access_disabled));
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
	}
}
