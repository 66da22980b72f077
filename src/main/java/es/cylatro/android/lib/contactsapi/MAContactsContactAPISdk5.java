/*
 * Adapts the MAContactsContactAPI operations to the Android ContactsContract provider. It reads a
 * contact's name, phones, emails, postal addresses, organization and photo, and creates, updates
 * or deletes them. setCr must run first: it stores the ContentResolver in cr and, through
 * setAccountAndGroup and then setContactsGroup, chooses currentAccount and currentGroupId.
 * commitContact uses those two fields to place new raw contacts and their group membership, and
 * getRawContactForAccountOrFirst uses currentAccount to choose the raw contact that the add*Record
 * methods write to. Reads start from an aggregated contact id, find each raw contact with that
 * CONTACT_ID, then query the Data rows of one MIME type per raw contact.
 */
package es.cylatro.android.lib.contactsapi;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

/**
 * cr must be set through setCr before most methods run; of the methods here, only
 * setContactsGroup, deleteContact and getFullyPopulatedContact check it for null. The update and
 * delete record methods instead take a resolver from the Context they are given.
 */
public class MAContactsContactAPISdk5 extends MAContactsContactAPI {
    /**
     * Resolver used by the read helpers, commitContact, getContactPhoto and the add*Record
     * methods; only setCr assigns it, so it stays null until then.
     */
    private ContentResolver cr = null;
    /**
     * Default account type for adding new contacts.
     */
    public final static String DEFAULT_ACCOUNT_TYPE = "com.google";
    /**
     * Group name that setCr hands to setAccountAndGroup together with the default account type.
     */
    private final static String DEFAULT_SYSTEM_CONTACTS_GROUP = "System Group: My Contacts";
    /**
     * Null when no account of the type was found; commitContact then adds new contacts to the
     * phone, with no account.
     */
    private Account currentAccount = null;
    /**
     * -1 means no group has been chosen; commitContact adds a group membership row to a new raw
     * contact only when this is 0 or more. setContactsGroup resets it on each call made while cr
     * is set.
     */
    private long currentGroupId = -1;

    public MAContactsContactAPISdk5() {
    }

    private class MAContactsPhoneBackingStore {
        public int nRawContactID;
        public String strCurrNumber;
        public int nCurrType;
        public String strOrigNumber;
        public int nOrigType;
    }

    @Override
    public ContentResolver getCr() {
        return cr;
    }

    @Override
    public void setCr(Context ctxt, ContentResolver newCr) {
        // cr must be assigned before the account and group are chosen, because setContactsGroup
        // queries the Groups table through cr and does nothing while cr is null.
        cr = newCr;
        // With a null account name the first account of DEFAULT_ACCOUNT_TYPE is taken; if the
        // device has none, currentAccount stays null and the boolean result is ignored here.
        setAccountAndGroup(ctxt, DEFAULT_ACCOUNT_TYPE, null, DEFAULT_SYSTEM_CONTACTS_GROUP);
    }

    /**
     * Attempts to set the account based on the account type and name passed in, or the first
     * one found of the given account type, if none is found then sets it to null meaning to add
     * to the phone.
     *
     * @param ctxt        The context to use for the AccountManager.
     * @param accountType The account type of the account to be added to, null means first of default {@link #DEFAULT_ACCOUNT_TYPE}.
     * @param accountName The account name of the account to be added to, null means first one.
     */
    public boolean setAccountAndGroup(Context ctxt, String accountType, String accountName, String groupName) {
        boolean ret = false;
        // Cleared first, so any path that finds no account leaves new contacts going to the phone
        // with no account.
        currentAccount = null;
        AccountManager aManager = (AccountManager)ctxt.getSystemService(Context.ACCOUNT_SERVICE);
        // A null type falls back to DEFAULT_ACCOUNT_TYPE, so passing null and passing that
        // constant behave the same.
        Account[] accounts = aManager.getAccountsByType(accountType == null ? DEFAULT_ACCOUNT_TYPE : accountType);

        // With no accounts of the type the method returns false without calling setContactsGroup,
        // so currentGroupId keeps whatever an earlier call left in it.
        if (accounts != null && accounts.length != 0) {
            if (accountName != null) {
                // Try to find the account
                for (int nIndex = 0; nIndex < accounts.length; ++nIndex) {
                    // Names that differ only in case match, and the first matching account in the
                    // array wins.
                    if (accounts[nIndex].name.equalsIgnoreCase(accountName)) {
                        currentAccount = accounts[nIndex];
                        break;
                    }
                }
            }
            // Reached both when no name was given and when no account name matched, so an
            // unmatched name still yields the first account of the type rather than null.
            if (currentAccount == null) {
                currentAccount = accounts[0];
            }

            Log.i("EDIT", "Set Account to: " + currentAccount.name + " " + currentAccount.type);

            // Must come after currentAccount is settled, because the group search compares group
            // account names with currentAccount; its result becomes this method's return value.
            ret = setContactsGroup(groupName);
        }
        return ret;
    }

