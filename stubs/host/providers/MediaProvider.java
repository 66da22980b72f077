package host.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Host stand-in for the platform media provider, registered under the real authority "media" by
 * the start and the tests with Robolectric. It serves the audio files of the device's volumes,
 * content://media/internal/audio/media and content://media/external/audio/media (query, insert),
 * from an in-memory SQLite table with the columns _id, title, title_key, is_alarm, is_ringtone and
 * is_notification: what RingtoneManager reads to list the tones.
 */
public class MediaProvider extends ContentProvider {
	private static final String TABLE = "audio";
	private static final int AUDIO = 1;
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI(MediaStore.AUTHORITY, "*/audio/media", AUDIO);
	}

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT, title TEXT, title_key TEXT,"
						+ " is_alarm INTEGER DEFAULT 0, is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** The volume named by the URI, "internal" or "external". */
	private static String volume(Uri uri) {
		if (MATCHER.match(uri) != AUDIO)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return uri.getPathSegments().get(0);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String where = "volume = ?" + ((selection != null) ? " AND (" + selection + ")" : "");
		String[] args = new String[1 + ((selectionArgs != null) ? selectionArgs.length : 0)];
		args[0] = volume(uri);
		if (selectionArgs != null)
			System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
		return helper.getReadableDatabase().query(TABLE, projection, where, args, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		volume(uri);
		return "vnd.android.cursor.dir/audio";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		row.put("volume", volume(uri));
		if (!row.containsKey("title_key"))
			row.put("title_key", row.getAsString("title").toLowerCase());
		long id = helper.getWritableDatabase().insertOrThrow(TABLE, null, row);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Nothing removes rows of this stand-in.
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Nothing changes rows of this stand-in.
		return 0;
	}
}
