/*
 * Creates the blacklist table the first time a database file is opened through BlacklistDao, and
 * later opens reuse that table. The version-change hook only writes a log line.
 */
package jp.velberia.kmsplus.safeBrowser;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class BlacklistDbHelper extends SQLiteOpenHelper {
    public BlacklistDbHelper(Context context, String name,
                             SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        Log.d("WebBlacklistDBHelper", "construct db");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d("WebBlacklistDBHelper", "onCreate a new table");
        // _id is assigned automatically from 1 upward, and a missing name defaults to ''.
        // blacklist_url must be present and distinct, which lets BlacklistDao.addEntry detect a
        // duplicate URL from a failed insert.
        String SQL_CREATE_TABLE = "CREATE TABLE "
                + "browser_web_blacklist"
                + " ("
                + "_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "blacklist_name"
                + " TEXT DEFAULT '',"
                + "blacklist_url"
                + " TEXT NOT NULL UNIQUE"
                + ")";
        db.execSQL(SQL_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        Log.d("WebBlacklistDBHelper", "onUpgrade a table");
    }
}
