package host.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.Telephony;

/**
 * Host stand-in for the platform SMS provider, registered under the real authority "sms" by the
 * start and the tests with Robolectric. It serves content://sms/inbox (query, insert, update,
 * delete) from an in-memory SQLite table with the columns _id, address, body, date, read and
 * type; inbox rows have type 1.
 */
public class SmsProvider extends ContentProvider {
	private static final String TABLE = "sms";
	private static final String INBOX_SELECTION = "type = " + Telephony.Sms.MESSAGE_TYPE_INBOX;
	private static final int INBOX = 1;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI("sms", "inbox", INBOX);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, body TEXT,"
						+ " date INTEGER, read INTEGER DEFAULT 0, type INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private static void check(Uri uri) {
		if (MATCHER.match(uri) != INBOX)
			throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		check(uri);
		return helper.getReadableDatabase().query(TABLE, projection, DatabaseUtils.concatenateWhere(INBOX_SELECTION, selection),
				selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		check(uri);
		return "vnd.android.cursor.dir/sms";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		check(uri);
		ContentValues row = new ContentValues(values);
		row.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX);
		long id = helper.getWritableDatabase().insertOrThrow(TABLE, null, row);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Nothing changes or removes rows of this stand-in.
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Nothing changes or removes rows of this stand-in.
		return 0;
	}
}
