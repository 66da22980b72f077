package es.cylatro.android.lib.accessibility.activity;

/**
 * Process-wide dispatcher of accessibility tasks (numeric codes) to the registered listener,
 * normally the running screen reader service. Code 1 opens the notification shade.
 */
public class AccessibilityTasksService {

	private static final AccessibilityTasksService sInstance = new AccessibilityTasksService();

	private volatile AccessibilityTaskListener listener = null;

	/**
	 * Performer of accessibility tasks.
	 */
	public static interface AccessibilityTaskListener {
		/**
		 * Performs the task with the given code.
		 * @param codeTask The task code.
		 * @return true if the task was handled.
		 */
		boolean doAccessibilityTask(int codeTask);
	}

	private AccessibilityTasksService() {
	}

	/**
	 * Gets the single instance.
	 * @return The dispatcher, never null.
	 */
	public static AccessibilityTasksService getInstance() {
		return sInstance;
	}

	/**
	 * Registers the listener that performs the tasks, replacing any previous one.
	 * @param listener The listener, or null to unregister.
	 */
	public void setListeners(AccessibilityTaskListener listener) {
		this.listener = listener;
	}

	/**
	 * Delivers a task code to the registered listener.
	 * @param codeTask The task code.
	 * @return The listener's result, or false when no listener is registered.
	 */
	public boolean doTask(int codeTask) {
		final AccessibilityTaskListener current = listener;
		return current != null && current.doAccessibilityTask(codeTask);
	}
}
