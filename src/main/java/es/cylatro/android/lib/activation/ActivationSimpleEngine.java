package es.cylatro.android.lib.activation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.licensing.server.LicenseServer;

/**
 * Licence check: asks the licence server whether this app is activated and reports the status
 * to a listener.
 */
public class ActivationSimpleEngine {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final boolean activated;
	private ActivationSimpleListener mListener = null;

	/**
	 * Asks the licence server for the status of the app owning the context.
	 */
	public ActivationSimpleEngine(Context context) {
		activated = LicenseServer.requestActivation(context.getPackageName());
	}

	/**
	 * @return true when the licence server refused the licence
	 */
	public boolean isInvalidLicense() {
		return !activated;
	}

	/**
	 * Registers the listener and delivers the current status to it on the main thread.
	 */
	public void startListening(ActivationSimpleListener listener) {
		mListener = listener;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				ActivationSimpleListener l = mListener;
				if (l != null)
					l.onActivationStatusChanged(activated);
			}
		});
	}

	/**
	 * Drops the listener; a status not yet delivered is discarded.
	 */
	public void stopListening() {
		mListener = null;
		mainHandler.removeCallbacksAndMessages(null);
	}
}
