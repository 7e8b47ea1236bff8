/*
 * Creates the bookmark table on the first open of a database file through BookmarkDao, and later
 * opens reuse it. The version-change hook only writes a log line.
 */
package jp.velberia.kmsplus.safeBrowser;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class BookmarkDbHelper extends SQLiteOpenHelper {
	public BookmarkDbHelper(Context context, String name,
                            SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		Log.d("WebBookmarklistDBHelper", "construct db");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("WebBookmarklistDBHelper", "onCreate a new table");
		// _id grows automatically from 1, and a missing name defaults to ''. bookmark_url must be
		// present and unique, which is what makes BookmarkDao.addEntry's insert fail on a repeated
		// URL and fall back to an update.
		String SQL_CREATE_TABLE = "CREATE TABLE " 
	                      + "browser_web_bookmark" 
	                      + " (" 
	                      + "_id" 
	                      + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
	                      + "bookmark_name" 
	                      + " TEXT DEFAULT '',"
	                      + "bookmark_url" 
	                      + " TEXT NOT NULL UNIQUE"
	                      + ")";
		db.execSQL(SQL_CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
		Log.d("WebBookmarklistDBHelper", "onUpgrade a table");
	}
}
