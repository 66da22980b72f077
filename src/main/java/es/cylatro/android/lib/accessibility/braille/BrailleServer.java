/*
 * Runs a bound Android service that owns a BrailleEngine and relays between it and one registered
 * remote client callback. Binder calls arrive on mBinder and, except for settings notices, status
 * queries and callback registration, are turned into Handler messages, so connecting,
 * disconnecting and message display run on the handler's looper thread. The engine reports back
 * through the BrailleServerCallback methods, which forward key input, speech and setting reads and
 * writes to the client and discard any exception. Connection state, the user-request flags and the
 * wake lock together decide whether a lost link leads to a delayed reconnect, a Bluetooth shutdown
 * or a spoken notice.
 */
package es.cylatro.android.lib.accessibility.braille;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import es.cylatro.android.lib.accessibility.R;

public class BrailleServer extends Service implements BrailleServerCallback {
	private final static String TAG = "BT";
	/**
	 * Delay in milliseconds for sendMessageDelayed, so an automatic reconnect is tried 5 seconds
	 * after an unrequested drop.
	 */
	private final static int RECONNECT_TIMEOUT = 5000;
	/**
	 * Kept apart from MSG_CONNECT, although both take the same path, so stopReconnectTimer can
	 * remove only pending timer reconnects and leave an explicit connect request queued.
	 */
	private final static int RECONNECT_TIMER = 1;
	private final static int MSG_CONNECT = 2;
	private final static int MSG_DISCONNECT = 3;
	private final static int MSG_ADDMESSAGE = 4;
	/**
	 * Engine speech goes out at PRIORITY_BRAILLE, which is also the priority stopSpeech stops;
	 * connection announcements use PRIORITY_NOTIFICATION.
	 */
	private final static int PRIORITY_BRAILLE = 21;
	private final static int PRIORITY_NOTIFICATION = 10000;

	private BrailleEngine mEngine = null;
	private boolean bBrailleEnabled = false;
	/**
	 * Set by the binder disconnectDevice and cleared on the next connect attempt;
	 * onBrailleDisconnected uses it to tell a requested drop (may turn Bluetooth off) from an
	 * unrequested one (may reconnect).
	 */
	private boolean bDisconnectUserRequest = false;
	/**
	 * Set by the binder connectDevice so that only user-requested attempts announce enabling or
	 * errors; timer reconnects stay silent.
	 */
	private boolean bConnectUserRequest = false;
	private IBrailleCallback mClientCallback = null;

	/**
	 * Last uptime seen by setClientCallback, used to notice the uptime counter going backwards.
	 */
	private long mLastSystemTickMillis = 0L;
	/**
	 * Timestamp of the accepted registration; a later request with a smaller nonzero timestamp is
	 * rejected.
	 */
	private long mClientCallbackTimestamp = 0L;

	private Handler mHandler = null;
	private PowerManager mPowerManager = null;
	private PowerManager.WakeLock mWakeLock = null;

