package es.cylatro.android.app.ma.contacts;

import static es.cylatro.android.app.ma.contacts.ContactsHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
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
		Intent create = shadowOf(list).getNextStartedActivity();
		assertEquals(new ComponentName(app, MAContactsEditContactActivity.class), create.getComponent());
		MAContactsEditContactActivity e = start(MAContactsEditContactActivity.class, create);
		assertEquals(app.getString(R.string.contacts_new_contact), e.getTitle());
		type(e, R.id.contacts_edit_firstname, "Ann");
		type(e, R.id.contacts_edit_lastname, "Lee");
		type(e, R.id.contacts_edit_company, "Acme");
		edit(e, "555 1234", "ann@example.com", "Main St 1");
		assertTrue(e.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
		shadowOf(list).receiveResult(create, Activity.RESULT_OK, null);
		assertEquals("Ann  Lee", list.getListAdapter().getItem(0));

		select(list, 0);
		option(list, R.string.contacts_edit_contact);
		Intent change = shadowOf(list).getNextStartedActivity();
		String id = change.getStringExtra("contact_id");
		MAContactsEditContactActivity f = start(MAContactsEditContactActivity.class, change);
		assertEquals("Acme", field(f, R.id.contacts_edit_company));
		assertEquals("|Mobile 555 1234|Home e-mail ann@example.com|Home address Main St 1", entries(f));
		type(f, R.id.contacts_edit_lastname, "Ray");
		type(f, R.id.contacts_edit_company, "Acme Ltd");
		// A new number and the work type for the stored phone.
		type(f, R.id.contacts_edit_detail, "555 0000");
		f.getListView().performItemClick(null, 0, 0);
		choose(R.id.contacts_NumberList, 2);
		select(f, 1);
		option(f, R.string.contacts_delete_entry);
		f.getListView().performItemClick(null, 1, 1);
		Dialog address = ShadowDialog.getLatestDialog();
		((EditText) address.findViewById(R.id.contacts_address_city)).setText("Madrid");
		address.findViewById(R.id.contacts_button_savechanges).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("|Work 555 0000|Home address Main St 1 Madrid", entries(f));
		edit(f, "600 700 800");
		assertEquals(Activity.RESULT_OK, shadowOf(f).getResultCode());
		shadowOf(list).receiveResult(change, Activity.RESULT_OK, null);
		assertEquals("Ann  Ray", list.getListAdapter().getItem(0));

		MAContactsContactAPI api = MAContactsContactAPI.getAPI();
		api.setCr(app, app.getContentResolver());
		MAContactsContact c = api.getFullyPopulatedContact(id);
		assertEquals("Acme Ltd", c.getOrganization().getOrganization());
		assertEquals(2, c.getPhoneCount());
		assertEquals("555 0000", c.getPhone(0).getNumber());
		assertEquals(Phone.TYPE_WORK, c.getPhone(0).getType());
		assertEquals("600 700 800", c.getPhone(1).getNumber());
		assertEquals(Phone.TYPE_MOBILE, c.getPhone(1).getType());
		assertEquals(0, c.getEmailCount());
		assertEquals("Madrid", c.getAddresses().get(0).getCity());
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
		HostSetup.awaitBraille(() -> first.getSelectionEnd() - first.getSelectionStart() == 3);
		HostSetup.display.pressKey(BrailleCommon.EEngine_ReadSelection);
		HostSetup.awaitBraille(() -> spoken().endsWith("|Ann"));
		assertTrue(spoken(), spoken().endsWith("|Ann"));
		// The last letter selected leftwards from the end is spoken when the field is entered again,
		// with the system input method in use, which keeps the selection while the field is left.
		AccessiblePreferenceUtil.getCommonSharedPreferences(e).edit()
				.putBoolean("accessibility_commonpref_virtualkeyboard_advanced_usesystemiminsidema", true).commit();
		HostSetup.display.pressKey(BrailleCommon.EEngine_Bottom);
		HostSetup.awaitBraille(() -> first.getSelectionStart() == 3);
		HostSetup.display.pressKey(BrailleCommon.EEngine_SelectPreviousCharacter);
		HostSetup.awaitBraille(() -> first.getSelectionEnd() == 2);
		e.findViewById(R.id.contacts_edit_lastname).requestFocus();
		first.requestFocus();
		assertTrue(spoken(), spoken().endsWith("|" + e.getString(R.string.access_edit_selection) + "|n"));
	}
}
