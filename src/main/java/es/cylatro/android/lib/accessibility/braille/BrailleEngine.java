package es.cylatro.android.lib.accessibility.braille;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import es.cylatro.android.lib.accessibility.R;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Bridge to the native library that implements Braille support.
 */
public class BrailleEngine {

	static {
		// Loaded when the class is first used. If the library is missing, class loading fails and
		// no native method is usable.
		System.loadLibrary("CFBraille");
	}
	// Periodic timer: reschedules itself each time it fires
	private class Timer implements java.lang.Runnable {
		int id;
		int timeout;

		Timer(int nId, int nTimeout) {
			id = nId;
			timeout = nTimeout;
		}

		/**
		 * Rescheduling before onTimer lets native code cancel this timer from inside onTimer:
		 * stopTimer(id) then removes the message just queued. In the other order the cancel would
		 * find nothing and the timer would keep running.
		 */
		public void run() {
			scheduleTimer(this);
			onTimer(id);
		}
	}
	private static final String TAG = "BT";

	// Some constants
	final static private int IDS_MSP_BRL_CTRL_STATUS_CHECKED = 240;
	final static private int IDS_MSP_BRL_CTRL_STATUS_UNCHECKED = 241;
	final static private int IDS_MSP_BRL_CTRL_STATUS_PARTIALLY_CHECKED = 242;
	final static private int IDS_MSP_BRL_CTRL_STATUS_SELECTED = 243;
	final static private int IDS_MSP_BRL_CTRL_STATUS_UNSELECTED = 244;
	final static private int IDS_MSP_BRL_CTRL_STATUS_CLOSED = 245;
	final static private int IDS_MSP_BRL_CTRL_STATUS_OPENED = 246;
	final static private int IDS_MSP_BRL_CTRL_STATUS_COLLAPSED = 247;
	final static private int IDS_MSP_BRL_CTRL_STATUS_EXPANDED = 248;
	final static private int IDS_MSP_BRL_CTRL_STATUS_PRESSED = 249;
	final static private int IDS_MSP_BRL_CTRL_STATUS_DISABLED = 250;
	final static private int IDS_MSP_BRL_CTRL_STATUS_SUBMENU = 251;

	final static private int IDS_MSP_BRL_CTRL_TYPE_EDITBOX = 252;
	final static private int IDS_MSP_BRL_CTRL_TYPE_LISTBOX = 253;
	final static private int IDS_MSP_BRL_CTRL_TYPE_LABEL = 254;
	final static private int IDS_MSP_BRL_CTRL_TYPE_CHECKBOX = 255;
	final static private int IDS_MSP_BRL_CTRL_TYPE_PUSHBUTTON = 256;
	final static private int IDS_MSP_BRL_CTRL_TYPE_RADIOBUTTON = 257;
	final static private int IDS_MSP_BRL_CTRL_TYPE_TABLE = 258;
	final static private int IDS_MSP_BRL_CTRL_TYPE_GROUPBOX = 259;
	final static private int IDS_MSP_BRL_CTRL_TYPE_COMBOBOX = 260;
	final static private int IDS_MSP_BRL_CTRL_TYPE_PASSWORD = 261;
	final static private int IDS_MSP_BRL_CTRL_TYPE_TABCONTROL = 262;
	final static private int IDS_MSP_BRL_CTRL_TYPE_GRAPHIC = 263;


