/*
 * Shows the contact list and turns quick-menu commands and list clicks into actions on the
 * selected contact: call, SMS, email, view, edit, add and delete. Each contact-specific action
 * first loads the fully populated contact into pendingContact. A contact with more than one number
 * or address goes through a chooser dialog, which reports back through onSelectPhoneNumber or
 * onSelectEmailAddress together with the command saved in mCurrentCommand. Dialogs are built once
 * per id in onCreateDialog and filled from pendingContact in onPrepareDialog before each showing,
 * so pendingContact must be set before showDialog is called. Edits, additions and deletions reload
 * the list afterwards.
 */
package es.cylatro.android.app.ma.contacts;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.util.AccessibleActivityUtil;
import es.cylatro.android.lib.accessibility.view.AccessibleDialog;
import es.cylatro.android.lib.accessibility.view.AccessibleListView;
import es.cylatro.android.lib.contactsapi.MAContactsAddress;
import es.cylatro.android.lib.contactsapi.MAContactsContact;
import es.cylatro.android.lib.contactsapi.MAContactsEmail;
import es.cylatro.android.lib.contactsapi.MAContactsPhone;

public class MAContactsListActivity extends MAContactsActivity {
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog to build
	 * and fill the matching dialog.
	 */
	private final static int DIALOG_CONTACT_PHONETYPE = 2;
	private final static int DIALOG_CONTACT_EMAILTYPE = 3;
	private final static int DIALOG_CONTACT_ADDRTYPE = 4;
	private final static int DIALOG_CONTACT_ADDRDETAIL = 5;
	private final static int DIALOG_CONTACT_VIEWDETAIL = 6;
	private final static int DIALOG_CONTACT_SELECTPHONENUMBER = 7;
	private final static int DIALOG_CONTACT_SELECTEMAILADDRESS = 8;

	private MAContactsSelectNumberTypeDlg dlgContactPhoneType = null;
	private MAContactsSelectEmailTypeDlg dlgContactEmailType = null;
	private MAContactsSelectAddrTypeDlg dlgContactAddrType = null;
	private MAContactsAddrDetailDlg dlgContactAddrDetail = null;
	private MAContactsViewDetailDlg dlgContactViewDetail = null;

	private MAContactsSelectPhoneNumberDlg dlgContactSelectPhoneNumber = null;
	private MAContactsSelectEmailAddressDlg dlgContactSelectEmailAddress = null;

	/**
	 * Contact loaded by the latest command or list click. onPrepareDialog reads it to fill the
	 * view and chooser dialogs, and the view-detail edit and delete hand-offs clear it once used.
	 */
	private MAContactsContact pendingContact = null;
	/**
	 * Address and button handed to the address detail dialog in onPrepareDialog. They are then
	 * reset to null and -1, so a later showing does not reuse them.
	 */
	private int pendingAddrDetailBtn = 0;
	private MAContactsAddress pendingAddrDetail = null;
	
	/**
	 * Last quick-menu command id, -1 until one is chosen. It is passed to the chooser dialogs so
	 * that the selection callback knows whether to call, text or email.
	 */
	private int mCurrentCommand = -1;
	
	/**
	 * Filter 0 loads the whole list. The picker activity passes 1 or 2 instead to narrow it.
	 */
	protected void ActivityBuildUI() {
		super.ActivityBuildUI();
		
		// The very first layout, part of the create process
		refreshContactsList(0);
	}
	
	public void onUpdateSelectedItem() {
		
	}
	
