package es.cylatro.android.app.ma;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nuance.android.vocalizer.VocalizerVoice;

import es.cylatro.android.lib.accessibility.activity.AccessibleStandardActivity;
import es.cylatro.android.lib.accessibility.notification.MANotificationClient;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.util.ActivityManagerUtil;
import es.cylatro.android.lib.accessibility.util.LocaleCommon;
import es.cylatro.android.lib.accessibility.view.AccessibleGridView;
import es.cylatro.android.lib.accessibility.view.AccessibleView;
import es.cylatro.android.lib.activation.ActivationSimpleEngine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Main activity for MA
 */
public class MAMainActivity extends AccessibleStandardActivity {
	// ** Inherited methods **

	/**
	 * @see es.cylatro.android.lib.accessibility.activity.AccessibleStandardActivity#ActivityUIReady()
	 */
	@Override
	protected boolean ActivityUIReady() {
		return super.ActivityUIReady();
	}

	/**
	 * @see es.cylatro.android.lib.accessibility.activity.AccessibleStandardActivity#ActivityPreInitialize()
	 */
	@Override
	protected void ActivityPreInitialize() {
		// Configure the initialization icon
		setInitializationIcon(R.drawable.ma_icon);
		setShowAbout(true);
		
		// Check if this package is a carrier version
		final String strPackageName = getApplicationContext().getPackageName();
		// Packages whose name ends in either suffix store EULA acceptance under this shared key
		// instead of the default one.
		if (strPackageName.endsWith("attcarrier") ||
			strPackageName.endsWith("vzcustom")) {
			// Override the key used for EULA storage
			setEulaAcceptedKey("ma_eula_accepted");
		}
	}

	// ** End of inherited methods **

	private AccessibleGridView grid_main = null;
	
	/**
	 * One grid entry. Only entries with m_isInstalled set to true survive populateData; the rest
	 * are removed before the grid is bound.
	 */
	private class StandardAppInfo {
		public String m_strPackage = null;
		public String m_strClass = null;
		public String m_strLabel = null;
		public Drawable m_Icon = null;
		public boolean m_isInstalled = false;
			
		public StandardAppInfo() {
		}
		
		public StandardAppInfo(final String strPackage, final String strClass) {
			m_strPackage = strPackage;
			m_strClass = strClass;
			m_isInstalled = false;
		}
	}

	/**
	 * populateData queries this same action as a string literal, so the two values must stay
	 * equal.
	 */
	public static final String ACTION_PICK_PLUGIN = "es.cylatro.android.intent.action.PICK_PLUGIN";
	/**
	 * This marker stands in the class field of the user manual entry. It is not a real activity,
	 * and selectItem checks for it to open the manual URL instead.
	 */
	private static final String ID_USER_MANUAL = "MAUserManual";
	
	/**
	 * Returns the first entry whose class equals strClass and, when strPackage is non-null, whose
	 * package equals it too. A null class or list gives null. Every entry must have a non-null
	 * package and class, because equals is called on them.
	 */
	private StandardAppInfo findStandardApp(ArrayList<StandardAppInfo> arList, final String strPackage, final String strClass) {
		StandardAppInfo sai = null;
		
		if ((strClass != null) && (arList != null)) {
			Iterator<StandardAppInfo> i = arList.iterator();
			
			while (i.hasNext()) {
				sai = i.next();
				
				if ((strPackage == null) || (sai.m_strPackage.equals(strPackage))) {
					if (sai.m_strClass.equals(strClass)) {
						return sai;
					}
				}
			}
			// After a full scan without a match, sai still holds the last element, so it is
			// cleared here.
			sai = null;
		}
		return sai;
	}
	
	private BroadcastReceiver mUserPresentReceiver = null;
	private ArrayList<StandardAppInfo> m_arStandardApps = null;
	private MATemplateTasks mTemplateTask = null;
	private boolean bReportQuickStatus = false;
	
