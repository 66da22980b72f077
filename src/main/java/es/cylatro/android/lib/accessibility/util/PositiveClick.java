/*
 * Dialog positive-button handler that closes the owning activity and opens the system settings
 * screen.
 */
package es.cylatro.android.lib.accessibility.util;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

final class PositiveClick implements DialogInterface.OnClickListener {
	private final AccessibleActivityUtil util;
	PositiveClick(AccessibleActivityUtil util) {
		this.util = util;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The activity finishes first. Any exception from starting the settings intent is caught
		// and dropped.
		util.activity.finish();
		try {
			util.activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
		} catch (Exception e) {
		}
	}
}
