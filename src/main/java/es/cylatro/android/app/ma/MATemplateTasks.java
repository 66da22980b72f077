package es.cylatro.android.app.ma;

import android.content.Context;

import es.cylatro.android.lib.accessibility.util.AccessibleActivityUtil;

/**
 * Tasks to be executed at start point of the application 
 *
 */
public class MATemplateTasks {

	private AccessibleActivityUtil accessibleActivityUtil = null;
	private Context activity = null;
	
	/**
	 * Stores the given context and accessibility helper as passed, without null checks, for use by
	 * the startup tasks.
	 */
	public MATemplateTasks(Context activity, AccessibleActivityUtil accessibleActivityUtil) {
		super();
		this.accessibleActivityUtil = accessibleActivityUtil;
		this.activity = activity;
	}
	
	public void checkStartTasksTemplate() {
		// Perform the startup tests and actions here.
	}
}