	private boolean hasphone = true;
	private boolean isTelephonyServiceAvailable(){
	    try {
	    	Log.i("Tablet","Calling telephony feature on packageManager");
            hasphone = this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        	Log.i("Tablet","The device has phone capabilities? " + hasphone);
	    } catch (Exception e) {
        	// Any failure counts as no telephony, which later hides the phone and SMS entries.
        	hasphone = false;
        	Log.e("Tablet","Exception checking if has telephony feature" + e);
	    }
		return hasphone;
	}

	/**
	 * ActivityInfo.name holds the fully qualified class name, so this matches on package and class
	 * together.
	 */
	private StandardAppInfo findStandardApp(final ArrayList<StandardAppInfo> arList, final ActivityInfo ai) {
		if (arList == null) {
			return null;
		}
		
		if (ai == null) {
			return null;
		}
		
		return findStandardApp(arList, ai.packageName, ai.name);
	}
	
	/**
	 * When implemented by a class, this method assigns the activity content view
	 * and initializes the activity form. This method is called from the base class method
	 * AccessibleStandardActivity
	 */
	@Override
	protected void ActivityBuildUI() {
		setContentView(R.layout.ma_main_grid);
		ImageView ia = (ImageView)findViewById(R.id.ma_GridBackImage);
		if (ia != null) {
			// ImageView.setAlpha(int) takes 0..255, so 60 leaves the background about 24% opaque
			// (60 / 255).
			ia.setAlpha(60);
		}
		
		// Store the current locale for future TTS voice changes
		updateVoiceIfLocaleChanged(Locale.getDefault().getISO3Language());

		// Set the general preference with the telephony service available for future use
		// Initialize the user name with a generic default
		final SharedPreferences prefs = getSharedPreferences();
		final SharedPreferences.Editor prefsEdit = prefs.edit();
		// This must run before populateData, because its filter loop reads hasphone to drop the
		// phone and SMS entries.
		hasphone = isTelephonyServiceAvailable();
		prefsEdit.putBoolean("access_telephonymanager_hasphone", hasphone);
		// This overwrites any stored user name each time the UI is built.
		prefsEdit.putString("MA_CLOUD4ALL_USER", "Default MA user");
		prefsEdit.commit();

		// Populate the list of MA controlled standard applications
		m_arStandardApps = new ArrayList<StandardAppInfo>();
    	// These entries are placeholders. Each one appears only if a PICK_PLUGIN activity with the
    	// same package and class is found. Their order here is their order in the grid.
    	m_arStandardApps.add(new StandardAppInfo(getApplicationContext().getPackageName(), "es.cylatro.android.app.ma.phone.MAPhoneActivity"));
    	m_arStandardApps.add(new StandardAppInfo(getApplicationContext().getPackageName(), "es.cylatro.android.app.ma.contacts.MAContactsListActivity"));
    	m_arStandardApps.add(new StandardAppInfo(getApplicationContext().getPackageName(), "es.cylatro.android.app.ma.sms.MASMSActivity"));
    	m_arStandardApps.add(new StandardAppInfo(getApplicationContext().getPackageName(), "es.cylatro.android.app.ma.clock.MAClockActivity"));
    	m_arStandardApps.add(new StandardAppInfo(getApplicationContext().getPackageName(), "es.cylatro.android.app.ma.calendar.MACalendarActivity"));
    	m_arStandardApps.add(new StandardAppInfo(getApplicationContext().getPackageName(), "es.cylatro.android.app.ma.email.MAEmailActivity"));
    	m_arStandardApps.add(new StandardAppInfo(getApplicationContext().getPackageName(), "es.cylatro.android.app.ma.musicplayer.MAMusicPlayerActivity"));
    	m_arStandardApps.add(new StandardAppInfo(getApplicationContext().getPackageName(), "es.cylatro.android.app.ma.web.WebBrowserActivity"));
    	m_arStandardApps.add(new StandardAppInfo(getApplicationContext().getPackageName(), "es.cylatro.android.app.ma.location.MALocationActivity"));
        m_arStandardApps.add(new StandardAppInfo(getApplicationContext().getPackageName(), "es.cylatro.android.app.ma.files.MAFilesActivity"));
    	m_arStandardApps.add(new StandardAppInfo(getApplicationContext().getPackageName(), "es.cylatro.android.app.ma.fileexplorer.MAFileExplorerActivity"));

    	m_arStandardApps.add(new StandardAppInfo(getApplicationContext().getPackageName(), "es.cylatro.android.app.ma.apps.MAAppListActivity"));
    	m_arStandardApps.add(new StandardAppInfo(getApplicationContext().getPackageName(), "es.cylatro.android.app.ma.settings.MASettingsActivity"));
    	
    	mUserPresentReceiver = new BroadcastReceiver() {			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only a flag is set here. The status is spoken on the next focus gain in
				// ActivityFocusChanged, once the activity is in front.
				bReportQuickStatus = true;
			}
		};
		
