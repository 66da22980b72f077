/*
 * Creates a contact through the contacts host, then asks MACallerId for the name behind a number.
 * The stored number is written with a country code and spaces, while the queried number has
 * neither, so a match needs those differences to be ignored; a number with no contact gives null.
 */
package es.cylatro.android.lib.contactsapi;

import static es.cylatro.android.app.ma.contacts.ContactsHost.create;
import static es.cylatro.android.app.ma.contacts.ContactsHost.prepare;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Caller id as the phone helper asks for it, on a contact made through the edit screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MACallerIdTest {

	@Test
	public void callerIdGivesTheContactsNameForItsNumberAndNothingForAnUnknownNumber() {
		// Prepares the contacts host, which create relies on to store the contact.
		prepare();
		create("Ann", "Lee", null, "+34 600 700 800");
		MACallerId callerId = MACallerId.create(RuntimeEnvironment.getApplication());
		// The expected name has two spaces between the given parts.
		assertEquals("Ann  Lee", callerId.buildCallerIdString("600700800"));
		assertNull(callerId.buildCallerIdString("555 1234"));
	}
}
