/*
 * Runs the contact edit screen through the ContactsHost helpers: prepare supplies a contacts
 * provider and a Google account, start launches screens, and edit picks quick-menu options and
 * dialog rows to add details and save. The edit screen's result is handed back to the list by
 * hand, after which the list row is checked. Stored data is then read back through
 * MAContactsContactAPI or queried from the Data table. The braille tests pair a display and poll
 * with awaitBraille for a condition before asserting.
 */
package es.cylatro.android.app.ma.contacts;

import static es.cylatro.android.app.ma.contacts.ContactsHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.widget.EditText;
import android.widget.ListAdapter;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.start.AppStart.HostSetup;
import es.cylatro.android.lib.accessibility.braille.BrailleCommon;
import es.cylatro.android.lib.accessibility.preference.AccessiblePreferenceUtil;
import es.cylatro.android.lib.contactsapi.MAContactsContact;
import es.cylatro.android.lib.contactsapi.MAContactsContactAPI;

/**
 * The edit screen as the contacts list opens it for a new contact and for a stored one.
 */
@RunWith(RobolectricTestRunner.class)
public class MAContactsEditContactActivityTest {

	/**
	 * Each adapter item is prefixed with "|", so an empty list gives "" and a single entry gives
	 * "|entry", and whole lists compare in one assertion.
	 */
	private static String entries(MAContactsEditContactActivity e) {
		ListAdapter adapter = e.getListAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++)
			sb.append('|').append(adapter.getItem(i));
		return sb.toString();
	}

	private static String field(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	@Test
	public void newAndEditContactSaveNameCompanyPhonesEmailsAndAddressesWithTheirTypes() {
		Application app = RuntimeEnvironment.getApplication();
		prepare();
		MAContactsListActivity list = openFromGrid();
		option(list, R.string.contacts_new_contact);
		// The new-contact option only starts the edit screen; the test captures that intent and
		// launches the screen itself.
		Intent create = shadowOf(list).getNextStartedActivity();
		assertEquals(new ComponentName(app, MAContactsEditContactActivity.class), create.getComponent());
		MAContactsEditContactActivity e = start(MAContactsEditContactActivity.class, create);
		assertEquals(app.getString(R.string.contacts_new_contact), e.getTitle());
		type(e, R.id.contacts_edit_firstname, "Ann");
		type(e, R.id.contacts_edit_lastname, "Lee");
		type(e, R.id.contacts_edit_company, "Acme");
		// Adds a phone (digits and spaces), an e-mail (contains @) and an address (anything else),
		// then saves, which finishes the screen with RESULT_OK.
		edit(e, "555 1234", "ann@example.com", "Main St 1");
		assertTrue(e.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
		// Robolectric does not deliver the result by itself, so receiveResult hands it to the
		// list, which then lists the contact as first name, two spaces, last name.
		shadowOf(list).receiveResult(create, Activity.RESULT_OK, null);
		assertEquals("Ann  Lee", list.getListAdapter().getItem(0));

		select(list, 0);
		option(list, R.string.contacts_edit_contact);
		Intent change = shadowOf(list).getNextStartedActivity();
		// The contact_id extra identifies the stored contact, and it is used at the end to read
		// the contact back.
		String id = change.getStringExtra("contact_id");
		MAContactsEditContactActivity f = start(MAContactsEditContactActivity.class, change);
		assertEquals("Acme", field(f, R.id.contacts_edit_company));
		// Stored details come back as phone, e-mail, address, each labelled with its type.
		assertEquals("|Mobile 555 1234|Home e-mail ann@example.com|Home address Main St 1", entries(f));
		type(f, R.id.contacts_edit_lastname, "Ray");
		type(f, R.id.contacts_edit_company, "Acme Ltd");
		// A new number and the work type for the stored phone.
		type(f, R.id.contacts_edit_detail, "555 0000");
		// The number typed just before is taken up when phone row 0 is clicked, so this
		// click-and-choose changes both number and type.
		f.getListView().performItemClick(null, 0, 0);
		choose(R.id.contacts_NumberList, 2);
		// Row 1 is the e-mail; once it is deleted, the address moves up to row 1, which the next
		// click opens.
		select(f, 1);
		option(f, R.string.contacts_delete_entry);
		f.getListView().performItemClick(null, 1, 1);
		Dialog address = ShadowDialog.getLatestDialog();
		((EditText) address.findViewById(R.id.contacts_address_city)).setText("Madrid");
		address.findViewById(R.id.contacts_button_savechanges).performClick();
		ShadowLooper.idleMainLooper();
		// Two entries remain: the changed phone, and the address with the city after the street.
		assertEquals("|Work 555 0000|Home address Main St 1 Madrid", entries(f));
		// Adds a third number as mobile, then saves.
		edit(f, "600 700 800");
		assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
		shadowOf(list).receiveResult(change, Activity.RESULT_OK, null);
		assertEquals("Ann  Ray", list.getListAdapter().getItem(0));

		MAContactsContactAPI api = MAContactsContactAPI.getAPI();
		api.setCr(app, app.getContentResolver());
		MAContactsContact c = api.getFullyPopulatedContact(id);
		assertEquals("Acme Ltd", c.getOrganization().getOrganization());
		// The two phones are in entry order, the changed work number and then the added mobile,
		// and the deleted e-mail is gone.
		assertEquals(2, c.getPhoneCount());
		assertEquals("555 0000", c.getPhone(0).getNumber());
		assertEquals(Phone.TYPE_WORK, c.getPhone(0).getType());
		assertEquals("600 700 800", c.getPhone(1).getNumber());
		assertEquals(Phone.TYPE_MOBILE, c.getPhone(1).getType());
		assertEquals(0, c.getEmailCount());
		assertEquals("Madrid", c.getAddresses().get(0).getCity());
	}

	@Test
	public void withNoGoogleAccountANewContactIsStoredOnThePhoneAndItsEditsAreKept() {
		Application app = RuntimeEnvironment.getApplication();
		prepare();
		// Removing the accounts after prepare leaves the phone with no Google account before the
		// contact is made.
		shadowOf(AccountManager.get(app)).removeAllAccounts();
		create("Ann", "Lee", null, "555 1234");
		// The id is found by querying Data for the number; null would mean no stored row holds it.
		String id = contactIdOf("555 1234");
		assertNotNull(id);
		MAContactsEditContactActivity e = start(MAContactsEditContactActivity.class, new Intent().putExtra("contact_id", id));
		type(e, R.id.contacts_edit_lastname, "Ray");
		// With no details, edit only saves the changed last name.
		edit(e);
		MAContactsContactAPI api = MAContactsContactAPI.getAPI();
		api.setCr(app, app.getContentResolver());
		assertEquals("Ray", api.getFullyPopulatedContact(id).getLastName());
	}

	@Test
	public void aContactWithOnlyAFirstOrOnlyALastNameIsListedByThatName() {
		prepare();
		// One contact has an empty last name and the other an empty first name; exact equality
		// shows that no padding spaces surround the remaining name.
		create("Ann", "", null, "555 1234");
		create("", "Lee", null, "555 9999");
		MAContactsListActivity list = openFromGrid();
		assertEquals("Ann", list.getListAdapter().getItem(0));
		assertEquals("Lee", list.getListAdapter().getItem(1));
	}

	@Test
	public void aNewContactJoinsTheAccountsGroupAlsoBesideAPhoneGroupWithNoAccount() {
		Application app = RuntimeEnvironment.getApplication();
		prepare();
		// The same ContentValues are reused: the first insert has no account columns, and the
		// second adds the Google account and a new title.
		ContentValues group = new ContentValues();
		group.put(Groups.TITLE, "Phone contacts");
		group.put(Groups.GROUP_VISIBLE, 1);
		app.getContentResolver().insert(Groups.CONTENT_URI, group);
		group.put(Groups.ACCOUNT_NAME, "owner@gmail.com");
		group.put(Groups.ACCOUNT_TYPE, "com.google");
		group.put(Groups.TITLE, "System Group: My Contacts");
		// The last path segment of the inserted URI is the group's row id, which is compared with
		// the membership row.
		String mine = app.getContentResolver().insert(Groups.CONTENT_URI, group).getLastPathSegment();
		create("Ann", "Lee", null, "555 1234");
		// Reads the new contact's group membership, which must point at the account's group, not
		// at the group without an account inserted first.
		Cursor c = app.getContentResolver().query(Data.CONTENT_URI, new String[] { GroupMembership.GROUP_ROW_ID },
				Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?", new String[] { contactIdOf("555 1234"), GroupMembership.CONTENT_ITEM_TYPE }, null);
		assertTrue(c.moveToFirst());
		assertEquals(mine, c.getString(0));
		c.close();
	}

	@Test
	public void lettersTypedOnTheBrailleDisplayShowTheFieldOnce() throws Exception {
		prepare();
		HostSetup.pairBrailleDisplay(RuntimeEnvironment.getApplication());
		MAContactsEditContactActivity e = start(MAContactsEditContactActivity.class, new Intent());
		HostSetup.awaitBraille();
		e.findViewById(R.id.contacts_edit_firstname).requestFocus();
		HostSetup.display.type("Mar");
		HostSetup.awaitBraille(() -> field(e, R.id.contacts_edit_firstname).equals("Mar"));
		// The display line shows the field's role abbreviation, label and text once, not repeated.
		assertEquals("edt First name Mar", HostSetup.display.getShownLine());
	}

	@Test
	public void selectionsMadeOnTheBrailleDisplayAreSpokenWhole() throws Exception {
		prepare();
		HostSetup.pairBrailleDisplay(RuntimeEnvironment.getApplication());
		MAContactsEditContactActivity e = start(MAContactsEditContactActivity.class, new Intent());
		HostSetup.awaitBraille();
		EditText first = (EditText) e.findViewById(R.id.contacts_edit_firstname);
		first.requestFocus();
		type(e, R.id.contacts_edit_firstname, "Ann");
		// Select all, then read the selection: the whole name.
		HostSetup.display.pressKey(BrailleCommon.EEngine_SelectAll);
		// A selection three long covers the whole name "Ann".
		HostSetup.awaitBraille(() -> first.getSelectionEnd() - first.getSelectionStart() == 3);
		HostSetup.display.pressKey(BrailleCommon.EEngine_ReadSelection);
		HostSetup.awaitBraille(() -> spoken().endsWith("|Ann"));
		assertTrue(spoken(), spoken().endsWith("|Ann"));
		// The last letter selected leftwards from the end is spoken when the field is entered again,
		// with the system input method in use, which keeps the selection while the field is left.
		AccessiblePreferenceUtil.getCommonSharedPreferences(e).edit()
				.putBoolean("accessibility_commonpref_virtualkeyboard_advanced_usesystemiminsidema", true).commit();
		// Bottom puts the cursor at offset 3; selecting the previous character then runs the
		// selection from 3 to 2, which covers the letter n.
		HostSetup.display.pressKey(BrailleCommon.EEngine_Bottom);
		HostSetup.awaitBraille(() -> first.getSelectionStart() == 3);
		HostSetup.display.pressKey(BrailleCommon.EEngine_SelectPreviousCharacter);
		HostSetup.awaitBraille(() -> first.getSelectionEnd() == 2);
		e.findViewById(R.id.contacts_edit_lastname).requestFocus();
		first.requestFocus();
		// Re-entering the field speaks the selection label followed by the selected letter.
		assertTrue(spoken(), spoken().endsWith("|" + e.getString(R.string.access_edit_selection) + "|n"));
	}
}
