package es.cylatro.android.lib.accessibility.braille;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceUtil;

import java.util.List;

/**
 * Client side of the braille server binding. The server calls back into this object on binder
 * threads, and every callback is re-posted through mHandler so that BrailleClientCallback methods
 * run on the thread that built this client.
 */
public class BrailleClient extends IBrailleCallback.Stub implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * The single "what" value for every message posted to mHandler. The kind of engine event
	 * travels inside msg.obj as a BrailleEngineMessage.
	 */
	private static final int EVENT_HANDLER_MSG_BRAILLEMESSAGE = 7;
	private static final String TAG = "BT";
	
	private IBrailleServer mService = null;
    private Context mContext = null;
    private MyServiceConnection mConnection = null;
    private BrailleClientCallback mCallback = null;
    /**
     * Set by enableBraille while no service is bound yet. onServiceConnected consumes it and
     * resets it.
     */
    private boolean bMustEnableAtConnect = false;
	/**
	 * Stays null when built as a standalone app. Then isBrailleConfigured returns false,
	 * enableBrailleAtStartup does nothing and capital-sign suppression never applies.
	 */
	private SharedPreferences sharedPreferences = null;
	
	/**
	 * Flag to know if there is a braille server application installed
	 */
	private boolean bBrailleInstalled = false;
	
	/**
	 * Sent with every setClientCallback call, including the re-registration done when the service
	 * connects.
	 */
	private long mCallbackTimestamp = 0;
	
	/**
	 * Proxy de invocacion de callbacks contra el cliente.
	 */
	private Handler mHandler = null;
	
	public BrailleClient(Context ctx) {
		this(ctx, false);
	}
	
	public BrailleClient(Context ctx, boolean bStandaloneApp) {
		mContext = ctx;
		if(!bStandaloneApp) {
			this.sharedPreferences = AccessiblePreferenceUtil.getCommonSharedPreferences(mContext);
		}
		
		// Checked once here. A server installed after construction is not reflected in
		// isBrailleInstalled, although connect() resolves the package again.
		bBrailleInstalled = (getBrailleServerPackageName() != null);
		
		// The no-argument Handler attaches to the Looper of the constructing thread. The
		// constructor therefore needs a Looper thread, and all client callbacks are delivered on
		// it.
		mHandler = new Handler() {
			@Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
				case EVENT_HANDLER_MSG_BRAILLEMESSAGE:
                	handleBrailleMessage((BrailleEngineMessage)msg.obj);
                    break;
                default:
                    break;
                }
            }
        };
	}
	
	/**
	 * Runs on the handler thread. Events that arrive while no callback is set are dropped, not
	 * queued.
	 */
	private void handleBrailleMessage(BrailleEngineMessage message) {
		if(message == null || mCallback == null)
			return;
		
		// Field use per event: intValue carries key, record id, flush or stopOnId; text the text;
		// flag the boolean flag; keyChar the char; keysState the keys state.
		if(message.msg == BrailleEngineMessage.MSG_INVOKECOMMAND)
			mCallback.onBrailleInvokeCommand(message.keysState);
		else if(message.msg == BrailleEngineMessage.MSG_ADDTEXTTOCURRENTCONTROL)
			mCallback.onBrailleAddTextToCurrentControl(message.text, message.flag);
		else if(message.msg == BrailleEngineMessage.MSG_ONBRAILLECONNECTED)
			mCallback.onBrailleConnected();
		else if(message.msg == BrailleEngineMessage.MSG_ONBRAILLEDISCONNECTED)
			mCallback.onBrailleDisconnected();
		else if(message.msg == BrailleEngineMessage.MSG_REFRESHCONTENTS)
			mCallback.onBrailleRefreshContents();
		else if(message.msg == BrailleEngineMessage.MSG_SIMULATECHAR)
			mCallback.onBrailleSimulateChar(message.keyChar);
		else if(message.msg == BrailleEngineMessage.MSG_SIMULATEKEY)
			mCallback.onBrailleSimulateKey(message.intValue, message.flag);
		else if(message.msg == BrailleEngineMessage.MSG_ACTIVATE)
			mCallback.onBrailleActivate(message.intValue);
		else if(message.msg == BrailleEngineMessage.MSG_SPEAK)
			mCallback.onBrailleSpeak(message.intValue, message.text);
		else if(message.msg == BrailleEngineMessage.MSG_STOP)
			mCallback.onBrailleStop(message.intValue);
	}
	
	private void sendMessage(BrailleEngineMessage message) {
		if(message == null)
			return;
		
		Message msg = Message.obtain();
        msg.what = EVENT_HANDLER_MSG_BRAILLEMESSAGE;
        msg.obj = message;
        mHandler.sendMessage(msg);
	}

	/**
	 * Looks for an installed application that provides the braille server service.
	 * @return package name of such application, or null if none is found.
	 */
	private String getBrailleServerPackageName() {
		String packageName = null;
		try {
			// This string is used as a service intent action for the package lookup.
			packageName = resolvePreferredServicePackage(mContext, "es.cylatro.android.lib.accessibility.braille.BrailleServer");
		} catch (Exception e) { }
		return  packageName;
	}

	/**
	 * Conecta con el servicio de impresion Braille
	 * @return true si conecta, false en caso contrario
	 */
	public boolean connect()
	{
		// Stays true when a service is already bound, so repeated calls are harmless.
		boolean res = true;
		
		if(mService == null) {
			// Primero conectar contra el servicio Braille.
			res = false;
			String packageName = getBrailleServerPackageName();
	    	if(packageName == null) {
	    		res = false;
	    	} else {
	    		try {
		    		mConnection = new MyServiceConnection();
		            Intent intent = new Intent();
		            
		            // When the resolved server is this same app, the local class name is used. Any
		            // other package is expected to expose the service at packageName +
		            // ".BrailleServer".
		            if(packageName.compareTo(mContext.getApplicationContext().getPackageName()) == 0) {
			            intent.setClassName(packageName, BrailleServer.class.getName());
			            Log.e(TAG, "Braille instead of : " + BrailleServer.class.getName());
		            } else {
			            intent.setClassName(packageName, packageName + ".BrailleServer");
			            Log.e(TAG, "Braille accessing to class : " + packageName + ".BrailleServer");
		            }
		            intent.setAction(IBrailleServer.class.getName());

		            // bindService only starts the binding. mService is set later in
		            // onServiceConnected, so calls made right after connect() still see no
		            // service.
		            res = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	    		} catch(Exception e) {
	    			Log.e(TAG, "Braille connect EXCEPTION: " + e);
	    		}
	    		
	    	}
		}
		
		return res;
	}
	
	public boolean isBrailleInstalled() {
		return bBrailleInstalled;
	}
	
	public boolean isBrailleConfigured() {
		if(sharedPreferences == null || !bBrailleInstalled)
			return false;
		BrailleDeviceInfo di = BrailleDeviceInfo.fromSharedPreferences(sharedPreferences);
		return di.isValid();
	}
	
	/**
	 * Libera el servicio que se pudo encontrar conectado previamente
	 * @return true si se libera, false en caso contrario.
	 */
	public boolean release()
	{
		// A binding still waiting for its service, or one whose service went away, is released too.
		if(mService != null || mConnection != null) {
			// Limpiar todo lo que pudiera quedar pendiente en las colas de procesado.
			mHandler.removeMessages(BrailleEngineMessage.MSG_ACTIVATE);
			mHandler.removeMessages(BrailleEngineMessage.MSG_ADDTEXTTOCURRENTCONTROL);
			mHandler.removeMessages(BrailleEngineMessage.MSG_INVOKECOMMAND);
			mHandler.removeMessages(BrailleEngineMessage.MSG_ONBRAILLECONNECTED);
			mHandler.removeMessages(BrailleEngineMessage.MSG_ONBRAILLEDISCONNECTED);
			mHandler.removeMessages(BrailleEngineMessage.MSG_REFRESHCONTENTS);
			mHandler.removeMessages(BrailleEngineMessage.MSG_SIMULATECHAR);
			mHandler.removeMessages(BrailleEngineMessage.MSG_SIMULATEKEY);
			mHandler.removeMessages(BrailleEngineMessage.MSG_SPEAK);
			mHandler.removeMessages(BrailleEngineMessage.MSG_STOP);

			// The service reference is cleared before unbinding. A failed unbind is ignored so
			// that release always completes and returns true.
			mService = null;
			if (mConnection != null) {
				try {
					mContext.unbindService(mConnection);
				} catch(Exception e) {}
				mConnection = null;
			}
		}
		
		return true;
	}

	/**
	 * Establece el callback con la marca de tiempo indicada y lo registra en el servicio si esta conectado.
	 * @param callBack Callback a establecer
	 * @param timestamp Marca de tiempo asociada al callback
	 * @return el callback anterior
	 */
	synchronized public BrailleClientCallback setCallback(BrailleClientCallback callBack, long timestamp)
	{
		BrailleClientCallback old = mCallback;
		mCallback = callBack;
		mCallbackTimestamp = timestamp;
		
		if(mService != null) {
			try {
				mService.setClientCallback(this, mCallbackTimestamp);
			} catch(Exception e) {
			}
		}
		
		return old;
	}

	public BrailleClientCallback setCallback(BrailleClientCallback callBack) {
		// The timestamp defaults to uptime in milliseconds at the moment of the call.
		return setCallback(callBack, SystemClock.uptimeMillis());
	}

	
	/**
	 * Enables braille device. If the service is not connected yet, the device
	 * will be enabled once it connects.
	 */
	public void enableBraille()
	{
		Log.d("C4A","enableBraille");
		if(mService != null) {
			try {
				Log.d("C4A","calling mService.connectDevice");
				mService.connectDevice();
				Log.d("C4A","back from mService.connectDevice");
			} catch(Exception e) {
				Log.e("C4A","EXCEPTION ENABLING BRAILLE");
				e.printStackTrace();
			}
		} else {
			Log.d("C4A","mService IS NULL!!!");
			// Defers the device connection until onServiceConnected runs.
			bMustEnableAtConnect = true;
		}
	}
	
	public void enableBrailleAtStartup()
	{
		if(sharedPreferences == null || !bBrailleInstalled)
			return;

		// Automatic reconnection happens only when this preference is true; it defaults to false.
		if(sharedPreferences.getBoolean("access_commonprefs_brailleautomaticreconnect", false)){
			enableBraille();
		}
	}

	/**
	 * Disables braille device
	 */
	public void disableBraille()
	{
		Log.d("C4A","disableBraille");
		if(mService != null) {
			try {
				Log.d("C4A","call to disconnectService");
				mService.disconnectDevice();
				Log.d("C4A","back from disconnec tService");
			} catch(Exception e) {
				Log.e("C4A","EXCEPTION DISABLING BRAILLE");
				e.printStackTrace();
			}
		} else {
			Log.d("C4A","mService IS NULL!!!");
			// Cancels a pending enable that was requested before the service connected.
			bMustEnableAtConnect = false;
		}
		Log.d("C4A","disableBraille finished");
	}

	/**
	 * Devuelve si el Braille esta activado o no
	 * @return true si el Braille esta activado, false en caso contrario
	 */
	public boolean isBrailleEnabled()
	{
		boolean res = false;
		
		// Returns false both when not bound and when the remote call fails. Every send method
		// below calls this first, so each send makes two remote calls.
		if(mService != null) {
			try {
				res = mService.isBrailleEnabled();
			} catch(Exception e) {
				res = false;
			}
		}
		
		return res;
	}
	
	/**
	 * Sets the output position in the Braille display.<br>
	 * This way you can use it for reading line by line in a full screen text edit.<br><br>
	 * 
	 * @param brailleOutputPositionType output position type
	 * @return true case success.
	 */
	public boolean setBrailleStartPosition(int brailleOutputPositionType) {
		boolean result = false;
		if(isBrailleEnabled()) {
			BrailleMessage Msg = new BrailleMessage();
			Msg.mAction = BrailleMessage.MSG_SETBRAILLESTARTPOSITION;
			Msg.mOutputPositionType = brailleOutputPositionType;
			result = processAddMessage(Msg);
		}
		return result;
	}

	/***
	 * Used by the client to send text, when in editing mode, that must be 
	 * shown in the braille LCD
	 * @param text Text to show in the braille display
	 * @param recordType Record type that must be used to get the accessibility commands associated to such
	 * type.
	 * @param recordId Record id to associate with the brailled text, in order to know what to do when some
	 * key is pressed.
	 * @param selectionStart selection begin, rebased from 0 to text length
	 * @param selectionEnd selection end, rebased from 0 to text length.
	 * @param cursorPosition Cursor position rebased from 0 to text length.
	 * @return true case success
	 */
	public boolean add(String text, int recordType, int recordId, int selectionStart, int selectionEnd, int cursorPosition) {
		boolean result = false;
		if(isBrailleEnabled() == false)
			return result;
	
		BrailleMessage Msg = new BrailleMessage();
		Msg.mAction = BrailleMessage.MSG_APPENDTEXT;
		Msg.mText = processText(text);
		Msg.mRecordType = recordType;
		Msg.mId = recordId;
		Msg.mSelectionStart = selectionStart;
		Msg.mSelectionEnd = selectionEnd;
		Msg.mCursorPosition = cursorPosition;
		result = processAddMessage(Msg);
		
		return result;
	}
	
	/**
	 * Displays the text as if it was the name and role of an<br>
	 * item coming from the accessibility framework.<br><br>
	 * 
	 * This method will be used to format the text accordingly.<br>
	 * 
	 * @param text already built text
	 * @param recordId record to associate with the text, in order to do proper action when pressing some key.
	 * @param selectionStart selection begin, rebased from 0 to string length.
	 * @param selectionEnd selection end, rebased from 0 to string length.
	 * @return true case success.
	 */
	public boolean displayRoleText(String text,
								   int roleType,
								   int itemIndex,
								   int itemCount,
								   int roleState,
								   int itemLevel,
								   int recordId, int selectionStart, int selectionEnd) {
		boolean result = false;
		if(isBrailleEnabled() == false)
			return result;
		
		BrailleMessage Msg = new BrailleMessage();
		Msg.mAction = BrailleMessage.MSG_SHOWROLE;
		Msg.mText = processText(text);
		Msg.mRoleType = roleType;
		Msg.mItemIndex = itemIndex;
		Msg.mItemCount = itemCount;
		Msg.mRoleState = roleState;
		Msg.mItemLevel = itemLevel;
		Msg.mId = recordId;
		
		Msg.mSelectionStart = selectionStart;
		Msg.mSelectionEnd = selectionEnd;
		
		result = processAddMessage(Msg);
		
		return result;
	}
	
	/**
	 * Appends the text as if it was the name and role of an item coming<br>
	 * from the accessibility framework.<br><br>
	 *
	 * This method will be used to format the text accordingly.<br>
	 * 
	 * @param text already built text
	 * @param recordId record to associate with the text, in order to do proper action when pressing some key.
	 * @param selectionStart selection begin, rebased from 0 to string length.
	 * @param selectionEnd selection end, rebased from 0 to string length.
	 * @return true case success.
	 */
	public boolean appendRole(String text,
							  int roleType,
							  int itemIndex,
							  int itemCount,
							  int roleState,
							  int itemLevel,
							  int recordId, int selectionStart, int selectionEnd) {
		boolean result = false;
		if(isBrailleEnabled() == false)
			return result;
		
		BrailleMessage Msg = new BrailleMessage();
		Msg.mAction = BrailleMessage.MSG_APPENDROLE;
		Msg.mText = processText(text);
		Msg.mRoleType = roleType;
		Msg.mItemIndex = itemIndex;
		Msg.mItemCount = itemCount;
		Msg.mRoleState = roleState;
		Msg.mItemLevel = itemLevel;
		Msg.mId = recordId;
		
		Msg.mSelectionStart = selectionStart;
		Msg.mSelectionEnd = selectionEnd;
		
		result = processAddMessage(Msg);
		
		return result;
	}

	/**
	 * Método para enviar texto a la linea de Braille
	 * @param text Texto a enviar
	 * @param cursorPosition Posicion relativa a 0 del texto para dibujar el cursor en el Braille. -1 para no dibujarlo
	 * @param recordId Id del elemento que se trata.
	 * @param selectionStart Selection begin, rebased from 0 to text length.
	 * @param selectionEnd Selection end, rebased from 0 to text length.
	 * @return true caso de éxito, false en caso contrario.
	 */
	public boolean brailleOut(String text, int recordType, int cursorPosition, int recordId, int selectionStart, int selectionEnd) {
		boolean result = false;
		if(isBrailleEnabled() == false)
			return result;

		BrailleMessage Msg = new BrailleMessage();
		Msg.mAction = BrailleMessage.MSG_SHOWTEXT;
		Msg.mText = processText(text);
		Msg.mRecordType = recordType;
		Msg.mCursorPosition = cursorPosition;
		Msg.mId = recordId;
		Msg.mSelectionStart = selectionStart;
		Msg.mSelectionEnd = selectionEnd;
		result = processAddMessage(Msg);
		return result;
	}

	/**
	 * Sends text to be added to speech history, but not output in Braille display.
	 * @param text Text to send to speech history.
	 * @return true case success, false in case of error.
	 */
	public boolean addToSpeechHistory(String text) {
		boolean result = false;
		// Null or empty text is rejected here, while displayTransientMessage accepts an empty
		// string.
		if(isBrailleEnabled() == false || text == null || text.length() == 0)
			return result;

		BrailleMessage Msg = new BrailleMessage();
		Msg.mAction = BrailleMessage.MSG_ADDTEXTTOSPEECHHISTORY;
		Msg.mText = processText(text);
		result = processAddMessage(Msg);
		return result;
	}

	/**
	 * Sends text to be displayed in Braille display, but not added to history.
	 * @param text Text to output in Braille display.
	 * @return true case success, false in case of error.
	 */
	public boolean displayTransientMessage(String text) {
		boolean result = false;
		// An empty string is still sent; only null is rejected.
		if(isBrailleEnabled() == false || text == null)
			return result;

		BrailleMessage Msg = new BrailleMessage();
		Msg.mAction = BrailleMessage.MSG_SHOWTRANSIENT;
		Msg.mText = processText(text);
		result = processAddMessage(Msg);
		return result;
	}

	/**
	 * Sends text to be displayed in Braille display, but not added to history<br>
	 * and formatted like a role with item info.<br><br>
	 * 
	 * @param text Text to send.
	 * @param roleType Role type to append to item name
	 * @param itemIndex Item index if it applies
	 * @param itemCount Overall elements inside some list, if any.
	 * @param roleState role state appended to item text.
	 * @param itemLevel Item level inside a list.
	 * @param messageType Message type (not sent to the service).
	 * @param recordId record to associate with the text, in order to do proper action when pressing some key.
	 * @param selectionStart selection begin, rebased from 0 to string length.
	 * @param selectionEnd selection end, rebased from 0 to string length.
	 * @return true case success, false in case of error.
	 */
	public boolean displayRoleTransient(String text,
			int roleType,
			int itemIndex,
			int itemCount,
			int roleState,
			int itemLevel,
			int messageType,
			int recordId, int selectionStart, int selectionEnd) {
		boolean result = false;
		if(isBrailleEnabled() == false)
			return result;
		
		// messageType is not copied into the message.
		BrailleMessage Msg = new BrailleMessage();
		Msg.mAction = BrailleMessage.MSG_SHOWTRANSIENTROLE;
		Msg.mText = processText(text);
		Msg.mRoleType = roleType;
		Msg.mItemIndex = itemIndex;
		Msg.mItemCount = itemCount;
		Msg.mRoleState = roleState;
		Msg.mItemLevel = itemLevel;
		Msg.mId = recordId;
		
		Msg.mSelectionStart = selectionStart;
		Msg.mSelectionEnd = selectionEnd;
		
		result = processAddMessage(Msg);
		
		return result;
		
	}

	/**
	 * Notifies the braille client to re-send all the content to the device.<br><br>
	 * 
	 * @return true case success.
	 */
	public boolean render() {
		// The action codes used by this class are: 0 start position, 1 add, 2 brailleOut, 3 speech
		// history, 4 displayRoleText, 5 appendRole, 6 transient text, 7 transient role, 8 render,
		// 9 and 10 start and stop flashing.
		boolean result = false;
		if(isBrailleEnabled() == false)
			return result;
		
		BrailleMessage Msg = new BrailleMessage();
		Msg.mAction = BrailleMessage.MSG_RENDER;
		result = processAddMessage(Msg);
		return result;		
	}
	
	public boolean startFlashing() {
		boolean result = false;
		if(isBrailleEnabled() == false)
			return result;
		
		BrailleMessage Msg = new BrailleMessage();
		Msg.mAction = BrailleMessage.MSG_STARTFLASHING;
		result = processAddMessage(Msg);
		return result;		
	}
	
	public boolean stopFlashing() {
		boolean result = false;
		if(isBrailleEnabled() == false)
			return result;
		
		BrailleMessage Msg = new BrailleMessage();
		Msg.mAction = BrailleMessage.MSG_STOPFLASHING;
		result = processAddMessage(Msg);
		return result;		
	}
	
	/**
	 * Returns true only when the remote addMessage call returns without throwing. Returns false
	 * when no service is bound.
	 */
	private boolean processAddMessage(BrailleMessage Msg) {
	
		// The text is lowercased here, with the default locale, only when the common preferences
		// are present and the suppress-capital-sign option is on.
		if(Msg.mText != null && this.sharedPreferences != null 
				&& this.sharedPreferences.getBoolean("access_commonprefs_braillesupresscapitalsign", false)) {
			Msg.mText = Msg.mText.toLowerCase();
		}
		
		boolean res = false;
		if(mService != null) {
			try {
				mService.addMessage(Msg);
				res = true;
			} catch(Exception e) {
				res = false;
			}
		}
		
		return res; 
	
	}
	
	/**
	 * Busca los paquetes firmados con el mismo certificado que esta aplicacion que ofrecen un servicio para la accion indicada.<br><br>
	 *
	 * Devuelve el primero que no sea esta misma aplicacion; si solo existe esta aplicacion, se devuelve ella misma.
	 * @param context contexto de aplicación
	 * @param action accion del servicio
	 * @return Nombre del paquete encontrado o null si no hay ninguno.
	 */
	private String resolvePreferredServicePackage(Context context, String action) {
		String ret = null;
		try {
			String thisAppPackage = context.getApplicationContext().getPackageName();


			PackageManager pm = context.getPackageManager();
			// Only services that match the action under MATCH_DEFAULT_ONLY are considered.
			List<ResolveInfo> list = pm.queryIntentServices(new Intent(action),	PackageManager.MATCH_DEFAULT_ONLY);
			// First pass: the first same-signer package, which may be this app itself. It serves
			// as the fallback.
			for (ResolveInfo info : list) {
				if (isSameSigner(pm, thisAppPackage, info.serviceInfo.packageName)) {
					ret = info.serviceInfo.packageName;
					break;
				}
			}

			
			// Second pass: a same-signer package other than this app overrides the fallback.
			// Another signed server is therefore preferred over this app's own copy.
			for (ResolveInfo info : list) {
				Log.i(TAG, "Braille all : " + info.serviceInfo.packageName);
				if(info.serviceInfo.packageName.compareTo(thisAppPackage) == 0)
					continue;
				if(!isSameSigner(pm, thisAppPackage, info.serviceInfo.packageName))
					continue;
				ret = info.serviceInfo.packageName;
				break;
			}
		} catch(Exception e) {
			Log.e(TAG, "resolvePreferredServicePackage exception: " + e);
		}
		return ret;
	}

	/**
	 * This app counts as its own signer without a signature check. A null package never matches.
	 */
	private boolean isSameSigner(PackageManager pm, String thisAppPackage, String otherPackage) {
		if (otherPackage == null)
			return false;
		if (otherPackage.compareTo(thisAppPackage) == 0)
			return true;
		return pm.checkSignatures(thisAppPackage, otherPackage) == PackageManager.SIGNATURE_MATCH;
	}

	/**
	 * Braille thread-based messages
	 */
	private class BrailleEngineMessage {
		static final int MSG_SIMULATEKEY = 1;
		static final int MSG_SIMULATECHAR = 2;
		static final int MSG_INVOKECOMMAND = 3;
		static final int MSG_ADDTEXTTOCURRENTCONTROL = 4;
		static final int MSG_ACTIVATE = 5;
		static final int MSG_ONBRAILLECONNECTED = 6;
		static final int MSG_ONBRAILLEDISCONNECTED = 7;
		static final int MSG_REFRESHCONTENTS = 8;
		static final int MSG_SPEAK = 9;
		static final int MSG_STOP = 10;
		int msg;
		int intValue;
		int param2;
		boolean flag;
		String text;
		char keyChar;
		BrailleKeys keysState;
	}
	
	final class MyServiceConnection implements ServiceConnection {
		
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        	try {
        		Log.i(TAG, "onServiceConnected");
                mService = IBrailleServer.Stub.asInterface(service);
                
                if(mCallback != null) {
                	mService.setClientCallback(BrailleClient.this, mCallbackTimestamp);
                }
                
                if(bMustEnableAtConnect) {
                	mService.connectDevice();
                }
				// The flag is cleared only when the calls above did not throw. After an exception,
				// the pending enable survives until the next connection.
				bMustEnableAtConnect = false;
             } catch(Exception e) {
             }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	// Only the reference is dropped. The binding itself stays, and onServiceConnected runs
        	// again if the service comes back.
        	mService = null;
        }
    }
    
    
    
    
    
    // Callbacks invoked from the braille engine; they are forwarded to the client through mHandler.

	@Override
	public void simulateKey(int key, boolean longPress) {
		BrailleEngineMessage message = new BrailleEngineMessage();
		message.msg = BrailleEngineMessage.MSG_SIMULATEKEY;
		message.intValue = key;
		message.flag = longPress;
		sendMessage(message);
	}

	@Override
	public void simulateChar(char c) {
		BrailleEngineMessage message = new BrailleEngineMessage();
		message.msg = BrailleEngineMessage.MSG_SIMULATECHAR;
		message.keyChar = c;
		sendMessage(message);
	}

	@Override
	public void invokeCommand(BrailleKeys keysState) {
		BrailleEngineMessage message = new BrailleEngineMessage();
		message.msg = BrailleEngineMessage.MSG_INVOKECOMMAND;
		message.keysState = keysState;
		sendMessage(message);		
	}

	@Override
	public void addTextToCurrentControl(String textToAdd, boolean insertAndReplace) {
		BrailleEngineMessage message = new BrailleEngineMessage();
		message.msg = BrailleEngineMessage.MSG_ADDTEXTTOCURRENTCONTROL;
		message.text = textToAdd;
		message.flag = insertAndReplace;
		sendMessage(message);				
	}

	@Override
	public void activate(int recordId) {
		BrailleEngineMessage message = new BrailleEngineMessage();
		message.msg = BrailleEngineMessage.MSG_ACTIVATE;
		message.intValue = recordId;
		sendMessage(message);						
	}

	@Override
	public void speak(int flush, String TextToSpeech) {
		BrailleEngineMessage message = new BrailleEngineMessage();
		message.msg = BrailleEngineMessage.MSG_SPEAK;
		message.intValue = flush;
		message.text = TextToSpeech;
		sendMessage(message);								
	}

	@Override
	public void stop(int stopOnId) {
		BrailleEngineMessage message = new BrailleEngineMessage();
		message.msg = BrailleEngineMessage.MSG_STOP;
		message.intValue = stopOnId;
		sendMessage(message);										
	}

	@Override
	public void onBrailleConnected() {
		BrailleEngineMessage message = new BrailleEngineMessage();
		message.msg = BrailleEngineMessage.MSG_ONBRAILLECONNECTED;
		sendMessage(message);											
	}

	@Override
	public void onBrailleDisconnected() {
		BrailleEngineMessage message = new BrailleEngineMessage();
		message.msg = BrailleEngineMessage.MSG_ONBRAILLEDISCONNECTED;
		sendMessage(message);													
	}

	@Override
	public void onBrailleRefreshContents() {
		BrailleEngineMessage message = new BrailleEngineMessage();
		message.msg = BrailleEngineMessage.MSG_REFRESHCONTENTS;
		sendMessage(message);															
	}

	/**
	 * The server may write only the whitelisted braille keys. Other names are ignored, and so is
	 * every name when there are no preferences (standalone app), where the getters below give the
	 * default. commit writes synchronously.
	 */
	@Override
	public void setIntSetting(String preferenceName, int value) {
		if(sharedPreferences != null && isBraillePreference(preferenceName)) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putInt(preferenceName, value);
			editor.commit();
		}
	}

	@Override
	public void setBooleanSetting(String preferenceName, boolean value) {
		if(sharedPreferences != null && isBraillePreference(preferenceName)) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean(preferenceName, value);
			editor.commit();
		}
	}

	@Override
	public void setStringSetting(String preferenceName, String value) {
		if(sharedPreferences != null && isBraillePreference(preferenceName)) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(preferenceName, value);
			editor.commit();
		}
	}

	/**
	 * Whitelist of the braille preference keys the server may read, write or be notified about.
	 * Matching ignores case.
	 */
	private boolean isBraillePreference(String preferenceName) {
		return preferenceName.equalsIgnoreCase("access_commonprefs_brailleshowcontrolindicator") ||
	 		   preferenceName.equalsIgnoreCase("access_commonprefs_brailleuncontractwordundercursor") ||
			   preferenceName.equalsIgnoreCase("access_commonprefs_brailleinputgrade") ||
			   preferenceName.equalsIgnoreCase("access_commonprefs_brailleoutputgrade") ||
			   preferenceName.equalsIgnoreCase("access_commonprefs_brailletable_6dot") ||
			   preferenceName.equalsIgnoreCase("access_commonprefs_brailletable_8dot") ||
			   preferenceName.equalsIgnoreCase("access_commonprefs_brailletable_grade1") ||
			   preferenceName.equalsIgnoreCase("access_commonprefs_brailletable_grade2") ||
			   preferenceName.equalsIgnoreCase("access_commonprefs_braillelongpressmode") ||
			   preferenceName.equalsIgnoreCase("access_commonprefs_braillemode") ||
			   preferenceName.equalsIgnoreCase("access_commonprefs_braillecursorblink") ||
			   preferenceName.equalsIgnoreCase("access_commonprefs_brailleturnoffbluetooth") ||
			   preferenceName.equalsIgnoreCase("access_commonprefs_brailleautomaticreconnect") ||
			   preferenceName.equalsIgnoreCase("access_commonprefs_braillespeakstatus") ||
			   preferenceName.equalsIgnoreCase("access_commonprefs_braillekeepdeviceon") ||
			   preferenceName.equalsIgnoreCase("access_commonprefs_brailledevice") ||
			   preferenceName.equalsIgnoreCase("access_commonprefs_brailledevicemodel");
	}

	@Override
	public int getIntSetting(String preferenceName, int defaultValue) {
		if(sharedPreferences != null && isBraillePreference(preferenceName)) {
			return sharedPreferences.getInt(preferenceName, defaultValue);
		} else {
			return defaultValue;
		}
	}

	@Override
	public boolean getBooleanSetting(String preferenceName, boolean defaultValue) {
		if(sharedPreferences != null && isBraillePreference(preferenceName)) {
			return sharedPreferences.getBoolean(preferenceName, defaultValue);
		} else {
			return defaultValue;
		}
	}

	@Override
	public String getStringSetting(String preferenceName, String defaultValue) {
		if(sharedPreferences != null && isBraillePreference(preferenceName)) {
			return sharedPreferences.getString(preferenceName, defaultValue);
		} else {
			return defaultValue;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only whitelisted keys are forwarded, and only while a service is bound. A remote failure
		// is ignored.
		if(!isBraillePreference(key) || mService == null)
			return;
		
		try {
			mService.notifySettingsChange(key);
		} catch(Exception e) {
			
		}
	}

	/**
	 * Removes every U+FFFD character that is followed by a comma or a period,
	 * together with that comma or period.
	 * @param text text to process
	 * @return processed text, or null if text is null
	 */
  private String processText(String text) {
    String trimmedText = null;
    if (text != null) {
      try {
        trimmedText = "";
        int length = text.length();
        for (int i = 0; i < length; i++) {
        	char c = text.charAt(i);
        	if(c != '\ufffd' || i == length - 1 || (text.charAt(i + 1) != ',' && text.charAt(i + 1) != '.')) {
        		trimmedText += c;
        	} else {
        		// Skips the following comma or period as well.
        		i++;
        	}
        }
      } catch (Exception e) {
        // On any failure, the unmodified input is returned.
        trimmedText = text;
        Log.e(TAG, "Exception: " + e + " rollback final string.");
      }
    }
    return trimmedText;
  }

}
