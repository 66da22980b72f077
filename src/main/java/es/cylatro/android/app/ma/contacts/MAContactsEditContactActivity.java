package es.cylatro.android.app.ma.contacts;

import android.app.Dialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.contactsapi.MAContactsAddress;
import es.cylatro.android.lib.contactsapi.MAContactsContact;
import es.cylatro.android.lib.contactsapi.MAContactsEmail;
import es.cylatro.android.lib.contactsapi.MAContactsOrganization;
import es.cylatro.android.lib.contactsapi.MAContactsPhone;

import java.util.ArrayList;

/**
 * Edits the contact named by the "contact_id" extra, or a new contact without it: first and last
 * name and company in the fields, phones, e-mail addresses and postal addresses in the list. The
 * quick menu adds the number or address typed in the detail field as a phone or an e-mail (its
 * type is asked next), adds a postal address (type, then its fields), changes or deletes the
 * selected entry, and saves; choosing an entry changes it. Saving commits the contact, then adds,
 * changes and removes its records, and answers RESULT_OK.
 */
public class MAContactsEditContactActivity extends MAContactsActivity {
	private final static int DIALOG_CONTACT_PHONETYPE = 2;
	private final static int DIALOG_CONTACT_EMAILTYPE = 3;
	private final static int DIALOG_CONTACT_ADDRTYPE = 4;
	private final static int DIALOG_CONTACT_ADDRDETAIL = 5;

	private final static int COMMAND_ADD_PHONE = 1;
	private final static int COMMAND_ADD_EMAIL = 2;
	private final static int COMMAND_ADD_ADDRESS = 3;
	private final static int COMMAND_CHANGE_ENTRY = 4;
	private final static int COMMAND_DELETE_ENTRY = 5;
	private final static int COMMAND_SAVE_CONTACT = 6;

	private final static int KIND_PHONE = 1;
	private final static int KIND_EMAIL = 2;
	private final static int KIND_ADDRESS = 3;

	private String contactId = null;
	private MAContactsOrganization organization = null;
	private final ArrayList<Entry> entries = new ArrayList<Entry>();
	private final ArrayList<Entry> removed = new ArrayList<Entry>();
	private ArrayAdapter<Entry> entryAdapter = null;
	private Entry pendingEntry = null;
	private String pendingValue = null;
	private MAContactsAddress pendingAddr = null;
	private int pendingAddrIndex = -1;

	/**
	 * A phone, e-mail or address of the list: the stored record it comes from (null when new) and
	 * its values now. A stored address is changed in place by the address dialog.
	 */
	private class Entry {
		final int kind;
		final Object orig;
		String value;
		int type;
		MAContactsAddress address;
		boolean changed = false;

		Entry(int kind, Object orig, String value, int type, MAContactsAddress address) {
			this.kind = kind;
			this.orig = orig;
			this.value = value;
			this.type = type;
			this.address = address;
		}

		/**
		 * The type label and the value, e.g. "Mobile 555 1234".
		 */
		@Override
		public String toString() {
			if (kind == KIND_PHONE)
				return getPhoneTypeString(type) + " " + value;
			if (kind == KIND_EMAIL)
				return getEmailTypeString(type) + " " + value;
			StringBuilder sb = new StringBuilder(getAddrTypeString(address.getType()));
			for (String part : new String[] { address.getStreet(), address.getCity(), address.getState(), address.getPostalCode(), address.getCountry() })
				if (part != null && part.length() > 0)
					sb.append(' ').append(part);
			return sb.toString();
		}
	}

	/**
	 * Loads the contact into the fields and the list; without a stored contact the screen is
	 * titled as a new contact.
	 */
	@Override
	protected void ActivityBuildUI() {
		setContentView(R.layout.contacts_editcontact);
		contactId = getIntent().getStringExtra("contact_id");
		MAContactsContact contact = contactAPI.getFullyPopulatedContact(contactId);
		if (contact == null) {
			contactId = null;
			setTitle(R.string.contacts_new_contact);
		} else {
			organization = contact.getOrganization();
			setFieldText(R.id.contacts_edit_firstname, contact.getFirstName());
			setFieldText(R.id.contacts_edit_lastname, contact.getLastName());
			setFieldText(R.id.contacts_edit_company, (organization != null) ? organization.getOrganization() : null);
			for (MAContactsPhone phone : contact.getPhone())
				entries.add(new Entry(KIND_PHONE, phone, phone.getNumber(), phone.getType(), null));
			for (MAContactsEmail email : contact.getEmailList())
				entries.add(new Entry(KIND_EMAIL, email, email.getAddress(), email.getType(), null));
			for (MAContactsAddress addr : contact.getAddresses())
				entries.add(new Entry(KIND_ADDRESS, addr, null, addr.getType(), addr));
		}
		entryAdapter = new ArrayAdapter<Entry>(this, android.R.layout.simple_list_item_1, entries);
		setListAdapter(entryAdapter);
	}

