package es.cylatro.android.lib.accessibility.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.InputType;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.ui.AccessibilityUIUtils;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;

/**
 * AccessibleTimePicker It's a class that implements the functionality of the
 * TimePicker.
 * 
 */
 
public class AccessibleTimePickerCF extends FrameLayout {
	/** Start id for AccessibleButton and AccessibleEditView instances */
	private static int startId = 3000;
	/** Accessible edition textfield for the hours */
	private AccessibleEditView mHourEdit = null;
	/** Accessible edition textfield for the minutes */
	private AccessibleEditView mMinuteEdit = null;
	/** Accessible button for to choose between AM or PM */
	private AccessibleButton mAmPmButton = null;
    /** Text to speech client for speak selected data */
    private SpeechClient speechClient = null;
    /** Application's preferences */
    private SharedPreferences sharedPreferences = null;
    /**
     * Kept for creating the selection menu and for the accessibility event check.
     */
    private Context context = null;
    /** Field handler for hours */
    private EditFieldHandler mHourFieldHandler = null;
    /** Field handler for minutes */
    private EditFieldHandler mMinuteFieldHandler = null;
    /** Store the current time*/
	private int mCurrentHour = 9;
	/**
	 * Time is held in 24-hour form (hour 0..23) in both display modes. The 12-hour view derives
	 * its index and AM/PM from this value.
	 */
	private int mCurrentMinute = 0;
	/** It is true the hour mode is 24h*/
	private boolean is24HourView = true;
	/** It is true the period PM is selected*/
	private boolean isPM = false;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Application's context
	 * @param attrs
	 *            Attributes for the component
	 * @param defStyle
	 */
	public AccessibleTimePickerCF(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		this.context=context;
		// load the layout
		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this layout lets the findViewById calls below find the child fields.
		inflater.inflate(R.layout.accessibility_timepicker, this, true);

		// get references to the child views
		mHourEdit = (AccessibleEditView) findViewById(R.id.access_timepicker_hourfield);
		mMinuteEdit = (AccessibleEditView) findViewById(R.id.access_timepicker_minutefield);
		mAmPmButton = (AccessibleButton) findViewById(R.id.access_timepicker_ampmbutton);

		// text insertion is not supported in the fields
		this.mHourEdit.setSupportsInsertText(false);
		this.mMinuteEdit.setSupportsInsertText(false);
		//
		this.mHourEdit.setId(AccessibleTimePickerCF.startId++);
		this.mMinuteEdit.setId(AccessibleTimePickerCF.startId++);
		this.mAmPmButton.setId(AccessibleTimePickerCF.startId++);
		// This keeps the next start in 3000..3999. For example, starting at 3998 assigns 3998,
		// 3999 and 4000, and the next start becomes 4001 % 1000 + 3000 = 3001.
		AccessibleTimePickerCF.startId %= 1000;
		AccessibleTimePickerCF.startId += 3000;
		//
		this.mHourEdit.setNavigationAllowed(false);
		this.mMinuteEdit.setNavigationAllowed(false);
		//
		this.mHourEdit.setCustomKeyboardEcho(AccessibleEditView.KeyboardEcho.eNone);
		this.mMinuteEdit.setCustomKeyboardEcho(AccessibleEditView.KeyboardEcho.eNone);
		//prompts to indicate the use of the edits
		this.mHourEdit.setPrompt(context.getString(R.string.access_timepicker_houredit_prompt));		
		this.mMinuteEdit.setPrompt(context.getString(R.string.access_timepicker_minuteedit_prompt));		
		// create field handlers
		this.mHourFieldHandler = new EditFieldHandler(this.mHourEdit);
		this.mMinuteFieldHandler = new EditFieldHandler(this.mMinuteEdit);
		// The handler replaces normal text input, so typed digits select list entries instead of
		// editing text.
		this.mHourEdit.setKeyListener(this.mHourFieldHandler);
		this.mMinuteEdit.setKeyListener(this.mMinuteFieldHandler);
		
		// if a non-MA system accessibility touch mode is active
		// the fields are not focusable by touch
    	if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(this.getContext())) {
    		this.mHourEdit.setFocusableInTouchMode(false);
			this.mMinuteEdit.setFocusableInTouchMode(false);
    	}
		