	public BrailleServer() {
		super();
		// Overriding dispatchMessage routes every message, including delayed reconnects, by its
		// what code alone; unknown codes are dropped.
		mHandler = new Handler() {
			public void dispatchMessage(Message msg) {
				switch (msg.what) {
				case MSG_ADDMESSAGE:
					// msg.obj is whatever the binder addMessage put there, which is null when the
					// client sent no message.
					mEngine.addMessage((BrailleMessage) msg.obj);
					break;
				case RECONNECT_TIMER:
				case MSG_CONNECT:
					connectDevice();
					break;
				case MSG_DISCONNECT:
					disconnectDevice();
					break;
				default:
					break;
				}
			}
		};
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "BrailleServer onCreate");
		mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mLastSystemTickMillis = SystemClock.uptimeMillis();
		// The engine gets this service as both context and callback before any binder call can
		// reach the handler.
		mEngine = new BrailleEngine(this);
		mEngine.setBrailleCallback(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "BrailleServer onDestroy");
		// Sent while mClientCallback is still set, since the mute request travels through the
		// client.
		requestToggleMute(false);
		// Drops pending connect, disconnect, message and reconnect work so nothing reaches the
		// engine after it is shut down below.
		mHandler.removeCallbacksAndMessages(null);
		bBrailleEnabled = false;
		mClientCallback = null;
		broadcastBrailleStatusChange(BrailleCommon.BRAILLE_STATUS_DISABLED);
		if (mEngine != null) {
			// Unhooking the callback first keeps any disconnect report the engine makes from
			// reaching onBrailleDisconnected on a service being destroyed.
			mEngine.setBrailleCallback(null);
			mEngine.disconnectDevice();
			mEngine.shutDown();
			mEngine = null;
		}
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Only an intent whose action equals the IBrailleServer class name gets the binder; any
		// other action gets null and the bind yields no interface.
		return IBrailleServer.class.getName().equals(intent.getAction()) ? mBinder
				: null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed; the intent is
		// not examined.
		return START_STICKY;
	}

	/**
	 * Flags are read and written under the service's monitor because binder threads and the
	 * handler thread both touch them.
	 */
	private boolean getIsBrailleEnabled() {
		synchronized (this) {
			return bBrailleEnabled;
		}
	}

	private void setIsBrailleEnabled(boolean flag) {
		synchronized (this) {
			bBrailleEnabled = flag;
		}
	}

	private void setDisconnectUserRequest(boolean flag) {
		synchronized (this) {
			bDisconnectUserRequest = flag;
		}
	}

	private void setConnectUserRequest(boolean flag) {
		synchronized (this) {
			bConnectUserRequest = flag;
		}
	}

	private boolean getDisconnectUserRequest() {
		synchronized (this) {
			return bDisconnectUserRequest;
		}
	}

	private boolean getConnectUserRequest() {
		synchronized (this) {
			return bConnectUserRequest;
		}
	}

	private void disconnectDevice() {
		mEngine.disconnectDevice();
	}

	private void connectDevice() {
		boolean mustReport = false;

		// Cancelling a pending reconnect first means a user connect and a timer connect never both
		// run for one drop.
		stopReconnectTimer();
		if (getIsBrailleEnabled()) {
			Log.i(TAG, "connectDevice. Ignoring request since braille is already enabled.");
		} else {
			// Computed before the flag is cleared below: a user request with speak-status at its
			// default true reports, while a timer attempt finds bConnectUserRequest false and
			// stays silent.
			if (getReportStatusChange() && getConnectUserRequest()) {
				mustReport = true;
			}
			setConnectUserRequest(false);
			setDisconnectUserRequest(false);
			// Device settings come through the client callback; with no client both values are
			// null and the attempt fails as not configured.
			BrailleDeviceInfo deviceInfo = BrailleDeviceInfo.fromString(
					getStringSetting("access_commonprefs_brailledevice", null),
					getStringSetting("access_commonprefs_brailledevicemodel", null));
			if (deviceInfo != null && deviceInfo.isValid()) {
				Log.v(TAG, "Connecting to device: "
						+ deviceInfo.getDeviceAddress() + " protocol Id: "
						+ deviceInfo.getProtocolId() + " device id: "
						+ deviceInfo.getDeviceId() + " isBluetooth: "
						+ deviceInfo.isBluetoothProtocol());
				mEngine.setDeviceInfo(deviceInfo);
				// True only means enabling has started, so ENABLING is broadcast here and ENABLED
				// comes later from onBrailleConnected.
				if (!mEngine.connectDevice()) {
					if (mustReport) {
						speak(PRIORITY_NOTIFICATION,
								getString(R.string.access_braille_enablingerror));
					}
					broadcastBrailleStatusChange(BrailleCommon.BRAILLE_STATUS_ENABLINGFAILED);
				} else {
					broadcastBrailleStatusChange(BrailleCommon.BRAILLE_STATUS_ENABLING);
					if (mustReport) {
						speak(PRIORITY_NOTIFICATION,
								getString(R.string.access_braille_enabling));
					}
				}
			} else {
				Log.e(TAG,
						"Cannot connect to device. Braille is not (correctly) configured.");
				if (mustReport) {
					speak(PRIORITY_NOTIFICATION,
							getString(R.string.access_braille_enablingerror));
				}
				broadcastBrailleStatusChange(BrailleCommon.BRAILLE_STATUS_ENABLINGFAILED);
			}
		}
	}

	/**
	 * Engine input callbacks share this shape: count as user activity to keep the device awake,
	 * forward to the client if one is registered, and discard any exception so a failing client
	 * cannot stop the engine.
	 */
	@Override
	public void simulateKey(int keyCode, boolean shiftKey) {
		reportUserActivity();
		if (mClientCallback != null) {
			try {
				mClientCallback.simulateKey(keyCode, shiftKey);
			} catch (Exception ignoredException) {
			}
		}
	}

	@Override
	public void simulateChar(char keyChar) {
		reportUserActivity();
		if (mClientCallback != null) {
			try {
				mClientCallback.simulateChar(keyChar);
			} catch (Exception ignoredException) {
			}
		}
	}

	@Override
	public void invokeCommand(BrailleKeys keysState) {
		reportUserActivity();
		if (mClientCallback != null) {
			try {
				mClientCallback.invokeCommand(keysState);
			} catch (Exception ignoredException) {
			}
		}
	}

	@Override
	public void addTextToCurrentControl(String textToAdd, boolean bFreeze) {
		reportUserActivity();
		if (mClientCallback != null) {
			try {
				mClientCallback.addTextToCurrentControl(textToAdd, bFreeze);
			} catch (Exception ignoredException) {
			}
		}
	}

	@Override
	public void onBrailleConnected() {
		stopReconnectTimer();
		reportUserActivity();
		// The wake lock is taken only when the keep-device-on setting is true;
		// onBrailleDisconnected releases it.
		if (getBooleanSetting("access_commonprefs_braillekeepdeviceon", false)) {
			createAndAquireWakeLock();
		}
		requestToggleMute(true);
		// Set before the client is told, so isBrailleEnabled already answers true when the client
		// reacts.
		setIsBrailleEnabled(true);
		if (mClientCallback != null) {
			try {
				mClientCallback.onBrailleConnected();
			} catch (Exception ignoredException) {
			}
		}
		broadcastBrailleStatusChange(BrailleCommon.BRAILLE_STATUS_ENABLED);
		if (getReportStatusChange()) {
			speak(PRIORITY_NOTIFICATION,
					getString(R.string.access_braille_enabled));
		}
	}

	@Override
	public void onBrailleDisconnected() {
		// Client notice, unmute and DISABLED broadcast happen only for a link that had been
		// reported connected, so a failed attempt produces none of them.
		if (getIsBrailleEnabled()) {
			if (mClientCallback != null) {
				try {
					mClientCallback.onBrailleDisconnected();
				} catch (Exception ignoredException) {
				}
			}
			requestToggleMute(false);
			broadcastBrailleStatusChange(BrailleCommon.BRAILLE_STATUS_DISABLED);
		}
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}
		setIsBrailleEnabled(false);
		boolean bReconnecting = false;
		// With a user disconnect and turn-off-Bluetooth on, Bluetooth is switched off; with an
		// unrequested drop and automatic reconnect on, a retry is scheduled; any other case does
		// neither.
		if (getDisconnectUserRequest()
				&& getBooleanSetting("access_commonprefs_brailleturnoffbluetooth",
						false)) {
			mEngine.turnOffBluetooth();
		} else if (!getDisconnectUserRequest()
				&& getBooleanSetting("access_commonprefs_brailleautomaticreconnect",
						false)) {
			Log.i(TAG, "Scheduled reconnection of braille in " + RECONNECT_TIMEOUT + " secs.");
			startReconnectTimer();
			bReconnecting = true;
		}
		// Skipped while a reconnect is pending, so a brief drop with automatic reconnect announces
		// nothing until the link returns.
		if (getReportStatusChange() && !bReconnecting) {
			speak(PRIORITY_NOTIFICATION,
					getString(R.string.access_braille_disabled));
		}
	}

	@Override
	public void activate(int clickType) {
		reportUserActivity();
		if (mClientCallback != null) {
			try {
				mClientCallback.activate(clickType);
			} catch (Exception ignoredException) {
			}
		}
	}

	@Override
	public void speak(String strMsg) {
		speak(PRIORITY_BRAILLE, strMsg);
	}

	@Override
	public void speak(int priority, String strMsg) {
		if (mClientCallback != null) {
			try {
				mClientCallback.speak(priority, strMsg);
			} catch (Exception ignoredException) {
			}
		}
	}

	@Override
	public void stopSpeech() {
		if (mClientCallback != null) {
			try {
				mClientCallback.stop(PRIORITY_BRAILLE);
			} catch (Exception ignoredException) {
			}
		}
	}

	@Override
	public void setIntSetting(String key, int value) {
		if (mClientCallback != null) {
			try {
				mClientCallback.setIntSetting(key, value);
			} catch (Exception ignoredException) {
			}
		}
	}

	@Override
	public void setBooleanSetting(String key, boolean value) {
		if (mClientCallback != null) {
			try {
				mClientCallback.setBooleanSetting(key, value);
			} catch (Exception ignoredException) {
			}
		}
	}

	@Override
	public void setStringSetting(String key, String value) {
		if (mClientCallback != null) {
			try {
				mClientCallback.setStringSetting(key, value);
			} catch (Exception ignoredException) {
			}
		}
	}

	/**
	 * Setting getters fall back to defValue when no client is registered or the call throws; for
	 * example getReportStatusChange then yields true.
	 */
	@Override
	public int getIntSetting(String key, int defValue) {
		int ret = defValue;

		if (mClientCallback != null) {
			try {
				ret = mClientCallback.getIntSetting(key, defValue);
			} catch (Exception ignoredException) {
			}
		}
		return ret;
	}

	@Override
	public boolean getBooleanSetting(String key, boolean defValue) {
		boolean ret = defValue;

		if (mClientCallback != null) {
			try {
				ret = mClientCallback.getBooleanSetting(key, defValue);
			} catch (Exception ignoredException) {
			}
		}
		return ret;
	}

	@Override
	public String getStringSetting(String key, String defValue) {
		String ret = defValue;

		if (mClientCallback != null) {
			try {
				ret = mClientCallback.getStringSetting(key, defValue);
			} catch (Exception ignoredException) {
			}
		}
		return ret;
	}

	/**
	 * Called with true on connect and false on disconnect and destroy; the request reaches the
	 * client as a suggested command through invokeCommand.
	 */
	public void requestToggleMute(boolean turnOn) {
		IBrailleCallback callback = null;

		callback = mClientCallback;
		try {
			if (callback != null) {
				BrailleKeys keysState = new BrailleKeys();

				// 1000: mute on, 1001: mute off
				if (turnOn) {
					keysState.setSuggestedCommand(BrailleCommon.EEngine_MA_RequestMuteBrailleOn);
				} else {
					keysState.setSuggestedCommand(BrailleCommon.EEngine_MA_RequestMuteBrailleOff);
				}
				mClientCallback.invokeCommand(keysState);
			}
		} catch (Exception ignoredException) {
		}
	}

	private void startReconnectTimer() {
		Message msg = Message.obtain();

		msg.what = RECONNECT_TIMER;
		mHandler.sendMessageDelayed(msg, RECONNECT_TIMEOUT);
	}

	private void stopReconnectTimer() {
		mHandler.removeMessages(RECONNECT_TIMER);
	}

	/**
	 * Defaults to true, so status is spoken unless the client stores false.
	 */
	private boolean getReportStatusChange() {
		return getBooleanSetting("access_commonprefs_braillespeakstatus", true);
	}

	private void reportUserActivity() {
		if (mPowerManager != null) {
			// Keep the system awake
			mPowerManager.userActivity(SystemClock.uptimeMillis(), true);
		}
	}

	/**
	 * Any held lock is released first so at most one exists; with reference counting off, a single
	 * release frees it. The flags dim-lock the screen, turn it on when acquired and keep it on
	 * briefly after release.
	 */
	private void createAndAquireWakeLock() {
		try {
			if (mWakeLock != null) {
				mWakeLock.release();
				mWakeLock = null;
			}
			mWakeLock = mPowerManager.newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK
							| PowerManager.ACQUIRE_CAUSES_WAKEUP
							| PowerManager.ON_AFTER_RELEASE,
					BrailleServer.class.toString());
			mWakeLock.setReferenceCounted(false);
			mWakeLock.acquire();
		} catch (Exception ex) {
			Log.e(TAG, "createAndAquireWakeLock EXCEPTION: " + ex);
		}
	}

	/**
	 * Runs on the calling binder thread, not the handler. A null key counts as a change to every
	 * engine display setting, but the wake lock and device branches need an exact key, ignoring
	 * case.
	 */
	public void onSettingChanged(String key) {
		boolean bKeepDeviceOn;

		if ((key == null)
				|| key.equalsIgnoreCase("access_commonprefs_brailleshowcontrolindicator")
				|| key.equalsIgnoreCase("access_commonprefs_brailleuncontractwordundercursor")
				|| key.equalsIgnoreCase("access_commonprefs_brailleinputgrade")
				|| key.equalsIgnoreCase("access_commonprefs_brailleoutputgrade")
				|| key.equalsIgnoreCase("access_commonprefs_brailletable_6dot")
				|| key.equalsIgnoreCase("access_commonprefs_brailletable_8dot")
				|| key.equalsIgnoreCase("access_commonprefs_brailletable_grade1")
				|| key.equalsIgnoreCase("access_commonprefs_brailletable_grade2")
				|| key.equalsIgnoreCase("access_commonprefs_braillelongpressmode")
				|| key.equalsIgnoreCase("access_commonprefs_braillemode")
				|| key.equalsIgnoreCase("access_commonprefs_braillecursorblink")) {
			Log.i(TAG, "Realoading Braille Settings due to change.");
			mEngine.loadBrailleSettings();
		}
		// 'Keep device on' preference
		if ((key != null)
				&& key.equalsIgnoreCase("access_commonprefs_braillekeepdeviceon")) {
			bKeepDeviceOn = getBooleanSetting("access_commonprefs_braillekeepdeviceon",
					false);
			// Always release wake lock if keep device on preference changes
			if (mWakeLock != null) {
				mWakeLock.release();
				mWakeLock = null;
			}
			if (getIsBrailleEnabled() && bKeepDeviceOn) {
				createAndAquireWakeLock();
			}
		}
		// Braille device preferences
		if ((key != null)
				&& (key.equalsIgnoreCase("access_commonprefs_brailledevice") || key
						.equalsIgnoreCase("access_commonprefs_brailledevicemodel"))) {
			if (getIsBrailleEnabled()) {
				// Unlike the binder disconnect, this leaves bDisconnectUserRequest unset, so if
				// the engine reports the drop it is treated as unrequested and the automatic
				// reconnect setting decides what follows.
				disconnectDevice();
			}
		}
	}

	/**
	 * Receivers read the BrailleCommon status code from the "status" extra.
	 */
	private void broadcastBrailleStatusChange(int status) {
		Intent intent = new Intent("es.cylatro.android.lib.accessibility.braille.BROADCAST_ACTION_BRAILLESTATUSCHANGE");

		intent.putExtra("status", status);
		sendBroadcast(intent);
	}

	private void displayTransientMessage(String strMessage) {
		// Does nothing without an engine or text; engine exceptions are discarded.
		if (mEngine != null && strMessage != null) {
			BrailleMessage message = new BrailleMessage();
			message.mAction = BrailleMessage.MSG_SHOWTRANSIENT;
			message.mText = strMessage;
			try {
				mEngine.addMessage(message);
			} catch (Exception ignoredException) {
			}
		}
	}

	// API
	private final IBrailleServer.Stub mBinder = new IBrailleServer.Stub() {
		@Override
		public void addMessage(BrailleMessage message) {
			// Posted to the handler so display work is serialized with connect and disconnect.
			Message msg = Message.obtain();

			msg.what = MSG_ADDMESSAGE;
			msg.obj = message;
			mHandler.sendMessage(msg);
		}

		@Override
		public void notifySettingsChange(String key) {
			onSettingChanged(key);
		}

		@Override
		public void connectDevice() {
			// The flag is set before posting so connectDevice on the handler sees it when deciding
			// whether to speak.
			setConnectUserRequest(true);
			Message msg = Message.obtain();

			msg.what = MSG_CONNECT;
			mHandler.sendMessage(msg);
		}

		@Override
		public void disconnectDevice() {
			setDisconnectUserRequest(true);
			Message msg = Message.obtain();

			msg.what = MSG_DISCONNECT;
			mHandler.sendMessage(msg);
		}

		@Override
		public boolean isBrailleEnabled() {
			return getIsBrailleEnabled();
		}

		@Override
		public void setClientCallback(IBrailleCallback callback, long timestamp) {
			synchronized (BrailleServer.this) {
				// If the uptime counter went backwards, accept the
				// registration regardless of its timestamp
				if (SystemClock.uptimeMillis() < mLastSystemTickMillis) {
					timestamp = 0L;
				}
				mLastSystemTickMillis = SystemClock.uptimeMillis();
				if (timestamp != 0 && timestamp < mClientCallbackTimestamp) {
					Log.e(TAG,
							"setClientCallback. Ignoring late registration request");
				} else {
					mClientCallback = callback;
					mClientCallbackTimestamp = timestamp;
				}
			}
		}
	};
}
