/*
 * Stores received push notices in one SQLite table and reads or deletes them for display. Every
 * public method builds a fresh helper through openDatabase, does one query, insert or delete, and
 * closes the database before returning, so no connection is held between calls. insertNotification
 * writes rows stamped with the current time, loadNotifications reads them back newest first as
 * string maps, and deleteNotification removes one at a time using the id from those maps.
 */
package jp.velberia.kmsplus.push;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PushDatabase {

	/**
	 * Creates the table on first open; the database file is named after the table, push_data, at
	 * version 1.
	 */
	private static class PushDatabaseHelper extends SQLiteOpenHelper{

		public PushDatabaseHelper(final Context context, final String name,
				final SQLiteDatabase.CursorFactory factory, final int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			final String sql = "CREATE TABLE "
				+ DATABASE_TABLE
				+ " ("
				+ KEY_ID + " INTEGER PRIMARY KEY,"	//id
				+ KEY_TYPE + " INTEGER NOT NULL,"	//type
				+ KEY_TITLE + " TEXT,"	//title
				+ KEY_CONTENT + " TEXT,"//content
				+ KEY_DESTINATION + " TEXT,"	//destination
				+ KEY_RECEIVE_DATE + " INTEGER DEFAULT 0"
				+ ")";
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		}
	}

	private static final String DATABASE_TABLE = "push_data";
	private static final int DATABASE_VERSION = 1;
	private static final String KEY_ID = BaseColumns._ID;
	private static final String KEY_TYPE = "type";
	private static final String KEY_TITLE = "title";
	private static final String KEY_CONTENT = "content";
	private static final String KEY_DESTINATION = "destination";
	private static final String KEY_RECEIVE_DATE = "date_recv";

	private static SQLiteDatabase openDatabase(final Context context, final boolean write) {
		final SQLiteOpenHelper dbHelper = new PushDatabaseHelper(context, DATABASE_TABLE, null,
				DATABASE_VERSION);
		// Readers still go through the helper, so the table is created on first use even if the
		// first call is a read.
		return write ? dbHelper.getWritableDatabase() : dbHelper.getReadableDatabase();
	}

	/**
	 * Returns one map per row, newest receive time first, keyed id, type, title, content,
	 * destination and date; id and type become decimal strings and date is the stored milliseconds
	 * formatted as yyyy-MM-dd kk:mm. An empty table gives null rather than an empty list, so
	 * callers must test for null.
	 */
	public static List<HashMap<String, String>> loadNotifications(final Context context) {
		final String orderBy = KEY_RECEIVE_DATE + " DESC";
		final List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		final SQLiteDatabase db = openDatabase(context, false);
		final Cursor cursor = db.query(DATABASE_TABLE, new String[] { KEY_ID, KEY_TYPE, KEY_TITLE,
				KEY_CONTENT, KEY_DESTINATION, KEY_RECEIVE_DATE }, null, null, null, null, orderBy);
		if (!cursor.moveToFirst()) {
			cursor.close();
			db.close();
			return null;
		}
		do {
			final HashMap<String, String> map = new HashMap<String, String>();
			map.put("id", String.valueOf(cursor.getInt(cursor.getColumnIndex(KEY_ID))));
			map.put("type", String.valueOf(cursor.getInt(cursor.getColumnIndex(KEY_TYPE))));
			map.put("title", cursor.getString(cursor.getColumnIndex(KEY_TITLE)));
			map.put("content", cursor.getString(cursor.getColumnIndex(KEY_CONTENT)));
			map.put("destination", cursor.getString(cursor.getColumnIndex(KEY_DESTINATION)));
			map.put(
					"date",
					DateFormat.format("yyyy-MM-dd kk:mm",
							cursor.getLong(cursor.getColumnIndex(KEY_RECEIVE_DATE))).toString());
			list.add(map);
		} while (cursor.moveToNext());
		cursor.close();
		db.close();
		return list;
	}

	public static void insertNotification(final Context context, final int noti_type, final String title, final String content,final String destination){
		final SQLiteDatabase db = openDatabase(context, true);
		final ContentValues values = new ContentValues();
		values.put(KEY_TITLE, title);
		values.put(KEY_CONTENT, content);
		values.put(KEY_DESTINATION, destination);
		values.put(KEY_TYPE, noti_type);
		// Receive time in epoch milliseconds; loadNotifications sorts on it and formats it.
		values.put(KEY_RECEIVE_DATE, System.currentTimeMillis());
		db.insert(DATABASE_TABLE, null, values);
		db.close();
	}

	/**
	 * Deletes the row whose id equals the given string; an id with no matching row deletes
	 * nothing.
	 */
	public static void deleteNotification(final Context context, final String id){
		final SQLiteDatabase db = openDatabase(context, true);
		db.delete(DATABASE_TABLE, KEY_ID + "=?", new String[]{id});
		db.close();
	}

}