    /**
     * Selects the first visible group of the current account, or the first visible group found.
     *
     * @return false if no visible group is found.
     */
    public boolean setContactsGroup(String groupName) {
        boolean ret = false;

        if (cr != null) {
            // Only groups whose GROUP_VISIBLE value is above zero are considered.
            String strWhere = ContactsContract.Groups.GROUP_VISIBLE + " > 0";

            // A null projection returns all columns and a null sort order leaves the row order to
            // the provider, so "first group" below means first in the provider's order.
            Cursor rawGroups = cr.query(ContactsContract.Groups.CONTENT_URI, null, strWhere, null, null);

            // Set the current group id, if we find it below, we will set it to the correct one
            currentGroupId = -1;
            // Check if the account matches the current set one
            if (rawGroups != null) {
                // The first row's id is kept as a fallback, and the first row whose ACCOUNT_NAME
                // equals currentAccount.name ignoring case replaces it and ends the loop. Example:
                // rows (A, id 5) then (B, id 9) with account B give 5 on the first pass, then 9
                // and stop. With currentAccount null the first row matches at once.
                while (rawGroups.moveToNext()) {
                    String acc = rawGroups.getString(rawGroups.getColumnIndexOrThrow(ContactsContract.Groups.ACCOUNT_NAME));
                    long grId = rawGroups.getLong(rawGroups.getColumnIndexOrThrow(ContactsContract.Groups._ID));

                    // Fall back to the first visible group found
                    if (currentGroupId == -1) {
                        currentGroupId = grId;
                    }

                    // A null ACCOUNT_NAME never matches a set account, since equalsIgnoreCase
                    // returns false for null.
                    if (currentAccount == null || currentAccount.name.equalsIgnoreCase(acc)) {
                        Log.w("EDIT", "Found Group Match: " + rawGroups.getString(rawGroups.getColumnIndexOrThrow(ContactsContract.Groups.TITLE)));
                        currentGroupId = grId;
                        break;
                    }
                }
                rawGroups.close();
            }

            // True whenever at least one visible group exists, even when none belongs to the
            // current account and the fallback group was kept.
            ret = (currentGroupId != -1);
        }

        return(ret);
    }

    /* (non-Javadoc)
      * @see es.cylatro.android.lib.contactsapi.MAContactsContactAPI#getContactIntent()
      */
    @Override
    public Intent getContactIntent() {
        // Pick intent over aggregated contacts, so a chosen result refers to the aggregated
        // contact rather than to one raw contact.
        return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
    }

    @Override
    public boolean deleteContact(String strContactID) {
        boolean ret = false;

        // A null or empty id, or an unset cr, returns false without any query.
        if (cr != null && strContactID != null && strContactID.length() != 0) {
            // Deletes every raw contact aggregated under the given contact id; the result is true
            // when at least one row was affected.
            int nRet = cr.delete(ContactsContract.RawContacts.CONTENT_URI, "contact_id = ?", new String[]{strContactID});

            if (nRet > 0) {
                ret = true;
            }
        }

        return(ret);
    }

