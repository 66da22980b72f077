/*
 * Presents Android preference screens as a list that is navigated by gestures, D-pad keys and a
 * review cursor, with each row announced by speech, sounds and braille. onCreate installs the
 * common shared preferences and starts the accessibility utility, while OnInitializeComplete
 * fetches the clients, registers this activity with the input manager, configures the root screen
 * and announces it. Gesture and key handlers move the selection, which onItemSelected records in
 * internalSelectedItem, and then call speakItemAtPosition. Sub-screens are pushed on screenHistory
 * when entered and popped by the back key. Review cursor callbacks map window coordinates to list
 * rows.
 */
package es.cylatro.android.lib.accessibility.preference;

import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.nuance.android.vocalizer.VocalizerVoice;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.activity.AccessibleActivityUIManager;
import es.cylatro.android.lib.accessibility.braille.BrailleClient;
import es.cylatro.android.lib.accessibility.braille.BrailleCommon;
import es.cylatro.android.lib.accessibility.braille.BrailleKeys;
import es.cylatro.android.lib.accessibility.manager.AccessibilityInputManager;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleQuickMenuListener;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewCursorElement;
import es.cylatro.android.lib.accessibility.reviewcursor.AccessibleReviewList;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.text.TextProcessor;
import es.cylatro.android.lib.accessibility.ui.AccessibilityUIUtils;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;
import es.cylatro.android.lib.accessibility.util.AccessibleActivity;
import es.cylatro.android.lib.accessibility.util.AccessibleActivityUtil;
import es.cylatro.android.lib.accessibility.util.SoundManager;
import es.cylatro.android.lib.accessibility.view.AccessibilityInitializationListener;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;
import es.cylatro.android.lib.accessibility.view.AccessibleView;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.Vector;

/**
 * Provides accessible access to Android preferences.
 */
public class AccessiblePreferenceActivity extends PreferenceActivity implements AdapterView.OnItemSelectedListener, AccessibleReviewCursorElement, AccessibleView, AccessibilityInitializationListener, AccessibleActivity, AccessibleQuickMenuListener {
	/**
	 * Current list.
	 */
	private AccessibleListView currentList = null;

	/**
	 * Reference to selected preference screen.
	 */
	private PreferenceScreen selectedPreferenceScreen = null;
	
	/**
	 * Reference of the selected checkbox preference.
	 */
	private CheckBoxPreference selectedCheckBoxPreference = null;
	
	/**
	 * Previous/current selected item with presence of review cursor
	 */
	private int prevReviewSelectedItem = -1;

	/**
	 * Selected item.
	 */
	private int internalSelectedItem = -1;

	/**
	 * Successor, predecessor hierarchy
	 */
	private Vector<PreferenceScreen> screenHistory = null;

	/**
	 * Accessibility Utility.
	 */
	private AccessibleActivityUtil accessibleActivityUtil = null;
	
	/**
	 * Speech client.
	 */
	private SpeechClient speechClient = null;
	
	/**
	 * Sound manager.
	 */
	private SoundManager soundManager = null;
	
	/**
	 * Braille client.
	 */
	private BrailleClient brailleClient = null;
	
	// =====================================================================
	// AccessibilityInitializationListener overrides.
	// =====================================================================
	@Override
	public void OnInitializeProgress() {
	}


	/**
	 * Initialization was cancelled, so the clients, list listener and screen history are never set
	 * up; the activity closes instead of running without them.
	 */
	@Override
	public void OnInitializeCancel() {
		finish();
	}


	/**
	 * Fields used by the navigation handlers, such as currentList, screenHistory and speechClient,
	 * stay null until this runs, so the order of steps below matters: the basic components must be
	 * configured before the clients are fetched from the utility.
	 */
	@Override
	public void OnInitializeComplete() {
		// Configure accessibility components.
		accessibleActivityUtil.configureBasicComponents();		
		
		// Retrieve required references.
		speechClient = accessibleActivityUtil.getSpeechClient();
		// Cached here and read without a null check by configureScreen; getBrailleClient still
		// asks the utility on every call.
		brailleClient = accessibleActivityUtil.getBrailleClient();
		screenHistory = new Vector<PreferenceScreen>();

		//get list of listview and set listener
		currentList = (AccessibleListView) getListView();
		// The cast works only if the layout set in onCreate supplies an AccessibleListView;
		// otherwise it throws ClassCastException. The listener keeps internalSelectedItem and the
		// typed selection fields up to date.
		currentList.setOnItemSelectedListener(this);
		
		// configure preferences.
		accessibleActivityUtil.configurePreferences(null);		
		
		// These registrations route gestures and review cursor events to this activity's onTouch*
		// and onReview* methods; onDialogDismissed repeats the first two because a dialog can
		// replace them.
		accessibleActivityUtil.getAccessibilityInputManager().setTopLevelAccesibleView(this);
		accessibleActivityUtil.getAccessibilityInputManager().getReviewCursor().setTopLevelReviewCursorElement(this);
		accessibleActivityUtil.getAccessibilityInputManager().setQuickMenuListener(this, this);

		// Retrieve sound manager reference.
		soundManager = getSoundManager();
		
		// add to history and set
		screenHistory.addElement(getPreferenceScreen());
		// The root screen is the first history entry, and dispatchKeyEvent pops only while more
		// than one entry remains, so the root is never removed.
		configureScreen(getPreferenceScreen());
		
		//initial talk
		speakCurrentScreenInfo();
	}

