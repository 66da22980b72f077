package es.cylatro.android.lib.accessibility.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.InputType;
import android.text.format.DateFormat;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import es.cylatro.android.lib.accessibility.R;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.speech.SpeechClient;
import es.cylatro.android.lib.accessibility.ui.AccessibilityUIUtils;
import es.cylatro.android.lib.accessibility.util.AccessibilityApplicationBase;

import java.util.Calendar;

public class AccessibleDatePickerCF extends FrameLayout {

	private AccessibleEditView mDayEdit = null;
	private AccessibleEditView mYearEdit = null;
    private AccessibleSpinner mMonthButton = null;
	private SpeechClient speechClient = null;
	private SharedPreferences sharedPreferences = null;
        private Context context = null;

	private EditFieldHandler mDayFieldHandler = null;
	private EditFieldHandler mYearFieldHandler = null;

    private int mCurrentDay = 0;
    private int mCurrentMonth = 0;
    private int mCurrentYear = 0;
    private Calendar currentDate = null;

	private boolean mIsValidDay = true;
	private boolean mIsValidMonth = true;
	private boolean mIsValidYear = true;

  private Calendar realDate = null;

	private int yearBeforeAfter = 20;
	private int defaultYearIndex = 0;

	private static int startId = 1000;

	public AccessibleDatePickerCF(Context context) {
		this(context, null);
	}