    @Override
    public MAContactsContact getFullyPopulatedContact(String strId) {
        MAContactsContact ret = null;
        if (strId != null && strId.length() != 0 && cr != null) {
            try {
                // Only the StructuredName row is selected here; the other kinds of data come from
                // the helper methods below.
                String strWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                String[] strWhereParams = new String[]{strId, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
                String[] project = new String[] {ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME};
                // Sorted by CONTACT_ID, which is the same for every row, so when several raw
                // contacts carry a name row, moveToFirst reads whichever one the provider returns
                // first.
                Cursor curName = cr.query(ContactsContract.Data.CONTENT_URI, project, strWhere, strWhereParams, ContactsContract.Data.CONTACT_ID);

                if (curName != null) {
                    String fname = null;
                    String mname = null;
                    String lname = null;

                    if (curName.moveToFirst()) {
                        fname = curName.getString(curName.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                        mname = curName.getString(curName.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME));
                        lname = curName.getString(curName.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                    }

                    // The contact is built even when no name row exists, in which case all three
                    // names are null.
                    ret = new MAContactsContact();

                    if (ret != null) {
                        ret.setId(strId);
                        ret.setFirstName(fname);
                        ret.setMiddleName(mname);
                        ret.setLastName(lname);

                        // Each helper queries the raw contacts of strId again, and each list joins
                        // rows from all of them.
                        ArrayList<MAContactsPhone> phoneList = getPhoneNumbers(strId);
                        ret.setPhoneList(phoneList);

                        ArrayList<MAContactsEmail> emailList = getEmailAddresses(strId);
                        ret.setEmailList(emailList);

                        ArrayList<MAContactsAddress> addresses = getContactAddresses(strId);
                        ret.setAddresses(addresses);

                        MAContactsOrganization org = getContactOrg(strId);
                        ret.setOrganization(org);
                    }
                    curName.close();
                }
            } catch (Exception e) {
                Log.v("EDIT", "getFullyPopulatedContact EXCEPTION! " + e);
            }
        }

        return(ret);
    }

    /**
     * Commits the contact information back into the system provider.
     */
    @Override
    public void commitContact(MAContactsContact c, Context ctxt) {
        // A negative id means a new system contact has to be created, otherwise the existing one is updated
        if (c != null) {
            String strNewID = null;
            String strID = c.getId();
            // The id must be a decimal integer string; a null or non-numeric id makes parseInt
            // throw, and nothing here catches it.
            int nID = Integer.parseInt(strID);
            // Combine the first name and the last name into the display name
            String firstName = c.getFirstName();
            String lastName = c.getLastName();
            // First and last name are joined with two spaces, e.g. "Ann" and "Lee" give
            // "Ann  Lee"; a missing or empty one is left out with the spaces.
            String displayName = TextUtils.isEmpty(firstName) ? lastName : (TextUtils.isEmpty(lastName) ? firstName : firstName + "  " + lastName);

            // Empty strings mean no organization; the checks below treat null and empty alike, but
            // the getters may also return null.
            String organizationName = "";
            String titleOrganization = "";
            MAContactsOrganization newOrg = c.getOrganization();
            if (newOrg != null) {
                organizationName = newOrg.getOrganization();
                titleOrganization = newOrg.getTitle();
            }

            // Per the comment above, a negative id creates a new raw contact; any other value
            // updates the raw contacts already aggregated under that id.
            if (nID < 0) {
                try {
                    ArrayList<ContentProviderOperation> op_list = new ArrayList<ContentProviderOperation>();
                    // Index 0 is the position of the RawContacts insert in op_list. The data
                    // inserts take their RAW_CONTACT_ID from that operation's result, so the raw
                    // contact insert must stay first in the list.
                    int backRefIndex = 0;

                    // With currentAccount null both account columns are null, which creates a raw
                    // contact with no account.
                    op_list.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, (currentAccount != null) ? currentAccount.type : null)
                            .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, (currentAccount != null) ? currentAccount.name : null)
                            .withValue(ContactsContract.RawContacts.DELETED, 0)
                            .build());

                    op_list.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, backRefIndex)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName)
                            .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName)
                            .build());

                    // compareToIgnoreCase("") is non-zero only for a non-empty string, so the
                    // organization row is added only when the company or the title has text.
                    if ((organizationName != null && organizationName.compareToIgnoreCase("") != 0) || (titleOrganization != null && titleOrganization.compareToIgnoreCase("") != 0)) {
                        op_list.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, backRefIndex)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, organizationName)
                                .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, titleOrganization)
                                .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                                .build());
                    }

                    // The results come back in the order of op_list, so result[0] holds the URI of
                    // the raw contact inserted first.
                    ContentProviderResult[] result = cr.applyBatch(ContactsContract.AUTHORITY, op_list);

                    if (result.length > 0) {
                        Uri newContactURI = result[0].uri;
                        if (newContactURI != null) {
                            // The last segment of the raw contact URI is the new raw contact id,
                            // which is used for the group membership and for the lookup below.
                            strNewID = newContactURI.getLastPathSegment();
                        }

                        // The membership row is inserted separately after the batch because it
                        // needs strNewID; it is skipped when setContactsGroup found no visible
                        // group.
                        if (currentGroupId >= 0) {
                            // Add the group membership to the Raw contact id
                            ContentValues cv = new ContentValues();
                            cv.put(ContactsContract.Data.RAW_CONTACT_ID, strNewID);
                            cv.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
                            cv.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, currentGroupId);
                            cr.insert(ContactsContract.Data.CONTENT_URI, cv);
                        }
                    }

                    // Now pull up the New Contact to get its contact ID
                    Cursor curRaw = cr.query(ContactsContract.RawContacts.CONTENT_URI, null, ContactsContract.RawContacts._ID + " = ?", new String[]{strNewID}, null);
                    // The provider assigns the aggregated CONTACT_ID, so it is read back from the
                    // new raw contact row and written into c, replacing the negative id. If the
                    // row is not found, c keeps its negative id.
                    if (curRaw != null) {
                        if (curRaw.moveToFirst()) {
                            String strContactID = curRaw.getString(curRaw.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID));

                            // Set the aggregated contact id
                            c.setId(strContactID);
                        }
                        curRaw.close();
                    } else {
                        Log.e("EDIT", "NEW CONTACT NOT FOUND!");
                    }
                } catch (OperationApplicationException exp) {
                    exp.printStackTrace();
                } catch (RemoteException exp) {
                    exp.printStackTrace();
                }
            } else {
                // We are updating it, so first get the RawID
                Cursor curRaw = cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID}, ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[]{strID}, null);
                // Each raw contact aggregated under strID gets its own batch, which updates that
                // raw contact's name row with the same values.
                if (curRaw != null) {
                    while (curRaw.moveToNext()) {
                        String strRawID = curRaw.getString(curRaw.getColumnIndex(ContactsContract.RawContacts._ID));

                        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
                        ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "= ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                                        new String[] {strRawID, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE})
                                .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName)
                                .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName)
                                .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName)
                                .build());

                        // Now try to update the Organization
                        MAContactsOrganization prevOrg = getContactOrg(strID);

                        // getContactOrg looks across all raw contacts of strID, so a non-null
                        // prevOrg means some raw contact has an organization row. The update below
                        // targets only this raw contact's row and changes no rows where this raw
                        // contact has none.
                        if (prevOrg == null) {
                            // Perhaps it is a new one, Try to create it
                            if (((organizationName != null && organizationName.compareToIgnoreCase("") != 0) || (titleOrganization != null && titleOrganization.compareToIgnoreCase("") != 0))) {
                                // Here the raw contact id is given directly as an int, because the
                                // row is added to an existing raw contact and has no back
                                // reference.
                                ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                        .withValue(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, Integer.parseInt(strRawID))
                                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                                        .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, titleOrganization)
                                        .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, organizationName)
                                        .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                                        .build());
                            }
                        } else {
                            // Runs even when the new values are empty, so a contact committed
                            // without an organization has its company and title blanked rather
                            // than removed.
                            ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
                                    .withSelection(ContactsContract.Data.RAW_CONTACT_ID + "= ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                                            new String[] {strRawID, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE})
                                    .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, titleOrganization)
                                    .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, organizationName)
                                    .withValue(ContactsContract.CommonDataKinds.Organization.TYPE, ContactsContract.CommonDataKinds.Organization.TYPE_WORK)
                                    .build());
                        }

                        // A failure is logged and the loop goes on to the next raw contact, so
                        // some raw contacts may be updated and others not.
                        try {
                            cr.applyBatch(ContactsContract.AUTHORITY, ops);
                        } catch (Exception e) {
                            Log.e("MACONTACTS", "Exception while contact updating: " + e.getMessage());
                        }
                    }
                    curRaw.close();
                }
            }
        }
    }

    public ArrayList<MAContactsPhone> getPhoneNumbers(String strCurrentID) {
        // Returns an empty list rather than null when nothing is found; cr must already be set.
        ArrayList<MAContactsPhone> ret = new ArrayList<MAContactsPhone>();
        // Get raw contacts for this contact for phones
        Cursor curRaw = cr.query(ContactsContract.RawContacts.CONTENT_URI, null, ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[]{strCurrentID}, null);
        if (curRaw != null) {
            while (curRaw.moveToNext()) {
                String strRawID = curRaw.getString(curRaw.getColumnIndex(ContactsContract.RawContacts._ID));
                // The raw contact id is stored in each MAContactsPhone so that later update and
                // delete calls can target the raw contact that owns the number.
                int nRawID = Integer.parseInt(strRawID);

                // Now do Phone Numbers
                Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.RAW_CONTACT_ID + "= ? AND " + ContactsContract.Data.MIMETYPE + " = ?", new String[]{strRawID, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, null);

                try {
                    // One entry is added per Phone data row; TYPE is read as a string and parsed,
                    // so it must hold an integer.
                    while (c.moveToNext()) {
                        String strNumber = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        String strType = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        // A missing phone type becomes 0, as for email.
                        int nType = (strType != null) ? Integer.parseInt(strType) : 0;
                        ret.add(new MAContactsPhone(strNumber, nType, nRawID));
                    }
                } finally {
                    c.close();
                }
            }

            curRaw.close();
        }

        return(ret);
    }

    public ArrayList<MAContactsEmail> getEmailAddresses(String strCurrentID) {
        // Same walk as getPhoneNumbers, but over Email rows; an empty list is returned when
        // nothing matches.
        ArrayList<MAContactsEmail> ret = new ArrayList<MAContactsEmail>();
        // Get raw contacts for this contact for emails
        Cursor curRaw = cr.query(ContactsContract.RawContacts.CONTENT_URI, null, ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[]{strCurrentID}, null);
        if (curRaw != null) {
            while (curRaw.moveToNext()) {
                String strRawID = curRaw.getString(curRaw.getColumnIndex(ContactsContract.RawContacts._ID));
                int nRawID = Integer.parseInt(strRawID);
                // Now do Email addresses
                Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.RAW_CONTACT_ID + "= ? AND " + ContactsContract.Data.MIMETYPE + " = ?", new String[]{strRawID, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE}, null);

                try {
                    while (c.moveToNext()) {
                        String strAddr = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));

                        String strType = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
                        // A missing email type becomes 0, as for phones.
                        int nType = 0;
                        if (strType != null) {
                            nType = Integer.parseInt(strType);
                        }
                        ret.add(new MAContactsEmail(strAddr, nType, nRawID));
                    }
                } finally {
                    c.close();
                }
            }
            curRaw.close();
        }
        return(ret);
    }

    public ArrayList<MAContactsAddress> getContactAddresses(String strCurrentID) {
        ArrayList<MAContactsAddress> addrList = new ArrayList<MAContactsAddress>();

        // Get raw contacts for this contact for addresses
        Cursor curRaw = cr.query(ContactsContract.RawContacts.CONTENT_URI, null, ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[]{strCurrentID}, null);
        if (curRaw != null) {
            while (curRaw.moveToNext()) {
                String strRawID = curRaw.getString(curRaw.getColumnIndex(ContactsContract.RawContacts._ID));
                int nRawID = Integer.parseInt(strRawID);

                // Reads every StructuredPostal row of this raw contact, so one raw contact can
                // give several addresses.
                Cursor addrCur = cr.query(ContactsContract.Data.CONTENT_URI, null, ContactsContract.Data.RAW_CONTACT_ID + "= ? AND " + ContactsContract.Data.MIMETYPE + " = ?", new String[]{strRawID, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE}, null);
                try {
                    while (addrCur.moveToNext()) {
                        String poBox = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POBOX));
                        String street = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET));
                        String city = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY));
                        String state = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.REGION));
                        String postalCode = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE));
                        String country = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY));
                        String type = addrCur.getString(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE));
                        // The Data row _ID is kept on the address via setId, so
                        // updateAddressRecord and deleteAddressRecord can target this exact row.
                        long _id = addrCur.getLong(addrCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal._ID));

                        // A missing address type becomes 0, as for phones and emails.
                        MAContactsAddress a = new MAContactsAddress(poBox, street, city, state, postalCode, country, (type != null) ? Integer.parseInt(type) : 0, nRawID);
                        a.setId(_id);
                        addrList.add(a);
                    }
                } finally {
                    addrCur.close();
                }
            }
            curRaw.close();
        }
        return(addrList);
    }

    public MAContactsOrganization getContactOrg(String strCurrentID) {
        MAContactsOrganization ret = null;

        // Only the raw contact _ID column is needed to find the organization rows.
        Cursor curRaw = cr.query(ContactsContract.RawContacts.CONTENT_URI, new String[]{ContactsContract.RawContacts._ID}, ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[]{strCurrentID}, null);
        if (curRaw != null) {
            while (curRaw.moveToNext()) {
                String strRawID = curRaw.getString(curRaw.getColumnIndex(ContactsContract.RawContacts._ID));

                Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Organization.COMPANY, ContactsContract.CommonDataKinds.Organization.TITLE}, ContactsContract.Data.RAW_CONTACT_ID + "= ? AND " + ContactsContract.Data.MIMETYPE + " = ?", new String[]{strRawID, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE}, null);

                try {
                    // Only the first organization row of each raw contact is read.
                    if (c.moveToFirst()) {
                        String orgName = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Organization.COMPANY));
                        String title = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Organization.TITLE));

                        // An object is created only when the company or the title is non-null, so
                        // the method returns null when no raw contact has either.
                        if (orgName != null) {
                            // A later raw contact with a non-null company replaces any object
                            // built earlier, while one with only a title sets it on the existing
                            // object, so values from later raw contacts win.
                            ret = new MAContactsOrganization();
                            ret.setOrganization(orgName);
                        }

                        if (title != null) {
                            if (ret == null) {
                                ret = new MAContactsOrganization();
                            }
                            ret.setTitle(title);
                        }
                    }
                } finally {
                    c.close();
                }
            }
            curRaw.close();
        }

        return(ret);
    }

    @Override
    public Bitmap getContactPhoto(int contactID) {
        Bitmap ret = null;
        // Photos are read only below Honeycomb; on Honeycomb and later this method returns null.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            Uri uri = ContactsContract.Data.CONTENT_URI;
            String[] projection = new String[]{ContactsContract.CommonDataKinds.Photo._ID, ContactsContract.CommonDataKinds.Photo.PHOTO_ID, ContactsContract.CommonDataKinds.Photo.PHOTO};
            // The selection compares the PHOTO_ID column with the given number, built by
            // concatenation as a quoted string rather than as a selection argument.
            String selection = ContactsContract.CommonDataKinds.Photo.PHOTO_ID + " == '" + Integer.toString(contactID) + "'";
            byte[] blobImage = null;
            Cursor c = cr.query(uri, projection, selection, null, null);
            if (c != null) {
                // All matching rows are scanned and the last non-null blob is kept.
                while (c.moveToNext()) {
                    // Column 2 of the projection is the Photo data
                    byte[] blobCurrImage = c.getBlob(2);
                    if (blobCurrImage != null) {
                        blobImage = blobCurrImage;
                    }
                }
                c.close();
            }
            if (blobImage != null) {
                ByteArrayInputStream inputStream = new ByteArrayInputStream(blobImage);
                // decodeStream returns null when the bytes are not a decodable image, so ret can
                // stay null even when a blob was found.
                ret = BitmapFactory.decodeStream(inputStream);
            }
        }

        return(ret);
    }

    @Override
    public boolean deletePhoneRecord(Context ctxt, String strNumber, int nType, int nContactID, int nRCID) {
        boolean ret = false;
        // This local resolver from ctxt hides the cr field, so this method works even before
        // setCr.
        ContentResolver cr = ctxt.getContentResolver();

        if (cr != null) {
            // The row is matched by raw contact id, MIME type, exact number and type. The number
            // must equal the stored text, so "555 1234" does not match a stored "5551234".
            String deleteWhere = ContactsContract.Data.RAW_CONTACT_ID + "= ? AND " + ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + " = ? AND " + ContactsContract.CommonDataKinds.Phone.TYPE + " = ?";
            // Remove the matching contact Phone record
            int resultDel = cr.delete(ContactsContract.Data.CONTENT_URI,
                    deleteWhere,
                    new String[] {Integer.toString(nRCID), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, strNumber, Integer.toString(nType)});

            // Every matching row is deleted, for example two identical entries in the same raw
            // contact; the result is true when at least one row went.
            if (resultDel != 0) {
                ret = true;
            }
        }

        return(ret);
    }

    @Override
    public boolean updatePhoneRecord(Context ctxt, String strOrigNumber, String strNewNumber, int nOrigType, int nNewType, int nContactID, int nRCID) {
        boolean ret = false;
        ContentResolver cr = ctxt.getContentResolver();

        if (cr != null) {
            ContentValues cv = new ContentValues();
            cv.put(ContactsContract.CommonDataKinds.Phone.NUMBER, strNewNumber);
            // The type is written as its decimal string, matching how the readers parse it back
            // from a string.
            cv.put(ContactsContract.CommonDataKinds.Phone.TYPE, Integer.toString(nNewType));

            try {
                String strSelection = ContactsContract.Data.RAW_CONTACT_ID + "= ? AND " + ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Phone.NUMBER + " = ? AND " + ContactsContract.CommonDataKinds.Phone.TYPE + " = ?";
                String[] strSelectValues = {Integer.toString(nRCID), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, strOrigNumber, Integer.toString(nOrigType)};
                // Every row with the original number and type in that raw contact is changed; zero
                // matches or an exception give false.
                int result = cr.update(ContactsContract.Data.CONTENT_URI, cv, strSelection, strSelectValues);
                ret = (result != 0);
            } catch (Exception e) {
                Log.e("MACONTACTS", "Exception while contact updating: " + e.getMessage());
            }
        }

        return(ret);
    }

    @Override
    public boolean addPhoneRecord(Context ctxt, String strNewNumber, int nNewType, int contactID) {
        boolean ret = false;
        // Prefers the contact's raw contact in the current account, otherwise the first one, so
        // the new number goes to a single raw contact.
        int nRCID = getRawContactForAccountOrFirst(contactID);

        if (nRCID == -1) {
            // Couldnt find it, so shouldn't really happen :( .. -1 is returned from getRawContactForAccountOrFirst
            Log.e("EDIT", "addPhoneRecord. Unable to find raw contact");
        } else {

            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, nRCID)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, strNewNumber)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, nNewType)
                    .build());
            try {
                cr.applyBatch(ContactsContract.AUTHORITY, ops);
                // True as soon as applyBatch returns without throwing; the returned results are
                // not inspected.
                ret = true;
            } catch (Exception e) {
                Log.e("MACONTACTS", "Exception while contact updating: " + e.getMessage());
            }
        }

        return(ret);
    }

    @Override
    public boolean addEmailRecord(Context ctxt, String strNewAddr, int nNewType, int contactID) {
        boolean ret = false;
        // Same raw contact choice as addPhoneRecord, so a contact's new phones and emails land in
        // the same raw contact.
        int nRCID = getRawContactForAccountOrFirst(contactID);

        if (nRCID == -1) {
            // Couldnt find it, so shouldn't really happen :( .. -1 is returned from getRawContactForAccountOrFirst
            Log.e("EDIT", "addEmailRecord. Unable to find raw contact");
        } else {
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, nRCID)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, strNewAddr)
                    .withValue(ContactsContract.CommonDataKinds.Email.TYPE, nNewType)
                    .build());
            try {
                cr.applyBatch(ContactsContract.AUTHORITY, ops);
                // True as soon as applyBatch returns without throwing.
                ret = true;
            } catch (Exception e) {
                Log.e("MACONTACTS", "Exception while contact updating: " + e.getMessage());
            }
        }

        return(ret);
    }

    @Override
    public boolean updateEmailRecord(Context ctxt, String strOrigAddr, String strNewAddr, int nOrigType, int nNewType, int nContactID, int nRCID) {
        boolean ret = false;
        // Uses the Context's resolver, as deletePhoneRecord does, rather than the cr field.
        ContentResolver cr = ctxt.getContentResolver();

        if (cr != null) {
            ContentValues cv = new ContentValues();
            cv.put(ContactsContract.CommonDataKinds.Email.ADDRESS, strNewAddr);
            cv.put(ContactsContract.CommonDataKinds.Email.TYPE, Integer.toString(nNewType));

            try {
                String strSelection = ContactsContract.Data.RAW_CONTACT_ID + "= ? AND " + ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Email.ADDRESS + " = ? AND " + ContactsContract.CommonDataKinds.Email.TYPE + " = ?";
                String[] strSelectValues = {Integer.toString(nRCID), ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, strOrigAddr, Integer.toString(nOrigType)};
                // The row is matched by raw contact id, MIME type, exact address and type; every
                // matching row is updated, and false means none matched or an exception occurred.
                int result = cr.update(ContactsContract.Data.CONTENT_URI, cv, strSelection, strSelectValues);
                ret = (result != 0);
            } catch (Exception e) {
                Log.e("MACONTACTS", "Exception while contact updating: " + e.getMessage());
            }
        }

        return(ret);
    }

    @Override
    public boolean deleteEmailRecord(Context ctxt, String strAddr, int nType, int nContactID, int nRCID) {
        boolean ret = false;
        // Uses the Context's resolver rather than the cr field.
        ContentResolver cr = ctxt.getContentResolver();

        if (cr != null) {
            String deleteWhere = ContactsContract.Data.RAW_CONTACT_ID + "= ? AND " + ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.Email.ADDRESS + " = ? AND " + ContactsContract.CommonDataKinds.Email.TYPE + " = ?";
            // Remove the matching contact Email record
            int resultDel = cr.delete(ContactsContract.Data.CONTENT_URI,
                    deleteWhere,
                    new String[] {Integer.toString(nRCID), ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, strAddr, Integer.toString(nType)});

            // True when at least one row with that exact address and type was removed from the raw
            // contact.
            if (resultDel != 0) {
                ret = true;
            }
        }

        return(ret);
    }

    @Override
    public boolean addAddressRecord(Context ctxt, MAContactsAddress newAddr, int contactID) {
        boolean ret = false;
        // Same raw contact choice as the other add methods.
        int nRCID = getRawContactForAccountOrFirst(contactID);

        if (nRCID == -1) {
            // Couldnt find it, so shouldn't really happen :( .. -1 is returned from getRawContactForAccountOrFirst
            Log.e("EDIT", "addAddressRecord. Unable to find raw contact");
        } else {
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            // Null address fields are passed through as null here, unlike updateAddressRecord,
            // which turns them into empty strings.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, nRCID)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, newAddr.getPoBox())
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, newAddr.getStreet())
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY, newAddr.getCity())
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION, newAddr.getState())
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, newAddr.getPostalCode())
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, newAddr.getCountry())
                    .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, Integer.toString(newAddr.getType()))
                    .build());
            try {
                cr.applyBatch(ContactsContract.AUTHORITY, ops);
                // True as soon as applyBatch returns without throwing.
                ret = true;
            } catch (Exception e) {
                Log.e("EDIT", "Exception while contact updating: " + e.getMessage());
            }
        }

        return(ret);
    }

    @Override
    public boolean updateAddressRecord(Context ctxt, MAContactsAddress origAddr, MAContactsAddress newAddr, int nContactID) {
        boolean ret = false;
        ContentResolver cr = ctxt.getContentResolver();

        if (cr != null) {
            ContentValues cv = new ContentValues();
            // Null fields become empty strings, so a field cleared in newAddr blanks the stored
            // value instead of leaving it.
            cv.put(ContactsContract.CommonDataKinds.StructuredPostal.POBOX, newAddr.getPoBox() == null ? "" : newAddr.getPoBox());
            cv.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, newAddr.getStreet() == null ? "" : newAddr.getStreet());
            cv.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, newAddr.getCity() == null ? "" : newAddr.getCity());
            cv.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, newAddr.getState() == null ? "" : newAddr.getState());
            cv.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, newAddr.getPostalCode() == null ? "" : newAddr.getPostalCode());
            cv.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, newAddr.getCountry() == null ? "" : newAddr.getCountry());
            cv.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, Integer.toString(newAddr.getType()));

            // The row is found by its Data _ID as well as raw contact id and MIME type, so
            // origAddr must carry the id and raw contact id that getContactAddresses set on it.
            String strSelection = ContactsContract.Data.RAW_CONTACT_ID + "= ? AND " + ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data._ID + " = ?";
            String[] selectionArgs = {Integer.toString(origAddr.getRawContactID()), ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, Long.toString(origAddr.getId())};
            int result = cr.update(ContactsContract.Data.CONTENT_URI, cv, strSelection, selectionArgs);
            Log.v("EDIT", "updateAddressRecord: " + result);
            // False when no row matched, for example when origAddr was never read from the
            // provider and so has no id set.
            ret = (result != 0);
        }

        return(ret);
    }

    @Override
    public boolean deleteAddressRecord(Context ctxt, MAContactsAddress delAddr, int nContactID) {
        boolean ret = false;
        ContentResolver cr = ctxt.getContentResolver();

        if (cr != null) {
            // Matched the same way as in updateAddressRecord, so only the single row read earlier
            // is removed.
            String strSelection = ContactsContract.Data.RAW_CONTACT_ID + "= ? AND " + ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data._ID + " = ?";
            String[] selectionArgs = {Integer.toString(delAddr.getRawContactID()), ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, Long.toString(delAddr.getId())};

            // Remove the contact Address record
            int resultDel = cr.delete(ContactsContract.Data.CONTENT_URI,
                    strSelection,
                    selectionArgs);

            if (resultDel != 0) {
                ret = true;
            }
        }

        return(ret);
    }

    /**
     * Get the Raw Contact number of the given contact that belongs to the
     * current account. Or the first one if none match.
     *
     * @param contactId The ID of the contact.
     *
     * @return The found raw contact id, -1 if it cannot be found for any reason.
     */
    private int getRawContactForAccountOrFirst(int contactId) {
        int nRCID = -1;
        // Choose the appropriate raw contact for this account
        Cursor curRaw = null;
        String strContactID = Integer.toString(contactId);
        // The account-specific lookup runs only when an account is set; otherwise the fallback
        // below decides alone.
        if(currentAccount != null) {
            // Matches on ACCOUNT_NAME only, not on account type.
            curRaw = cr.query(ContactsContract.RawContacts.CONTENT_URI, null, ContactsContract.RawContacts.CONTACT_ID + " = ? AND " + ContactsContract.RawContacts.ACCOUNT_NAME + " = ? ", new String[] {strContactID, currentAccount.name}, null);

            if (curRaw != null) {
                // Only the first matching row is used. Example: contact 42 with raw contacts 100
                // (no account) and 101 (current account) returns 101.
                if (curRaw.moveToNext()) {
                    nRCID = Integer.parseInt(curRaw.getString(curRaw.getColumnIndex(ContactsContract.RawContacts._ID)));
                }
                curRaw.close();
            }
        }
        // If we did not find one for this account, lets use the first one
        if(nRCID == -1) {
            // Any raw contact of the contact, in provider order, is accepted when none belongs to
            // the current account; with no raw contacts at all the result stays -1.
            curRaw = cr.query(ContactsContract.RawContacts.CONTENT_URI, null, ContactsContract.RawContacts.CONTACT_ID + " = ? ", new String[] {strContactID}, null);

            if (curRaw != null) {
                if (curRaw.moveToNext()) {
                    nRCID = Integer.parseInt(curRaw.getString(curRaw.getColumnIndex(ContactsContract.RawContacts._ID)));
                }
                curRaw.close();
            }
        }

        return(nRCID);
    }
}
