/*
 * Runs as a sticky background service that watches the phone call state and, below Android 5.0
 * (Lollipop), can cover the screen with its own full-screen call window driven by swipes, taps,
 * keys and Braille commands. A PhoneStateListener registered in onCreate drives the flow. Ringing
 * and off-hook set bInCall, initialize speech and preferences, record the caller and show the
 * window through showPhoneUI. Idle clears that state and removes the window through hidePhoneUI.
 * Input from WCallback and the Braille client ends in shared actions that answer, end or silence a
 * call through the telephony interface reached by reflection, or toggle the speakerphone. The
 * window, keyguard lock and wake lock are taken together and given back together.
 */
package es.cylatro.android.app.ma;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Instrumentation;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;

import com.android.internal.telephony.ITelephony;

import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.braille.BrailleClientCallback;
import es.cylatro.android.lib.accessibility.braille.BrailleCommon;
import es.cylatro.android.lib.accessibility.braille.BrailleKeys;
import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceUtil;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.text.TextProcessor;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.util.AccessibilityManagerUtil;
import es.cylatro.android.lib.contactsapi.MACallerId;

import java.lang.reflect.Method;

/**
 * Implements the preference listener so the volume-key and system-screen settings follow changes,
 * and the Braille callback so Braille commands reach the call actions once the call window has
 * focus.
 */
