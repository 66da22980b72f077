/*
 * Opens the picker with an optional "filter" extra, clicks one row and checks the result the
 * picker sets. With "email", only contacts that have an address are listed, and a contact with
 * several addresses gets a choice list before the picker finishes. With "phone", a contact with
 * one number finishes at once. Without a filter, every contact is listed and the contact id is
 * returned.
 */
package es.cylatro.android.app.ma.contacts;

import static es.cylatro.android.app.ma.contacts.ContactsHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import es.cylatro.android.app.ma.R;

/**
 * The picker as another screen of the suite opens it, for an e-mail address, a phone number or a
 * contact.
 */
@RunWith(RobolectricTestRunner.class)
public class MAContactsPickerActivityTest {

	/**
	 * Builds an explicit intent to the picker, adds the filter only when given, then selects and
	 * clicks the row at that position and idles so that any result or choice dialog is in place.
	 */
	private static MAContactsPickerActivity pick(String filter, int position) {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent().setClassName(app.getPackageName(), MAContactsPickerActivity.class.getName());
		if (filter != null)
			intent.putExtra("filter", filter);
		MAContactsPickerActivity p = start(MAContactsPickerActivity.class, intent);
		select(p, position);
		p.getListView().performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
		return p;
	}

	@Test
	public void pickerReturnsEmailPhoneOrContactIdAsAskedWithAChoiceWhenSeveral() {
		prepare();
		create("Ann", "Lee", null, "ann@example.com", "ann@work.com");
		create("Bob", "Ray", null, "600 700 800");

		MAContactsPickerActivity email = pick("email", 0);
		// Only the first contact has e-mail addresses, so the "email" filter leaves a single row.
		assertEquals(1, email.getListAdapter().getCount());
		// That contact has two addresses, so the picker waits on the choice list; choosing
		// position 1 returns the second address and finishes.
		assertFalse(email.isFinishing());
		choose(R.id.contacts_NumberList, 1);
		assertTrue(email.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(email).getResultCode());
		assertEquals("ann@work.com", shadowOf(email).getResultIntent().getStringExtra("email_address"));

		MAContactsPickerActivity phone = pick("phone", 0);
		// Only the second contact has a phone, and with one number the picker returns it straight
		// away.
		assertEquals("Bob  Ray", phone.getListAdapter().getItem(0));
		assertTrue(phone.isFinishing());
		assertEquals("600 700 800", shadowOf(phone).getResultIntent().getStringExtra("phone_number"));

		MAContactsPickerActivity contact = pick(null, 1);
		// Without a filter both contacts are listed; clicking position 1 returns the second
		// contact's id, looked up by its number.
		assertEquals(2, contact.getListAdapter().getCount());
		assertEquals(contactIdOf("600 700 800"), shadowOf(contact).getResultIntent().getStringExtra("contact_id"));
	}
}