	final static private int IDS_MSP_BRL_HTML_WEB = 264;
	final static private int IDS_MSP_BRL_HTML_LINK = 265;
	final static private int IDS_MSP_BRL_CTRL_TYPE_TREEVIEWCONTROL = 266;
	final static private int IDS_MSP_BRL_CTRL_TYPE_PROGRESSBARCONTROL = 267;
	final static private int IDS_MSP_BRL_CTRL_TYPE_MENUCONTROL = 268;
	final static private int IDS_MSP_BRL_CTRL_TYPE_FLASHMSG = 269;
	final static private int IDS_MSP_BRL_CTRL_TYPE_DATETIMEPICKCONTROL = 271;
	final static private int IDS_MS_TREEVIEW_LEVEL = 183;
	final static private int IDS_MS_OF = 10;
	final static private int IDS_MSP_BRL_DEVICE_LOCKED_PROMPT = 514;
	final static private int IDS_MSP_BRL_SWITCH_GRADE_CAPTION_6DOT_COMPUTER = 497;
	final static private int IDS_MSP_BRL_SWITCH_GRADE_CAPTION_8DOT_COMPUTER = 498;
	final static private int IDS_MSP_BRL_SWITCH_GRADE_CAPTION_GRADE1 = 499;
	final static private int IDS_MSP_BRL_SWITCH_GRADE_CAPTION_GRADE2 = 500;
	final static private int IDS_MSP_BRL_SWITCH_OUTPUT_MODE_BRAILLE_FORMAT_CAPTION = 529;
	final static private int IDS_MSP_BRL_SWITCH_OUTPUT_MODE_SPEECH_FORMAT_CAPTION = 530;
	final static private int IDS_MSP_BRL_HTML_SAME_PAGE_LINK = 1377;
	final static private int IDS_MSP_BRL_HTML_E_MAIL_LINK = 1378;
	final static private int IDS_MSP_BRL_HTML_FTP_LINK = 1379;
	final static private int IDS_MSP_BRL_HTML_HEADING1 = 1380;
	final static private int IDS_MSP_BRL_HTML_HEADING2 = 1381;
	final static private int IDS_MSP_BRL_HTML_HEADING3 = 1382;
	final static private int IDS_MSP_BRL_HTML_HEADING4 = 1383;
	final static private int IDS_MSP_BRL_HTML_HEADING5 = 1384;
	final static private int IDS_MSP_BRL_HTML_HEADING6 = 1385;
	private final static int IDS_BRL_DISABLELONGPRESSMODE = 1138;
	private final static int IDS_BRL_ENABLELONGPRESSMODE = 1139;
	private final static int NOTIFY_DATA_RECEIVED = 1;
	private final static int NOTIFY_CONNECTED = 2;
	private final static int NOTIFY_DISCONNECTED = 3;
	private static Context mAppContext = null;
	private static Hashtable<Integer, BrailleTableInfo> mBrailleTables = new Hashtable<Integer, BrailleTableInfo>();
	private static final AtomicInteger mNextBrailleTableHandle = new AtomicInteger();
	private Handler mTimerHandler = null;
	private Handler mHandler = null;

	private boolean bConnected = false;

	private BrailleDeviceInfo mDeviceInfo = null;

	private BrailleConnection mConnection = null;

	private Context mContext = null;

	private BrailleServerCallback mCallback = null;

	private BluetoothAdapter mBtAdapter = null;

	private boolean bConnectAfterBtOn = false;

	private BroadcastReceiver mBluetoothReceiver = null;