		// set click listener for the buttons
		this.mAmPmButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Moving the hour by 12 keeps it in 0..23 and flips the period, for example 9 to
				// 21. setCurrentHour runs first so the content description already holds the new
				// period when it is spoken.
				if(mCurrentHour>=12) setCurrentHour(mCurrentHour-12);
				else                 setCurrentHour(mCurrentHour+12);
				if(speechClient!=null){
					speechClient.speak(20, mAmPmButton.getContentDescription().toString());
				}
			}
		});
		
		// set the default values
		setIs24HourView(is24HourView);
		
		// The hour-to-minute links are fixed. updateControlNavigation adds the minute-to-button
		// links only when the button is shown.
		this.mHourEdit.setNextFocusDownId(this.mMinuteEdit.getId());
		this.mMinuteEdit.setNextFocusUpId(this.mHourEdit.getId());
		this.mHourEdit.setNextFocusRightId(this.mMinuteEdit.getId());
		this.mMinuteEdit.setNextFocusLeftId(this.mHourEdit.getId());

		updateControlNavigation();
	}
	public AccessibleTimePickerCF(Context context) {
		this(context, null);
	}
	public AccessibleTimePickerCF(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * This method is responsible for setting the default navigation of the controls.
	 */
	private void updateControlNavigation()
	{		
		if(this.mAmPmButton!=null && this.mAmPmButton.getVisibility() == View.VISIBLE) {
			this.mMinuteEdit.setNextFocusDownId(this.mAmPmButton.getId());
			this.mMinuteEdit.setNextFocusRightId(this.mAmPmButton.getId());
			this.mAmPmButton.setNextFocusUpId(this.mMinuteEdit.getId());
			this.mAmPmButton.setNextFocusLeftId(this.mMinuteEdit.getId());
		}
	}

	public void setIs24HourView(boolean flag){
		is24HourView=flag;
		updateDisplayValues();
		
		updateControlNavigation();
	}

	/**
	 * Hour is expected in 0..23 and minute in 0..59. An index at or beyond the list length leaves
	 * that field's text unchanged.
	 */
	public void setCurrentHourAndMinute(int hour,int minute){
		Log.e("EDIT","pre "+mCurrentHour+" post "+hour);
		mCurrentHour=hour;
		mCurrentMinute=minute;
		updateDisplayValues();
	}
	public void setCurrentHour(int hour){
		mCurrentHour=hour;
		updateDisplayValues();
	}
	public void setCurrentMinute(int minute){
		mCurrentMinute=minute;
		updateDisplayValues();
	}
	public int getCurrentHour(){
		return mCurrentHour;
	}
	public int getCurrentMinute(){
		return mCurrentMinute;
	}

	/** Sets the text to speech client
	 * @param sc The text to speech client instance*/
	public void setSpeechClient(SpeechClient sc){
		speechClient = sc;
	}

	/** Sets the application's preferences
	 * @param prefs The application's preferences*/
	public void setSharedPreferences(SharedPreferences prefs){
		sharedPreferences=prefs;
	}
	
	/**
	 * Set the mCurrentHour and mCurrentMinutes from UI
	 */
	private void updateDataFromUI()
	{
		// In 12-hour mode the hour field gives an index 0..11, and the current period decides the
		// result. In PM, picking "3" (index 3) gives 15. Picking "12" (index 0) gives 12 in PM and
		// 0 in AM.
		this.mCurrentMinute=this.mMinuteFieldHandler.getSelectedItem();
		if(this.is24HourView){ 
			this.mCurrentHour=this.mHourFieldHandler.getSelectedItem();
		}else{
			if( this.mCurrentHour>=12) { 
				this.mCurrentHour=this.mHourFieldHandler.getSelectedItem()+12; 
			}else{ 
				this.mCurrentHour=this.mHourFieldHandler.getSelectedItem();
			}
		}
	}
	
	/**
	 * Set the UI fields contets with currentHour and currentMinute. 
	 * The content is the correct consederer the mode is 24H or 12H.
	 */
	private void updateDisplayValues(){
		//Set and get display values
		String[] displayMinutes=new String[60];
		// Minutes are zero-padded, for example 5 becomes "05". 24-hour hours are not padded.
		for(int a=0;a<displayMinutes.length;a++){
			displayMinutes[a]=new String(""+a);
			if(displayMinutes[a].length()<2){
				displayMinutes[a]=new String("0"+displayMinutes[a]);
			}
		}

		String[] displayHours=null;
		if(is24HourView){
			displayHours=new String[24];
			for(int a=0;a<displayHours.length;a++){
				displayHours[a]=new String(""+a);
			}
		}else{
			// The list starts with "12", so the index equals hour % 12: both 0 and 12 select "12".
			displayHours=new String[]{"12","1","2","3","4","5","6","7","8","9","10","11"};
		}

		// The lists must be set before selecting, because the selection indexes into the new list.
		mHourFieldHandler.setDisplayValues(displayHours);
		mMinuteFieldHandler.setDisplayValues(displayMinutes);
		
		if(is24HourView){
			this.mAmPmButton.setVisibility(View.GONE);
			mMinuteFieldHandler.setSelectedItem(mCurrentMinute);
			mHourFieldHandler.setSelectedItem(mCurrentHour);
		}else{
			this.mAmPmButton.setVisibility(View.VISIBLE);
			mMinuteFieldHandler.setSelectedItem(mCurrentMinute);
			// For example, 15 selects index 3 ("3") and the button shows PM.
			mHourFieldHandler.setSelectedItem(mCurrentHour%12);
			
			if (mCurrentHour >= 12) {
				mAmPmButton.setText("PM");
				mAmPmButton.setContentDescription("P M");
			} else {
				mAmPmButton.setText("AM");
				mAmPmButton.setContentDescription("A M");
			}
		}
	}
	
	/* The following methods allow to access to the button and edit components,
	 * if the component must be adjusted to user preferences.
	 */
	
	/** Gets the hour edit field
	 * @return The hour edit field*/
	public AccessibleEditView getHourEdit(){
		return this.mHourEdit;
	}
	
	/** Gets the minute edit field
	 * @return The minute edit field*/
	public AccessibleEditView getMinuteEdit(){
		return this.mMinuteEdit;
	}
	
	/** Gets the PM/AM button 
	 * @return The PM/AM button*/
	public AccessibleButton getAmPmButton(){
		return this.mAmPmButton;
	}
	
	@Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		if (AccessibilityUIUtils.doDefaultPopulateAccessibilityEvent(this.context, event)) {
			// text has already been added by TalkBack or MT to the event list
			return true;
		} else {
			return super.dispatchPopulateAccessibilityEvent(event);
		}
    }

	/**
	 * Private class that implements the key listener for edition fields
	 */
	private class EditFieldHandler implements Runnable, KeyListener, AdapterView.OnItemClickListener, OnClickListener{
		/** The edit field*/
		private AccessibleEditView mEdit=null;
		/** Values displayed in the field (minutes padded to 2 digits) */
		private String[] mDisplayedValues=null;
		/**
		 * Digits typed so far that matched an entry. lastMatchTime of -1 means no key has been
		 * typed yet.
		 */
		private String internalMatch=null;
		/** It contains the position of the selected item in the list of displayed values */
		private int selectedItem=0;
		/** Menu options to choose the values */
		private AccessibleOptionsMenu selectionMenu=null;
		private long lastMatchTime=-1;

		/**
		 * Create a new handler for the argument field
		 * @param field
		 */
		EditFieldHandler(AccessibleEditView field){
			mEdit=field;
			mEdit.setOnClickListener(this);
		}

		public void setDisplayValues(String[] ar){ mDisplayedValues=ar; }
		public int getSelectedItem(){ return selectedItem; }

		/*
		 * KeyListener Methods
		 */
		public void clearMetaKeyState(View view, Editable content, int states) {}

		/**
		 * Accepts numbers only
		 */
		public int getInputType() {
			return InputType.TYPE_CLASS_NUMBER;
		}

		public boolean onKeyDown(View view, Editable text, int keyCode, KeyEvent event) {
			boolean ret=false;

			int unicodeCharacter=event.getUnicodeChar();

			// Keys without a character, other than DEL and CLEAR, are left unhandled.
			if(unicodeCharacter==0 && keyCode!=KeyEvent.KEYCODE_DEL && keyCode!=KeyEvent.KEYCODE_CLEAR){
				ret=false;
			}else{
				//Set the timeout to undo internal-match
				if(keyCode!=KeyEvent.KEYCODE_DEL && keyCode!=KeyEvent.KEYCODE_CLEAR){
					// A key more than 5000 ms after the previous one starts a new match instead of
					// extending the old digits.
					if(lastMatchTime==-1 || System.currentTimeMillis()-lastMatchTime>5000) internalMatch=null;
					lastMatchTime=System.currentTimeMillis();

					//Generate match-tmp string
					String matchTmp=new String();
					if(internalMatch!=null) matchTmp+=internalMatch;
					if(Character.isDigit(unicodeCharacter)) matchTmp+=Character.getNumericValue(unicodeCharacter);

					// Digits accumulate. In the minute field, "1" then "5" selects 15. If "15"
					// then "7" gives no entry, the "7" alone is tried next.
					int foundItem=findDisplayCandidate(matchTmp);
					if(foundItem!=-1){
						internalMatch=matchTmp;
						if(setSelectedItem(foundItem)){
							updateDataFromUI();
							postDelayed(this, 500);
						}
					}else{
						matchTmp=new String();
						if(Character.isDigit(unicodeCharacter)) matchTmp+=Character.getNumericValue(unicodeCharacter);

						foundItem=findDisplayCandidate(matchTmp);
						if(foundItem!=-1){
							internalMatch=matchTmp;
							if(setSelectedItem(foundItem)){
								updateDataFromUI();
								postDelayed(this, 500);
							}
						}else{
							internalMatch=null;
						}
					}
				}else{
					// DEL or CLEAR selects index 0: "00" for minutes, and "0" or "12" for hours.
					internalMatch=null;
					if(setSelectedItem(0)){
						updateDataFromUI();
						postDelayed(this, 500);
					}
				}
				// Every character key is consumed, even one that matched nothing, so no text is
				// inserted directly.
				ret=true;
			}
			return ret;
		}

		public boolean onKeyOther(View view, Editable text, KeyEvent event) { return false; }
		public boolean onKeyUp(View view, Editable text, int keyCode,KeyEvent event) { return false; }

		public void run(){
			if(speechClient!=null){
				// The field is spoken at priority 20 after clearing earlier speech at the same
				// level.
				speechClient.stop(20);
				speechClient.speak(20,mEdit.getText().toString());
			}
		}

		/**
		 * Finds the value in display list that match with candidate (integer search)
		 * @param candidate String that it could be integer containing the displayed value searched
		 * @return The index in the diplay list or -1 if nothing is found
		 */
		public int findDisplayCandidate(String candidate){
			// The comparison is numeric, so "05" matches "5" and "12" matches index 0 of the
			// 12-hour list. Entries that fail to parse are skipped, and the first match wins.
			int result=-1;

			if(mDisplayedValues!=null && mDisplayedValues.length!=0 && candidate!=null){
				try{
					for(int a=0;a<mDisplayedValues.length;a++){
						Log.i("EDIT",mDisplayedValues[a]+" "+candidate);
						try{
							if(new Integer(mDisplayedValues[a]).intValue()==new Integer(candidate).intValue()){
								result=a;
								break;
							}
						}catch(Exception e){}
					}
				}catch(Exception e){}
			}

			return result;
		}

		/**
		 * Change the new selected item on edit field
		 * @param si Index of the selected item
		 * @return The result of the operation
		 */
		public boolean setSelectedItem(int si){
			boolean ret=false;

			// Returns false and leaves the field unchanged when no list is set or the index is not
			// below its length.
			if(mDisplayedValues!=null && si<mDisplayedValues.length){
				//Select text on AccessibleEdit
				mEdit.setText(mDisplayedValues[si]);
				selectedItem=si;
				ret=true;
			}

			return ret;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The clicked row id is used as the list index.
			int index=(int)id;
			if(setSelectedItem(index)){
				updateDataFromUI();
				postDelayed(this, 500);
			}
			// The menu is closed after any pick, even one rejected by setSelectedItem.
			selectionMenu.cancel();
		}

		@Override
		public void onClick(View v) {
			if(mDisplayedValues!=null){
				// A new menu is built on each click, listing every displayed value with the
				// current selection preselected.
				selectionMenu = new AccessibleOptionsMenu(context);
				selectionMenu.setSpeechClient(speechClient);
				selectionMenu.setSharedPreferences(sharedPreferences);
				for(int a=0; a<mDisplayedValues.length; a++){
					selectionMenu.addOption(a, mDisplayedValues[a]);
				}

				if(selectedItem!=-1) selectionMenu.setDefaultSelectedItem(selectedItem);
				selectionMenu.setItemClickListener(this);
				selectionMenu.show();
			}
		}
	}
}