	public AccessibleDatePickerCF(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AccessibleDatePickerCF(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
                this.context = context;

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.accessibility_datepicker, this, true);

		mDayEdit = (AccessibleEditView)findViewById(R.id.access_datepicker_dayfield);
		mYearEdit = (AccessibleEditView)findViewById(R.id.access_datepicker_yearfield);
		mMonthButton = (AccessibleSpinner)findViewById(R.id.access_datepicker_monthbutton);

		mDayEdit.setSupportsInsertText(false);
		mYearEdit.setSupportsInsertText(false);

		if (AccessibilityApplicationBase.isNonMASystemAccessibilityTouchActive(getContext())) {
		    mDayEdit.setFocusableInTouchMode(false);
		    mYearEdit.setFocusableInTouchMode(false);
		}

        // Assign the child widgets IDs from a rotating range starting at 1000, so that next focus IDs
        // set on other widgets involving this date picker are not ambiguous.
        mDayEdit.setId(startId++);
        mYearEdit.setId(startId++);
        mMonthButton.setId(startId++);

        // Keeps the shared counter between 1000 and 1999, so IDs are reused after many pickers.
        // Each picker takes three IDs, and the wrap happens when the counter passes 1999: 2002
        // becomes 1002.
        startId = startId % 1000 + 1000;

        mDayEdit.setNavigationAllowed(false);
        mYearEdit.setNavigationAllowed(false);

		// We use custom key processing for this widget's EditText components.
        mDayEdit.setCustomKeyboardEcho(AccessibleEditView.KeyboardEcho.eNone);
        mYearEdit.setCustomKeyboardEcho(AccessibleEditView.KeyboardEcho.eNone);

        // We supply prompts.
	    mDayEdit.setPrompt(context.getString(R.string.access_datepicker_dayedit_prompt));
	    mYearEdit.setPrompt(context.getString(R.string.access_datepicker_yearedit_prompt));

		mDayFieldHandler = new EditFieldHandler(mDayEdit, false);
		mYearFieldHandler = new EditFieldHandler(mYearEdit, true);

		// Set these key listeners to supply our own custom key handling for the fields.
		mDayEdit.setKeyListener(mDayFieldHandler);
		mYearEdit.setKeyListener(mYearFieldHandler);

		// currentDate is the edited value. realDate is the anchor for the year list and for the
		// DEL/CLEAR year reset.
		currentDate = Calendar.getInstance();
  		realDate = Calendar.getInstance();
                
                // Month list.
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(context,
                             R.array.access_datepicker_months, android.R.layout.simple_spinner_item);

                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                mMonthButton.setAdapter(adapter);
                mMonthButton.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Closing the month list recomputes the date, which clamps the day to the
                        // new month's length.
                        updateDataFromUI();
                    }

                });
                
                // What order do we display the fields in, based on the locale?
                try {
                    LinearLayout parent = (LinearLayout)findViewById(R.id.access_datepicker_parent);
                    // Fields are re-added in the locale's order, and the focus links are set
                    // afterwards. The IDs must already be assigned at this point. If this fails,
                    // the failure is only logged and just the fields added before it remain.
                    parent.removeAllViews();

                    char[] format = android.text.format.DateFormat.getDateFormatOrder(context);

                    View prevControl = null;

                    for (char c : format) {
                        View addedView = null;
                        
                        if (c == 'd') {
                            addedView = mDayEdit;
                        } else if (c == 'M') {
                            addedView = mMonthButton;
                        } else if (c == 'y') {
                            addedView = mYearEdit;
                        }

                        if (addedView != null) {
                            parent.addView(addedView);

                            if (prevControl != null) {
                                // Consecutive fields are linked both ways, for down/right and for
                                // up/left.
                                prevControl.setNextFocusDownId(addedView.getId());
                                prevControl.setNextFocusRightId(addedView.getId());
                                addedView.setNextFocusUpId(prevControl.getId());
                                addedView.setNextFocusLeftId(prevControl.getId());
                            }

                            prevControl = addedView;
                        }
                    }
                } catch (Exception e) {
                        Log.e("EDIT", "EXCEPTION reordering date picker views: " + e);
                }

  		updateDisplayValues();
	}
        
	public void setCurrentDate(Calendar calendar) {
		// Copies keep later changes to the caller's Calendar out of the picker. realDate also
		// re-centres the year list on this date.
		currentDate = (Calendar) calendar.clone();
		realDate = (Calendar) calendar.clone();

		updateDisplayValues();
	}

	public Calendar getCurrentDate() {
		// This returns the internal instance itself, so changes made by the caller alter the
		// picker's date without refreshing the fields.
		return currentDate;
	}

	public void setSpeechClient(SpeechClient sc) {
		speechClient = sc;
	}

	public void setSharedPreferences(SharedPreferences prefs) {
		sharedPreferences = prefs;
	}

	private void updateDataFromUI()
	{
		// Day items are "1".."n", so index 0 is day 1.
		mCurrentDay = mDayFieldHandler.getSelectedItem() + 1;
		// The spinner position is used directly as the zero-based Calendar.MONTH, so the months
		// array must be in calendar order.
		mCurrentMonth = mMonthButton.getSelectedItemPosition();
		// The year list holds realDate's year -20 through +19, so index 20 is realDate's own year
		// and index 0 is twenty years earlier.
		mCurrentYear = realDate.get(Calendar.YEAR) + mYearFieldHandler.getSelectedItem() - yearBeforeAfter;

		// Move to day 1 first so getActualMaximum reports the target month's length. The day is
		// clamped before it is applied, so a selected 31 becomes 30 in a 30-day month instead of
		// being carried over into the next month.
		currentDate.set(mCurrentYear, mCurrentMonth, 1);
		if (mCurrentDay > currentDate.getActualMaximum(Calendar.DAY_OF_MONTH)) {
			mCurrentDay = currentDate.getActualMaximum(Calendar.DAY_OF_MONTH);
		}
		currentDate.set(mCurrentYear, mCurrentMonth, mCurrentDay);

		updateDisplayValues();
	}

	private void updateDisplayValues() {
		int selectedYear = 0;
		int selectedDay = 0;
		// This always ends as yearBeforeAfter, the index of realDate's year, and is used when DEL
		// or CLEAR resets the year field.
		defaultYearIndex = 0;

		// 40 entries. If currentDate's year falls outside this window, selectedYear stays 0 and
		// the first year is shown, while currentDate itself keeps its year.
		String [] years = new String[yearBeforeAfter*2];
		for (int i = -yearBeforeAfter; i < yearBeforeAfter; ++i) {
			int yearToAdd = realDate.get(Calendar.YEAR) + i;

			if (yearToAdd == currentDate.get(Calendar.YEAR)) {
				selectedYear = i + yearBeforeAfter;
			}

			if (yearToAdd == realDate.get(Calendar.YEAR)) {
				defaultYearIndex = yearBeforeAfter + i;
			}

			years[yearBeforeAfter + i] = "" + yearToAdd;
		}

		int numDays = currentDate.getActualMaximum(Calendar.DAY_OF_MONTH);
		String [] days = new String[numDays];
		for (int i = 1; i <= numDays; ++i) {
			days[i-1] = "" + i;
			if (i == currentDate.get(Calendar.DAY_OF_MONTH)) {
				selectedDay = i - 1;
			}
		}

		mDayFieldHandler.setDisplayValues(days);
		mDayFieldHandler.setSelectedItem(selectedDay);
		mMonthButton.setSelection(currentDate.get(Calendar.MONTH));
		mYearFieldHandler.setDisplayValues(years);
		mYearFieldHandler.setSelectedItem(selectedYear);
	}

        /**
         * Determines the first field according to the locale's date field order.
         * @return The first field.
         */
        public View getFormattedFirstField() {
                View firstDateField = null;
                char[] format = android.text.format.DateFormat.getDateFormatOrder(context);

                for (char c : format) {
                    if (c == 'd') {
                        firstDateField = mDayEdit;
                    } else if (c == 'M') {
                        firstDateField = mMonthButton;
                    } else if (c == 'y') {
                        firstDateField = mYearEdit;
                    }

                    // Only the first entry of the order is examined. If it is not 'd', 'M' or 'y',
                    // this returns null.
                    break;
                }

                return firstDateField;
        }
        
        /**
         * Determines the last field according to the locale's date field order.
         * @return The last field.
         */
        public View getFormattedLastField() {
                View lastDateField = null;
                char[] format = android.text.format.DateFormat.getDateFormatOrder(context);

                // The last recognised character wins.
                for (char c : format) {
                    if (c == 'd') {
                        lastDateField = mDayEdit;
                    } else if (c == 'M') {
                        lastDateField = mMonthButton;
                    } else if (c == 'y') {
                        lastDateField = mYearEdit;
                    }
                }

                return lastDateField;
        }

	public AccessibleEditView getDayEdit() {
		return mDayEdit;
	}

	public AccessibleEditView getYearEdit() {
		return mYearEdit;
	}

	public AccessibleSpinner getMonthButton() {
		return mMonthButton;
	}

	// Let the accessibility utilities handle the event first, falling back to the default behaviour.
	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		// Default handling runs only when the utilities do not report the event as handled.
		return AccessibilityUIUtils.doDefaultPopulateAccessibilityEvent(context, event) ? true : super.dispatchPopulateAccessibilityEvent(event);
	}

	public boolean isValidDay() {
		return mIsValidDay;
	}

	public boolean isValidMonth() {
		return mIsValidMonth;
	}

	public boolean isValidYear() {
		return mIsValidYear;
	}

	public boolean isValidDate() {
		return isValidDay() && isValidMonth() && isValidYear();
	}

	// Helper class to provide support for touch input for edit view fields,
	// but through actually being focusable, supporting accessibility as well.
	private class EditFieldHandler implements Runnable, KeyListener, AdapterView.OnItemClickListener, View.OnClickListener  {

		private AccessibleEditView mEdit = null;
		private String [] mDisplayedValues = null;
		private String internalMatch = null;
		private int selectedItem = 0;
		private AccessibleOptionsMenu selectionMenu = null;
		private long lastMatchTime = -1;
		private boolean bIsYearField = false;

		EditFieldHandler(AccessibleEditView field, boolean yearField) {
			mEdit = field;

			// Simulate touch event on this editbox with a click event.
			mEdit.setOnClickListener(this);
			bIsYearField = yearField;
		}

		public void setDisplayValues(String [] ar) {
			mDisplayedValues = ar;
		}

		public int getSelectedItem() {
			return selectedItem;
		}

		// KeyListener methods, supplying our own custom key input handling.

		public void clearMetaKeyState(View view, Editable content, int states) {
		}

		public int getInputType() {
			// A numeric input type, so soft keyboards offer digits.
			return InputType.TYPE_CLASS_NUMBER;
		}

		public boolean onKeyDown(View view, Editable text, int keyCode, KeyEvent event) {
			boolean ret = false;

			// The unicode character can give us numbers. The code can give us backspace and clear.
			int unicodeCharacter = event.getUnicodeChar();

			// Only digit keys, DEL and CLEAR are consumed. All other keys return false so the
			// default handling still runs.
			if (Character.isDigit(unicodeCharacter) ||
			(keyCode==KeyEvent.KEYCODE_DEL) ||
			(keyCode==KeyEvent.KEYCODE_CLEAR)) {

			    if (keyCode==KeyEvent.KEYCODE_DEL ||
                (keyCode==KeyEvent.KEYCODE_CLEAR)) {

			        internalMatch = null;

                    // DEL and CLEAR reset the field: the year goes to realDate's year and the day
                    // goes to day 1.
                    if (setSelectedItem(bIsYearField?defaultYearIndex:0)) {
                                        updateDataFromUI();
                                        // updateDataFromUI may rebuild the day list for the new
                                        // month or year. The new value is spoken half a second
                                        // later through run().
                                        postDelayed(this, 500);
                    }
			    } else {
    			        // Reset the prefix search if it has expired.
			        if (lastMatchTime==-1 || System.currentTimeMillis()-lastMatchTime>5000) {
			            internalMatch = null;
			        }

	                lastMatchTime = System.currentTimeMillis();

    			    // First, attempt to find a best match by assuming there were two characters/digits pressed.
	    		    // We must allow for the possibility that a valid digit is entered, but it is really the
		    	    // first digit for a double-digit item. The very first invocation of this will have a low
			        // probability of success due to a lack of a previous valid key press, but subsequent inputs
    			    // will have a much greater probability from this most-likely approach.
	    		    String tryMatch = new String();
		    	    // If there is a previous, valid search pattern, we should really do this search instead.
		            if (internalMatch != null) {
    		            tryMatch += internalMatch;
	    		    }

    
    		        // Add the unicode character.
    		        if (Character.isDigit(unicodeCharacter)) {
    		            tryMatch += Character.getNumericValue(unicodeCharacter);
    		        }
    
                    // Try the accumulated prefix plus the new digit. For example, "1" then "5" in
                    // the day field gives "15", which is index 14. If the combined prefix matches
                    // nothing, for instance "193" for days, fall back to the new digit alone.
                    int foundItem = findDisplayCandidate(tryMatch);

                    if (foundItem != -1) {
                        internalMatch = tryMatch;

                        if (setSelectedItem(foundItem)) {
                                        updateDataFromUI();
                                        postDelayed(this, 500);
                            }
                    } else {
        		        // The strict double-digit search failed. Do a single-digit search.
	        	        tryMatch = new String();
	                    if (Character.isDigit(unicodeCharacter)) {
				    		tryMatch += Character.getNumericValue(unicodeCharacter);
    	                }

                    foundItem = findDisplayCandidate(tryMatch);

                    if (foundItem != -1) {
                        internalMatch = tryMatch;

                        if (setSelectedItem(foundItem)) {
                                        updateDataFromUI();
                                        postDelayed(this, 500);
                                    }
                    } else {
				            // The pattern was completely invalid. Reset search.
					        internalMatch = null;
                    }
                      }
			    }

			    ret = true;
			}

			return ret;
		}

		public boolean onKeyOther(View view, Editable text, KeyEvent event) {
			return false;
		}

		public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) {
			return false;
		}

		// Handle speaking of the results for this edit view.
		public void run() {
	    	if (speechClient != null) {
                // Stop any ongoing speech before announcing the field's new text.
                speechClient.stop(20);
				speechClient.speak(20, mEdit.getText().toString());
	    	}
		}

	    public int findDisplayCandidate(String candidateFragment) {
	    	int index = -1;

	    	// An empty fragment matches the first item, because every string starts with "".
	    	if (mDisplayedValues!=null && mDisplayedValues.length!=0 && candidateFragment != null) {
	    		try {
	    			for (int i = 0; i < mDisplayedValues.length; ++i) {
	    				try {
	    					if (mDisplayedValues[i].startsWith(candidateFragment)) {
	    						// We found the item.
	    						index = i;
	    						break;
	    					}
	    				} catch (Exception e) {
	    				}
	    			}
	    		}
	    		catch (Exception e) {

	    		}
	        		}

	    	return index;
	    }

		public boolean setSelectedItem(int itemIndex) {
			boolean ret = false;

			// Indices past the end of the list are rejected, and the field and selection stay
			// unchanged.
			if (mDisplayedValues != null && itemIndex < mDisplayedValues.length) {
				mEdit.setText(mDisplayedValues[itemIndex]);
				selectedItem = itemIndex;
				ret = true;
			}

			return ret;
		}

		// Selection menu click listener.
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Option ids were added as array indices in onClick, so the id maps straight to a
			// display value.
			if (setSelectedItem((int)id)) {
                updateDataFromUI();
                postDelayed(this, 500);
            }

			// Dismiss.
			selectionMenu.cancel();
		}

		// On click listener to handle edit text being clicked.
		@Override
		public void onClick(View v) {
			if (mDisplayedValues != null) {
				// The menu is rebuilt on every click, so it always lists the current days or
				// years.
				selectionMenu = new AccessibleOptionsMenu(context);

                selectionMenu.setSpeechClient(speechClient);
                selectionMenu.setSharedPreferences(sharedPreferences);

                for (int i = 0; i < mDisplayedValues.length; ++i) {
                    selectionMenu.addOption(i, mDisplayedValues[i]);
                }

                if (selectedItem != -1) {
                        selectionMenu.setDefaultSelectedItem(selectedItem);
                }

				selectionMenu.setItemClickListener(this);
				selectionMenu.show();
			}
		}
	}
}