	public BrailleEngine(Context context) {
		mContext = context;
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// Kept statically so the static table methods can reach the assets; each new engine
		// overwrites it.
		mAppContext = context.getApplicationContext();

		// Timer messages get their own handler so native timer ids may equal the NOTIFY_ codes.
		// removeMessages(id) then only ever touches timers. Both handlers are bound to the looper
		// of the thread that builds the engine, so that thread must have one.
		mTimerHandler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				Timer timer = (Timer) msg.obj;
				timer.run();
			}
		};

		mHandler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				switch (msg.what) {
				case NOTIFY_DATA_RECEIVED:
					// Bytes that arrive before the connection is confirmed, or after it drops, are
					// discarded.
					if (bConnected) {
						// The array always has exactly one element, filled by notifyDataReceived.
						byte[] bData = (byte[]) msg.obj;
						onDataReceived(bData[0]);
					}
					break;
				case NOTIFY_CONNECTED:
					handleConnection(true);
					break;
				case NOTIFY_DISCONNECTED:
					handleConnection(false);
					break;
				}
			}

		};

		// Register Bluetooth related message listeners
		mBluetoothReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Reacts only when the device uses Bluetooth and connectDevice left a connect
				// pending. connectDevice clears the flag once the adapter is on, so one STATE_ON
				// gives one attempt.
				if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
					int btState = intent.getExtras().getInt(
							BluetoothAdapter.EXTRA_STATE);

					// Connect to device if Bluetooth turned on
					if ((mDeviceInfo != null)
							&& (mDeviceInfo.isBluetoothProtocol())) {
						if ((btState == BluetoothAdapter.STATE_ON)
								&& bConnectAfterBtOn) {
							Log.i(TAG,
									"Bluetooth just turned on and connection to device is pending");
							connectDevice();
						}
					}
				}
			}
		};
		// Registered for the engine's lifetime; shutDown must run to unregister it.
		mContext.registerReceiver(mBluetoothReceiver, new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED));
	}

	public void shutDown() {
		bConnectAfterBtOn = true;

		if (mBluetoothReceiver != null) {
			mContext.unregisterReceiver(mBluetoothReceiver);
		}
	}

	public void setBrailleCallback(BrailleServerCallback callBack) {
		mCallback = callBack;
	}

	// Schedules a timer
	private void scheduleTimer(Timer timer) {
		// The message's what is the timer id, which is the key stopTimer and startTimer remove by.
		Message msg = Message.obtain();
		msg.what = timer.id;
		msg.obj = timer;
		mTimerHandler.sendMessageDelayed(msg, timer.timeout);
	}

	//
	// JNI methods implemented in native layer
	//

	// Adds a Braille message
	public native void addMessage(BrailleMessage brMessage);

	// Initializes native braille core
	public native boolean initialize();

	// Loads the brailler settings to the engine
	public native void loadBrailleSettings();

	// Uninitializes native braille core
	public native boolean uninitialize();

	//
	// Communication methods. These are called internally only
	//

	// Called by a connection class when new data has been received
	public void notifyDataReceived(byte bData) {
		synchronized (this) {
			Message msg = Message.obtain();
			msg.what = NOTIFY_DATA_RECEIVED;
			// A Message object field needs an Object, so the byte is boxed in a one-element array.
			// The handler reads index 0.
			byte[] bBytes = new byte[1];
			bBytes[0] = bData;
			msg.obj = bBytes;
			// Only posts the message; all handling happens later on the handler's looper thread.
			mHandler.sendMessage(msg);
		}
	}

	// Called by a connection class when connection has succeeded or has failed
	public void notifyConnection(boolean bStatus) {
		synchronized (this) {
			Message msg = Message.obtain();
			if (bStatus)
				msg.what = NOTIFY_CONNECTED;
			else
				msg.what = NOTIFY_DISCONNECTED;
			// Success and failure are both queued, so handleConnection always runs on the looper
			// thread.
			mHandler.sendMessage(msg);
		}
	}

	private void handleConnection(boolean bStatus) {
		// Runs on the looper thread, so the native calls here and in onDataReceived never run at
		// the same time. mDeviceInfo must be set before any connection notice arrives.
		bConnected = bStatus;
		if (bConnected) {
			if (initialize()) {
				if (loadProtocol(mDeviceInfo.getProtocolId(),
						mDeviceInfo.getDeviceId())) {
					onConnected();
					if (mCallback != null) {
						mCallback.onBrailleConnected();
					}
				} else {
					// Failed to load protocol (i.e., driver);  we deem this connection as unusable
					disconnectDevice();
				}
			} else {
				// Failed to initialize native Braille core;   we deem this connection as unusable
				disconnectDevice();
			}
		} else {
			// Timers are cleared before the native core is shut down. Since this runs on the
			// handler's thread, no queued timer can reach onTimer after uninitialize.
			stopAllTimers();
			onDisconnected();
			uninitialize();
			if (mCallback != null) {
				mCallback.onBrailleDisconnected();
			}
			// Clearing the connection lets the next connectDevice build a fresh one instead of
			// reporting it is already connected.
			mConnection = null;
		}
	}

	// Returns true if connected to device
	public boolean isConnected() {
		return bConnected;
	}

	// Sets device information
	public void setDeviceInfo(BrailleDeviceInfo deviceInfo) {
		mDeviceInfo = deviceInfo;
	}

	/**
	 * Turns off Bluetooth adapter if device's protocol is Bluetooth
	 */
	public void turnOffBluetooth () {
		// Applies only to Bluetooth devices with a known adapter; any exception from disable() is
		// ignored.
		try {
			if ((mBtAdapter != null) && (mDeviceInfo != null) && (mDeviceInfo.isBluetoothProtocol())) {
				Log.i (TAG, "Turning Off Bluetooth");
				mBtAdapter.disable();
			}
		} catch (Exception ex) {
		}
	}

	// Opens communication channel to the device. Device info must be set prior
	// calling this function.
    // Returns true if already connected, connecting, or Bluetooth is being turned on
    public boolean connectDevice() {
		Log.i (TAG, "BrailleEngine connectDevice");
		if (mDeviceInfo != null) {
			// A non-null connection exists only after a successful connect(), because failures
			// reset it to null below.
			if (mConnection != null) {
				// Already connected to device
                return true;
        	} else {
				// Connect to device, recreate connection object based on whether braille device is Bluetooth or regular (through USB, for example)
				if (mDeviceInfo.isBluetoothProtocol()) {
					// Check Bluetooth is available
					if (mBtAdapter == null) {
						// Device doesn't support Bluetooth
						return false;
					}

					// Check Bluetooth is currently enabled
					int btState = mBtAdapter.getState();
                    // Returning true here means "pending", not connected. The receiver calls
                    // connectDevice again when the adapter reports STATE_ON.
                    if (btState != BluetoothAdapter.STATE_ON) {
						// Bluetooth is not enabled; turn it on (asynchronous means),
						// the connection is made once the adapter reports it is on
						Log.v(TAG, "Turning on Bluetooth");
						bConnectAfterBtOn = true;
						// While the adapter is already turning on, enable() is not called again;
						// the pending flag alone is enough.
						if (btState != BluetoothAdapter.STATE_TURNING_ON) {
							try {
								// If enable() refuses, nothing will trigger a later connect, so
								// the flag is cleared and failure reported. If it throws instead,
								// the flag stays set and true is returned.
								if (!mBtAdapter.enable()) {
									bConnectAfterBtOn = false;
									return false;
								}
							} catch (Exception ex) {
								Log.e (TAG, "EXCEPTION WHILE TRYING TO TURN ON BLUETOOTH: " + ex);
							}
						}

						// We are trying to turn on Bluetooth, we can return now
                        return true;
					} else {
						// The adapter is already on, so any earlier pending request is satisfied
						// by connecting now.
						bConnectAfterBtOn = false;
					}
				}

				// Create new connection object adequate to device
				if (mDeviceInfo.isBluetoothProtocol()) {
       				BrailleConnectionBluetooth conn = new BrailleConnectionBluetooth(this);
        			// The connection object is created here but opened only by the connect() call
        			// below.
        			conn.setDeviceAddress(mDeviceInfo.getDeviceAddress());
		        	mConnection = conn;
				} else if (mDeviceInfo.getProtocolId().equals ("{5E8D729F-F5E2-4b8d-AB87-2549B86108EF}")) {
					// Braille2Go device, create USB connection
		        	mConnection = new BrailleConnectionBraille2Go(this);
				}
			}

			// A device that is neither Bluetooth nor the one listed protocol id leaves mConnection
			// null, and the method returns false.
			if (mConnection != null) {
                if (!mConnection.connect()) {
                    Log.e(TAG, "Failed to connect to device");
                    // Tried to connect to device unsuccessfully, set connection to null so the next
                    // call to connect will try to reconnect again to the device
                    mConnection = null;
                } else {
                    return true;
                }
            } else {
                Log.e(TAG, "Cannot connect to device. Unable to resolve the right connection type.");
            }
        }
        return false;
    }

	// Closes communication channel to the device.
	public boolean disconnectDevice() {
		// Clearing the pending flag keeps a later STATE_ON broadcast from reconnecting a device
		// that was asked to disconnect. Returns true whether or not a connection was open.
		bConnectAfterBtOn = false;

        if (mConnection != null) {
			mConnection.close();
			mConnection = null;
            return true;
		}
		return true;
	}

	// Sends data to device. This function is called by native layer
	public boolean writeData(byte[] data) {
		// Without an open connection, writes fail instead of being queued.
		if (mConnection != null)
			return mConnection.write(data);
		return false;
	}

	// Activates element with record ID
	public void activate(int recordId) {
		Log.i(TAG,"activate: " + recordId);
		if (mCallback != null) {
			mCallback.activate(recordId);
		}
	}

	public void invokeCommand(BrailleKeys brKeyState) {
		Log.i(TAG,"invokeCommand: " + brKeyState.getSuggestedCommand());
		if (mCallback != null) {
			// The command goes only to the callback; with none set it is logged and ignored.
			mCallback.invokeCommand(brKeyState);
		}
	}

	public void simulateKey(int keyCode, boolean bLongPress) {
		Log.i(TAG, "simulateKey: " + keyCode + " " + bLongPress);
		if (mCallback != null) {
			mCallback.simulateKey(keyCode, bLongPress);
		}
	}

	public void simulateChar(char ch) {
		Log.i(TAG, "simulateChar: " + ch);
		if (mCallback != null) {
			mCallback.simulateChar(ch);
		}
	}

	public long getTickCount() {
		Log.i(TAG, "getTickCount");
		// Milliseconds since boot, not counting deep sleep, so it suits measuring intervals but
		// not wall-clock time.
		return SystemClock.uptimeMillis();
	}

	public void sleep(int milliseconds) {
		Log.i(TAG, "sleep: " + milliseconds);
		// Blocks the calling thread; an interrupt is swallowed and may end the wait early.
		try {
			Thread.sleep(milliseconds);
		} catch (Exception e) {
		}
	}

	public boolean isDeviceLocked() {
		// Note: we always assume it not locked
		Log.i (TAG, "isDeviceLocked");
		// Constant result: the device is always reported as unlocked.
		return false;
	}

	// Add text to the current focused control
    public void addTextToCurrentControl(String text, boolean bLongPress) {
		Log.i(TAG, "addTextToCurrentControl: " + text + " " + bLongPress);
		// With no callback set, the text is dropped silently.
		if (mCallback != null) {
			// Exceptions from the callback are swallowed so they never propagate back to the
			// caller.
			try {
                mCallback.addTextToCurrentControl(text, bLongPress);
			} catch (Exception e) {
			}
		}
	}

	// Gets the output braille grade
	public int getOutputBrailleGrade() {
		// The setting is stored as text. A non-numeric value throws NumberFormatException, and a
		// null callback throws NullPointerException, since only the forwarding methods check it.
		return new Integer(mCallback.getStringSetting(
				"access_commonprefs_brailleoutputgrade", "1"));
	}

	// Sets the output braille grade
	public void setOutputBrailleGrade(int outputGrade) {
		// Stored as decimal text, matching what getOutputBrailleGrade parses back.
		mCallback.setStringSetting(
				"access_commonprefs_brailleoutputgrade", ""
						+ outputGrade);
	}

	// Gets the input braille grade
	public int getInputBrailleGrade() {
		// The same parsing rules as the output grade apply; the stored default is "1".
		return new Integer(mCallback.getStringSetting(
				"access_commonprefs_brailleinputgrade", "1"));
	}

	// Sets the input braille grade
	public void setInputBrailleGrade(int inputGrade) {
		// Stored as decimal text, matching what getInputBrailleGrade parses back.
		mCallback.setStringSetting(
				"access_commonprefs_brailleinputgrade", ""
						+ inputGrade);
	}

	// Gets the current braille table based on the grade
	public String getCurrentBrailleTable(int grade) {
		String table;
		switch (grade) {
		case BrailleCommon.GRADE_6DOT:
			table = mCallback
					.getStringSetting(
							"access_commonprefs_brailletable_6dot",
							"en-us-computer6.6tb");
			break;
		case BrailleCommon.GRADE_GRADE1:
			table = mCallback
					.getStringSetting(
							"access_commonprefs_brailletable_grade1",
							"en-us-g1.utb");
			break;
		case BrailleCommon.GRADE_GRADE2:
			table = mCallback
					.getStringSetting(
							"access_commonprefs_brailletable_grade2",
							"en-us-g2.ctb");
			break;
		default:
			table = mCallback
					.getStringSetting(
							"access_commonprefs_brailletable_8dot",
							"en-us-Computer8.8tb");
			break;
		}
		return table;
	}

	// Gets the braille cursor blink rate (0 - none, 1 - low, 2 - medium, or 3 - high)
	public int getBrailleCursorBlinkRate() {
		// Stored as text with default "2"; a non-numeric value throws NumberFormatException.
		return new Integer(mCallback
						.getStringSetting("access_commonprefs_braillecursorblink", "2"));
	}

	// Sets the braille cursor blink rate (0 - none, 1 - low, 2 - medium, or 3 -
	// high)
	public void setBrailleCursorBlinkRate(int rate) {
		// Only 0, 1 and 3 are stored as given; every other value, negative or above 3, is saved as
		// "2".
		switch (rate) {
		case BrailleCommon.CURSORBLINK_NONE: // ACCESSBRIDGE_PREFERENCES_BLINKINGCURSOR_OFF
			mCallback.setStringSetting(
					"access_commonprefs_braillecursorblink", "0");
			break;
		case BrailleCommon.CURSORBLINK_SLOW: // ACCESSBRIDGE_PREFERENCES_BLINKINGCURSOR_LOW
			mCallback.setStringSetting(
					"access_commonprefs_braillecursorblink", "1");
			break;
		case BrailleCommon.CURSORBLINK_FAST: // ACCESSBRIDGE_PREFERENCES_BLINKINGCURSOR_HIGH
			mCallback.setStringSetting(
					"access_commonprefs_braillecursorblink", "3");
			break;
		default: // ACCESSBRIDGE_PREFERENCES_BLINKINGCURSOR_MEDIUM
			mCallback.setStringSetting(
					"access_commonprefs_braillecursorblink", "2");
			break;
		}
	}

	public boolean getUncontractCursorWord() {
		// Defaults to true when unset; mCallback must be set.
		return mCallback
				.getBooleanSetting(
						"access_commonprefs_brailleuncontractwordundercursor",
						true);
	}

	// This is a boolean
	public void setUncontractCursorWord(boolean status) {
		mCallback
				.setBooleanSetting(
						"access_commonprefs_brailleuncontractwordundercursor",
						status);
	}

	// This is a boolean
	public boolean getShowRoleIdicator() {
		return mCallback.getBooleanSetting(
				"access_commonprefs_brailleshowcontrolindicator",
				true);
	}

	// This is a boolean
	public void setShowRoleIdicator(boolean status) {
		mCallback.setBooleanSetting(
				"access_commonprefs_brailleshowcontrolindicator",
				status);
	}

	public int getBrailleMode() {
		// The mode is stored as text with default "0" and parsed like the grades.
		return new Integer(mCallback.getStringSetting("access_commonprefs_braillemode", "0"));
	}

	public void setBrailleMode(int mode) {
		// Stored as decimal text, matching what getBrailleMode parses back.
		mCallback.setStringSetting("access_commonprefs_braillemode", ""
				+ mode);
	}

	public boolean getLongPressMode() {
		// Defaults to false when unset; mCallback must be set.
		return mCallback.getBooleanSetting(
				"access_commonprefs_braillelongpressmode",
				false);
	}

	public void setLongPressMode(boolean longPressMode) {
		mCallback.setBooleanSetting(
				"access_commonprefs_braillelongpressmode",
				longPressMode);

	}

	/**
	 * Invoke speech
	 */
	public void speak(String clString) {
		Log.i(TAG, "speak: " + clString);
		if (mCallback != null) {
			mCallback.speak(clString);
		}
	}

	/**
	 * Stops the Speech
	 */
	public void stopSpeech() {
		Log.i(TAG, "stopSpeech");
		if (mCallback != null) {
			mCallback.stopSpeech();
		}
	}

	// Starts a timer with timeout = milliseconds. After timeout milliseconds,
	// the native layer
	// will be notified through function onTimer on this timer
	public void startTimer(int id, int timeout) {
		// Any pending message with the same id is dropped first, so at most one timer per id is
		// queued. Calling again restarts the period with the new timeout.
		mTimerHandler.removeMessages(id);
		scheduleTimer(new Timer(id, timeout));
	}

	// Stops the timer. If timer was already fired it won't be notified
	public void stopTimer(int id) {
		mTimerHandler.removeMessages(id);
	}

	public void stopAllTimers() {
		// A null token removes every pending timer message on this handler.
		mTimerHandler.removeCallbacksAndMessages(null);
	}
	
	public static BrailleTableInfo openBrailleTable (String assetTable) {
		try {
			// Tables are read from the app's assets under "brailletables/". Every exception is
			// caught, so the result is null when the asset is missing or no engine was constructed
			// yet (mAppContext unset).
			InputStream is = mAppContext.getAssets().open("brailletables/" + assetTable);
			BrailleTableInfo btInfo = new BrailleTableInfo();
			// The handle is a number counted up per table opened, so two tables never share one.
			// The caller passes it back to closeBrailleTable to drop the entry from mBrailleTables.
			btInfo.mDescriptor = mNextBrailleTableHandle.incrementAndGet();
			// available() supplies the buffer size, and the whole asset is read in one call.
			btInfo.mLength = is.available();
			btInfo.mData = new byte[(int)btInfo.mLength];
			is.read (btInfo.mData);
			is.close();
			synchronized (mBrailleTables) {
				// Registered under its handle so the table stays reachable until closeBrailleTable
				// removes it.
				mBrailleTables.put (btInfo.mDescriptor, btInfo);
			}
			return btInfo;
 		} catch (Exception ex) {			
 			Log.e (TAG, "openBrailleTable EXCEPTION: " + ex);
		}
		return null;		
	}
	
	public static void closeBrailleTable (int bttHandle) {
		synchronized (mBrailleTables) {
			// An unknown or already closed handle is only logged; nothing is thrown.
			BrailleTableInfo btInfo = mBrailleTables.remove (bttHandle);
			if (btInfo == null) {
 				Log.e (TAG, "closeBrailleTable FAILED! Handle: " + bttHandle);
			}
		}
	}
	
	// LoadLocale is called by native code
	public String loadLocale(int clLCID) {
		// The case values are the ids the caller passes in; renumbering a constant makes its
		// string resolve to null. Any id not listed is logged and returns null.
		String strText = null;
		switch( clLCID )
		{
		case IDS_MSP_BRL_CTRL_STATUS_CHECKED: strText = mContext.getString(R.string.IDS_MSP_BRL_CTRL_STATUS_CHECKED); break;
		case IDS_MSP_BRL_CTRL_STATUS_UNCHECKED: strText = mContext.getString(R.string.IDS_MSP_BRL_CTRL_STATUS_UNCHECKED); break;
		case IDS_MSP_BRL_CTRL_STATUS_PARTIALLY_CHECKED: strText = mContext.getString(R.string.IDS_MSP_BRL_CTRL_STATUS_PARTIALLY_CHECKED); break;
		case IDS_MSP_BRL_CTRL_STATUS_SELECTED: strText = mContext.getString(R.string.IDS_MSP_BRL_CTRL_STATUS_SELECTED); break;
		case IDS_MSP_BRL_CTRL_STATUS_UNSELECTED: strText = mContext.getString(R.string.IDS_MSP_BRL_CTRL_STATUS_UNSELECTED); break;
		case IDS_MSP_BRL_CTRL_STATUS_CLOSED: strText = mContext.getString(R.string.IDS_MSP_BRL_CTRL_STATUS_CLOSED); break;
		case IDS_MSP_BRL_CTRL_STATUS_OPENED: strText = mContext.getString(R.string.IDS_MSP_BRL_CTRL_STATUS_OPENED); break;
		case IDS_MSP_BRL_CTRL_STATUS_COLLAPSED: strText = mContext.getString(R.string.IDS_MSP_BRL_CTRL_STATUS_COLLAPSED); break;
		case IDS_MSP_BRL_CTRL_STATUS_EXPANDED: strText = mContext.getString(R.string.IDS_MSP_BRL_CTRL_STATUS_EXPANDED); break;
		case IDS_MSP_BRL_CTRL_STATUS_PRESSED: strText = mContext.getString(R.string.IDS_MSP_BRL_CTRL_STATUS_PRESSED); break;
		case IDS_MSP_BRL_CTRL_STATUS_DISABLED: strText = mContext.getString(R.string.IDS_MSP_BRL_CTRL_STATUS_DISABLED); break;
		case IDS_MSP_BRL_CTRL_STATUS_SUBMENU: strText = mContext.getString(R.string.IDS_MSP_BRL_CTRL_STATUS_SUBMENU); break;
		case IDS_MSP_BRL_CTRL_TYPE_EDITBOX: strText = mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_EDITBOX); break;
		case IDS_MSP_BRL_CTRL_TYPE_LISTBOX: strText = mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_LISTBOX); break;
		case IDS_MSP_BRL_CTRL_TYPE_LABEL: strText = mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_LABEL); break;
		case IDS_MSP_BRL_CTRL_TYPE_CHECKBOX: strText = mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_CHECKBOX); break;
		case IDS_MSP_BRL_CTRL_TYPE_PUSHBUTTON: strText = mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_PUSHBUTTON); break;
		case IDS_MSP_BRL_CTRL_TYPE_RADIOBUTTON: strText = mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_RADIOBUTTON); break;
		case IDS_MSP_BRL_CTRL_TYPE_TABLE: strText = mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_TABLE); break;
		case IDS_MSP_BRL_CTRL_TYPE_GROUPBOX: strText = mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_GROUPBOX); break;
		case IDS_MSP_BRL_CTRL_TYPE_COMBOBOX: strText = mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_COMBOBOX); break;
		case IDS_MSP_BRL_CTRL_TYPE_PASSWORD: strText = mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_PASSWORD); break;
		case IDS_MSP_BRL_CTRL_TYPE_TABCONTROL: strText = mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_TABCONTROL); break;
		case IDS_MSP_BRL_CTRL_TYPE_GRAPHIC: strText = mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_GRAPHIC); break;
		case IDS_MSP_BRL_HTML_WEB: strText = mContext.getString(R.string.IDS_MSP_BRL_HTML_WEB); break;
		case IDS_MSP_BRL_HTML_LINK: strText = mContext.getString(R.string.IDS_MSP_BRL_HTML_LINK); break;
		case IDS_MSP_BRL_CTRL_TYPE_TREEVIEWCONTROL: strText = mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_TREEVIEWCONTROL); break;
		case IDS_MSP_BRL_CTRL_TYPE_PROGRESSBARCONTROL: strText = mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_PROGRESSBARCONTROL); break;
		case IDS_MSP_BRL_CTRL_TYPE_MENUCONTROL: strText = mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_MENUCONTROL); break;
		case IDS_MSP_BRL_CTRL_TYPE_FLASHMSG: strText = mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_FLASHMSG); break;
		case IDS_MSP_BRL_CTRL_TYPE_DATETIMEPICKCONTROL: strText = mContext.getString(R.string.IDS_MSP_BRL_CTRL_TYPE_DATETIMEPICKCONTROL); break;
		case IDS_MS_TREEVIEW_LEVEL: strText = mContext.getString(R.string.IDS_MS_TREEVIEW_LEVEL); break;
		case IDS_MS_OF: strText = mContext.getString(R.string.IDS_MS_OF); break;
		case IDS_MSP_BRL_DEVICE_LOCKED_PROMPT: strText = mContext.getString(R.string.IDS_MSP_BRL_DEVICE_LOCKED_PROMPT); break;
		case IDS_MSP_BRL_SWITCH_GRADE_CAPTION_6DOT_COMPUTER: strText = mContext.getString(R.string.IDS_MSP_BRL_SWITCH_GRADE_CAPTION_6DOT_COMPUTER); break;
		case IDS_MSP_BRL_SWITCH_GRADE_CAPTION_8DOT_COMPUTER: strText = mContext.getString(R.string.IDS_MSP_BRL_SWITCH_GRADE_CAPTION_8DOT_COMPUTER); break;
		case IDS_MSP_BRL_SWITCH_GRADE_CAPTION_GRADE1: strText = mContext.getString(R.string.IDS_MSP_BRL_SWITCH_GRADE_CAPTION_GRADE1); break;
		case IDS_MSP_BRL_SWITCH_GRADE_CAPTION_GRADE2: strText = mContext.getString(R.string.IDS_MSP_BRL_SWITCH_GRADE_CAPTION_GRADE2); break;						
		case IDS_MSP_BRL_SWITCH_OUTPUT_MODE_BRAILLE_FORMAT_CAPTION: strText = mContext.getString(R.string.IDS_MSP_BRL_SWITCH_OUTPUT_MODE_BRAILLE_FORMAT_CAPTION); break;
		case IDS_MSP_BRL_SWITCH_OUTPUT_MODE_SPEECH_FORMAT_CAPTION: strText = mContext.getString(R.string.IDS_MSP_BRL_SWITCH_OUTPUT_MODE_SPEECH_FORMAT_CAPTION); break;
		case IDS_MSP_BRL_HTML_SAME_PAGE_LINK: strText = mContext.getString(R.string.IDS_MSP_BRL_HTML_SAME_PAGE_LINK); break;
		case IDS_MSP_BRL_HTML_E_MAIL_LINK: strText = mContext.getString(R.string.IDS_MSP_BRL_HTML_E_MAIL_LINK); break;
		case IDS_MSP_BRL_HTML_FTP_LINK: strText = mContext.getString(R.string.IDS_MSP_BRL_HTML_FTP_LINK); break;
		case IDS_MSP_BRL_HTML_HEADING1: strText = mContext.getString(R.string.IDS_MSP_BRL_HTML_HEADING1); break;
		case IDS_MSP_BRL_HTML_HEADING2: strText = mContext.getString(R.string.IDS_MSP_BRL_HTML_HEADING2); break;
		case IDS_MSP_BRL_HTML_HEADING3: strText = mContext.getString(R.string.IDS_MSP_BRL_HTML_HEADING3); break;
		case IDS_MSP_BRL_HTML_HEADING4: strText = mContext.getString(R.string.IDS_MSP_BRL_HTML_HEADING4); break;
		case IDS_MSP_BRL_HTML_HEADING5: strText = mContext.getString(R.string.IDS_MSP_BRL_HTML_HEADING5); break;
		case IDS_MSP_BRL_HTML_HEADING6: strText = mContext.getString(R.string.IDS_MSP_BRL_HTML_HEADING6); break;
		case IDS_BRL_DISABLELONGPRESSMODE: strText = mContext.getString(R.string.IDS_BRL_DISABLELONGPRESSMODE); break;
		case IDS_BRL_ENABLELONGPRESSMODE: strText = mContext.getString(R.string.IDS_BRL_ENABLELONGPRESSMODE); break;											
		default:
			Log.e(TAG,"LoadLocale ID NOT FOUND!: " + clLCID);
		}
		return strText;
	}
	//
	// JNI methods implemented in native layer
	//

	// Loads a protocol (driver) given class id and device id strings
	native private boolean loadProtocol(String classId, String deviceId);

	// Notifies the native layer that a connection has been established
	// successfully
	native private boolean onConnected();

	// Notifies the native layer that a connection has been closed
	native private boolean onDisconnected();

	// Notifies the native layer that a byte has been received from the device
	native private void onDataReceived(byte btData);

	// Notifies the native layer that a timer has timed out
	native private void onTimer(int id);

}