	protected void ActivityQuickMenuOptionSelected(int id) {
		// Stored before any dialog is shown, because onPrepareDialog runs later and hands this
		// value to the chooser.
		mCurrentCommand = id;
		switch (id) {
		// EDIT CONTACT
		case COMMAND_EDIT_CONTACT:
		{
			// If no full contact comes back for the selected id, the editor is not launched.
			pendingContact  = contactAPI.getFullyPopulatedContact(getSelectedContactID());
			if (pendingContact != null) {
				Log.v("MACONTACTS", "Launching editor with id: " + pendingContact.getId());
				Intent contactIntent = new Intent();
	        	contactIntent.setClassName(getPackageName(), "es.cylatro.android.app.ma.contacts.MAContactsEditContactActivity");
	        	contactIntent.putExtra("contact_id", pendingContact.getId());
	        	// Request code 1000 is not checked on return. onActivityResult refreshes the list
	        	// on any RESULT_OK.
	        	startActivityForResult(contactIntent, 1000);
			}
		}
		break;

		// PHONE A CONTACT
		case COMMAND_CALL_CONTACT:
		{
			pendingContact  = contactAPI.getFullyPopulatedContact(getSelectedContactID());
			if (pendingContact != null) {
				int nNumPhones = pendingContact.getPhoneCount(); 
				// With two or more numbers the chooser dialog decides, and onSelectPhoneNumber
				// later dials because mCurrentCommand is COMMAND_CALL_CONTACT. Otherwise the first
				// number is dialled straight away.
				if (nNumPhones > 1)
					showDialog(DIALOG_CONTACT_SELECTPHONENUMBER);
				else  {
					MAContactsPhone phone = pendingContact.getPhone(0);
					String strNumber = phone.getNumber();
					getAccessibleActivityUtil().callNumber(strNumber);
				}
			}
		}
		break;

		// EMAIL A CONTACT
		case COMMAND_EMAIL_CONTACT:
		{
			pendingContact  = contactAPI.getFullyPopulatedContact(getSelectedContactID());
			if (pendingContact != null) {
				int nNumEmails = pendingContact.getEmailCount(); 
				
				// Same split as for calls: two or more addresses go through the chooser, otherwise
				// the first address is used directly.
				if (nNumEmails > 1)
					showDialog(DIALOG_CONTACT_SELECTEMAILADDRESS);
				else  {
					MAContactsEmail email = pendingContact.getEmail(0);
					String strAddress = email.getAddress();
					composeNewEmail(strAddress);
				}
			}
		}
		break;
		
		// VIEW A CONTACT
		case COMMAND_VIEW_CONTACT:
		pendingContact  = contactAPI.getFullyPopulatedContact(getSelectedContactID());
		if (pendingContact != null)
			showDialog(DIALOG_CONTACT_VIEWDETAIL);
		break;
		
		// CREATE A CONTACT
		case COMMAND_ADD_CONTACT:
		{
			// Unlike the edit command, no contact_id extra is sent, and no contact is loaded
			// first.
			Intent contactIntent = new Intent();
        	contactIntent.setClassName(getPackageName(), "es.cylatro.android.app.ma.contacts.MAContactsEditContactActivity");
        	startActivityForResult(contactIntent, 1000);
		}
		break;
		
		// SEND SMS TO CONTACT
		case COMMAND_SMS_CONTACT: 
		{
			pendingContact  = contactAPI.getFullyPopulatedContact(getSelectedContactID());
			if (pendingContact != null) {		
				int nNumPhones = pendingContact.getPhoneCount(); 
				// Shares the number chooser with the call command. Here mCurrentCommand is
				// COMMAND_SMS_CONTACT, so onSelectPhoneNumber sends a message instead of dialling.
				if (nNumPhones > 1)
					showDialog(DIALOG_CONTACT_SELECTPHONENUMBER);
				else {
					MAContactsPhone phone = pendingContact.getPhone(0);
					String strNumber = phone.getNumber();
					sendShortMessage(strNumber);
				}
			}
		}
		break;
		
		//DELETE A CONTACT
		case COMMAND_DELETE_CONTACT:
			// Null tells deleteSelectedContact to take the id from the current list selection.
			deleteSelectedContact(null);
		break;
		
		// Some of the other (non-context specific) options
		default:
		break;
		}
	}
	
