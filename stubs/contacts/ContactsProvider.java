/*
 * Stand-in for the phone's contacts provider (authority ContactsContract.AUTHORITY), which Robolectric
 * does not have. It keeps contacts and their phone rows in an in-memory SQLite database and serves the
 * queries and the update that DigitsReplaceActivity makes, plus the inserts that seed it.
 */
package contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

public class ContactsProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT)");
		db.execSQL("CREATE VIEW view_data AS SELECT data.*, display_name FROM data JOIN contacts ON contacts._id = contact_id");
		return true;
	}

	// Contacts.CONTENT_URI takes display_name; Data.CONTENT_URI takes contact_id, mimetype and data1.
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (uri.equals(Contacts.CONTENT_URI)) {
			return ContentUris.withAppendedId(uri, db.insert("contacts", null, values));
		}
		long id = db.insert("data", null, values);
		if (Phone.CONTENT_ITEM_TYPE.equals(values.getAsString(Data.MIMETYPE))) {
			db.execSQL("UPDATE contacts SET has_phone_number = 1 WHERE _id = ?", new Object[] { values.getAsLong(Data.CONTACT_ID) });
		}
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (uri.equals(Contacts.CONTENT_URI)) {
			return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
		}
		if (uri.equals(Phone.CONTENT_URI)) {
			String[] args = new String[selectionArgs.length + 1];
			args[0] = Phone.CONTENT_ITEM_TYPE;
			System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
			selection = Data.MIMETYPE + " = ? AND (" + selection + ")";
			selectionArgs = args;
		}
		return db.query("view_data", projection, selection, selectionArgs, null, null, sortOrder);
	}

	// Data.CONTENT_URI: the selection may name any column of a data row joined with its contact.
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("data", values, "_id IN (SELECT _id FROM view_data WHERE " + selection + ")", selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("delete");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
