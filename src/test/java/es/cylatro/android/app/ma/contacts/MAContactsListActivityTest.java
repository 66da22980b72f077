/*
 * Drives the contacts list screen under Robolectric. Each test builds contacts with the shared
 * helpers, opens the list from the launcher grid, and then acts on it through row clicks, option
 * menu entries and dialog buttons. It checks the adapter text, the intents started and what was
 * spoken. The local helpers (names, filter, detailRows, clickRow, yes) read or click whatever the
 * activity or its latest dialog shows at that moment, so each must follow the step that produced
 * that view. The main looper is idled after each action so that posted work and dialogs settle
 * before the next check.
 */
package es.cylatro.android.app.ma.contacts;

import static es.cylatro.android.app.ma.contacts.ContactsHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import es.cylatro.android.app.ma.R;
import es.cylatro.android.lib.accessibility.braille.BrailleCommon;
import es.cylatro.android.start.AppStart.HostSetup;

/**
 * The contacts list as the launcher grid opens it, on contacts made through the edit screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MAContactsListActivityTest {
	/**
	 * The Robolectric application, used for string resources, the content resolver and the
	 * shadowed package manager.
	 */
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Runs before every test, so contacts created in one test do not carry into the next.
		prepare();
	}

	/**
	 * Joins the adapter items in list order with "|" between them, using each item's string form;
	 * a contact row reads as given name, two spaces, family name. An empty adapter gives "", which
	 * the no-match filter case compares against.
	 */
	private static String names(MAContactsListActivity a) {
		ListAdapter adapter = a.getListAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < adapter.getCount(); i++)
			sb.append(i > 0 ? "|" : "").append(adapter.getItem(i));
		return sb.toString();
	}

	/** Types into the filter field and waits for the adapter's filter to hand over its result. */
	private static String filter(MAContactsListActivity a, String text, String expected) throws Exception {
		type(a, R.id.contacts_detail_filtertext, text);
		// Polls up to 500 times with a 20 ms sleep, about 10 seconds, because the filter posts its
		// result back to the main looper and each idle delivers that post. If the expected text
		// never appears, the last list is still returned so the assert shows what was on screen.
		for (int i = 0; i < 500 && !expected.equals(names(a)); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		return names(a);
	}

	@Test
	public void listShowsContactsByNameWithDefaultPhotoAndFiltersByNameDigitsOrEmail() throws Exception {
		// Two contacts share a name, and each still gets its own row, sorted by name ahead of the
		// third.
		create("Bob", "Ray", null, "600 700 800");
		create("Ann", "Lee", null, "555 1234");
		create("Ann", "Lee", null, "555 9999");
		// A later e-mail of the first Ann puts her data rows apart from each other.
		Intent edit = new Intent().putExtra("contact_id", contactIdOf("555 1234"));
		edit(start(MAContactsEditContactActivity.class, edit), "ann@example.com");

		MAContactsListActivity a = openFromGrid();
		// Both rows with the same name are kept, and the list is ordered by given name.
		assertEquals("Ann  Lee|Ann  Lee|Bob  Ray", names(a));
		// Idling lays out the row views so that child 0 exists before its photo is read.
		ShadowLooper.idleMainLooper();
		ImageView photo = (ImageView) a.getListView().getChildAt(0).findViewById(R.id.contacts_person);
		// With no stored photo, the row shows the drawable resource built from the default person
		// image.
		assertEquals(R.drawable.contacts_person, shadowOf(photo.getDrawable()).getCreatedFromResId());

		// Matching ignores case, covers names and e-mail text, and compares phone digits with
		// spaces removed: "600700" finds the number "600 700 800".
		assertEquals("Bob  Ray", filter(a, "bob", "Bob  Ray"));
		assertEquals("Ann  Lee", filter(a, "EXAMPLE.com", "Ann  Lee"));
		assertEquals("Bob  Ray", filter(a, "600700", "Bob  Ray"));
		assertEquals("", filter(a, "zzz", ""));
		// The no-match notice is spoken after a delay, so two seconds of looper time pass first;
		// it must be the last thing spoken.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(spoken().endsWith(app.getString(R.string.contacts_nocontacts_notification)));
	}

	/**
	 * Reads the list in the latest dialog, whose items are cursor rows. Each row adds "|" and
	 * column 2, then a space and column 1 when column 1 is not null, so a row with a null column
	 * 1, such as the company line, shows a single value.
	 */
	private static String detailRows() {
		ListAdapter rows = ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.contacts_ContactDetailList)).getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows.getCount(); i++) {
			Cursor row = (Cursor) rows.getItem(i);
			sb.append('|').append(row.getString(2));
			if (row.getString(1) != null)
				sb.append(' ').append(row.getString(1));
		}
		return sb.toString();
	}

	private static void clickRow(MAContactsListActivity a, int position) {
		// The row is selected and then clicked at the same position, and the looper is idled so
		// that the dialog the click opens is showing for the next step.
		select(a, position);
		a.getListView().performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Presses the positive button of the most recent dialog, which must be an AlertDialog or the
	 * cast fails.
	 */
	private static void yes() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void viewShowsDetailsWithTypeLabelsAndCallsEmailsEditsAndDeletesFromThere() {
		create("Ann", "Lee", "Acme", "555 1234", "ann@example.com", "Main St 1");
		MAContactsListActivity a = openFromGrid();
		clickRow(a, 0);
		// Detail rows come in a fixed order: name, company, phone, e-mail, address, each typed row
		// under its type label.
		assertEquals("|Name Ann Lee|Acme|Mobile 555 1234|Home e-mail ann@example.com|Home address Main St 1", detailRows());

		// Row 2 is the phone, and choosing it calls at once, with the spaces of the number encoded
		// as %20 in the tel: URI.
		choose(R.id.contacts_ContactDetailList, 2);
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:555%201234", call.getData().toString());

		clickRow(a, 0);
		// Row 3 is the e-mail, which asks for a confirmation before the chooser starts.
		choose(R.id.contacts_ContactDetailList, 3);
		yes();
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());

		clickRow(a, 0);
		// The edit button passes the contact id as a string extra to the edit screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.contactsview_button_editchanges).performClick();
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(new ComponentName(app, MAContactsEditContactActivity.class), edit.getComponent());
		assertEquals(contactIdOf("555 1234"), edit.getStringExtra("contact_id"));

		clickRow(a, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.contactsview_button_deletecontact).performClick();
		// The delete button opens a confirmation, shown once the looper idles; the list is emptied
		// only after yes.
		ShadowLooper.idleMainLooper();
		yes();
		assertEquals(0, a.getListAdapter().getCount());
	}

	@Test
	public void detailsShowAPhoneAndAnAddressStoredWithoutATypeUnderTheirPlainLabels() {
		create("Ann", "Lee", null, "555 1234");
		// Rows another app stored with no type, on the same raw contact.
		Cursor c = app.getContentResolver().query(Data.CONTENT_URI, new String[] { Data.RAW_CONTACT_ID }, Data.DATA1 + " = ?", new String[] { "555 1234" }, null);
		c.moveToFirst();
		ContentValues row = new ContentValues();
		row.put(Data.RAW_CONTACT_ID, c.getLong(0));
		c.close();
		row.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		row.put(Phone.NUMBER, "600 700 800");
		app.getContentResolver().insert(Data.CONTENT_URI, row);
		// The number is removed so that the postal row carries only the raw contact id, its mime
		// type and the street.
		row.remove(Phone.NUMBER);
		row.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
		row.put(StructuredPostal.STREET, "Main St 1");
		app.getContentResolver().insert(Data.CONTENT_URI, row);

		MAContactsListActivity a = openFromGrid();
		clickRow(a, 0);
		// Rows without a type take the plain "Phone" and "Address" labels instead of a type label
		// such as "Mobile".
		assertEquals("|Name Ann Lee|Mobile 555 1234|Phone 600 700 800|Address Main St 1", detailRows());
	}

	@Test
	public void callWithOneNumberCallsItAndWithSeveralAsksWhichFirst() {
		create("Ann", "Lee", null, "555 1234", "555 9999");
		create("Bob", "Ray", null, "600 700 800");
		MAContactsListActivity a = openFromGrid();
		// The second contact has a single number, so calling starts ACTION_CALL straight away.
		select(a, 1);
		option(a, R.string.contacts_call_contact);
		assertEquals("tel:600%20700%20800", shadowOf(a).getNextStartedActivity().getData().toString());

		select(a, 0);
		option(a, R.string.contacts_call_contact);
		// The first contact has two numbers, so nothing starts until position 1 is chosen from the
		// number list.
		assertNull(shadowOf(a).getNextStartedActivity());
		choose(R.id.contacts_NumberList, 1);
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:555%209999", call.getData().toString());
	}

	@Test
	public void smsHandsTheNumberToTheSuitesSmsScreenOnlyWithTelephony() {
		create("Bob", "Ray", null, "600 700 800");
		// SMS is offered only when the telephony feature is reported, and it targets a compose
		// screen in another package of the suite.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		MAContactsListActivity a = openFromGrid();
		select(a, 0);
		option(a, R.string.contacts_send_sms);
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals(new ComponentName("es.cylatro.android.app.ma.sms", "es.cylatro.android.app.ma.sms.MASMSComposeDlg"), sms.getComponent());
		assertEquals("600 700 800", sms.getStringExtra("phone_number"));

		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false);
		// A fresh activity is opened after telephony is turned off, and the menu labels are
		// matched with "|" on both sides so that only whole entries count.
		MAContactsListActivity b = openFromGrid();
		select(b, 0);
		String menu = options(b);
		assertTrue(menu.contains("|" + app.getString(R.string.contacts_call_contact) + "|"));
		assertFalse(menu.contains("|" + app.getString(R.string.contacts_send_sms) + "|"));
	}

	@Test
	public void emailSendsTheAddressThroughAChooserAfterTheLeavingWarning() {
		create("Ann", "Lee", null, "ann@example.com");
		MAContactsListActivity a = openFromGrid();
		select(a, 0);
		option(a, R.string.contacts_email_contact);
		// The e-mail option first shows a warning about leaving the app, so no intent has started
		// before yes.
		assertNull(shadowOf(a).getNextStartedActivity());
		yes();
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The chooser wraps an ACTION_SEND whose EXTRA_EMAIL array carries the contact's address
		// first.
		assertEquals("ann@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void deleteAsksThenRemovesTheContact() {
		create("Ann", "Lee", null, "555 1234");
		create("Bob", "Ray", null, "600 700 800");
		MAContactsListActivity a = openFromGrid();
		select(a, 0);
		option(a, R.string.contacts_delete_contact);
		// The delete prompt is spoken, and both rows stay until the confirmation.
		assertTrue(spoken().contains(app.getString(R.string.contacts_delete_contact_prompt)));
		assertEquals(2, a.getListAdapter().getCount());
		yes();
		assertEquals("Bob  Ray", names(a));
		// After yes the contact is gone from the provider as well, so its number no longer
		// resolves to an id.
		assertNull(contactIdOf("555 1234"));
	}

	@Test
	public void brailleDisplayNextLineMovesTheListSelection() throws Exception {
		create("Ana", "Lopez", null, "555 1234");
		create("Bruno", "Diaz", null, "600 700 800");
		// The display is paired before the screen opens, and the braille link is awaited before
		// any key is pressed.
		HostSetup.pairBrailleDisplay(app);
		MAContactsListActivity a = openFromGrid();
		HostSetup.awaitBraille();
		select(a, 0);
		HostSetup.display.pressKey(BrailleCommon.EEngine_NextLine);
		// The next-line key moves the selection from 0 to 1; the wait polls until the list reports
		// position 1.
		HostSetup.awaitBraille(() -> a.getListView().getSelectedItemPosition() == 1);
		assertEquals("Bruno  Diaz", a.getListView().getSelectedItem());
	}
}