public class MABackgroundService extends Service implements
		SharedPreferences.OnSharedPreferenceChangeListener, BrailleClientCallback {
	
	/** The m accessibility manager. */
	private AccessibilityManager accManager = null;
	
	/** Handles communication with Braille */
	private BrailleClient brailleClient = null;
    
	// Phone state management
    /** The m telephone manager. */
    private TelephonyManager mTelephoneManager;
    
    /** The window manager. */
    private WindowManager mWindowManager;
    
    private KeyguardManager mKeyguardManager;
    
    /**
     * Held only while the call window is attached; non-null means the keyguard is currently
     * disabled by this service.
     */
    private KeyguardManager.KeyguardLock mKeyguardLock;
    
    private PowerManager mPowerManager;
    
    /**
     * Non-reference-counted wake lock held only while the call window is attached, so a single
     * release in hidePhoneUI frees it.
     */
    private PowerManager.WakeLock mWakeLock;
    
    private Vibrator mVibrator;
    
    private AudioManager mAudioManager;
    
    /** The call screen view while it is shown. */
    private View mLayout;
    
    /**
     * Turns an incoming number into a display name; created at the end of onCreate and read in the
     * ringing branch of the call-state listener.
     */
    private MACallerId mCallerId;

    /**
     * When false, volume keys pass through to the system instead of answering or ending calls; it
     * stays false until initialize has loaded the preferences.
     */
    private boolean bUseVolumeKeys = false;
    
    /**
     * When true, the call-state listener leaves calls to the system call screens and never
     * attaches its own window.
     */
    private boolean bUseSystemCallScreens = false;

    
	/**
	 * Decor view of the call window built in onCreate; it stays null if that reflective build
	 * fails, and showPhoneUI then does nothing.
	 */
	private View mDecor;
    private Window mWindow;
    
	/**
	 * Set by KeySimulatorThread around an injected key so dispatchKeyEvent returns false and lets
	 * the key through instead of treating it as a call command.
	 */
	private boolean bypassKeyEvents = false;
	private TextProcessor mTextProcessor;
	private SharedPreferences mSharedPreferences;
	private SpeechClient mSpeechClient;	
	/**
	 * True only in the off-hook state; it chooses between answer and end in slideUpAction, and
	 * between speakerphone toggle and caller-id readout for double tap and Braille Enter.
	 */
	private boolean bInCall;
	/**
	 * Number and name of the ringing caller; both are cleared on idle, and in the off-hook branch
	 * when the call window is shown, so caller-id readout only speaks during ringing.
	 */
	private String mIncomingNumber;
	private String mCallerName;

	private PhoneStateListener mListener;

	/**
	 * Guards initialize and unInitialize so repeated ringing and off-hook events build the speech
	 * client only once.
	 */
	private boolean bInitialized;
    
    
	public class LocalBinder extends Binder {
		/**
		 * Returns the enclosing service instance.
		 */
		MABackgroundService getService() {
            return MABackgroundService.this;
        }
    }

    
    public void simulateKey(int keyCode){
    	// KEYCODE_UNKNOWN is dropped; other codes are injected on a separate thread because
    	// Instrumentation's synchronous key injection cannot run on the main thread.
    	if(keyCode == KeyEvent.KEYCODE_UNKNOWN) return;
		new KeySimulatorThread(keyCode).start();
    }
    
    private class KeySimulatorThread extends Thread implements Runnable{
    	
    	private int code;
    	
    	KeySimulatorThread(int code){
    		this.code = code;
    	}

		public void run() {
			    Instrumentation inst = new Instrumentation();
			    // Keep the call screen from handling the injected key itself
			    bypassKeyEvents = true;
			    // Sends a key down and its matching key up, and waits until they are delivered.
			    inst.sendKeyDownUpSync(code);
			    bypassKeyEvents = false;
		}
    }
    
    private void showPhoneUI(){
    	
    	// Does nothing if the window is already attached, which keeps repeated ringing and
    	// off-hook events from adding it twice, or if the window could not be built.
    	if(mLayout != null || mDecor == null) return;
    	
    		try{
    				WindowManager.LayoutParams lParams = mWindow.getAttributes();
    	                // A system alert window filling the screen can be shown by a service over
    	                // other apps.
    	                lParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
    	       			lParams.width = WindowManager.LayoutParams.FILL_PARENT;
    	       			lParams.height = WindowManager.LayoutParams.FILL_PARENT;
    	            	lParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
    	         		 
    	        	    mWindowManager.addView(mDecor, lParams);
    	        	    // mLayout is set only after addView succeeds, so a failed add leaves it
    	        	    // null and skips the lock step below.
    	        	    mLayout = mDecor;
    	    			}catch(Exception e){
    	    	    		Log.e("MA_CALL_MANAGEMENT","showPhoneUI EXCEPTION: " + e);
    	    	    		
    	    		    }
    	        	    // The locks are taken only with the screen attached, as hidePhoneUI gives
    	        	    // them back only then.
    	        	    if(mLayout == null) return;
    	        	    try {
    	                    mKeyguardManager = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
    	                    if (mKeyguardManager != null) {
    	                        mKeyguardLock = mKeyguardManager.newKeyguardLock(toString());
    	                        // The call screen shows over the lock screen
    	                        mKeyguardLock.disableKeyguard();
    	                    }                                
    	                    
    	                    mPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
    	                    if (mPowerManager != null) {
    	                        // Wakes the screen when acquired and keeps it on a while after
    	                        // release.
    	                        mWakeLock = mPowerManager.newWakeLock(
    	                                PowerManager.ACQUIRE_CAUSES_WAKEUP |
    	                                PowerManager.ON_AFTER_RELEASE |
    	                                PowerManager.FULL_WAKE_LOCK,
    	                                toString());
    	                        mWakeLock.setReferenceCounted(false);
    	                        // Wakes the device for the call screen
    	                        mWakeLock.acquire();
    	                    }     
    	                } catch (Exception e) {
    	                    Log.e("MA_CALL_MANAGEMENT", "showPhoneUI EXCEPTION: " + e);
    	                    
    	                }
    }
       
    
    
    private void hidePhoneUI(){
    	// Returns early when no window is attached, so calling it from idle, onDestroy or the
    	// listener's error path is harmless.
    	if(mLayout == null) return;
    	
    	try {
            if (mKeyguardLock != null) {
                mKeyguardLock.reenableKeyguard();
            }
            if (mWakeLock != null) {
                mWakeLock.release();
            }
        } catch (Exception e) {
            Log.e("EDIT", "hidePhoneUI EXCEPTION: " + e);
        }
        // Both locks are cleared even if giving them back threw, so the next showPhoneUI creates
        // fresh ones.
        mKeyguardLock = null;
        mWakeLock = null;
    	
    	// Removal comes last, after the locks are handed back, and mLayout is reset so showPhoneUI
    	// can attach the window again.
    	mWindowManager.removeView(mLayout);
    	mLayout = null;
    	
    }
    
	public void onBrailleActivate(int iRecordId) {
		// MABackgroundService not watch Braille activation, only keys
	}
	
	public void onBrailleAddTextToCurrentControl(String txt, boolean bAutoExecute){
		// MABackgroundService not watch what's writing in Braille device, only keys
	}

	public void onBrailleConnected() {		
	}

	public void onBrailleDisconnected() {
	}

	public void onBrailleInvokeCommand(BrailleKeys brailleKeys){
		// Enter toggles the speakerphone during a call and reads out the caller otherwise; Dial
		// answers a ringing call or ends an active one; Hangup always ends the call; any other
		// command is ignored.
		switch(brailleKeys.getSuggestedCommand()){
		case BrailleCommon.EEngine_Enter: 
			if (bInCall)
				toggleSpeakerPhone();
			else
				speakCallerId();
		break;
		case BrailleCommon.EEngine_Dial: 
			slideUpAction();
		break;
		case BrailleCommon.EEngine_Hangup: 
			slideDownAction();
		break;
		}
	}
	
	public void onBrailleRefreshContents() {
		// MABackgroundService not watch what's writing in Braille device, only keys
	}

	public void onBrailleSimulateChar(char c) {
		// MABackgroundService not watch Braille activation, only keys
	}
	
	public void onBrailleSimulateKey(int keyCode, boolean bVibrate) {
		// MABackgroundService not watch Braille activation, only keys
	}
	
	
	public void onBrailleSpeak(int iPriority, String text){
        // Passes Braille speech straight to the speech client created in initialize.
        mSpeechClient.speak(iPriority, text);
	}
	
	public void onBrailleStop(int iPriority){
        mSpeechClient.stop(iPriority);
	}
	
	/**
	 * Releases only the speech client; the text processor and the preference listener registration
	 * are left as they are, and the call always returns true.
	 */
	public boolean unInitialize(){
		
		if(bInitialized == false) return true;
		
        bInitialized = false;
            if (mSpeechClient != null) {
                mSpeechClient.release();
                mSpeechClient = null;
            }

		return true;
	}
	
	/**
	 * Called on each ringing and off-hook event; on success it sets bInitialized and returns true,
	 * and if any step throws it logs, leaves bInitialized false and returns false, so the next
	 * call event tries again.
	 */
	public boolean initialize(){
		
		boolean bRes = false;
		
		 if(bInitialized == true) return true;

		try {
		         mTextProcessor = new TextProcessor();
		         mTextProcessor.Initialize(this);
		        mSpeechClient = new SpeechClient(this);
		        mSpeechClient.setTextProcessor(mTextProcessor);
			    // The speech client gets the text processor before it connects.
			    mSpeechClient.connect();
	        mSharedPreferences = AccessiblePreferenceUtil.getCommonSharedPreferences(this);
	        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
	        // A null key makes onSharedPreferenceChanged reload every setting it handles.
	        this.onSharedPreferenceChanged(mSharedPreferences, null);
	
			
			bInitialized = bRes = true;
		} catch (Exception e) {
			Log.e("EDIT","MABackgroundService.initialize EXCEPTION: " + e);
		}

		return bRes;
	}

	/**
	 * Forwards the change to the speech client and text processor, then updates the two phone
	 * flags. A null key or a matching key rereads a flag, and a missing value reads as false.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		try {
			if (mSpeechClient != null) {
				mSpeechClient.onHandleSharedPreferenceChanged(sharedPreferences,
						key);
			}
			
			if (mTextProcessor != null) {
				mTextProcessor
						.onHandleSharedPreferenceChanged(sharedPreferences, key);
			}

			// compareTo equal to zero is an exact string match on the preference key.
			if (key == null
					|| key.compareTo("settings_phone_usevolumekeysforcalls") == 0) {
				bUseVolumeKeys = sharedPreferences.getBoolean("settings_phone_usevolumekeysforcalls",false);
			}
			if (key == null
					|| key.compareTo("settings_phone_usesystemcallscreens") == 0) {
				bUseSystemCallScreens = sharedPreferences.getBoolean("settings_phone_usesystemcallscreens",false);
			}

		} catch (Exception e) {

			Log.e("EDIT", "onSharedPreferenceChanged EXCEPTION " + e);
		}
	}

	@Override
	public void onCreate(){
        // Builds the call window, registers the call-state listener and connects the Braille
        // client; speech and preferences wait for the first call event.
        super.onCreate();

		accManager = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
        mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
		try {
	        	ContextWrapper mContext = new ContextWrapper(this);
	        	// The themed wrapper is the context the new window is built with, so the call
	        	// layout inflates with a light, full-screen, title-less theme.
	        	mContext.setTheme(android.R.style.Theme_Light_NoTitleBar_Fullscreen);
	        	// A standalone window is created through the internal policy class so a service can host the call screen
	        	Class policyClass = Class.forName("com.android.internal.policy.impl.Policy");
	        		Object policy = policyClass.newInstance();
	        		Method makeNewWindowMethod = policyClass.getMethod("makeNewWindow", Context.class);
	        		// If any reflective step throws, mWindow or mDecor stays null; the catch only
	        		// logs, and showPhoneUI later declines to attach anything.
	        		mWindow = (Window)makeNewWindowMethod.invoke(policy, mContext);
	        	    mWindow.setWindowManager(mWindowManager, null, null);
	        	    // WCallback receives every touch, hover, key and focus event of the call
	        	    // window.
	        	    mWindow.setCallback(new WCallback());
	        		mWindow.setGravity(Gravity.CENTER);
        	    	mWindow.setContentView(R.layout.ma_incoming_call);
	  	            mDecor = mWindow.getDecorView();

        }catch(Exception e){
    		Log.e("MA_CALL_MANAGEMENT","onCreate EXCEPTION " + e);
	    }

        mTelephoneManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		mListener = new PhoneStateListener() {
			// Runs for each call-state change; any exception is logged, written to the crash log
			// and followed by an attempt to remove the call window.
			public void onCallStateChanged(int state, String incomingNumber) {
				try {
					MAAccessibilityService accessibilityService = MAAccessibilityService.getSharedInstance();
					switch (state) {
					case TelephonyManager.CALL_STATE_IDLE:
						bInCall = false;
						mIncomingNumber = null;
						mCallerName = null;
						if (mSharedPreferences != null){
							SharedPreferences.Editor prefsEdit = mSharedPreferences.edit();
							// The shared flag tells other components reading these preferences
							// whether a call is idle; it is written only once initialize has set
							// mSharedPreferences.
							prefsEdit.putBoolean("access_commonprefs_iscallidle", true);
							prefsEdit.commit();
						}
						
						 if(mLayout!=null)
  	                        ((TextView)mLayout.findViewById(R.id.ma_IncomingCallStatus)).setText(R.string.ma_call_ended);
						 if(brailleClient!=null) brailleClient.stopFlashing();
						
						hidePhoneUI();
						break;
					case TelephonyManager.CALL_STATE_RINGING:
						// Ringing and off-hook both call setSRTouch(true) on the shared
						// accessibility service when it exists.
						if(accessibilityService!=null) accessibilityService.setSRTouch(true);
						bInCall = false;        		
						initialize();
						if (mSharedPreferences != null){
							SharedPreferences.Editor prefsEdit = mSharedPreferences.edit();
							prefsEdit.putBoolean("access_commonprefs_iscallidle", false);
							prefsEdit.commit();
						}
						mIncomingNumber = incomingNumber;	
						mCallerName = null;
						if (mIncomingNumber != null) {
							// Reads mCallerId, which onCreate assigns only after registering this
							// listener.
							mCallerName = mCallerId.buildCallerIdString(mIncomingNumber);
						    // A caller id that is just the number adds nothing
						    if((mCallerName!=null)&&(mCallerName.compareTo(mIncomingNumber) ==0)) mCallerName = null;
						}
                	 try{
                    	if (brailleClient != null && mSharedPreferences != null) {
                        	// The stored string is parsed as an integer: 0, the default, shows the
                        	// caller id on the Braille display, 1 makes the display flash, and
                        	// other values do nothing; a parse failure is swallowed by the empty
                        	// catch.
                        	switch(new Integer(mSharedPreferences.getString("access_commonprefs_brailleringingaction", "0")).intValue()){
                        	case 0:
                        		brailleOutCallerId();
                        	break;
                        	case 1:
                        		brailleClient.startFlashing();
                        	break;
                        	}
                    	}
                	 }catch(Exception e){}
						// Hands the call to the system screen when the user asked for it, when a
						// non-MA touch accessibility service is active, or on Android 5.0 and
						// later; these three conditions recur in the off-hook branch and in the
						// binder.
						if(bUseSystemCallScreens || AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(getApplicationContext()) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
							Log.d("MA_CALL_MANAGEMENT","Go to default phone call scren");
							break;
						}else {
							showPhoneUI();
							
	                        // If the window could not be attached, the callback ends here without
	                        // filling in the texts.
	                        if(mLayout == null) return;
	                        
	                        ((TextView)mLayout.findViewById(R.id.ma_IncomingCallStatus)).setText(R.string.ma_incoming_call);
							if(mIncomingNumber != null){
		                        ((TextView)mLayout.findViewById(R.id.ma_incoming_caller_id_number)).setText(mIncomingNumber);
		                        TextView textView = (TextView)mLayout.findViewById(R.id.ma_incoming_caller_id_name);
		                        // A missing name, including one equal to the number, leaves the
		                        // name line empty while the number is still shown.
		                        if(mCallerName != null) textView.setText(mCallerName);
		                        else textView.setText("");
							}else{
		                        ((TextView)mLayout.findViewById(R.id.ma_incoming_caller_id_number)).setText("");
		                        ((TextView)mLayout.findViewById(R.id.ma_incoming_caller_id_name)).setText("");
							}
						}
						break;
					case TelephonyManager.CALL_STATE_OFFHOOK:
						if(accessibilityService!=null) accessibilityService.setSRTouch(true);
						bInCall = true;
						initialize();
						if (mSharedPreferences != null){
							SharedPreferences.Editor prefsEdit = mSharedPreferences.edit();
							prefsEdit.putBoolean("access_commonprefs_iscallidle", false);
							prefsEdit.commit();
						}
						// Answering stops any ringing flash started in the ringing branch.
						if(brailleClient!=null) brailleClient.stopFlashing();
						if(!bUseSystemCallScreens && !AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(getApplicationContext()) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
							showPhoneUI();
							// Clearing the caller here means caller-id readout says nothing for
							// the rest of the call.
							mIncomingNumber = null;
							mCallerName = null;
	                        if(mLayout == null) return;
	                        ((TextView)mLayout.findViewById(R.id.ma_IncomingCallStatus)).setText(R.string.ma_call_active);
	                        ((TextView)mLayout.findViewById(R.id.ma_incoming_caller_id_number)).setText("");
	                        ((TextView)mLayout.findViewById(R.id.ma_incoming_caller_id_name)).setText("");
						}
						break;
					}
				} catch (Exception e) {

					Log.d("MA_CALL_MANAGEMENT","EXCEPTION:" + e.getMessage());
					e.printStackTrace();
					AccessibilityApplicationBase.contextAddToCrashLog(MABackgroundService.this, e);
					try {
						hidePhoneUI();
					} catch (Exception e2) {
					}
				}
			}
		};    
        
		brailleClient = new BrailleClient(this);
		brailleClient.connect();
		
        mTelephoneManager.listen(mListener, PhoneStateListener.LISTEN_CALL_STATE);

        mCallerId = MACallerId.create(this);
	}
	
    /**
     * Binder handed out by onBind for remote callers.
     */
    private final IBinder mBinder = new IMABackgroundService.Stub() {
    	
        public boolean showPhoneUI() {
           // Shows the call window only during an active call and only under the same conditions
           // the listener uses; true means showPhoneUI was called, even if attaching the window
           // then failed.
           if (bInCall && !bUseSystemCallScreens && !AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(getApplicationContext()) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
               MABackgroundService.this.showPhoneUI();
               return true;
           }
           return false;
        }

    };

    /**
     * Fallback answer path: it sends a headset-hook press and release as two ordered media-button
     * broadcasts. The first attempt limits receivers to those holding CALL_PRIVILEGED.
     */
    private void answerPhoneHeadsethook(Context context) {
      try {
          Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
          buttonDown.putExtra(Intent.EXTRA_KEY_EVENT,
                  new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
          context.sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");
          Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
          buttonUp.putExtra(Intent.EXTRA_KEY_EVENT,
                  new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
          context.sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");
      } catch (Exception e) {
          Log.e("MA_CALL_MANAGEMENT", "answerPhoneHeadsethook EXCEPTION: " + e);
          // Retry without requiring the receiver permission
          Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON);
          buttonDown.putExtra(Intent.EXTRA_KEY_EVENT,
                  new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
          context.sendOrderedBroadcast(buttonDown, null);
          Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON);
          buttonUp.putExtra(Intent.EXTRA_KEY_EVENT,
                  new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
          context.sendOrderedBroadcast(buttonUp, null);
      }
  }
    
    private void answerPhoneAidl(Context context) throws Exception {
        Class telephonyClass;
		ITelephony telephonyIntf;
		// Gets the hidden ITelephony binder by making TelephonyManager's private getITelephony
		// method accessible, then answers the ringing call through it; any reflective or remote
		// failure propagates to the caller.
		telephonyClass = Class.forName(this.mTelephoneManager.getClass().getName());
		Method getITelephonyMethod = telephonyClass.getDeclaredMethod("getITelephony");
		getITelephonyMethod.setAccessible(true);
        telephonyIntf = (ITelephony)getITelephonyMethod.invoke( this.mTelephoneManager);        
        telephonyIntf.answerRingingCall();
        
    }
    
    private void endCallAidl(Context context) throws Exception {
		Class telephonyClass;
		ITelephony telephonyIntf;
		// Same reflective lookup as answerPhoneAidl, then ends the call, which also rejects a
		// ringing call.
		telephonyClass = Class.forName(this.mTelephoneManager.getClass().getName());
		Method getITelephonyMethod = telephonyClass.getDeclaredMethod("getITelephony");
		getITelephonyMethod.setAccessible(true);
        telephonyIntf = (ITelephony)getITelephonyMethod.invoke( this.mTelephoneManager);        
        telephonyIntf.endCall();
    }
    
    private void silenceRingerPhoneAidl(Context context) throws Exception {
		Class telephonyClass;
		ITelephony telephonyIntf;
		// Same reflective lookup, then stops the ringer without answering.
		telephonyClass = Class.forName(this.mTelephoneManager.getClass().getName());
		Method getITelephonyMethod = telephonyClass.getDeclaredMethod("getITelephony");
		getITelephonyMethod.setAccessible(true);
        telephonyIntf = (ITelephony)getITelephonyMethod.invoke( this.mTelephoneManager);        
        telephonyIntf.silenceRinger();
    }

    private void showCallScreenWithDialpad(Context context, boolean bShowDialpad) throws Exception {
        Class telephonyClass;
		ITelephony telephonyIntf;
		// Same reflective lookup, then asks the system to show its call screen, with the dialpad
		// when bShowDialpad is true.
		telephonyClass = Class.forName(this.mTelephoneManager.getClass().getName());
		Method getITelephonyMethod = telephonyClass.getDeclaredMethod("getITelephony");
		getITelephonyMethod.setAccessible(true);
        telephonyIntf = (ITelephony)getITelephonyMethod.invoke( this.mTelephoneManager); 
        
        
        telephonyIntf.showCallScreenWithDialpad(bShowDialpad);
        
        
    }

	public IBinder onBind(Intent intent) {
		
        // Hands out mBinder only when the intent action equals the class name of
        // IMANotificationService; any other action gets null, so no binding is made.
        if (IMANotificationService.class.getName().equals(intent.getAction()))
            return mBinder;
        return null;
	}    
    
    public int onStartCommand(Intent intent, int flags, int startId){
    	// START_STICKY asks the system to recreate the service after it is killed, so call
    	// monitoring resumes.
    	return Service.START_STICKY;
    }

    
    public void onDestroy() {
        super.onDestroy();
        // Tears down in order: speech client, Braille client, call-state listener, then any call
        // window still attached.
        unInitialize();
        if (brailleClient != null) {
        	brailleClient.release();
        	brailleClient = null;
        }
        if(mTelephoneManager != null && mListener != null) mTelephoneManager.listen(mListener, PhoneStateListener.LISTEN_NONE);
        // A call screen still attached is removed and its locks given back.
        hidePhoneUI();
    }        

	/**
	 * Window callback for the call screen: touches go to a gesture detector, hover events are
	 * mapped to touches under touch exploration, and keys become call actions; the remaining
	 * callbacks decline or do nothing.
	 */
	private class WCallback extends GestureDetector.SimpleOnGestureListener implements Window.Callback {

		private GestureDetector mGestureDetector = new GestureDetector(this);
		private boolean bHoverDown = false;
		private long genericDownTime = 0;
		private boolean bCalledFromHoverHandler = false;
		private AccessibilityManagerUtil accManagerUtil = AccessibilityManagerUtil.getInstance();

		@SuppressLint("NewApi")
		public boolean dispatchTouchEvent(MotionEvent ev) {
			// Copies the event as a single-pointer event with the masked action, so any pointer
			// index bits are dropped before the gesture detector sees it; every touch counts as
			// handled.
			MotionEvent tEvent = MotionEvent.obtain(ev.getDownTime(), ev.getEventTime(), ev.getActionMasked(), ev.getX(), ev.getY(), ev.getPressure(), ev.getSize(),ev.getMetaState(), ev.getXPrecision(), ev.getYPrecision(), ev.getDeviceId(), ev.getEdgeFlags());
			mGestureDetector.onTouchEvent(tEvent);
			return true;
		}

		public boolean dispatchTrackballEvent(MotionEvent event) {
			return false;
		}
		
		public void onAttachedToWindow() {
						
		}
		
		public void onContentChanged() {
						
		}
		
		public boolean onCreatePanelMenu(int featureId, Menu menu) {
			return false;
		}
		
		public View onCreatePanelView(int featureId) {
			return null;
		}
		
		public void onDetachedFromWindow() {

		}
		
		public boolean onMenuItemSelected(int featureId, MenuItem item) {
			return false;
		}
		
		public boolean onMenuOpened(int featureId, Menu menu) {
			return false;
		}
		
		public void onPanelClosed(int featureId, Menu menu) {

		}
		
		public boolean onPreparePanel(int featureId, View view, Menu menu) {
			return false;
		}
		
		public boolean onSearchRequested() {
			return false;
		}
		
		public void onWindowAttributesChanged(android.view.WindowManager.LayoutParams attrs) {
			 if(mDecor!=null){
				 	// Attribute changes of the call window are applied to the attached decor view
				 	// through the window manager.
				 	mWindowManager.updateViewLayout(mDecor, attrs);	   
			 	}
						
		}
		
		public void onWindowFocusChanged(boolean hasFocus) {
			 // Gaining focus makes this service the Braille client's callback, so Braille commands
			 // are routed to the call actions while the window is focused.
			 if(hasFocus && brailleClient != null ) brailleClient.setCallback(MABackgroundService.this);
		}

	    public boolean dispatchKeyEvent(KeyEvent event) {
	    	boolean res;
	        // Returning false lets the key go on to the system: injected keys, and volume keys
	        // while the volume-key setting is off, so those still change the volume.
	        if (bypassKeyEvents || (!bUseVolumeKeys && (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN))) {
	        	res = false;
	        } 
	        else{
	        	res = true;
	        	// All other keys are consumed, but actions fire only on key up, so one press
	        	// triggers one action.
	        	if(event.getAction() == KeyEvent.ACTION_UP){
		        	switch(event.getKeyCode()){
		        	case KeyEvent.KEYCODE_MENU:
		        		// Menu opens the system dialpad only during an active call and is
		        		// swallowed while ringing.
		        		if (bInCall)
		        			showSystemDialpad();
		        		break;
		        	case KeyEvent.KEYCODE_DPAD_CENTER:
		        	case KeyEvent.KEYCODE_ENTER:
		        		speakCallerId();	        		
		        		break;
		        	case KeyEvent.KEYCODE_VOLUME_DOWN:	        		
		        		slideDownAction();		        		
		        		break;
		        	case KeyEvent.KEYCODE_VOLUME_UP:
		        		slideUpAction();		        		
		        		break;
		        	}
	        	}
	        }
	    	
	    	return res;
	    }
		
		public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
			return false;
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			
			Log.d("MA_GESTURE_MANAGEMENT","onFling, " + e1.toString() + " + " + e2.toString());
			
			if(mDecor == null ) 
				return true;
			
			// Only long swipes count as answer / hang up gestures
			int threshold = mDecor.getHeight() * 2/3;
			// The threshold is two thirds of the window height and applies to either axis. A 900
			// px tall screen needs a 600 px swipe. Only a swipe moving more up or down than
			// sideways acts, and its direction comes from velocityY.
			if((Math.abs(e1.getX() - e2.getX()) > threshold || Math.abs(e1.getY() - e2.getY()) > threshold) && Math.abs(velocityY) > Math.abs(velocityX)){
					// Screen y grows downward, so a positive velocityY is a downward swipe that
					// ends the call, while an upward one answers, or ends an active call. The
					// threshold multiplies before dividing, so 1000 px gives 666.
					if(velocityY > 0)
						slideDownAction();
					else
						slideUpAction();
			}
			
			return true;
		}

		public void onLongPress(MotionEvent e) {
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return true;// no propagation
		}

		public boolean onDoubleTapEvent(MotionEvent e) {
			return true; // no propagation
		}

		public boolean onDoubleTap(MotionEvent e) {
			// Same choice as the Braille Enter command: speakerphone during a call, caller readout
			// while ringing or idle.
			if (bInCall)
				toggleSpeakerPhone();
			else
				speakCallerId();
			return true; // no propagation
		}

		public boolean onSingleTapConfirmed(MotionEvent e) {
			return true; // no propagation
		}

		public boolean onSingleTapUp(MotionEvent e) {
			return true; // no propagation
		}

		public boolean onDown(MotionEvent e) {
			return false; // propagate (for onFling)
		}

		public void onActionModeFinished(ActionMode arg0) {}

		public void onActionModeStarted(ActionMode arg0) {}

		public boolean onSearchRequested(android.view.SearchEvent searchEvent) { return false; }
		public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) { return null; }

		@TargetApi(11)
		public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
			return null;
		}

		// With touch exploration on, hover events are turned into touch events for the gesture detector
		@Override
		public boolean dispatchGenericMotionEvent(MotionEvent event) {			
	    	// Hover events are ignored unless touch exploration is on; returning false leaves them
	    	// to the system.
	    	if(!accManagerUtil.isTouchExplorationEnabled(MABackgroundService.this)) return false;

	    	MotionEvent tEvent = null;
	    	switch(event.getAction()){
	    	case MotionEvent.ACTION_HOVER_MOVE:
	    		bHoverDown = true;
	    		tEvent = MotionEvent.obtain(genericDownTime, event.getEventTime(), MotionEvent.ACTION_MOVE, event.getX(), event.getY(), event.getPressure(), event.getSize(),event.getMetaState(), event.getXPrecision(), event.getYPrecision(), event.getDeviceId(), event.getEdgeFlags());
	    		break;
	    	
	    	case MotionEvent.ACTION_HOVER_ENTER:
	    		// A repeated enter while a hover is still in progress is swallowed, so the gesture
	    		// detector never sees two downs without an up.
	    		if(bHoverDown) return true;
	    		// Each hover gesture gets a fresh down time, which later move and up events reuse
	    		// so the detector treats them as one gesture.
	    		genericDownTime = SystemClock.uptimeMillis();
	    		tEvent = MotionEvent.obtain(genericDownTime, event.getEventTime(), MotionEvent.ACTION_DOWN, event.getX(), event.getY(), event.getPressure(), event.getSize(),event.getMetaState(), event.getXPrecision(), event.getYPrecision(), event.getDeviceId(), event.getEdgeFlags());
				bHoverDown = true;
	    		break;
	    		
	    	case MotionEvent.ACTION_HOVER_EXIT:
	    		bHoverDown = false;
	    		tEvent = MotionEvent.obtain(genericDownTime, event.getEventTime(), MotionEvent.ACTION_UP, event.getX(), event.getY(), event.getPressure(), event.getSize(),event.getMetaState(), event.getXPrecision(), event.getYPrecision(), event.getDeviceId(), event.getEdgeFlags());
	    		break;
	    		
	    	default:
	    		// Other hover actions are consumed without reaching the gesture detector.
	    		return true;
	    	}
	    	
	    	bCalledFromHoverHandler = true;
	    	boolean bRes = dispatchTouchEvent(tEvent);
	    	bCalledFromHoverHandler = false;
	    	
	    	// The synthetic event can be recycled here because dispatchTouchEvent feeds the
	    	// detector its own copy.
	    	tEvent.recycle();
	    	
			return bRes;  //notify that is handled
		}

		@Override
		public boolean dispatchKeyShortcutEvent(KeyEvent event) {
			return false;
		}

	}
	
	private void slideUpAction(){
		
		try{
			
			// Every call action cancels any vibration in progress and gives a 50 ms pulse as
			// feedback.
			if(mVibrator != null) {
				mVibrator.cancel();
				mVibrator.vibrate(50);
			}
			
           // During a call this ends the call; while ringing it answers.
           if(bInCall)
        		endCallAidl(this);
           else{
        	   boolean bRetry = false;
        	   try{       		
            	   answerPhoneAidl(this);
        	   }catch(Exception e){
        		   Log.e("MA_CALL_MANAGEMENT","Exception calling answerPhoneAidl: " + e);
        		   bRetry = true;
        	   }
        	// The headset-hook broadcast is tried only when the reflective answer threw.
        	if(bRetry) answerPhoneHeadsethook(this);
           }
		}catch(Exception e){
			Log.e("MA_CALL_MANAGEMENT","slideUpAction EXCEPTION: " + e);
		}
        
	}
	
	private void slideDownAction(){
		
		try{
			
			if(mVibrator != null) {
				mVibrator.cancel();
				mVibrator.vibrate(50);
			}
        // Ends the call whether it is ringing or active; failures are only logged.
        endCallAidl(this);
		}catch(Exception e){
			Log.e("EDIT","slideDownAction EXCEPTION: " + e);
		}
    }
	private void speakCallerId(){
		try {
			// The ringer is silenced first, and a failure there is logged without stopping the
			// readout.
			silenceRingerPhoneAidl(this);
		} catch (Exception e) {
			Log.e("EDIT","speakCallerId silenceRingerPhoneAidl EXCEPTION: " + e);
			e.printStackTrace();
		}
		try{
			
	    	if(mVibrator != null) {
	    		mVibrator.cancel();
	    		mVibrator.vibrate(50);
	    	}
			
			// Only while not in a call: the name is preferred and the number is used only when
			// there is no name. Speech at priority 10000 is stopped before the new text is spoken.
			if(mSpeechClient != null && !bInCall && mCallerName != null && mCallerName.length() > 0) {
				mSpeechClient.stop(10000);
				mSpeechClient.speak(10000, mCallerName);
			}else if(mSpeechClient != null && !bInCall && mIncomingNumber != null && mIncomingNumber.length() > 0){
				mSpeechClient.stop(10000);
				mSpeechClient.speak(10000, mIncomingNumber);
			}
			
			// The same caller text is then written to the Braille display.
			brailleOutCallerId();
			
		} catch(Exception e){
			Log.e("EDIT","speakCallerId EXCEPTION: " + e);
			e.printStackTrace();
		}
		
	}
	private void brailleOutCallerId()
	{
		try {
			if (brailleClient != null) {
				String callerIdStr = null;
				// Picks the text the same way speakCallerId does; with no caller, or during a
				// call, nothing is shown and any flashing continues.
				if (!bInCall && mCallerName != null && mCallerName.length() > 0)
					callerIdStr = mCallerName;
				else if (!bInCall && mIncomingNumber != null && mIncomingNumber.length() > 0)
					callerIdStr = mIncomingNumber;
				if (callerIdStr != null) {
					brailleClient.stopFlashing();
					// Stops the ringing flash, adds the caller text, then renders so the display
					// updates.
					brailleClient.add(callerIdStr, 3, -1, -1, -1, -1);
					brailleClient.render();
				}
			}
		} catch (Exception e) {
			Log.e("EDIT","brailleOutCallerId EXCEPTION: " + e);
		}
	}
	private void toggleSpeakerPhone(){
		try{
			if(mVibrator != null) {
				mVibrator.cancel();
				mVibrator.vibrate(50);
			}
			if(mAudioManager != null)
    			mAudioManager.setSpeakerphoneOn(!mAudioManager.isSpeakerphoneOn());
		}catch(Exception e){
			Log.e("EDIT","toggleSpeakerPhone EXCEPTION: " + e);
		}
	}
	private void showSystemDialpad(){
		try{
			if(mVibrator != null) {
				mVibrator.cancel();
				mVibrator.vibrate(50);
			}
			// The app's call window is removed first so the system call screen with the dialpad is
			// not covered.
			hidePhoneUI();
			showCallScreenWithDialpad(this, true);        
		}catch(Exception e){
			Log.e("EDIT","showSystemDialpad EXCEPTION: " + e);
		}
	}
}
