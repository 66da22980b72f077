package es.cylatro.android.lib.accessibility.notification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.provider.BaseColumns;
import android.provider.CallLog;
import android.provider.Telephony;

import java.util.LinkedList;

import es.cylatro.android.app.ma.IMANotificationService;
import es.cylatro.android.lib.accessibility.util.AccessibleActivity;

/**
 * Client of the notification service: binds to the app's background service, keeps the latest
 * system notification texts and counts missed calls and unread SMS.
 */
public class MANotificationClient {
	private static final int MAX_SYSTEM_NOTIFICATIONS = 20;

	private final Context mContext;
	private final AccessibleActivity mListener;
	private final LinkedList<String> systemNotifications = new LinkedList<String>();
	private ServiceConnection mConnection = null;

	/**
	 * @param context context used to bind and to query the providers
	 * @param listener told when the service connects or disconnects; may be null
	 */
	public MANotificationClient(Context context, AccessibleActivity listener) {
		mContext = context;
		mListener = listener;
	}

	/**
	 * Binds to the background service (creating it if needed). Does nothing when already bound.
	 */
	public void connect() {
		if (mConnection != null)
			return;
		mConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				if (mListener != null)
					mListener.onNotificationServiceConnected();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				if (mListener != null)
					mListener.onNotificationServiceDisconnected();
			}
		};
		Intent intent = new Intent(IMANotificationService.class.getName());
		intent.setClassName(mContext.getPackageName(), "es.cylatro.android.app.ma.MABackgroundService");
		try {
			// Even a failed bind keeps the connection, so disconnect() still releases it.
			mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			mConnection = null;
		}
	}

	/**
	 * Unbinds from the background service if bound.
	 */
	public void disconnect() {
		if (mConnection == null)
			return;
		try {
			mContext.unbindService(mConnection);
		} catch (IllegalArgumentException e) {
			// Not registered: nothing to release.
		}
		mConnection = null;
	}

	/**
	 * Records the text of a system notification; only the latest ones are kept.
	 */
	public synchronized void addSystemNotification(String text) {
		if (text == null)
			return;
		systemNotifications.addLast(text);
		while (systemNotifications.size() > MAX_SYSTEM_NOTIFICATIONS)
			systemNotifications.removeFirst();
	}

	/**
	 * @return number of new missed calls in the call log; 0 when it cannot be read
	 */
	public int getMissedCallCount() {
		return count(CallLog.Calls.CONTENT_URI, CallLog.Calls.TYPE + " = ? AND " + CallLog.Calls.NEW + " = ?",
				new String[] { String.valueOf(CallLog.Calls.MISSED_TYPE), "1" });
	}

	/**
	 * @return number of unread SMS in the inbox; 0 when it cannot be read
	 */
	public int getSMSCount() {
		return count(Telephony.Sms.Inbox.CONTENT_URI, Telephony.Sms.READ + " = ?", new String[] { "0" });
	}

	private int count(Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(uri, new String[] { BaseColumns._ID }, selection, selectionArgs, null);
			return (cursor != null) ? cursor.getCount() : 0;
		} catch (Exception e) {
			// Missing provider or permission denied.
			return 0;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
}