	/**
	 * Uses the given id, or the list selection when it is null. It asks for confirmation, and only
	 * the Yes button deletes. With no id at all, nothing is shown.
	 */
	private void deleteSelectedContact(String selectedContact) {
		final String id = (selectedContact == null ? getSelectedContactID() : selectedContact);
		
		Log.i("MACONTACTS", "getSelectedContactID: " + id);
		
        if (id != null) {
        	// Captures the final id. On Yes it deletes the contact, requeries the cursor and then
        	// rebuilds the list, so the list is built from the updated cursor.
        	final class DoDeleteContact implements DialogInterface.OnClickListener {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.i("MACONTACTS", "getSelectedContactID(): " + id);					
					Log.e("MACONTACTS", "deleteContact: " + contactAPI.deleteContact(id));
					
					contactsCursor.requery();
					refreshContactsList(0);
				}
        	}

    		getAccessibleActivityUtil().messageBox(
    				0,
    				null, 
    				getString(R.string.contacts_delete_contact_prompt), 
    				getString(android.R.string.yes), 
    				getString(android.R.string.no), 
    				new DoDeleteContact(), 
    				new DialogInterface.OnClickListener() {
						// The No handler does nothing, so the contact and the list are left as
						// they are.
						public void onClick(DialogInterface dialog, int which) {
						}
					}, 
    				true);
        }
	}
	
	/**
	 * Opens the editor for the contact held by the view dialog and then clears pendingContact.
	 * With nothing pending it only logs.
	 */
	public void viewDetailsEditCurrent() {
		if (pendingContact != null) {
			Intent contactIntent = new Intent();
        	contactIntent.setClassName(getPackageName(), "es.cylatro.android.app.ma.contacts.MAContactsEditContactActivity");
        	contactIntent.putExtra("contact_id", pendingContact.getId());
        	startActivityForResult(contactIntent, 1000);
        	
        	pendingContact = null;
		}
		else {
			Log.v("MACONTACTS", "Trying to launch edit but... contact is null ");
		}
	}
	
	public void viewDetailsDeleteCurrent() {
		if (pendingContact != null) {
			// Passes the id explicitly, so the list selection is not consulted, but the Yes/No
			// confirmation still applies.
			deleteSelectedContact(pendingContact.getId());
			pendingContact = null;
		}
		else {
			Log.v("MACONTACTS", "Trying to delete but... contact is null ");
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any request code counts. Cancelled or failed results leave the list unchanged.
        if (resultCode == RESULT_OK) {
        	// Whenever we change the details of a contact, we need to refresh the data...
        	refreshContactsList(0);
        }
	}
	
	/**
	 * Loads the selected contact only to decide which options to offer. When no contact loads,
	 * both counts stay 0 and loaded stays false, so only Add appears. Example: a contact with 2
	 * phones, no email and hasphone false gets Call, Add, View, Edit and Delete. It always returns
	 * true.
	 */
	protected boolean ActivityQuickMenuShow(AccessibleOptionsMenu quickMenu) {
		int nNumPhones=0, nNumEmails;
		nNumEmails = nNumPhones = 0;
		boolean loaded = false;
		
		String contactID;
		MAContactsContact fullcontact;

		// As most of the quick menu options require that a contact is selected we only want to make those
		// options available if one is selected.
		
		AccessibleListView lv = (AccessibleListView)getListView();
		if (lv != null) {
			contactID = getSelectedContactID();
			if (contactID != null)
				{
				fullcontact = contactAPI.getFullyPopulatedContact(contactID);
				if (fullcontact != null) {
					loaded = true;
					nNumPhones = fullcontact.getPhoneCount();
					nNumEmails = fullcontact.getEmailCount();
					}
				}
			}
		
		// The preference defaults to true, so SMS is offered unless the preference is stored as
		// false.
		boolean hasphone = getSharedPreferences().getBoolean("access_telephonymanager_hasphone", true);
		// Only if the user has selected a contact will we let them call/SMS that contact.
		if (0 < nNumPhones) {
			quickMenu.addOption(COMMAND_CALL_CONTACT, getString(R.string.contacts_call_contact));
			if (hasphone) {
				quickMenu.addOption(COMMAND_SMS_CONTACT, getString(R.string.contacts_send_sms));
			}
		}
		// They probably can always create a new contact even if they have not selected one.
		quickMenu.addOption(COMMAND_ADD_CONTACT, getString(R.string.contacts_new_contact));
		// Only if the user has selected a contact will we let them email that contact.
		if (0 < nNumEmails) 
			quickMenu.addOption(COMMAND_EMAIL_CONTACT, getString(R.string.contacts_email_contact));
		
		// Only if the user has selected a contact will we let them edit or view that contact.
		if (loaded) {
			quickMenu.addOption(COMMAND_VIEW_CONTACT, getString(R.string.contacts_view_contact));
			quickMenu.addOption(COMMAND_EDIT_CONTACT, getString(R.string.contacts_edit_contact));
			quickMenu.addOption(COMMAND_DELETE_CONTACT, getString(R.string.contacts_delete_contact));
		}
		
		return true;
	}

	/**
	 * Starts the SMS compose screen of the separate sms package, passing the number under the
	 * "phone_number" extra.
	 */
	private void sendShortMessage(String strNumber) {
		Intent myIntent = new Intent();
    	myIntent.setClassName("es.cylatro.android.app.ma.sms", "es.cylatro.android.app.ma.sms.MASMSComposeDlg");
		myIntent.putExtra("phone_number", strNumber);
    	startActivity(myIntent);
	}
	
	/**
	 * Called by the platform the first time each id is shown. The dialog is kept in a field so
	 * onPrepareDialog can fill it. Unknown ids return null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dlgReturn = null;
		
		switch (id) {
		case DIALOG_CONTACT_PHONETYPE:
			dlgContactPhoneType = new MAContactsSelectNumberTypeDlg(this);
			dlgReturn = dlgContactPhoneType;
			break;
		case DIALOG_CONTACT_EMAILTYPE:
			dlgContactEmailType = new MAContactsSelectEmailTypeDlg(this);
			dlgReturn = dlgContactEmailType;
			break;
		case DIALOG_CONTACT_ADDRTYPE:
			dlgContactAddrType = new MAContactsSelectAddrTypeDlg(this);
			dlgReturn = dlgContactAddrType;
			break;
		case DIALOG_CONTACT_ADDRDETAIL:
			dlgContactAddrDetail = new MAContactsAddrDetailDlg(this);
			dlgReturn = dlgContactAddrDetail;
			break;
		case DIALOG_CONTACT_VIEWDETAIL:
			dlgContactViewDetail = new MAContactsViewDetailDlg(this);
			dlgReturn = dlgContactViewDetail;
			break;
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

	/**
	 * Runs before every showing. Exceptions while filling a dialog are caught and dropped, and the
	 * dialog is still shown.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_CONTACT_PHONETYPE:
			break;
		case DIALOG_CONTACT_EMAILTYPE:
			break;
		case DIALOG_CONTACT_ADDRTYPE:
			break;
		case DIALOG_CONTACT_ADDRDETAIL:
			try {
				dlgContactAddrDetail.SetCurrentAddress(pendingAddrDetail, pendingAddrDetailBtn);
				pendingAddrDetail = null;
				pendingAddrDetailBtn = -1;
			}catch (Exception e) {}
			break;
		case DIALOG_CONTACT_VIEWDETAIL:
			try {
				if (pendingContact != null) {
					// pendingContact is not cleared here, because viewDetailsEditCurrent and
					// viewDetailsDeleteCurrent still need it after the dialog opens.
					dlgContactViewDetail.SetCurrentContact(pendingContact);
				}
			} catch (Exception e) {}
			break;
		case DIALOG_CONTACT_SELECTPHONENUMBER:
			try {
				if (pendingContact != null) 
					dlgContactSelectPhoneNumber.SetCurrentContact(pendingContact, mCurrentCommand);
			} catch (Exception e) {}
			break;
		case DIALOG_CONTACT_SELECTEMAILADDRESS:
			try {
				if (pendingContact != null) 
					dlgContactSelectEmailAddress.SetCurrentContact(pendingContact, mCurrentCommand);
			} catch (Exception e) {}
			break;
		}
	}

	/**
	 * After the base handling, the selected contact is loaded and its detail dialog opened.
	 * Nothing opens when the load returns null.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		pendingContact  = contactAPI.getFullyPopulatedContact(getSelectedContactID());
		if (pendingContact != null)
		    showDialog(DIALOG_CONTACT_VIEWDETAIL);
	}

	public void onSelectPhoneNumber(String strNumber, int command) {
		// hasphone only gates SMS. Calls go ahead regardless, and other command values are
		// ignored.
		boolean hasphone = getSharedPreferences().getBoolean("access_telephonymanager_hasphone", true);
		switch (command) {
		case COMMAND_CALL_CONTACT: //CALL
			getAccessibleActivityUtil().callNumber(strNumber);
			break;
		case COMMAND_SMS_CONTACT: // SMS
			if (hasphone)
				sendShortMessage(strNumber);
			break;
		}
	}
	
	/**
	 * The command is ignored, since email has only one action.
	 */
	public void onSelectEmailAddress(String strAddress, int command) {
		composeNewEmail(strAddress);
	}
	
	/**
	 * The address is copied into a final local so the anonymous Runnable can capture it. Sending
	 * happens only when warnExitOutside runs the Runnable.
	 */
	private void composeNewEmail(String strAddr) {
		final String strCurrAddr = strAddr;
		
		AccessibleActivityUtil util = getAccessibleActivityUtil();
		util.warnExitOutside(new java.lang.Runnable() {
			public void run() {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				String[] recipients = new String[]{strCurrAddr, ""};
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
				emailIntent.setType("plain/text");
				// The chooser lets the user pick which app sends the ACTION_SEND intent.
				startActivity(Intent.createChooser(emailIntent, getString(R.string.contacts_sending_email)));
			}});
	}
}