	private void setFieldText(int id, String text) {
		((EditText) findViewById(id)).setText(text);
	}

	private String getFieldText(int id) {
		return ((EditText) findViewById(id)).getText().toString().trim();
	}

	/**
	 * Change and delete are offered only while an entry is selected.
	 */
	@Override
	protected boolean ActivityQuickMenuShow(AccessibleOptionsMenu quickMenu) {
		quickMenu.addOption(COMMAND_ADD_PHONE, getString(R.string.contacts_add_phone));
		quickMenu.addOption(COMMAND_ADD_EMAIL, getString(R.string.contacts_add_email));
		quickMenu.addOption(COMMAND_ADD_ADDRESS, getString(R.string.contacts_add_address));
		if (getSelectedItemPosition() != ListView.INVALID_POSITION) {
			quickMenu.addOption(COMMAND_CHANGE_ENTRY, getString(R.string.contacts_change_entry));
			quickMenu.addOption(COMMAND_DELETE_ENTRY, getString(R.string.contacts_delete_entry));
		}
		quickMenu.addOption(COMMAND_SAVE_CONTACT, getString(R.string.contacts_save_contact));
		return true;
	}

	@Override
	protected void ActivityQuickMenuOptionSelected(int id) {
		int position = getSelectedItemPosition();
		switch (id) {
		case COMMAND_ADD_PHONE:
			addFromDetailField(KIND_PHONE, DIALOG_CONTACT_PHONETYPE);
			break;
		case COMMAND_ADD_EMAIL:
			addFromDetailField(KIND_EMAIL, DIALOG_CONTACT_EMAILTYPE);
			break;
		case COMMAND_ADD_ADDRESS:
			showDialog(DIALOG_CONTACT_ADDRTYPE);
			break;
		case COMMAND_CHANGE_ENTRY:
			if (position != ListView.INVALID_POSITION)
				changeEntry(position);
			break;
		case COMMAND_DELETE_ENTRY:
			if (position != ListView.INVALID_POSITION) {
				// Stored records are removed from the provider on saving.
				Entry entry = entries.remove(position);
				if (entry.orig != null)
					removed.add(entry);
				entryAdapter.notifyDataSetChanged();
			}
			break;
		case COMMAND_SAVE_CONTACT:
			saveContact();
			break;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		changeEntry(position);
	}

	/**
	 * With an empty detail field the field takes the focus, which speaks its hint.
	 */
	private void addFromDetailField(int kind, int dialogId) {
		String text = getFieldText(R.id.contacts_edit_detail);
		if (text.length() == 0) {
			findViewById(R.id.contacts_edit_detail).requestFocus();
			return;
		}
		pendingEntry = new Entry(kind, null, text, 0, null);
		pendingValue = text;
		showDialog(dialogId);
	}

	/**
	 * A phone or e-mail takes the text of the detail field, if any, and then the type chosen; an
	 * address opens its fields.
	 */
	private void changeEntry(int position) {
		pendingEntry = entries.get(position);
		if (pendingEntry.kind == KIND_ADDRESS) {
			pendingAddr = pendingEntry.address;
			pendingAddrIndex = position;
			showDialog(DIALOG_CONTACT_ADDRDETAIL);
			return;
		}
		String text = getFieldText(R.id.contacts_edit_detail);
		pendingValue = (text.length() > 0) ? text : pendingEntry.value;
		showDialog((pendingEntry.kind == KIND_PHONE) ? DIALOG_CONTACT_PHONETYPE : DIALOG_CONTACT_EMAILTYPE);
	}

	/**
	 * Receives the type chosen in MAContactsSelectNumberTypeDlg for the pending phone.
	 * @param type Phone.TYPE_* value.
	 */
	public void onSetNumberType(int type) {
		setPendingEntryType(type);
	}

	/**
	 * Receives the type chosen in MAContactsSelectEmailTypeDlg for the pending e-mail address.
	 * @param type Email.TYPE_* value.
	 */
	public void onSetEmailType(int type) {
		setPendingEntryType(type);
	}

	private void setPendingEntryType(int type) {
		pendingEntry.value = pendingValue;
		pendingEntry.type = type;
		pendingEntry.changed = true;
		if (!entries.contains(pendingEntry))
			entries.add(pendingEntry);
		entryAdapter.notifyDataSetChanged();
		setFieldText(R.id.contacts_edit_detail, "");
		pendingEntry = null;
	}

	/**
	 * Receives the type chosen in MAContactsSelectAddrTypeDlg and opens the fields of a new address
	 * of that type.
	 * @param type StructuredPostal.TYPE_* value.
	 */
	public void onSetAddrType(int type) {
		pendingAddr = new MAContactsAddress(null, null, null, null, null, null, type, -1);
		pendingAddrIndex = -1;
		showDialog(DIALOG_CONTACT_ADDRDETAIL);
	}

	/**
	 * Receives an address saved in MAContactsAddrDetailDlg.
	 * @param addr the address.
	 * @param index its position in the list, -1 for a new address.
	 */
	public void saveAddressChanges(MAContactsAddress addr, int index) {
		Entry entry = (index < 0) ? new Entry(KIND_ADDRESS, null, null, addr.getType(), addr) : entries.get(index);
		entry.changed = true;
		if (index < 0)
			entries.add(entry);
		entryAdapter.notifyDataSetChanged();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_CONTACT_PHONETYPE:
			return new MAContactsSelectNumberTypeDlg(this);
		case DIALOG_CONTACT_EMAILTYPE:
			return new MAContactsSelectEmailTypeDlg(this);
		case DIALOG_CONTACT_ADDRTYPE:
			return new MAContactsSelectAddrTypeDlg(this);
		case DIALOG_CONTACT_ADDRDETAIL:
			return new MAContactsAddrDetailDlg(this);
		}
		return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == DIALOG_CONTACT_ADDRDETAIL)
			((MAContactsAddrDetailDlg) dialog).SetCurrentAddress(pendingAddr, pendingAddrIndex);
	}

	/**
	 * Commits name and company (a new contact gets its id), then writes the records. The result is
	 * RESULT_OK once the contact is stored; a new contact that could not be stored leaves it
	 * unset.
	 */
	private void saveContact() {
		MAContactsContact c = new MAContactsContact();
		c.setId((contactId != null) ? contactId : "-1");
		c.setFirstName(getFieldText(R.id.contacts_edit_firstname));
		c.setLastName(getFieldText(R.id.contacts_edit_lastname));
		if (organization == null)
			organization = new MAContactsOrganization();
		organization.setOrganization(getFieldText(R.id.contacts_edit_company));
		c.setOrganization(organization);
		contactAPI.commitContact(c, this);

		int nContactID = Integer.parseInt(c.getId());
		if (nContactID >= 0) {
			for (Entry e : removed) {
				if (e.kind == KIND_PHONE) {
					MAContactsPhone phone = (MAContactsPhone) e.orig;
					contactAPI.deletePhoneRecord(this, phone.getNumber(), phone.getType(), nContactID, phone.getRawContactID());
				} else if (e.kind == KIND_EMAIL) {
					MAContactsEmail email = (MAContactsEmail) e.orig;
					contactAPI.deleteEmailRecord(this, email.getAddress(), email.getType(), nContactID, email.getRawContactID());
				} else {
					contactAPI.deleteAddressRecord(this, e.address, nContactID);
				}
			}
			for (Entry e : entries) {
				if (!e.changed)
					continue;
				if (e.kind == KIND_PHONE) {
					MAContactsPhone phone = (MAContactsPhone) e.orig;
					if (phone == null)
						contactAPI.addPhoneRecord(this, e.value, e.type, nContactID);
					else
						contactAPI.updatePhoneRecord(this, phone.getNumber(), e.value, phone.getType(), e.type, nContactID, phone.getRawContactID());
				} else if (e.kind == KIND_EMAIL) {
					MAContactsEmail email = (MAContactsEmail) e.orig;
					if (email == null)
						contactAPI.addEmailRecord(this, e.value, e.type, nContactID);
					else
						contactAPI.updateEmailRecord(this, email.getAddress(), e.value, email.getType(), e.type, nContactID, email.getRawContactID());
				} else if (e.orig == null) {
					contactAPI.addAddressRecord(this, e.address, nContactID);
				} else {
					// The stored address was changed in place: its row id and raw contact stay.
					contactAPI.updateAddressRecord(this, e.address, e.address, nContactID);
				}
			}
			setResult(RESULT_OK);
		}
		finish();
	}
}
