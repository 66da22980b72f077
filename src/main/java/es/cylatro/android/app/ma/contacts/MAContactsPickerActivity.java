/*
 * Lets a calling screen pick a contact and returns the choice through setResult before finishing.
 * The "filter" extra sets the mode. "phone" returns a phone_number extra and "email" returns an
 * email_address extra, both matched ignoring case. Any other value, or none, returns contact_id.
 * With more than one number or address, a chooser dialog asks, and its callback returns the value
 * and finishes.
 */
package es.cylatro.android.app.ma.contacts;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import es.cylatro.android.lib.accessibility.view.AccessibleDialog;
import es.cylatro.android.lib.accessibility.view.AccessibleView;
import es.cylatro.android.lib.contactsapi.MAContactsContact;
import es.cylatro.android.lib.contactsapi.MAContactsEmail;
import es.cylatro.android.lib.contactsapi.MAContactsPhone;

import java.util.ArrayList;

public class MAContactsPickerActivity extends MAContactsActivity {
	private final static int DIALOG_CONTACT_SELECTPHONENUMBER = 7;
	private final static int DIALOG_CONTACT_SELECTEMAILADDRESS = 8;

	private MAContactsSelectPhoneNumberDlg dlgContactSelectPhoneNumber = null;
	private MAContactsSelectEmailAddressDlg dlgContactSelectEmailAddress = null;

	private MAContactsContact pendingContact = null;
	// 1 = only contacts with phones, 2 = only contacts with e-mail addresses
	private int mFilterFlags = 0;
	
	protected void ActivityBuildUI() {
		super.ActivityBuildUI();

		// Get filter info...
		String strFilter = getIntent().getStringExtra("filter");
		if (strFilter != null) {
			// compareToIgnoreCase returns 0 only for equal strings regardless of case, so "EMAIL"
			// and "Email" both select mode 2.
			if (strFilter.compareToIgnoreCase("email") == 0)
				mFilterFlags = 2;
			else if (strFilter.compareToIgnoreCase("phone") == 0)
				mFilterFlags = 1;
		}
		
		// The very first layout, part of the create process
		refreshContactsList(mFilterFlags);
		// Focus goes to the filter field once the list has been loaded.
		filterText.requestFocus(AccessibleView.FOCUS_NO_SPEAK);
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dlgReturn = null;
		
		switch (id) {
		case DIALOG_CONTACT_SELECTPHONENUMBER:
			dlgContactSelectPhoneNumber = new MAContactsSelectPhoneNumberDlg(this);
			dlgReturn = dlgContactSelectPhoneNumber;
			break;
		case DIALOG_CONTACT_SELECTEMAILADDRESS:
			dlgContactSelectEmailAddress = new MAContactsSelectEmailAddressDlg(this);
			dlgReturn = dlgContactSelectEmailAddress;
			break;
		}
		return dlgReturn;
	}
	
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_CONTACT_SELECTPHONENUMBER:
			try {
				// Reloads the selected contact here instead of using pendingContact. Command 0 is
				// passed because this activity's callbacks ignore it.
				MAContactsContact fullcontact  = contactAPI.getFullyPopulatedContact(getSelectedContactID());
				if (fullcontact != null) 
					dlgContactSelectPhoneNumber.SetCurrentContact(fullcontact, 0);
			} catch (Exception e) {}
			break;
		case DIALOG_CONTACT_SELECTEMAILADDRESS:
			try {
				MAContactsContact fullcontact  = contactAPI.getFullyPopulatedContact(getSelectedContactID());
				if (fullcontact != null)
					dlgContactSelectEmailAddress.SetCurrentContact(fullcontact, 0);
			} catch (Exception e) {}
			break;
		}
	}

	/**
	 * Example in phone mode: three numbers open the chooser, exactly one number is returned at
	 * once, and a null or empty list still returns RESULT_OK but with no extra.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
        pendingContact  = contactAPI.getFullyPopulatedContact(getSelectedContactID());

        if (pendingContact != null) {
        	// First process filter information.
        	// If only one phone/email address is available, skip the dialog and simply return the result.
        	if (mFilterFlags == 1) {
        		ArrayList<MAContactsPhone> phoneList = pendingContact.getPhone();
        		
        		if ((phoneList != null) && (phoneList.size() > 1))
        			showDialog(DIALOG_CONTACT_SELECTPHONENUMBER);
        		else if ((phoneList != null) && phoneList.size() == 1) {
    				Intent resultIntent = new Intent();
    				resultIntent.putExtra("phone_number", phoneList.get(0).getNumber());
    				setResult(RESULT_OK, resultIntent);
    				finish();
        		}
        		else {
        			// The result is still RESULT_OK even without a phone_number extra, so callers
        			// have to check for the extra itself.
        			Intent resultIntent = new Intent();
    				setResult(RESULT_OK, resultIntent);
    				finish();        			
        		}
        	} else if (mFilterFlags == 2) {
        		ArrayList<MAContactsEmail> emailList = pendingContact.getEmailList();
        		
        		if ((emailList != null) && (emailList.size() > 1))
        			showDialog(DIALOG_CONTACT_SELECTEMAILADDRESS);
        		else if ((emailList != null) && (emailList.size() == 1)) {
    				Intent resultIntent = new Intent();
    				resultIntent.putExtra("email_address", emailList.get(0).getAddress());
    				setResult(RESULT_OK, resultIntent);
    				finish();
        		}
        		else {
        			Intent resultIntent = new Intent();
    				setResult(RESULT_OK, resultIntent);
    				finish();        			
        		}
        	} else {
				// With no filter, the picked contact's id is returned without any dialog.
				Intent resultIntent = new Intent();
				resultIntent.putExtra("contact_id", pendingContact.getId());
				setResult(RESULT_OK, resultIntent);
				finish();
        	}
        }
	}
	
	/**
	 * The command is ignored. The chosen number is returned and the picker closes.
	 */
	public void onSelectPhoneNumber(String strNumber, int command) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("phone_number", strNumber);
		setResult(RESULT_OK, resultIntent);
		finish();
	}
	
	/**
	 * Same as the phone callback, but the value goes under "email_address".
	 */
	public void onSelectEmailAddress(String strAddress, int command) {
		Intent resultIntent = new Intent();
		resultIntent.putExtra("email_address", strAddress);
		setResult(RESULT_OK, resultIntent);
		finish();
	}
}
