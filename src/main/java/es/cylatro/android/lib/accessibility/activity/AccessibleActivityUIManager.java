package es.cylatro.android.lib.accessibility.activity;

/**
 * User interface manager of an accessible activity. Activities without one return null from
 * getActivityUIManager().
 */
public class AccessibleActivityUIManager {
}
