package es.cylatro.android.app.ma.contacts;

import android.content.Context;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.optionsmenu.AccessibleOptionsMenu;
import es.cylatro.android.lib.accessibility.view.AccessibleDialog;

import java.util.ArrayList;

/**
 * Lets the user choose an e-mail address type and reports it to the owning edit activity.
 */
public class MAContactsSelectEmailTypeDlg extends AccessibleDialog {
	private static final int[] TYPES = { Email.TYPE_HOME, Email.TYPE_WORK, Email.TYPE_MOBILE, Email.TYPE_OTHER };
	private final Context parentContext;

	/**
	 * @param parent the owning contacts activity.
	 */
	public MAContactsSelectEmailTypeDlg(Context parent) {
		super(parent);
		parentContext = parent;
		setContentView(R.layout.contacts_selectnumbertype);
	}

	/**
	 * The list of types, labelled as the contact details label them, is rebuilt on every showing.
	 */
	@Override
	public void onStart() {
		ListView listView = (ListView) findViewById(R.id.contacts_NumberList);
		ArrayList<String> labels = new ArrayList<String>();
		for (int type : TYPES)
			labels.add(((MAContactsActivity) parentContext).getEmailTypeString(type));
		listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, labels));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The owning context must be an MAContactsEditContactActivity.
				((MAContactsEditContactActivity) parentContext).onSetEmailType(TYPES[position]);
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