	// =====================================================================
	// onCreate.
	// =====================================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The common store is put into the PreferenceManager before the layout and the utility are
		// set up, so preferences read through this activity's manager use it.
		SharedPreferences prefs = AccessiblePreferenceUtil.getCommonSharedPreferences(this);
		// The boolean result is ignored; if the reflective write fails, the manager keeps its
		// default store.
		setSharedPreferences(prefs);
		
		setContentView(R.layout.accessibility_preference_activity);
		
		//setup accessibleActivityUtil
		accessibleActivityUtil = new AccessibleActivityUtil(this);
		// Only the utility is started here; the clients are fetched later, in
		// OnInitializeComplete.
		accessibleActivityUtil.startActivity(R.drawable.icon, false);
	}
	
	@Override
	public void onDestroy() {
		// The utility is stopped before super.onDestroy, while the activity is still fully alive.
		accessibleActivityUtil.stopActivity();
		super.onDestroy();
	}

	// =====================================================================
	// AccessibleView overrides.
	// =====================================================================
	/**
	 * Speaks an item at the specified position.
	 * 
	 * @param priority	speech priority.
	 * @param position	position.
	 */
	public void speakItemAtPosition(int priority, int position) {
		// If either the list or the speech client is missing, nothing is spoken and braille is not
		// updated either, because the braille step is inside this check.
		if ( currentList != null && speechClient != null) {
			ListAdapter adapter = currentList.getAdapter();
			
			// Is adapter valid?
			if (adapter != null) {
				// Get item.
				Object item = adapter.getItem(position);
				
				// Prepare variables.
				String title = null;
				// brailleText collects the same parts that are spoken, each followed by a space,
				// and is trimmed at the end; roleState is a bit mask built with OR.
				String summary = null;
				String entry = null;
				String text = null;
				boolean bEnabled = true;
				int roleState = 0;
				int roleType = 0;
				String brailleText = "";
				
				// Edit text rows announce the title, then the current text, then the summary, and
				// appear in braille as an edit box with a submenu.
				if(item instanceof EditTextPreference){
					EditTextPreference pref = (EditTextPreference) item;
					title = (pref.getTitle() != null)? pref.getTitle().toString() : null;
					text = pref.getText();
					summary = (pref.getSummary() != null)? pref.getSummary().toString() : null;
					if(title != null){
						speechClient.speak(priority, title);
						brailleText += title + " ";
					}
					if(text != null){
						EditText editor = pref.getEditText();
						if(editor != null){
							// Password contents are not spoken.
							if((editor.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) == 0){
								speechClient.speak(priority, text);
								brailleText += text + " ";
							}
						}
					}
					if(summary != null){
						speechClient.speak(priority, summary);
						brailleText += summary + " ";
					}
					roleType = BrailleCommon.ROLE_EditBox;
					roleState |= BrailleCommon.STATE_SUBMENU;
					bEnabled = pref.isEnabled();
				} else if(item instanceof CheckBoxPreference){
					CheckBoxPreference pref = (CheckBoxPreference) item;
					title = (pref.getTitle() != null)? pref.getTitle().toString() : null;
					summary = (pref.getSummary() != null)? pref.getSummary().toString() : null;

					if(title != null){
						brailleText += title + " ";
						speechClient.speak(priority, title);
					}
					if(summary != null){
						brailleText += summary + " ";
						speechClient.speak(priority, summary);
					}
					speechClient.speak(priority, getString(R.string.access_checkbox_name));
					speechClient.speak(priority, (pref.isChecked())? getString(R.string.access_checkbox_checked) : getString(R.string.access_checkbox_not_checked));
					
					roleType = BrailleCommon.ROLE_Checkbox;
					roleState |= pref.isChecked() ? BrailleCommon.STATE_CHECKED : BrailleCommon.STATE_UNCHECKED;
					bEnabled = pref.isEnabled();
				} else if(item instanceof ListPreference){
					ListPreference pref = (ListPreference) item;
					title = (pref.getTitle() != null)? pref.getTitle().toString() : null;
					summary = (pref.getSummary() != null)? pref.getSummary().toString() : null;
					entry = (pref.getEntry() != null)? pref.getEntry().toString() : null;
					if(title != null){
						brailleText += title + " ";
						speechClient.speak(priority, title);
					}
					if(summary != null){
						brailleText += summary + " ";
						speechClient.speak(priority, summary);
					}
					if(entry != null){
						brailleText += entry + " ";
						speechClient.speak(priority, entry);
					}
					roleType = BrailleCommon.ROLE_ListBox;
					roleState |= BrailleCommon.STATE_SUBMENU;
					bEnabled = pref.isEnabled();
				} else if(item instanceof PreferenceScreen){
					PreferenceScreen pref = (PreferenceScreen) item;
					title = (pref.getTitle() != null)? pref.getTitle().toString() : null;
					summary = (pref.getSummary() != null)? pref.getSummary().toString() : null;
					if(title != null){
						brailleText += title + " ";
						speechClient.speak(priority, title);
					}
					if(summary != null){
						brailleText += summary + " ";
						speechClient.speak(priority, summary);
					}
					roleType = BrailleCommon.ROLE_ListBox;
					roleState |= BrailleCommon.STATE_SUBMENU;
					bEnabled = pref.isEnabled();
				} else if(item instanceof PreferenceCategory){
					PreferenceCategory pref = (PreferenceCategory) item;
					title = (pref.getTitle() != null)? pref.getTitle().toString() : null;
					if(title != null){
						brailleText += title + " ";
						speechClient.speak(priority, title);
					}
				}
				
				// The position is counted among Preference rows that are not categories, and the
				// item is matched by identity. Example: for rows [Category, A, B, Category, C] and
				// item C, itemCount ends at 3 and thisIndex is 3, so "3 of 3" is spoken. thisIndex
				// stays -1 for categories.
				int thisIndex = -1, itemCount = 0;
				
				//Speak the item count
				if(!(item instanceof PreferenceCategory)){
					for(int i = 0; i < adapter.getCount(); ++i){
						Object listItem = adapter.getItem(i);
						if(listItem instanceof Preference && !(listItem instanceof PreferenceCategory)){
							++itemCount;
						}
						if(listItem == item){
							thisIndex = itemCount;
						}
					}

					boolean bTurnOffListNumbering = false;
				    SharedPreferences sharedPreferences = accessibleActivityUtil.getSharedPreferences();
				    if(sharedPreferences != null){
				    	// When this setting is true, the "n of m" phrase is not spoken, but the
				    	// position and count are still passed to braille.
				    	bTurnOffListNumbering = sharedPreferences.getBoolean("access_commonprefs_turnofflistnumbering", false);
				    }
				    
					if(thisIndex > 0 && !bTurnOffListNumbering){
						speechClient.speak(priority, (thisIndex) + " " + getString(R.string.access_generic_of) + " " + itemCount);
					}
					
					// Disabled state is spoken only for rows that are not categories, but the
					// braille disabled flag below is set for any row.
					if(!bEnabled){
						speechClient.speak(priority, getString(R.string.access_disabled));
					}
				}
				
				if(!bEnabled){
					roleState |= BrailleCommon.STATE_DISABLED;
				}
				
				//update braille
				if(brailleClient != null){
					brailleClient.setBrailleStartPosition(BrailleCommon.OUTPOS_START);
					// The count is passed only when the row was found in the count; otherwise -1
					// is sent for both position and count.
					brailleClient.appendRole(brailleText.trim(), roleType, thisIndex, (thisIndex != -1)? itemCount : -1, roleState, -1, -1, -1, -1);
					brailleClient.render();
				}
			}
		}
		
	}

	/**
	 * Internal selection of a new item.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Reset internal info.
		internalSelectedItem = position;
		// Both typed references are cleared first, so at most one of them matches the new row.
		// onTouchAction uses them to choose between entering a screen and clicking a row.
		selectedPreferenceScreen = null;
		selectedCheckBoxPreference = null;
		
		// Attempt to recognize type of item.
		Object selectedObject = parent.getItemAtPosition(position);
		if (selectedObject instanceof PreferenceScreen) {
			selectedPreferenceScreen = (PreferenceScreen) selectedObject;
		}
		else if (selectedObject instanceof CheckBoxPreference) {
			selectedCheckBoxPreference = (CheckBoxPreference) selectedObject;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	/** 
	 * Moves the selected item in the list.
	 *
	 * @param add add to the selected item to move to.
	 * */
	private void move(int add) {
		// Get accessible preference list.
		int count = currentList.getCount();
		// Reads the position recorded by onItemSelected, not the list's own selection; while it is
		// still -1, nothing moves.
		int selected = internalSelectedItem;
		ListAdapter adapter = currentList.getAdapter();
		
		// Is it valid?
		if ((count > 0) && (selected >= 0)) {
			// Determine selection.
			int index = selected + add;
			// Clamps to the list bounds. Example: with count 5, selected 3 and add +4, index
			// becomes 7 and is clamped to 4.
			if (index < 0) {
				index = 0;
			}
			else if (index >= (count - 1)) {
				index = count - 1;
			}
			
			// Search for first selectable item.
			if (add <= 0 && !(index == 0 && adapter.getItem(index) != null && adapter.getItem(index) instanceof PreferenceCategory)){
				while(index > 0 && adapter.getItem(index) != null && adapter.getItem(index) instanceof PreferenceCategory){
					--index;
				}
			}
			else{
				while(adapter.getItem(index) != null && adapter.getItem(index) instanceof PreferenceCategory){
					++index;
				}
			}
			
			// setSelection the new item.
			currentList.setSelection(index);
			
			// Speak the item at new position.
			speakItemAtPosition(20, index);
		}
	}
	
	/**
	 * Always returns true, so the gesture is consumed. A times value above 1 jumps to the last
	 * row; a single step goes through move(+1), which skips categories.
	 */
	@Override
	public boolean onTouchScrollDown(int times) {
		// Stop speech.
		if (speechClient != null) {
			// Earlier speech is stopped before the selection changes.
			speechClient.stop(20);
		}			
		// Notify focus change
		if (soundManager != null) {
			soundManager.notifyFocusChangeEvent();
		}
				
		if (times > 1) {
			// Jump to last element in the list.
			int count = currentList.getCount();
			if (count > 0) {
				int index = count - 1;
				currentList.setSelection(index);
				
				// Speak last element.
				if (speechClient != null) {
					speakItemAtPosition(20, index);
				}
			}
		}
		else {
			move(+1);
		}
		return true;
	}

	@Override
	public boolean onTouchScrollUp(int times) {
		// Stop speech.
		if (speechClient != null) {
			speechClient.stop(20);
		}			
		// Notify focus change
		if (soundManager != null) {
			soundManager.notifyFocusChangeEvent();
		}		
				
		// A times value above 1 jumps straight to row 0 without skipping a leading category;
		// otherwise move(-1) is used.
		if (times > 1) {
			// Jump to first element in the list.
			int count = currentList.getCount();
			if (count > 0) {
				int index = 0;
				currentList.setSelection(index);
				
				// Speak first element.
				if (speechClient != null) {
					speakItemAtPosition(20, index);
				}
			}
		}
		else {
			move(-1);
		}
		return true;
	}

	/**
	 * Pages backward by the number of visible child views, or wraps to the last row when already
	 * at the first selectable row. The times argument is not used.
	 */
	@Override
	public boolean onTouchScrollLeft(int times) {
		//Stop previous speech first
		if(speechClient != null){
			speechClient.stop(20);
		}
		
		//check for any elements in the list and that we aren't at the top, else move normally 
		int count = currentList.getCount();
		if(count != 0){
			int selected = internalSelectedItem;
			ListAdapter adapter = currentList.getAdapter();
			// The first selectable row is 0, or 1 when row 0 is a category; from there the
			// selection wraps around with a list loop sound.
			if(selected == 0 || (selected == 1 && (adapter.getItem(0) instanceof PreferenceCategory))){
				// Notify list loop.
				if (soundManager != null) {
					soundManager.notifyListLoopEvent();
				}
				
				//Get item counts, select bottom-most element
				int index = count - 1;
				currentList.setSelection(index);
				
				//Stop previous item speaking
				if (speechClient != null) {
					speechClient.stop(20);
				}
				
				//Speak new item
				speakItemAtPosition(20, index);			
			}
			else{
				// Notify focus change.
				if (soundManager != null) {
					soundManager.notifyFocusChangeEvent();
				}				
				
				//Get visible count, move up
				move(-currentList.getChildCount());
			}
		}
		return true;
	
	}

	@Override
	public boolean onTouchScrollRight(int times) {
		//stop previous item
		if (speechClient != null) {
			speechClient.stop(20);
		}
		
		//check to make sure there are items, and we aren't at the end
		int count = currentList.getCount();
		if(count != 0) {
			int selected = internalSelectedItem;
			ListAdapter adapter = currentList.getAdapter();
			boolean isAtBottom = true;
			
			//look through elements to see if there are any items left (categories don't count, but disabled items do)
			for(int i = selected+1; i < count; ++i){
				if(!(adapter.getItem(i) instanceof PreferenceCategory)){
					isAtBottom = false;
					break;
				}
			}

			if(isAtBottom){
				int index;
				// Finds the first row that is not a category, stopping at count-1 at the latest;
				// in the example above this is A at 1.
				for(index = 0; index < count-1; ++index){
					if(!(adapter.getItem(index) instanceof PreferenceCategory)){
						break;
					}
				}

				// Notify list loop.
				if (soundManager != null) {
					soundManager.notifyListLoopEvent();
				}

				currentList.setSelection(index);
				speakItemAtPosition(20, index);
				
				return true;
			}
			else{
				// Notify focus change.
				if (soundManager != null) {
					soundManager.notifyFocusChangeEvent();
				}				
				
				// Pages forward by the visible child count; move clamps the result to the last
				// row.
				move(currentList.getChildCount());
				return true;
			}
		}
		return true;
	}

	@Override
	public boolean onTouchAction() {
		// Sub-screens are entered through this activity's own history rather than by clicking, so
		// the back key can return to them.
		if (selectedPreferenceScreen != null) {
			enterSelectedScreen();
		}
		else {
			try{
				// Activate the selected item.
				boolean success = (currentList.performItemClick(currentList.getChildAt(internalSelectedItem), internalSelectedItem, currentList.getItemIdAtPosition(internalSelectedItem)));
				Log.e("EDIT", "Activating setting... success " + success);
			}
			catch(Exception e){
				Log.e("EDIT", "Activating setting... not success " + e);
				if(selectedCheckBoxPreference != null){
					// Click failed, toggle the value manually.
					selectedCheckBoxPreference.setChecked(!selectedCheckBoxPreference.isChecked());
				}
			}
			
			// Activating the checkbox with key accessibility_commonprefs_privacyscreen also passes
			// option 1013 to the utility's quick menu handler, the same handler
			// onQuickMenuOptionSelected uses.
			if(selectedCheckBoxPreference != null && selectedCheckBoxPreference.getKey() != null && selectedCheckBoxPreference.getKey().compareTo("accessibility_commonprefs_privacyscreen") == 0){
				int COMMON_QUICK_MENU_SCREENCURT = 1013;
				accessibleActivityUtil.onQuickMenuOptionSelected(COMMON_QUICK_MENU_SCREENCURT);
			}
			
			// Speak current item.
			if (speechClient != null) {
				// The row is announced again after activation, so a changed value such as a new
				// checked state is heard.
				speechClient.stop(20);
				speakItemAtPosition(20, internalSelectedItem);
			}
		}
		return true;
	}

	/**
	 * Returns true here, so every screen except the input-method one below is entered; because the
	 * method is public, a subclass can override it to refuse entry.
	 */
	public boolean canEnterScreen(PreferenceScreen selectedPreferenceScreen){
		return true;
	}
	
	private void enterSelectedScreen() {
		if (selectedPreferenceScreen != null) {
			// This screen, matched by key ignoring case, is never pushed on the history. The
			// runnable given to warnExitOutside opens the system input-method picker.
			if(selectedPreferenceScreen.getKey() != null && selectedPreferenceScreen.getKey().compareToIgnoreCase("accessibility_commonpref_virtualkeyboard_advanced_changesystemim") == 0){
				accessibleActivityUtil.warnExitOutside(new Runnable(){
					@Override
					public void run(){
						InputMethodManager im = (InputMethodManager)
							AccessiblePreferenceActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
						im
							.showInputMethodPicker();
					}
				});
			}
			else if(canEnterScreen(selectedPreferenceScreen)){
				// Add to hierarchy.
				screenHistory.addElement(selectedPreferenceScreen);
				
				// Now set it as the current preference screen.
				setPreferenceScreen(selectedPreferenceScreen);
				configureScreen(getPreferenceScreen());
				
				if (speechClient != null) {
					speechClient.stop(20);
				}
				
				// Announce current screen.
				speakCurrentScreenInfo();
			}
		}
	}
	
	/**
	 * Configure a screen
	 * @param prefGroup screen to configure
	 */
	void configureScreen(PreferenceGroup prefGroup){
		// Walks the group and its nested groups. The whole walk is inside one try, so an exception
		// stops the rest of the walk and is only logged.
		try{
			for(int x = 0; x < prefGroup.getPreferenceCount(); ++x){
				// Get preference.
				Preference pref = prefGroup.getPreference(x);
				
				if(pref != null){
					if(AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(getApplicationContext())){
						// When this check is true, rows with any of these five keys are removed
						// from the group.
						final String[] screenNamesToRemove = {
								"accessibility_commonpref_speech",
								"accessibility_commonpref_braille",
								"accessibility_commonpref_editing",
								"accessibility_commonpref_soundandvibration",
								"access_commonprefs_srspeaksystemnotifications"
						};
						final int screenKeyCount = screenNamesToRemove.length;
						boolean skip = false;
						for(int l = 0; l < screenKeyCount; ++l){
							if(pref.getKey() != null && (pref.getKey().equals(screenNamesToRemove[l]))){
								if(prefGroup.removePreference(pref)){
									// We need to adjust preference index.
									--x;
									skip = true;
								}
								break;
							}
						}
						if(skip) continue;
					}
					
					if(pref.getKey() != null && pref.getKey().equalsIgnoreCase("accessibility_commonprefs_privacyscreen")){
						SharedPreferences sharedPreferences = accessibleActivityUtil.getSharedPreferences();
						if(sharedPreferences != null){
							((CheckBoxPreference)pref).setChecked(sharedPreferences.getBoolean("accessibility_commonprefs_privacyscreen", false));
						}
					}
					else if(pref.getKey() != null && pref.getKey().equalsIgnoreCase("accessibility_commonpref_braille")){
						// Without braille support installed, the braille screen is removed.
						// Because of the continue below, it is not descended into.
						if(!(brailleClient.isBrailleInstalled())){
							if(prefGroup.removePreference(pref)){
								// We need to adjust preference index.
								--x;
								continue;
							}
						}
						else{
							try{
								AccessibleListPreference pairedDeviceList = (AccessibleListPreference)prefGroup.findPreference("access_commonprefs_brailledevice");
								Log.e("EDIT", "Current Paired Device: <" + pairedDeviceList.getValue() + ">");
								BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
								// The device list is disabled when there is no adapter, Bluetooth
								// is off, or there are no bonded devices; its earlier entries are
								// left as they were.
								if(btAdapter == null || 
										btAdapter.getState() != BluetoothAdapter.STATE_ON || 
										btAdapter.getBondedDevices().size() <= 0){
									pairedDeviceList.setEnabled(false);
								}
								else{
									Set<BluetoothDevice> deviceList = btAdapter.getBondedDevices();
									Vector<CharSequence> deviceListNames = new Vector<CharSequence>();
									Vector<CharSequence> deviceListValues = new Vector<CharSequence>();
									for(BluetoothDevice device : deviceList){
										// Entries are the device names and values are each
										// device's getAddress(), in the order the bonded set
										// iterates. A missing or wrongly typed device preference
										// ends up in the catch below.
										deviceListNames.add(device.getName());
										deviceListValues.add(device.getAddress());
									}
									
									pairedDeviceList.setEntries(deviceListNames.toArray(new CharSequence[0]));
									pairedDeviceList.setEntryValues(deviceListValues.toArray(new CharSequence[0]));
								}
							}
							catch(Exception e){
								Log.e("EDIT", "EXCEPTION BUILDING BRAILLE DEVICE LIST: " + e);
							}
						}
					}
					else if(pref.getKey() != null && pref.getKey().compareToIgnoreCase("accessibility_commonpref_speech") == 0){
						try{
							AccessibleListPreference voiceListPref = (AccessibleListPreference)prefGroup.findPreference("access_commonprefs_ttsvoice");
							if(voiceListPref != null){
								Vector<CharSequence> voiceListStr = new Vector<CharSequence>();
								Vector<CharSequence> voiceListValues = new Vector<CharSequence>();
								VocalizerVoice[] voiceList = getSpeechClient().getVEVoiceList();
								if(voiceList != null){
									for(int i = 0; i < voiceList.length; ++i){
										voiceListStr.add(voiceList[i].getVoiceName() + " (" + voiceList[i].getLanguage() + ")");
										// Each voice shows as "name (language)" with the value
										// "vocalizer*name*language"; for a voice V in language L,
										// that is "V (L)" and "vocalizer*V*L".
										voiceListValues.add("vocalizer*" + voiceList[i].getVoiceName() + "*" + voiceList[i].getLanguage());
									}
								}
								// The system speech entry is always appended last, whether or not
								// any voices were found.
								voiceListStr.add(getString(R.string.access_commonprefs_usesystemtts_itemname));
								voiceListValues.add("system");
								voiceListPref.setEntries(voiceListStr.toArray(new CharSequence[0]));
								voiceListPref.setEntryValues(voiceListValues.toArray(new CharSequence[0]));
								
								// The default is the first value, meaning the first voice, or
								// "system" when no voice list came back.
								voiceListPref.setDefaultValue(voiceListValues.get(0));
							}
						}
						catch(Exception e){
							Log.e("EDIT", "enterSelectedScreen EXCEPTION: " + e);
						}
					}

					// Is it a preference group?
					if (pref instanceof PreferenceGroup) {
						// Yes, it is. Process recursively.
						configureScreen((PreferenceGroup) pref);
					}
				}
			}
		}
		catch(Exception e){
			Log.e("EDIT", "configureScreen EXCEPTION: " + e);
		}		
	}
	
	// =====================================================================
	// Event overrides.
	// =====================================================================
	
	/**
	 * Method for dispatching key events (hook to catch back button)
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = true;
		int keyCode = event.getKeyCode();
		int action = event.getAction();
		
		// Catch back button.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// Only the down event of back is handled here. The up event, and back on the root
				// screen, fall through to super.dispatchKeyEvent.
				if (screenHistory.size() > 1) {
					// Remove current screen.
					int top =  screenHistory.size() - 1;
					screenHistory.remove(top);
					
					// Retrieve predecessor screen.
					top =  screenHistory.size() - 1;
					PreferenceScreen screen = screenHistory.elementAt(top);
						
					// Trigger back walking the predecessor screen.				
					if (speechClient != null) {
						speechClient.stop(20);
					}
					
					// Display previous screen.
					setPreferenceScreen(screen);
					
					// Speak screen info.
					speakCurrentScreenInfo();
					
					return handled;
				}
			}
		}
		else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			// Acts on key up, but both down and up are consumed, so the list never handles these
			// keys itself.
			if (action == KeyEvent.ACTION_UP) {
				onTouchAction();
			}
			return handled;
		}
		else if (event.getKeyCode() == KeyEvent.KEYCODE_SPACE) {
			// Consumed without action.
			return handled;
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			if (action == KeyEvent.ACTION_UP) {
				// The D-pad maps to single-step gestures: up and down move one row, while left and
				// right page through the list or wrap at its ends.
				onTouchScrollDown(1);
			}
			return handled;
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			if (action == KeyEvent.ACTION_UP) {
				onTouchScrollUp(1);
			}
			return handled;
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			if (action == KeyEvent.ACTION_UP) {
				onTouchScrollLeft(1);
			}
			return handled;
		}
		else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			if (action == KeyEvent.ACTION_UP) {
				onTouchScrollRight(1);
			}
			return handled;
		}			

		handled = super.dispatchKeyEvent(event);		
		
		return handled;			
	}	

	
	// =====================================================================
	// Review cursor.
	// =====================================================================
	
	/**
	 * Get the item at a specific x,y location
	 * @param x x location
	 * @param y y location
	 * @return item location, -1 if not found 
	 */
	private int getItemFromPosition(int x, int y) {
		// Sanity check
		if (currentList != null) {      
			// Child views are numbered from the first visible row, so a child's index plus first
			// gives the adapter position.
			int first = currentList.getFirstVisiblePosition();

			for (int index = 0; index < currentList.getChildCount(); ++index) {
				View child = currentList.getChildAt(index);
				int childPosition = index + first;
				if (child != null) {
					int[] location = new int[2];
					child.getLocationInWindow(location);
					int cX= location[0];
					int cY= location[1];      
					int cX1 = cX + child.getWidth();
					int cY1 = cY + child.getHeight();
					// The point must be in window coordinates, matching getLocationInWindow, and
					// right and bottom edges are exclusive. Example: if the first visible row is 5
					// and child 2 contains the point, the result is 7.
					if((x >= cX && x < cX1) && (y >= cY && y< cY1 )) { 
						return index + first; 
					}
				}
			}
		} 
		return -1;	
	}

	/**
	 * Called when review cursor enters container.
	 */
	@Override
	public void onReviewCursorEnter() {
		if (speechClient != null) {
			speechClient.stop(40);
			speechClient.speak(40, getString(R.string.access_list_review_name));
		}
		// Resetting ensures that the first move after entering always announces a row, even one
		// heard before.
		prevReviewSelectedItem = -1;
	}

	/**
	 * Called when review cursor leaves container.
	 */
	@Override
	public void onReviewCursorLeave() {
		// nothing for now.
	}

	
	/**
	 * Called when review cursor moves over a specific location 
	 * during an object exploration mode.
	 * @param x x position.
	 * @param y y position.
	 */
	@Override
	public void onReviewCursorMove(int x, int y) {
		// Is list valid?
		if (currentList != null) {
			int realItem = getItemFromPosition(x, y);
			// Speaks only when the pointer reaches a different row, so movement within the same
			// row stays silent. Exploration uses priority 18.
			if ((realItem != -1) && (realItem != prevReviewSelectedItem)) {
				prevReviewSelectedItem = realItem;
				
				//speak new item
				if(speechClient != null){
					speechClient.stop(18);
				}
				speakItemAtPosition(18, prevReviewSelectedItem);
				
				//notify change of focus
				if(soundManager != null){
					soundManager.notifyFocusExploreEvent();
				}
			}
		}		
	}

	/**
	 * Selects and speaks the item at the given location.
	 * @param x x position.
	 * @param y y position.
	 */
	@Override
	public void onReviewMoveToPosition(int x, int y){
		// The selection changes only when a row is found under the point; the focus request, sound
		// and speech run either way.
		int item = getItemFromPosition(x, y);
		if(item != -1){
			//set selection of new item
			currentList.setSelection(item);
		}
		currentList.requestFocus(AccessibleView.FOCUS_NO_SPEAK);
		
		//play notification sound
		if(soundManager != null){
			soundManager.notifyFocusChangeEvent();
		}
		
		//speak
		speakItemAtPosition(20, item);
	}

	/**
	 * Called when review cursor is deactivated.
	 */
	@Override
	public void onReviewCursorDeactivated() {
		// Set focus to top-level accessible view.
		currentList.requestFocus(AccessibleView.FOCUS_NO_SPEAK);
		//set item for focusing
		if (prevReviewSelectedItem != -1) {
			// Leaves the list selection on the last row explored, so normal navigation continues
			// from there.
			currentList.setSelection(prevReviewSelectedItem);
		}
	}		
	
	// =====================================================================
	// Activity callbacks.
	// =====================================================================
	
	@Override
	public void speak(int priority) {
	}
	
	/**
	 * Notifies that calling service was connected
	 */
	@Override
	public void onNotificationServiceConnected(){
		
	}
	
	/**
	 * Notifies that calling service was disconnected
	 */
	@Override
	public void onNotificationServiceDisconnected(){
		
	}	
	
	@Override
	public SpeechClient getSpeechClient(){
		// Returns the cached field, which is null before OnInitializeComplete; the other getters
		// below ask the utility on each call.
		return speechClient;
	}

	@Override
	public BrailleClient getBrailleClient(){
		return accessibleActivityUtil.getBrailleClient();
	}

	@Override
	public AccessibilityInputManager getAccessibilityInputManager() {
		return accessibleActivityUtil.getAccessibilityInputManager();
	}
	
	@Override
	public SharedPreferences getSharedPreferences() {
		return accessibleActivityUtil.getSharedPreferences();
	}

	@Override
	public TextProcessor getTextProcessor() {
		return accessibleActivityUtil.getTextProcessor();
	}

	@Override
	public SoundManager getSoundManager() {
		return accessibleActivityUtil.getSoundManager();
	}

	@Override
	public AccessibleActivityUtil getAccessibleActivityUtil(){
		return accessibleActivityUtil;
	}
	
	/**
	 * After a dialog closes, restores the input manager's top-level view, review cursor element,
	 * event window and root view, then turns off the virtual keyboard and announces the screen
	 * again.
	 */
	public void onDialogDismissed(){
		// Restore top-level accessible view as a dialog may have
		// replaced it.
		accessibleActivityUtil.getAccessibilityInputManager().setTopLevelAccesibleView(this);
		accessibleActivityUtil.getAccessibilityInputManager().getReviewCursor().setTopLevelReviewCursorElement(this);

		// Tell accessibility input manager about this top-level event window.
		accessibleActivityUtil.getAccessibilityInputManager().setEventWindow(getWindow());
		accessibleActivityUtil.getAccessibilityInputManager().setView((ViewGroup)getWindow().getDecorView());

		// Restart touchscreen event handling by deactivating the virtual keyboard.
		accessibleActivityUtil.getAccessibilityInputManager().deactivateVirtualKeyboard(false);
		
		// Compose message about current dialog and speak it.
		if (speechClient != null) {
			speechClient.stop(20);
		}
		speakCurrentScreenInfo();		
	}
	
	/**
	 * Speaks the current screen name, number of elements in the list,
	 * and initial item.
	 */
	private void speakCurrentScreenInfo() {
		// Runs 200 ms later on the list's thread; the screen, list and speech client are checked
		// when it runs, not when it is scheduled.
		currentList.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Get current preference screen.
				PreferenceScreen screen = getPreferenceScreen();

				// Do we have a valid screen and are all components active?
				if ((screen != null) && (currentList != null) && (speechClient != null)) {
					// Get screen name.
					String screenName = (screen.getTitle() != null)? screen.getTitle().toString() : null;

					// Prepare instrumentation class for focus change.
					Instrumentation inst = new Instrumentation();
					// Leaves touch mode unless the check is true; with the two focus requests that
					// follow, this gives the list a selected row to announce.
					if(!AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(getApplicationContext())){
						inst.setInTouchMode(false);
					}

					// Finally, force focus change.
					currentList.requestFocusFromTouch();
					currentList.requestFocus();

					if (screenName != null) {
						// The screen name is spoken at priority 15, then the generic list name and
						// the selected row at priority 10.
						speechClient.speak(15, screenName);
					}
					speechClient.speak(10, getString(R.string.access_list_name));

					// Speak the selected item in the new screen.
					speakItemAtPosition(10, currentList.getSelectedItemPosition());
				}
			}
		}, 200);
	}
	
    /**
     * Notification that a preference in the tree has been clicked.
     */
	@Override
	public boolean onPreferenceTreeClick(
			PreferenceScreen preferenceScreen, 
			Preference preference) {
		if(AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(getApplicationContext())){
			// When the check is true, these three keyed screens go through onTouchAction, which
			// pushes them on the history and announces them. super is still called afterwards for
			// every click.
			if(preference instanceof PreferenceScreen && preference.getKey() != null){
				if(preference.getKey().compareToIgnoreCase("settings_phone_ringtoneselectionscreen") == 0 ||
						preference.getKey().compareToIgnoreCase("settings_phone_notificationselectionscreen") == 0 ||
						preference.getKey().compareToIgnoreCase("settings_ma_setdefaultlauncher") == 0){
					selectedPreferenceScreen = (PreferenceScreen)preference;
					onTouchAction();
				}
			}
			
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
	@Override
	public void onHandleSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
		
	}
	
	@Override
	public void populateQuickMenu(AccessibleOptionsMenu optionsMenu){
		
	}	
	
	@Override
	public boolean onHandleQuickMenuOptionSelected(int selectedOption){
		return false;
	}

	// =====================================================================
	// Helper methods.
	// =====================================================================
	/**
	 * Set a specified SharedPreference object into
	 * this Preference Activity group
	 * @param prefs SharedPreference to try setting
	 * @return true if successful, false if exception
	 */
	protected boolean setSharedPreferences(SharedPreferences prefs){
		boolean success = true;
		try{
			PreferenceManager mgr = getPreferenceManager();
			// Writes the private mSharedPreferences field through reflection. getDeclaredField
			// looks only at the exact runtime class, so a missing field, or any other failure, is
			// caught and returns false.
			Field f = mgr.getClass().getDeclaredField("mSharedPreferences");
			f.setAccessible(true);
			f.set(mgr, prefs);
		}
		catch (Exception e){
			Log.e("EDIT", "EXCEPTION SETTING PREFERENCES! " + e);
			success = false;
		}
		return success;
	}

	/**
	 * Sets the volume control stream
	 * @param streamType stream to set
	 */
	public void setVolControlStream(int streamType) {
		// Applies the stream both to the activity and to the input manager, whose presence is
		// assumed at this point.
		super.setVolumeControlStream(streamType);
		//Assume the activity has an accessibilityinputmanager
		accessibleActivityUtil.getAccessibilityInputManager().setVolumeControlStream(streamType);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);		
	}
	
	@Override
	public boolean onBrailleCommand(BrailleKeys keysState){
		return false;
	}
	
	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		// If the utility fills the event, true is returned and the default population is skipped.
		if( AccessibilityUIUtils.doDefaultPopulateAccessibilityEvent(this, event) ) {			
			return true;
		}
        return super.dispatchPopulateAccessibilityEvent(event);
    }

	@Override
	public AccessibleReviewList getReviewList() {
		// No review list is provided, so callers always receive null.
		return null;
	}

	@Override
	public void onQuickMenuDismissed() {
		
	}

	@Override
	public boolean onQuickMenuShow(AccessibleOptionsMenu optionsMenu) {
		accessibleActivityUtil.addQuickMenuCommonOptions(getAccessibilityInputManager(), optionsMenu);
		return true;
	}
	
	@Override
	public AccessibleActivityUIManager getActivityUIManager() {
		// No UI manager is provided, so callers always receive null.
		return null;
	}	
	
	@Override
	public void onQuickMenuOptionSelected(int selectedOption) {
		// The utility's result is ignored; the option is always passed on to it.
		if(accessibleActivityUtil.onQuickMenuOptionSelected(selectedOption)){
			
		}
	}	
}
