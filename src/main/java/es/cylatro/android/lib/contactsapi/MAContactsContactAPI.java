package es.cylatro.android.lib.contactsapi;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

/**
 * Access to the device contacts: reading a whole contact, committing it, and adding, changing and
 * removing its phone, e-mail and address records. getAPI hands out the implementation.
 */
public abstract class MAContactsContactAPI {
	/**
	 * @return a new implementation over the ContactsContract provider.
	 */
	public static MAContactsContactAPI getAPI() {
		return new MAContactsContactAPISdk5();
	}

	/**
	 * @return the resolver set through setCr, or null.
	 */
	public abstract ContentResolver getCr();

	/**
	 * Sets the resolver and chooses the account and group new contacts go to.
	 * @param ctxt context whose accounts are used.
	 * @param newCr the resolver.
	 */
	public abstract void setCr(Context ctxt, ContentResolver newCr);

	/**
	 * @return an intent that picks a contact.
	 */
	public abstract Intent getContactIntent();

	/**
	 * @param strContactID aggregated contact id.
	 * @return true when the contact was removed.
	 */
	public abstract boolean deleteContact(String strContactID);

	/**
	 * @param strId aggregated contact id.
	 * @return the contact with its name, organization, phones, e-mails and addresses, or null.
	 */
	public abstract MAContactsContact getFullyPopulatedContact(String strId);

	/**
	 * Inserts the contact (negative id) or updates its name and organization; a new contact gets
	 * its id set.
	 * @param c the contact.
	 * @param ctxt the context.
	 */
	public abstract void commitContact(MAContactsContact c, Context ctxt);

	/**
	 * @param contactID photo id.
	 * @return the photo, or null.
	 */
	public abstract Bitmap getContactPhoto(int contactID);

	/**
	 * Removes a phone record.
	 * @return true on success.
	 */
	public abstract boolean deletePhoneRecord(Context ctxt, String strNumber, int nType, int nContactID, int nRCID);

	/**
	 * Changes a phone record from its original number and type to the new ones.
	 * @return true on success.
	 */
	public abstract boolean updatePhoneRecord(Context ctxt, String strOrigNumber, String strNewNumber, int nOrigType, int nNewType, int nContactID, int nRCID);

	/**
	 * Adds a phone record to the contact.
	 * @return true on success.
	 */
	public abstract boolean addPhoneRecord(Context ctxt, String strNewNumber, int nNewType, int contactID);

	/**
	 * Adds an e-mail record to the contact.
	 * @return true on success.
	 */
	public abstract boolean addEmailRecord(Context ctxt, String strNewAddr, int nNewType, int contactID);

	/**
	 * Changes an e-mail record from its original address and type to the new ones.
	 * @return true on success.
	 */
	public abstract boolean updateEmailRecord(Context ctxt, String strOrigAddr, String strNewAddr, int nOrigType, int nNewType, int nContactID, int nRCID);

	/**
	 * Removes an e-mail record.
	 * @return true on success.
	 */
	public abstract boolean deleteEmailRecord(Context ctxt, String strAddr, int nType, int nContactID, int nRCID);

	/**
	 * Adds an address record to the contact.
	 * @return true on success.
	 */
	public abstract boolean addAddressRecord(Context ctxt, MAContactsAddress newAddr, int contactID);

	/**
	 * Writes newAddr over the record of origAddr.
	 * @return true on success.
	 */
	public abstract boolean updateAddressRecord(Context ctxt, MAContactsAddress origAddr, MAContactsAddress newAddr, int nContactID);

	/**
	 * Removes the record of delAddr.
	 * @return true on success.
	 */
	public abstract boolean deleteAddressRecord(Context ctxt, MAContactsAddress delAddr, int nContactID);
}
