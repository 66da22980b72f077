/*
 * Keeps raw contacts, data and groups in an in-memory SQLite database that the one helper made in
 * onCreate opens, so they last only as long as the provider. Each raw contact becomes its own
 * contact here, with no joining of raw contacts as the platform's aggregation does.
 */
package host.providers;

import java.util.ArrayList;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;

/**
 * Host stand-in for the platform contacts provider, registered under the real authority
 * "com.android.contacts" by the start and the tests with Robolectric. From in-memory SQLite tables
 * it serves raw_contacts (query, insert, delete: a raw contact is its own aggregated contact, whose
 * id it gets), data (query through a view adding contact_id, the contact's display_name taken from
 * its name row, and photo_id; insert, update, delete), groups (query, insert) and phone_lookup/&lt;number&gt;
 * (display_name, number, type and contact _id of the phone rows whose number compares equal).
 * Batches run in one transaction, with back references.
 */
public class ContactsProvider extends ContentProvider {
	private static final int RAW_CONTACTS = 1;
	private static final int DATA = 2;
	private static final int GROUPS = 3;
	private static final int PHONE_LOOKUP = 4;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
		MATCHER.addURI(ContactsContract.AUTHORITY, "groups", GROUPS);
		MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				StringBuilder dataColumns = new StringBuilder();
				for (int i = 1; i <= 15; i++)
					dataColumns.append(", data").append(i).append(" TEXT");
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
						+ " account_name TEXT, account_type TEXT, deleted INTEGER DEFAULT 0)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
						+ " mimetype TEXT NOT NULL" + dataColumns + ")");
				db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT,"
						+ " account_type TEXT, title TEXT, group_visible INTEGER DEFAULT 0)");
				// display_name comes only from data1 of the contact's earliest name row, so a
				// contact without a name row gets null. The platform falls back to other kinds,
				// such as a nickname, an organization, a phone number or an email. photo_id is
				// always null here.
				db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id,"
						+ " (SELECT n.data1 FROM data n JOIN raw_contacts nr ON n.raw_contact_id = nr._id"
						+ " WHERE nr.contact_id = raw_contacts.contact_id AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "'"
						+ " ORDER BY n._id LIMIT 1) AS display_name, NULL AS photo_id"
						+ " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id WHERE raw_contacts.deleted = 0");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static int match(Uri uri) {
		int m = MATCHER.match(uri);
		if (m == UriMatcher.NO_MATCH)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return m;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper.getReadableDatabase();
		switch (match(uri)) {
		case RAW_CONTACTS:
			return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
		case DATA:
			return db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
		case GROUPS:
			return db.query("groups", projection, selection, selectionArgs, null, null, sortOrder);
		default:
			return lookup(db, uri.getLastPathSegment(), projection);
		}
	}

	private static Cursor lookup(SQLiteDatabase db, String number, String[] projection) {
		String[] columns = (projection != null) ? projection
				: new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.NUMBER, PhoneLookup.TYPE };
		MatrixCursor out = new MatrixCursor(columns);
		Cursor c = db.rawQuery("SELECT contact_id AS " + PhoneLookup._ID + ", display_name AS " + PhoneLookup.DISPLAY_NAME
				+ ", " + Phone.NUMBER + " AS " + PhoneLookup.NUMBER + ", " + Phone.TYPE + " AS " + PhoneLookup.TYPE
				+ " FROM view_data WHERE mimetype = ? ORDER BY _id", new String[] { Phone.CONTENT_ITEM_TYPE });
		try {
			while (c.moveToNext()) {
				if (!PhoneNumberUtils.compare(number, c.getString(c.getColumnIndexOrThrow(PhoneLookup.NUMBER))))
					continue;
				Object[] row = new Object[columns.length];
				for (int i = 0; i < columns.length; i++)
					row[i] = c.getString(c.getColumnIndexOrThrow(columns[i]));
				out.addRow(row);
			}
		} finally {
			c.close();
		}
		return out;
	}

	@Override
	public String getType(Uri uri) {
		switch (match(uri)) {
		case RAW_CONTACTS:
			return RawContacts.CONTENT_TYPE;
		case DATA:
			return Data.CONTENT_TYPE;
		case GROUPS:
			return Groups.CONTENT_TYPE;
		default:
			return ContactsContract.Contacts.CONTENT_TYPE;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		long id;
		switch (match(uri)) {
		case RAW_CONTACTS:
			id = db.insertOrThrow("raw_contacts", null, values);
			ContentValues aggregate = new ContentValues();
			aggregate.put(RawContacts.CONTACT_ID, id);
			db.update("raw_contacts", aggregate, RawContacts._ID + " = ?", new String[] { Long.toString(id) });
			break;
		case DATA:
			id = db.insertOrThrow("data", null, values);
			break;
		case GROUPS:
			id = db.insertOrThrow("groups", null, values);
			break;
		default:
			throw new UnsupportedOperationException("Insert not served for " + uri);
		}
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		if (match(uri) != DATA)
			throw new UnsupportedOperationException("Update not served for " + uri);
		int n = helper.getWritableDatabase().update("data", values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
		return n;
	}

	/**
	 * Raw contacts and their data rows are removed outright here. On the platform, a delete by a
	 * caller that is not a sync adapter only marks the raw contact deleted until its sync adapter
	 * removes it.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int n;
		switch (match(uri)) {
		case RAW_CONTACTS:
			db.beginTransaction();
			try {
				db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + selection + ")", selectionArgs);
				n = db.delete("raw_contacts", selection, selectionArgs);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			break;
		case DATA:
			n = db.delete("data", selection, selectionArgs);
			break;
		default:
			throw new UnsupportedOperationException("Delete not served for " + uri);
		}
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
		return n;
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}
}
