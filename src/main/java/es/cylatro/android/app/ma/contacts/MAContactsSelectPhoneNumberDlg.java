package es.cylatro.android.app.ma.contacts;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.view.AccessibleDialog;
import es.cylatro.android.lib.contactsapi.MAContactsContact;
import es.cylatro.android.lib.contactsapi.MAContactsPhone;

import java.util.ArrayList;

/**
 * Lists the phone numbers of a contact; the chosen one goes back to the owning contacts activity
 * with the pending command.
 */
public class MAContactsSelectPhoneNumberDlg extends AccessibleDialog {
	private final Context parentContext;
	private MAContactsContact currContact = null;
	private int currCommand = 0;

	/**
	 * @param parent the owning contacts activity.
	 */
	public MAContactsSelectPhoneNumberDlg(Context parent) {
		super(parent);
		parentContext = parent;
		setContentView(R.layout.contacts_selectnumbertype);
	}

	/**
	 * Must be called before the dialog shows.
	 * @param contact the contact whose numbers are listed.
	 * @param command the command handed back with the chosen number.
	 */
	public void SetCurrentContact(MAContactsContact contact, int command) {
		currContact = contact;
		currCommand = command;
	}

	/**
	 * The list, "type number" per row, is rebuilt on every showing.
	 */
	@Override
	public void onStart() {
		ListView listView = (ListView) findViewById(R.id.contacts_NumberList);
		final ArrayList<MAContactsPhone> phones = currContact.getPhone();
		ArrayList<String> labels = new ArrayList<String>();
		for (MAContactsPhone phone : phones)
			labels.add(((MAContactsActivity) parentContext).getPhoneTypeString(phone.getType()) + " " + phone.getNumber());
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, labels));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				((MAContactsActivity) parentContext).onSelectPhoneNumber(phones.get(position).getNumber(), currCommand);
				dismiss();
			}
		});
		setFocusOnShow(listView);
		super.onStart();
	}

	@Override
	public boolean onQuickMenuShow(AccessibleOptionsMenu quickMenu) {
		// Opening the quick menu closes this dialog instead of showing a menu.
		cancel();
		return false;
	}
}