		if (mUserPresentReceiver != null) {
			// ActivityDestroy pairs this registration with unregisterReceiver.
			registerReceiver(mUserPresentReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
		}
		
		// Populate the list of voice controlled applications
		populateData();
		
		// Bind the grid view
		grid_main = (AccessibleGridView)findViewById(R.id.ma_GridView01);
		grid_main.setSpeakControlType(false);
		
		// Bind and set the grid view data adapter
		final ImageAdapter imageAdapter = new ImageAdapter(this);
		imageAdapter.setParentActivity(this);
		grid_main.setAdapter(imageAdapter);
		
		// Bind grid view events
    	grid_main.setOnKeyListener(new View.OnKeyListener() 
    	{ 
    		@Override
    		public boolean onKey(View v, int keyCode, KeyEvent event) 
    		{ 
    			// Acting only on key release makes one press select once. Returning false still
    			// lets the grid handle the key.
    			if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) && (event.getAction() == KeyEvent.ACTION_UP))
    			{
    				int position = grid_main.getSelectedItemPosition();
    				// The grid returns -1 (INVALID_POSITION) when nothing is selected.
    				if (position != GridView.INVALID_POSITION) {
    					selectItem(position);
    				}
    			}
    			return false; 
    		} 
    	});
    	// In case of configuration change we need to update the columns
		updateGridColumns();

		// Set focus on the grid view
    	grid_main.requestFocus(AccessibleView.FOCUS_NO_SPEAK);
	}
	
	private void reloadApps() {
		// The rebuilt list must match the one in ActivityBuildUI so that positions map to the same
		// apps. hasphone keeps the value from the last UI build.
		m_arStandardApps.clear();
		// Refresh grid_main
		grid_main.invalidate();
		m_arStandardApps.add(new StandardAppInfo(getApplicationContext().getPackageName(), "es.cylatro.android.app.ma.phone.MAPhoneActivity"));
    	m_arStandardApps.add(new StandardAppInfo(getApplicationContext().getPackageName(), "es.cylatro.android.app.ma.contacts.MAContactsListActivity"));
    	m_arStandardApps.add(new StandardAppInfo(getApplicationContext().getPackageName(), "es.cylatro.android.app.ma.sms.MASMSActivity"));
    	m_arStandardApps.add(new StandardAppInfo(getApplicationContext().getPackageName(), "es.cylatro.android.app.ma.clock.MAClockActivity"));
    	m_arStandardApps.add(new StandardAppInfo(getApplicationContext().getPackageName(), "es.cylatro.android.app.ma.calendar.MACalendarActivity"));
    	m_arStandardApps.add(new StandardAppInfo(getApplicationContext().getPackageName(), "es.cylatro.android.app.ma.email.MAEmailActivity"));
    	m_arStandardApps.add(new StandardAppInfo(getApplicationContext().getPackageName(), "es.cylatro.android.app.ma.musicplayer.MAMusicPlayerActivity"));
    	m_arStandardApps.add(new StandardAppInfo(getApplicationContext().getPackageName(), "es.cylatro.android.app.ma.web.WebBrowserActivity"));
    	m_arStandardApps.add(new StandardAppInfo(getApplicationContext().getPackageName(), "es.cylatro.android.app.ma.location.MALocationActivity"));
        m_arStandardApps.add(new StandardAppInfo(getApplicationContext().getPackageName(), "es.cylatro.android.app.ma.files.MAFilesActivity"));
    	m_arStandardApps.add(new StandardAppInfo(getApplicationContext().getPackageName(), "es.cylatro.android.app.ma.fileexplorer.MAFileExplorerActivity"));

    	m_arStandardApps.add(new StandardAppInfo(getApplicationContext().getPackageName(), "es.cylatro.android.app.ma.apps.MAAppListActivity"));
    	m_arStandardApps.add(new StandardAppInfo(getApplicationContext().getPackageName(), "es.cylatro.android.app.ma.settings.MASettingsActivity"));
    	
		populateData();

		// A new adapter makes the grid query counts and views again after the list changed.
		final ImageAdapter imageAdapter = new ImageAdapter(this);
		imageAdapter.setParentActivity(this);
		grid_main.setAdapter(imageAdapter);
		// In case of configuration change we need to update the columns
		updateGridColumns();
		// Set focus on the grid view
    	grid_main.requestFocus(AccessibleView.FOCUS_NO_SPEAK);
	}
	
	/**
	 * Common method for setting the Activity focus or losing it.
	 * 
	 * @param bFocus Set to true for setting focus or false to lose the focus
	 * @return False to continue with the next handler or true to consume the event.
	 */
	@Override
	protected boolean ActivityFocusChanged(boolean bFocus) {
		// The flag is cleared after speaking, so each unlock is reported once.
		if (bReportQuickStatus && bFocus) {
			speakQuickStatus();
			bReportQuickStatus = false;
		}
		return false;
	}
	
	/**
	 * Method called when the Activity is about to destroy;
	 */
	@Override
	protected void ActivityDestroy() {
		if (mUserPresentReceiver != null) {
			unregisterReceiver(mUserPresentReceiver);
		}
	}
	
	/**
	 * Returns the <code>GridView</code>that contains the main applications
	 * 
	 * @return The grid <code>GridView</code>
	 */
	public GridView getGridView() {
		return (GridView)findViewById(R.id.ma_GridView01);
	}
	
	/**
	 * Returns the names of the MA controlled applications
	 * 
	 * @return Array of application names
	 */
    public String[] getIconNames()
    {
    	// The returned array matches the list index for index, and the adapter reads both arrays
    	// with the grid position. A null entry leaves a null slot.
    	final String[] arRet = new String[m_arStandardApps.size()];
    	StandardAppInfo sai = null;
    	
    	for(int i = 0; i < m_arStandardApps.size(); i++) {
    		sai = m_arStandardApps.get(i);
    		if (sai != null) {
    			arRet[i] = sai.m_strLabel;
    		}
    	}
    	return arRet;
    }
   
    /**
     * Returns the icons of the MA controlled applications
     * 
     * @return Array of the icons
     */
    public Drawable[] getIcons()
    {
    	final Drawable[] arRet = new Drawable[m_arStandardApps.size()];
    	StandardAppInfo sai = null;
    	
    	for(int i = 0; i < m_arStandardApps.size(); i++) {
    		sai = m_arStandardApps.get(i);
    		if (sai != null) {
    			arRet[i] = sai.m_Icon;
    		}
    	}
    	return arRet;
    }
    
    /**
     * position must be a valid index into m_arStandardApps, or get throws.
     */
    public void selectItem(int position) {
    	final Intent myIntent = new Intent();
    	final StandardAppInfo sai = m_arStandardApps.get(position);
    	if (sai != null) {
    		// The manual entry has no activity of its own. It opens the web browser activity with
    		// the manual URL in the "url" extra.
    		if (sai.m_strClass.compareTo(ID_USER_MANUAL) != 0) {
    			final String strPackage = sai.m_strPackage;
    			final String strClassName = sai.m_strClass;
    			myIntent.setClassName(strPackage, strClassName);
    			startActivity(myIntent);
    		}
    		else {
    			myIntent.setClassName("es.cylatro.android.app.ma.web", "es.cylatro.android.app.ma.web.WebBrowserActivity");
    			myIntent.putExtra("url", getString(R.string.access_custom_onlinemanualurl));
    			startActivity(myIntent);
    		}
    	}
    	return;
    }

	/**
	 * Looks for voice controlled applications installed on the device
	 */
	private void populateData() {
		// Verify applications installed on the device at this point
		final PackageManager pm = this.getPackageManager();
		
		// Query all package information for the packages available
		Intent baseIntent = new Intent("es.cylatro.android.intent.action.PICK_PLUGIN");

		// Only activities answering the PICK_PLUGIN action are considered. A standard entry with
		// no match keeps m_isInstalled false and is dropped by the filter loop below.
		List<ResolveInfo> list = pm.queryIntentActivities(baseIntent, 0);
		Iterator<ResolveInfo> i = list.iterator();
		ResolveInfo ri = null;
		StandardAppInfo sai = null;
		
		// Verify all of the installed standard apps
		while (i.hasNext()) {
			ri = i.next();
			// The first pass matches package and class, so a standard entry counts as installed
			// only when it resolves inside this package.
			sai = findStandardApp(m_arStandardApps, ri.activityInfo);
			if (sai != null) {
				sai.m_isInstalled = true;
				sai.m_strLabel = (String)ri.loadLabel(pm);
				sai.m_Icon = ri.loadIcon(pm);
			}
		}
		
		// Now add the custom voice controlled apps to the final application list
		i = list.iterator();
		while (i.hasNext()) {
			ri = i.next();
			if ((ri == null) || (ri.activityInfo == null)) {
				continue;
			}
			// The second pass matches on class name alone. Entries already installed are skipped,
			// so nothing is listed twice. A standard entry whose class resolved under another
			// package is reused and pointed at that package rather than appended.
			sai = findStandardApp(m_arStandardApps, null, ri.activityInfo.name);
			if ((sai != null) && (sai.m_isInstalled == true)) {
				continue;
			}
			
			if (sai == null) {
				sai = new StandardAppInfo();
				// Other plugins are appended after the standard entries. The grid order is
				// standard apps, then plugins in query order, then the manual.
				m_arStandardApps.add(sai);
			}
			sai.m_strClass = ri.activityInfo.name;
			sai.m_strPackage = ri.activityInfo.packageName;
			sai.m_strLabel = (String)ri.loadLabel(pm);
			sai.m_Icon = ri.loadIcon(pm);
			sai.m_isInstalled = true;
		}

		// Add the user manual as the last item in our final list
		m_arStandardApps.add(new StandardAppInfo(getApplicationContext().getPackageName(), ID_USER_MANUAL));

		// Update the user manual application details
		StandardAppInfo appinfo_user_man = m_arStandardApps.get(m_arStandardApps.size() - 1);
		// The manual resolves to no activity, so its label, icon and installed flag are set here.
		// Otherwise the filter loop would remove it.
		appinfo_user_man.m_strLabel = getString(R.string.access_quickmenu_command_readmanual);
		appinfo_user_man.m_Icon = getResources().getDrawable(R.drawable.ma_person);
		appinfo_user_man.m_isInstalled = true;
		m_arStandardApps.set(m_arStandardApps.size() - 1, appinfo_user_man);
		// The index advances only when nothing was removed, because remove() shifts the next
		// element into the current slot. For example, removing index 2 of 5 leaves the next
		// candidate at index 2.
		for(int index_app = 0; index_app < m_arStandardApps.size(); ) {
			sai = m_arStandardApps.get(index_app);
			
			// The start tutorial is always removed, even when installed. onResume launches it
			// instead.
			if ((sai == null) || (sai.m_isInstalled == false) ||
					sai.m_strClass.compareTo("es.cylatro.android.app.ma.starttutorial.MAStartTutorialActivity") == 0){
				// Drop missing or not installed entries and the start tutorial
				Log.i("EDIT", "Deleting app named -" + index_app + " -" + sai + " - " + sai.m_isInstalled + " - " + sai.m_strLabel + " - " + sai.m_strClass);
				m_arStandardApps.remove(index_app);
			}
			else
			{
				// Without telephony, the phone and SMS applications are removed
				if(!hasphone)
				{
					// This is true when the class is the SMS or the phone activity.
					if (!( (sai.m_strClass.compareTo("es.cylatro.android.app.ma.sms.MASMSActivity") != 0) && (sai.m_strClass.compareTo("es.cylatro.android.app.ma.phone.MAPhoneActivity") != 0) ) )
					{
						Log.i("Tablet","Deleting app named " + sai.m_strLabel);
						m_arStandardApps.remove(index_app);
					}
					else
						++index_app;
				}
				else
					++index_app;
			}
		}
		
	}
	
    private void speakQuickStatus() {
    	final MANotificationClient notificationClient = getNotificationClient();
		final SpeechClient sc = getSpeechClient();
    	int count = 0;
    	boolean speechStopped = false;
    	
    	// Verify the SpeechClient and MANotification client are valid
		if((sc != null) && (notificationClient != null)) {
			// Check for missed calls
			count = notificationClient.getMissedCallCount();
			if (count > 0) {
				if (!speechStopped) {
					// Current speech is stopped before the first announcement.
					sc.stop(10000);
					speechStopped = true;
				}
				sc.speak(10000, String.format(getString((count == 1) ? R.string.access_missedcalls_status_format_1 : R.string.access_missedcalls_status_format_more), count));
			}

			// Check for SMS notifications
			count = notificationClient.getSMSCount();
			if (count > 0) {
				// Speech is stopped at most once, so the SMS count does not cut off a missed-call
				// message just spoken.
				if (!speechStopped) {
					sc.stop(10000);
				}
				sc.speak(20, String.format(getString((count == 1) ? R.string.access_unreadsms_status_format_1 : R.string.access_unreadsms_status_format_more), count));
			}
		}
    }
    
	/**
	 * Data adapter class to populate the main application GridView
	 */
	private class ImageAdapter extends BaseAdapter {
    	MAMainActivity mParentActivity = null;
    	
		public ImageAdapter(Context c) {
			
		}

		@Override
		public int getCount() {
			// setParentActivity must be called before the adapter is attached, because the parent
			// is used here without a check.
			String[] arnames = mParentActivity.getIconNames();
			return arnames.length;
		}

		@Override
		public Object getItem(int position) {
			if (mParentActivity != null) {
	    		final String[] arnames = mParentActivity.getIconNames();
	    		if (arnames.length > position) {
	    			return arnames[position];
	    		}
	    	}
	    	return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		public void setParentActivity(MAMainActivity parent) {
			mParentActivity = parent;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = null;
			if (mParentActivity != null) {
	    		final String[] arnames = mParentActivity.getIconNames();
	    		final Drawable[] aricons = mParentActivity.getIcons();
	    		
	    		// Recycled views are reused. Text, icon and click listener are all overwritten, so
	    		// a recycled cell never keeps an old position.
	    		if (convertView == null) { 
	    			v = getLayoutInflater().inflate(R.layout.ma_icon, null);
	    		}
	    		else {
	    			v = convertView;
	    		}
	    		
	    		if (v != null) {
	    			TextView tv = (TextView)v.findViewById(R.id.ma_icon_text);
	    			tv.setText(arnames[position]);
	    			ImageView iv = (ImageView)v.findViewById(R.id.ma_icon_png);
	    			iv.setImageDrawable(aricons[position]);
	    		}
				// The final position is captured, so a click selects the index this cell was bound
				// to.
				v.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						mParentActivity.selectItem(position);
					}
				});
	    	}
			return v;
		}
    }

	/**
	 * Check if the system language has changed and updates the voice selection accordingly
	 * 
	 * @param currentSystemISO3Lang Three-letter code for the selected system language
	 */
	private void updateVoiceIfLocaleChanged(final String currentSystemISO3Lang) {
		// Check if the system language has been changed.
		final SharedPreferences prefs = getSharedPreferences();
		// The stored value is null on first run, which counts as a change, so a voice is chosen on
		// first launch.
		final String sharedPrevISO3Lang = prefs.getString("access_commonprefs_previousISO3Lang", null);
		if (!TextUtils.isEmpty(currentSystemISO3Lang) && (TextUtils.isEmpty(sharedPrevISO3Lang) || !sharedPrevISO3Lang.equalsIgnoreCase(currentSystemISO3Lang))) {
			// Update the preferences with new voice language code
			final SharedPreferences.Editor prefsEdit = prefs.edit();
			
			// Get the current voice list for the SpeechClient 
			final VocalizerVoice[] voiceList = getSpeechClient().getVEVoiceList();
			if (voiceList != null) {
				for(int i = 0; i < voiceList.length; i++) {
	    			// The first voice whose language maps to the system ISO3 code wins, stored as
	    			// "vocalizer*<voice name>*<language>". If none matches, the voice setting
	    			// stays as it was, but the new language is still stored below.
	    			if (currentSystemISO3Lang.equalsIgnoreCase(LocaleCommon.localeMap.get(voiceList[i].getLanguageTLW()))) {
	    				// Assign the corresponding voice found for the new system locale
	    				prefsEdit.putString("access_commonprefs_ttsvoice",
	    						"vocalizer" +
	    						"*" + voiceList[i].getVoiceName() + "*"
	    						+ voiceList[i].getLanguage());
	    				break;
	    			}
	    		}
			}
			
			// Storing the language even without a matching voice means the search runs again only
			// after the next language change.
			prefsEdit.putString("access_commonprefs_previousISO3Lang", currentSystemISO3Lang);
			prefsEdit.commit();
		}
	}
    
    /**
     * Updates the number of columns of the main application GridView
     */
    private void updateGridColumns() {
    	if (grid_main != null) {
	    	switch (getResources().getConfiguration().orientation) {
	    		case Configuration.ORIENTATION_LANDSCAPE:
	    			// Landscape shows 3 columns. Every other orientation, including undefined,
	    			// shows 2.
	    			grid_main.setNumColumns(3);
	    			break;
	    		default:
	    			grid_main.setNumColumns(2);
	    			break;
	    	}
    	}
    }

    /**
     * Handle configuration changes (rotation on tablets)
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The activity is not recreated for this change, so the grid columns and the voice must be
        // updated by hand.
        super.onConfigurationChanged(newConfig);
        // Update grid columns
        updateGridColumns();
    	// Check and update voice
        updateVoiceIfLocaleChanged(newConfig.locale.getISO3Language());
    }
    
    /**
     * Handle changes before leaving the activity
     * 
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
		// Check if the application should close the application with or without warning
		final SharedPreferences prefs = getSharedPreferences();
		boolean bShowMessage = true;
    	// The preference defaults to true, so the exit prompt is shown unless it was explicitly
    	// turned off.
    	if ((prefs != null) && !prefs.getBoolean("access_commonprefs_srnotifymaleave", true)) {
    		bShowMessage = false;
    	}
    	
    	if (bShowMessage == false) {
    		// Call super to keep the expected behavior when warning is off
    		super.onBackPressed();
    		return;
    	}
   			
   		// Otherwise ask before exiting...
   		accessibleActivityUtil.messageBox(0, null, getString(R.string.ma_main_exitprompt), getString(R.string.access_yes), 
			getString(R.string.access_no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// This calls the base implementation directly. Calling onBackPressed() here
					// would show the prompt again.
					MAMainActivity.super.onBackPressed();
				}
			}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}, true);
	}

    @Override
	protected void onResume() {
		super.onResume();

		// MA License Check
    	final ActivationSimpleEngine activationEngine = new ActivationSimpleEngine(this);
    	// With an invalid license, the screen reader, tutorial and task checks are all skipped.
    	if (activationEngine.isInvalidLicense()) {
    		return;
    	}

    	// Turn MA SR or Google's SR on depending on supported APIs
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		    	// API 14 is Android 4.0. Below it, the screen reader state is not checked.
		    	turnOnSRIfNeeded();    	
    		}

		final SharedPreferences prefs = getSharedPreferences();
		final SharedPreferences.Editor prefsEdit = prefs.edit(); 

		if (accessibleActivityUtil.isTrainingTranslated()) {
			// Start tutorial is available
			final boolean bStartTutorialDone = prefs.getBoolean("access_starttutorial_done", false);
			// On API 14 and above, the tutorial starts only while the MA screen reader is active.
			// Below 14 it starts unconditionally.
			if (!bStartTutorialDone && (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH || (ActivityManagerUtil.getInstance().isMASRActive(this)))) {
				// Launch the start tutorial

				// Post handler to avoid launching this Activity before this one
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						final Intent intent = new Intent();
						intent.setClassName("es.cylatro.android.app.ma.starttutorial", "es.cylatro.android.app.ma.starttutorial.MAStartTutorialActivity");
						startActivity(intent);
					}
				}, 1000);

				// Update the preferences
				prefsEdit.putBoolean("access_starttutorial_done", true);
				// The flag is stored at once, before the delayed launch runs, so the tutorial is
				// offered only once even if the activity leaves first.
				prefsEdit.commit();
			}
			else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH || (ActivityManagerUtil.getInstance().isMASRActive(this))) {//sdk >= 14 must have MA as the SR
				// The task object is created on first need and reused across resumes.
				if (mTemplateTask == null) {
					mTemplateTask = new MATemplateTasks(this, accessibleActivityUtil);
				}
				mTemplateTask.checkStartTasksTemplate();
			}
		}
		else {
			// This is the same condition as the tutorial branch above: on API 14 and above, MA
			// must be the active screen reader.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH || (ActivityManagerUtil.getInstance().isMASRActive(this))) {//sdk >= 14 must have MA as the SR
				if (mTemplateTask == null) {
					mTemplateTask = new MATemplateTasks(this, accessibleActivityUtil);
				}
				mTemplateTask.checkStartTasksTemplate();
			}
		}
	}

	private void turnOnSRIfNeeded(){
		final MAMainActivity activity = this;
		// Check the screen reader state after a short delay
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// If no screen reading (null or none):
		    	if (!accessibleActivityUtil.isScreenReaderRunning() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		    		// Ask to activate a screen reader in the settings
		    		accessibleActivityUtil.warnActivateScreenReader(new Runnable()
		    		{
		    			@Override
		    		    public void run()
		    		    {
	    					activity.startActivity(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS));
	    					activity.finish();
		    		    }
		    		}, 
		    		new Runnable()
		    		{
		    		    // Declining also finishes the activity, so without any screen reader the
		    		    // main screen does not stay open.
		    		    @Override
		    		    public void run()
		    		    {
    					activity.finish();
		    		    }
		    		});
		    	}
		    	else if (accessibleActivityUtil.isScreenReaderRunning() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		    		// A screen reader is running: check whether it is the MA one
		    		final ActivityManagerUtil actM = ActivityManagerUtil.getInstance();
		    		final boolean isMASRactive = actM.isMASRActive(activity); 
		    		if (!isMASRactive) {
		    			// Another screen reader is active instead of the MA one
		    			final SharedPreferences prefs = getSharedPreferences();
		    			final SharedPreferences.Editor prefsEdit = prefs.edit();
		    			// A persisted flag makes this warning appear only once per installation of
		    			// the preferences.
		    			final boolean bRejectTBAsSR = prefs.getBoolean("access_ma_instead_othersr_done", false); 
		    			if (!bRejectTBAsSR) {
		    				// Warn only once
			    			prefsEdit.putBoolean("access_ma_instead_othersr_done", true);
			    			prefsEdit.commit();
			    			
			    			// Warn the user they need to set MA as the SR
			    			accessibleActivityUtil.warnActivateScreenReader(new Runnable()
				    		{
				    			@Override
				    		    public void run()
				    		    {
			    					activity.startActivity(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS));
			    					activity.finish();
				    		    }
				    		}, 
				    		new Runnable()
				    		{
				    		    // Declining leaves the activity running, unlike the
				    		    // no-screen-reader warning above, where both choices finish it.
				    		    @Override
				    		    public void run()
				    		    {
			    					
				    		    }
				    		});
		    			}
		    		}
		    	}
			}
		}, 300);
	}

}
